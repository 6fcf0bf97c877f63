/*
 * Request body for the current-time call, carrying only a reference to the object the call is sent
 * to.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CurrentTimeRequestType", propOrder = {
    "_this"
})
public class CurrentTimeRequestType implements Serializable
{

    // JAXB binds this field directly because of field access, so the accessors are only for Java
    // callers.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }


    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
