package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements follow propOrder: autoPreInstallAllowed, autoUpgradeAllowed, partialUpgradeAllowed.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSPolicy", propOrder = {"autoPreInstallAllowed", "autoUpgradeAllowed", "partialUpgradeAllowed"})
public class DVSPolicy extends DynamicData
implements Serializable {

    // These are Boolean wrappers rather than boolean, so each flag has three states: true, false,
    // or null. A null flag leaves its element out.
    protected Boolean autoPreInstallAllowed;
    protected Boolean autoUpgradeAllowed;
    protected Boolean partialUpgradeAllowed;

    /**
     * Gets the value of the autoPreInstallAllowed property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAutoPreInstallAllowed() {
        // Returns the wrapper as stored. Unboxing it into a boolean throws NullPointerException
        // when the flag was never set.
        return autoPreInstallAllowed;
    }

    /**
     * Sets the value of the autoPreInstallAllowed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAutoPreInstallAllowed(Boolean value) {
        this.autoPreInstallAllowed = value;
    }

    /**
     * Gets the value of the autoUpgradeAllowed property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAutoUpgradeAllowed() {
        return autoUpgradeAllowed;
    }

    /**
     * Sets the value of the autoUpgradeAllowed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAutoUpgradeAllowed(Boolean value) {
        this.autoUpgradeAllowed = value;
    }

    /**
     * Gets the value of the partialUpgradeAllowed property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isPartialUpgradeAllowed() {
        return partialUpgradeAllowed;
    }

    /**
     * Sets the value of the partialUpgradeAllowed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setPartialUpgradeAllowed(Boolean value) {
        this.partialUpgradeAllowed = value;
    }

}
