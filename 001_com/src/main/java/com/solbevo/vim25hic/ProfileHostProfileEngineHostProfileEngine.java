package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileHostProfileEngineHostProfileEngine complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileHostProfileEngineHostProfileEngine">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="hostProfileManager" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="hostComplianceManager" type="{urn:vim25}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileHostProfileEngineHostProfileEngine", propOrder = {
        "hostProfileManager", "hostComplianceManager" })
public class ProfileHostProfileEngineHostProfileEngine extends DynamicData
        implements Serializable {

    // Both references are required, but a null here is written as a missing element rather than
    // caught.
    @XmlElement(required = true)
    protected ManagedObjectReference hostProfileManager;
    // propOrder writes hostProfileManager before hostComplianceManager, regardless of which is set
    // first.
    @XmlElement(required = true)
    protected ManagedObjectReference hostComplianceManager;

    /**
     * Gets the value of the hostProfileManager property.
     * 
     * @return possible object is {@link ManagedObjectReference }
     * 
     */
    public ManagedObjectReference getHostProfileManager() {
        return hostProfileManager;
    }

    /**
     * Sets the value of the hostProfileManager property.
     * 
     * @param value
     *            allowed object is {@link ManagedObjectReference }
     * 
     */
    public void setHostProfileManager(ManagedObjectReference value) {
        // The reference is stored as given, not copied, so later changes to that object show up
        // here too.
        this.hostProfileManager = value;
    }

    /**
     * Gets the value of the hostComplianceManager property.
     * 
     * @return possible object is {@link ManagedObjectReference }
     * 
     */
    public ManagedObjectReference getHostComplianceManager() {
        return hostComplianceManager;
    }

    /**
     * Sets the value of the hostComplianceManager property.
     * 
     * @param value
     *            allowed object is {@link ManagedObjectReference }
     * 
     */
    public void setHostComplianceManager(ManagedObjectReference value) {
        // The same applies here: the stored object is the caller's own instance.
        this.hostComplianceManager = value;
    }

}
