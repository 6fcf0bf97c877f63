package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the input parameters for UpdateSoftwareInternetScsiEnabled.
 * 
 * This is the request object type for the <code>UpdateSoftwareInternetScsiEnabled</code> operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateSoftwareInternetScsiEnabledRequestType", propOrder = {
    "_this",
    "enabled"
})
public class UpdateSoftwareInternetScsiEnabledRequestType
    implements Serializable
{

    // _this replaces the keyword this. It is required in the schema and omitted from the XML when
    // null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // As a primitive boolean it defaults to false and is always written, so a request built
    // without setEnabled still sends enabled as false. The getter is isEnabled, the bean form for
    // boolean.
    protected boolean enabled;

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
     * Gets the value of the enabled property.
     * 
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     */
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

}
