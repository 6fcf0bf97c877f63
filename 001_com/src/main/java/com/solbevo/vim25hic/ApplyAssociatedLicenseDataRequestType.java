/*
 * Request body for ApplyAssociatedLicenseData: two required managed object references, the target
 * in _this and then the entity, written in that order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplyAssociatedLicenseDataRequestType", propOrder = {
    "_this",
    "entity"
})
public class ApplyAssociatedLicenseDataRequestType
    implements Serializable
{

    // The underscore avoids the reserved word this; the accessors are getThis and setThis.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // A reference rather than the entity itself; neither setter checks for null.
    @XmlElement(required = true)
    protected ManagedObjectReference entity;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

}
