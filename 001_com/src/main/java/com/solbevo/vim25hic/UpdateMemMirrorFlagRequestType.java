package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateMemMirrorFlagRequestType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateMemMirrorFlagRequestType", propOrder = {
    "_this",
    "enable"
})
public class UpdateMemMirrorFlagRequestType
    implements Serializable
{

    // First in propOrder; renaming this field requires the same change in propOrder.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Primitive, so it defaults to false and is always marshalled. An unset flag and an explicit
    // false look the same.
    protected boolean enable;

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
     * Gets the value of the enable property.
     * 
     */
    public boolean isEnable() {
        return enable;
    }

    /**
     * Sets the value of the enable property.
     * 
     */
    public void setEnable(boolean value) {
        // No null case here; the flag is plain true or false.
        this.enable = value;
    }

}
