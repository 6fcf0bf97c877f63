/*
 * JAXB-bound argument bean for unregistering a vApp, carrying only the required target reference;
 * its XML type name starts with a lowercase letter, unlike the class name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "unregisterVAppRequestType", propOrder = {"_this"})
public class UnregisterVAppRequestType implements Serializable {

    // Bound directly by JAXB under FIELD access; setThis performs no null check.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }
}
