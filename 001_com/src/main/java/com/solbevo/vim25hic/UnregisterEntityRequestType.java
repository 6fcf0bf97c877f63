/*
 * JAXB-bound argument bean for unregistering one entity: a required target reference followed by
 * the required entity id string, in propOrder sequence.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnregisterEntityRequestType", propOrder = {"_this", "entityId"})
public class UnregisterEntityRequestType implements Serializable {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // FIELD access means JAXB binds this field directly; the string is not validated anywhere
    // here.
    @XmlElement(required = true)
    protected String entityId;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getEntityId() {
        return entityId;
    }

    // Stores the id as given, empty or null included.
    public void setEntityId(String value) {
        this.entityId = value;
    }
}
