package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NoLicenseEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="NoLicenseEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}LicenseEvent">
 *       &lt;sequence>
 *         &lt;element name="feature" type="{urn:internalvim25}LicenseFeatureInfo"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoLicenseEvent", propOrder = {
    "feature"
})
public class NoLicenseEvent
    extends LicenseEvent
    implements Serializable
{

    // The field name "feature" is the element name and the propOrder entry, so renaming it changes
    // the XML and must be matched there. The schema requires the element; the field starts as
    // null.
    @XmlElement(required = true)
    protected LicenseFeatureInfo feature;

    /**
     * Gets the value of the feature property.
     * 
     * @return
     *     possible object is
     *     {@link LicenseFeatureInfo }
     *     
     */
    public LicenseFeatureInfo getFeature() {
        return feature;
    }

    /**
     * Sets the value of the feature property.
     * 
     * @param value
     *     allowed object is
     *     {@link LicenseFeatureInfo }
     *     
     */
    public void setFeature(LicenseFeatureInfo value) {
        // Null is accepted without a check.
        this.feature = value;
    }

}
