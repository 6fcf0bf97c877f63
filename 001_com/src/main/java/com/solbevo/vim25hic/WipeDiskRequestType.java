/*
 * JAXB request type for WipeDisk holding a single ManagedObjectReference element, _this; with
 * FIELD access, JAXB reads and writes the field directly, not through getThis and setThis.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WipeDiskRequestType", propOrder = {
    "_this"
})
public class WipeDiskRequestType
    implements Serializable
{

    // Required in the schema; setThis still accepts null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
