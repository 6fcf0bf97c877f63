package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RemoveLibraryRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveLibraryRequestType", propOrder = {
    "_this",
    "libKey"
})
public class RemoveLibraryRequestType
    implements Serializable
{

    // Required by the schema, and propOrder sends it before libKey.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required by the schema, yet it starts null. Nothing in this class checks that a key was set.
    @XmlElement(required = true)
    protected String libKey;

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
     * Gets the value of the libKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLibKey() {
        return libKey;
    }

    /**
     * Sets the value of the libKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLibKey(String value) {
        this.libKey = value;
    }

}
