package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault is thrown when at least one feature being requested refers to
 * a time-limited license that has expired.
 * 
 * 
 * <p>Java class for LicenseExpired complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LicenseExpired">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}NotEnoughLicenses">
 *       &lt;sequence>
 *         &lt;element name="licenseKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseExpired", propOrder = {
    "licenseKey"
})
public class LicenseExpired
    extends NotEnoughLicenses
    implements Serializable
{

    // Extends NotEnoughLicenses, so the licenseKey element follows the base type's elements in the
    // XML sequence. The schema requires it, but it is not checked here, and a null key is simply
    // not written.
    @XmlElement(required = true)
    protected String licenseKey;

    /**
     * Gets the value of the licenseKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Sets the value of the licenseKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLicenseKey(String value) {
        this.licenseKey = value;
    }

}
