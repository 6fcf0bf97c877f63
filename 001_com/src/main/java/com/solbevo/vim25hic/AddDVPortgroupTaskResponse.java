/*
 * Root element, named with an underscore as AddDVPortgroup_TaskResponse, holding one returned
 * managed object reference. The class name drops the underscore, but the XML name follows the
 * annotation.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "AddDVPortgroup_TaskResponse")
public class AddDVPortgroupTaskResponse implements Serializable
{

    // Required in the schema mapping; it is null until the unmarshaller or the setter fills it.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    public ManagedObjectReference getReturnval()
    {
        return returnval;
    }

    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
