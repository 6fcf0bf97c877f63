package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Association between the LicenseDataManagerLicenseData object and
 * its key.
 * 
 * 
 * <p>Java class for LicenseDataManagerEntityLicenseData complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LicenseDataManagerEntityLicenseData">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="key" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="licenseData" type="{urn:internalvim25}LicenseDataManagerLicenseData"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseDataManagerEntityLicenseData", propOrder = {
    "key",
    "licenseData"
})
public class LicenseDataManagerEntityLicenseData
    extends DynamicData
    implements Serializable
{

    // Pairs one managed object reference with its license data. Under field access JAXB binds this
    // field directly, so the field name is the XML element name. It must stay in step with
    // propOrder, which writes key before licenseData.
    @XmlElement(required = true)
    protected ManagedObjectReference key;
    // The schema requires exactly one licenseData element, but nothing here checks it. A null
    // field is simply left out when marshalled.
    @XmlElement(required = true)
    protected LicenseDataManagerLicenseData licenseData;

    /**
     * Gets the value of the key property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setKey(ManagedObjectReference value) {
        this.key = value;
    }

    /**
     * Gets the value of the licenseData property.
     * 
     * @return
     *     possible object is
     *     {@link LicenseDataManagerLicenseData }
     *     
     */
    public LicenseDataManagerLicenseData getLicenseData() {
        return licenseData;
    }

    /**
     * Sets the value of the licenseData property.
     * 
     * @param value
     *     allowed object is
     *     {@link LicenseDataManagerLicenseData }
     *     
     */
    public void setLicenseData(LicenseDataManagerLicenseData value) {
        this.licenseData = value;
    }

}
