package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             The data object type for 'RetrieveSelfSignedClientCert' method.
 *          
 * 
 * <p>Java class for RetrieveSelfSignedClientCertRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RetrieveSelfSignedClientCertRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:internalvim25}_this"/>
 *         &lt;element ref="{urn:internalvim25}cluster"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetrieveSelfSignedClientCertRequestType", propOrder = {
    "_this",
    "cluster"
})
public class RetrieveSelfSignedClientCertRequestType
    implements Serializable
{

    // Required target reference, written first per propOrder.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // A KeyProviderId value, not a managed object reference. The schema requires it, yet a null
    // cluster is simply omitted when marshalled.
    @XmlElement(required = true)
    protected KeyProviderId cluster;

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
        // No null check; null leaves the required _this element out.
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
        // Stores the caller's object directly, so changes made to it afterwards are seen at
        // marshal time.
        this.cluster = value;
    }

}
