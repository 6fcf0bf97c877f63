package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateLibraryRequestType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateLibraryRequestType", propOrder = {
    "_this",
    "libKey",
    "libName",
    "sslThumbprint"
})
public class UpdateLibraryRequestType
    implements Serializable
{

    // Element order follows propOrder: _this, libKey, libName, sslThumbprint. Keep these names in
    // step with the fields.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required. Unlike libName and sslThumbprint, it must be set before the request is sent.
    @XmlElement(required = true)
    protected String libKey;
    // Optional; when null, the element is left out of the marshalled request.
    protected String libName;
    // Optional like libName. Null omits it, while an empty string is still written as an empty
    // element.
    protected String sslThumbprint;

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

    /**
     * Gets the value of the libName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLibName() {
        return libName;
    }

    /**
     * Sets the value of the libName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLibName(String value) {
        this.libName = value;
    }

    /**
     * Gets the value of the sslThumbprint property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSslThumbprint() {
        return sslThumbprint;
    }

    /**
     * Sets the value of the sslThumbprint property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSslThumbprint(String value) {
        // Stored as given; no format check is applied to the thumbprint here.
        this.sslThumbprint = value;
    }

}
