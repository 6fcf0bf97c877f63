/*
 * Root element whose XML name is AddNsxPortgroup_TaskResponse, with an underscore that the class
 * name lacks. The XML name comes from the annotation, not the class name. It holds one required
 * ManagedObjectReference in returnval.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "returnval" })
@XmlRootElement(name = "AddNsxPortgroup_TaskResponse")
public class AddNsxPortgroupTaskResponse implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    public ManagedObjectReference getReturnval()
    {
        return returnval;
    }

    public void setReturnval(ManagedObjectReference value)
    {
        returnval = value;
    }

}
