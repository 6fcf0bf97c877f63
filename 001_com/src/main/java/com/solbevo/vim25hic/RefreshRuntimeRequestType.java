/*
 * Request body holding only a managed object reference, which JAXB writes as the _this child
 * element.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefreshRuntimeRequestType", propOrder = {
    "_this"
})
public class RefreshRuntimeRequestType
    implements Serializable
{

    // The getter and setter play no part in binding under FIELD access; JAXB touches the field
    // directly.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
