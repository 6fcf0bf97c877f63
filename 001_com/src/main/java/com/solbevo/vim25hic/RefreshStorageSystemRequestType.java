/*
 * Request body holding a single managed object reference, which appears in the XML as the _this
 * element.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefreshStorageSystemRequestType", propOrder = {
    "_this"
})
public class RefreshStorageSystemRequestType
    implements Serializable
{

    // The accessors below are unused by JAXB under FIELD access; binding reads and writes this
    // field itself.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
