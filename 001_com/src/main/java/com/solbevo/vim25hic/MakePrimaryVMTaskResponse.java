/*
 * Binds the MakePrimaryVM_TaskResponse root element, whose single required returnval element holds
 * a managed object reference. The root name is given explicitly because the default taken from the
 * class name would lack the underscore; fields are bound directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"returnval"})
@XmlRootElement(name = "MakePrimaryVM_TaskResponse")
public class MakePrimaryVMTaskResponse implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
