package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault is thrown when an operation cannot be performed due to the
 * current configuration on the License Manager object.
 * 
 * 
 * <p>Java class for LicenseSourceUnavailable complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LicenseSourceUnavailable">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}NotEnoughLicenses">
 *       &lt;sequence>
 *         &lt;element name="licenseSource" type="{urn:internalvim25}LicenseSource"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseSourceUnavailable", propOrder = {
    "licenseSource"
})
public class LicenseSourceUnavailable
    extends NotEnoughLicenses
    implements Serializable
{

    // Declared as the base LicenseSource, so any subtype may be set, and JAXB marks the concrete
    // one with xsi:type. The element is schema-required but unchecked, and a null source produces
    // no element. It follows the NotEnoughLicenses elements in the sequence.
    @XmlElement(required = true)
    protected LicenseSource licenseSource;

    /**
     * Gets the value of the licenseSource property.
     * 
     * @return
     *     possible object is
     *     {@link LicenseSource }
     *     
     */
    public LicenseSource getLicenseSource() {
        return licenseSource;
    }

    /**
     * Sets the value of the licenseSource property.
     * 
     * @param value
     *     allowed object is
     *     {@link LicenseSource }
     *     
     */
    public void setLicenseSource(LicenseSource value) {
        this.licenseSource = value;
    }

}
