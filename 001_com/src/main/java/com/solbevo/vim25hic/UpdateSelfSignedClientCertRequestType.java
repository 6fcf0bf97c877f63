package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the input parameters for UpdateSelfSignedClientCert.
 * 
 * This is the request object type for the <code>UpdateSelfSignedClientCert</code> operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateSelfSignedClientCertRequestType", propOrder = {
    "_this",
    "cluster",
    "certificate"
})
public class UpdateSelfSignedClientCertRequestType
    implements Serializable
{

    // _this replaces the keyword this. All three fields are required in the schema, but nothing
    // here checks them, and a null one is simply omitted from the XML.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Despite its name, cluster holds a KeyProviderId, not a ManagedObjectReference. It is written
    // second, between _this and certificate, as propOrder requires.
    @XmlElement(required = true)
    protected KeyProviderId cluster;
    // The certificate is carried as a plain String and written exactly as given. No parsing,
    // trimming or format check happens in this class.
    @XmlElement(required = true)
    protected String certificate;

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
     * Gets the value of the cluster property.
     * 
     * @return
     *     possible object is
     *     {@link KeyProviderId }
     *     
     */
    public KeyProviderId getCluster() {
        return cluster;
    }

    /**
     * Sets the value of the cluster property.
     * 
     * @param value
     *     allowed object is
     *     {@link KeyProviderId }
     *     
     */
    public void setCluster(KeyProviderId value) {
        this.cluster = value;
    }

    /**
     * Gets the value of the certificate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCertificate() {
        return certificate;
    }

    /**
     * Sets the value of the certificate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCertificate(String value) {
        this.certificate = value;
    }

}
