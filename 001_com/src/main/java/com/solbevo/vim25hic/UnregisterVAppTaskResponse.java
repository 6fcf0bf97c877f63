/*
 * JAXB root element for the unregister-vApp reply, holding one required managed-object reference
 * in returnval; the XML name unregisterVApp_TaskResponse starts lowercase and keeps an underscore
 * the class name drops.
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
@XmlRootElement(name = "unregisterVApp_TaskResponse")
public class UnregisterVAppTaskResponse implements Serializable {

    // FIELD access lets JAXB fill this field directly, without calling setReturnval.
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
