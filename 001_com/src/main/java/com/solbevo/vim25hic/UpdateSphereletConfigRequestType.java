package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the input parameters for UpdateSphereletConfig.
 * 
 * This is the request object type for the <code>UpdateSphereletConfig</code> operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateSphereletConfigRequestType", propOrder = {
    "_this",
    "config"
})
public class UpdateSphereletConfigRequestType
    implements Serializable
{

    // _this replaces the keyword this. It is required in the schema and omitted from the XML when
    // null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // This field is required in the schema. setConfig stores the object by reference, so changes
    // made to it after setConfig but before marshalling are what get sent.
    @XmlElement(required = true)
    protected SphereletConfig config;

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
     * Gets the value of the config property.
     * 
     * @return
     *     possible object is
     *     {@link SphereletConfig }
     *     
     */
    public SphereletConfig getConfig() {
        return config;
    }

    /**
     * Sets the value of the config property.
     * 
     * @param value
     *     allowed object is
     *     {@link SphereletConfig }
     *     
     */
    public void setConfig(SphereletConfig value) {
        this.config = value;
    }

}
