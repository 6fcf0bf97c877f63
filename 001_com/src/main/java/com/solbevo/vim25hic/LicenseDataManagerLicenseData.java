package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Specifies a list of LicenseDataManagerLicenseKeyEntry entities.
 * 
 * 
 * <p>Java class for LicenseDataManagerLicenseData complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LicenseDataManagerLicenseData">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="licenseKeys" type="{urn:internalvim25}LicenseDataManagerLicenseKeyEntry" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseDataManagerLicenseData", propOrder = {
    "licenseKeys"
})
public class LicenseDataManagerLicenseData
    extends DynamicData
    implements Serializable
{

    // Stays null until the getter runs or unmarshalling meets a licenseKeys element. The schema
    // allows zero or more of them.
    protected List<LicenseDataManagerLicenseKeyEntry> licenseKeys;

    /**
     * Gets the value of the licenseKeys property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the licenseKeys property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLicenseKeys().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LicenseDataManagerLicenseKeyEntry }
     * 
     * 
     */
    public List<LicenseDataManagerLicenseKeyEntry> getLicenseKeys() {
        // Creating the list on the first call means callers never get null. Entries are added
        // through the returned live list, since there is no setter. A null field and an empty list
        // both marshal to no licenseKeys elements.
        if (licenseKeys == null) {
            licenseKeys = new ArrayList<LicenseDataManagerLicenseKeyEntry>();
        }
        return this.licenseKeys;
    }

}
