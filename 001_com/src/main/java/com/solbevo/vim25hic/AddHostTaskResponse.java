/*
 * Root element, bound as AddHost_TaskResponse with an underscore, carrying one returned managed
 * object reference. The accessors pass that reference through unchanged.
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
@XmlRootElement(name = "AddHost_TaskResponse")
public class AddHostTaskResponse implements Serializable
{

    // Required in the schema mapping only; it is null until set.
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
