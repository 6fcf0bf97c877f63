package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Does not extend DynamicData. It carries the request arguments in propOrder: _this, then
 * entityBackup.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSRollbackRequestType", propOrder = {"_this", "entityBackup"})
public class DVSRollbackRequestType
implements Serializable {

    // The element name comes from this field, not from getThis, so renaming the field changes the
    // XML.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Optional. When it is null, no entityBackup element is written.
    protected EntityBackupConfig entityBackup;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the entityBackup property.
     * 
     * @return
     *     possible object is
     *     {@link EntityBackupConfig }
     *     
     */
    public EntityBackupConfig getEntityBackup() {
        return entityBackup;
    }

    /**
     * Sets the value of the entityBackup property.
     * 
     * @param value
     *     allowed object is
     *     {@link EntityBackupConfig }
     *     
     */
    public void setEntityBackup(EntityBackupConfig value) {
        this.entityBackup = value;
    }

}
