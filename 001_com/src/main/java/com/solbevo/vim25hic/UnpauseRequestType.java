/*
 * JAXB-bound argument bean for the unpause call: a required target reference and a required VM
 * reference, marshalled as _this then vm per propOrder.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnpauseRequestType", propOrder = {"_this", "vm"})
public class UnpauseRequestType implements Serializable {

    // JAXB accesses both fields directly under FIELD access, so the accessors matter only to Java
    // callers.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected ManagedObjectReference vm;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public ManagedObjectReference getVm() {
        return vm;
    }

    // Stores any reference, null included; nothing here enforces the required flag.
    public void setVm(ManagedObjectReference value) {
        this.vm = value;
    }
}
