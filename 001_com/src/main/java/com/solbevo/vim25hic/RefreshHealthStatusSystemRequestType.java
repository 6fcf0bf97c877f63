/*
 * Request body carrying one managed object reference in _this. With FIELD access JAXB reads and
 * writes the field directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefreshHealthStatusSystemRequestType", propOrder = {
    "_this"
})
public class RefreshHealthStatusSystemRequestType
    implements Serializable
{

    // The getter and setter below are for Java callers only. JAXB binds this field itself, under
    // the name _this.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
