/*
 * JAXB root element for the unregister-and-destroy reply, whose single required returnval holds a
 * managed-object reference; the XML name UnregisterAndDestroy_TaskResponse keeps an underscore the
 * class name drops.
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
@XmlRootElement(name = "UnregisterAndDestroy_TaskResponse")
public class UnregisterAndDestroyTaskResponse implements Serializable {

    // FIELD access lets JAXB set this field directly when unmarshalling, without calling
    // setReturnval.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    // Stores the value as given, null included.
    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }
}
