package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VerifyFaultToleranceConfigSpecRequestType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="VerifyFaultToleranceConfigSpecRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="primaryVm" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="secondaryHost" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="placement" type="{urn:internalvim25}FaultToleranceConfigSpec"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerifyFaultToleranceConfigSpecRequestType", propOrder = {
    "_this",
    "primaryVm",
    "secondaryHost",
    "placement"
})
public class VerifyFaultToleranceConfigSpecRequestType
    implements Serializable
{

    // The leading underscore keeps the field name clear of the Java keyword this, and the
    // accessors expose it as getThis and setThis. With FIELD access the XML element name comes
    // from the field name, so renaming the field changes the wire format.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // All four fields are required, and propOrder fixes their element order as _this, primaryVm,
    // secondaryHost, placement. Renaming or reordering a field means updating the propOrder list
    // to match.
    @XmlElement(required = true)
    protected ManagedObjectReference primaryVm;
    @XmlElement(required = true)
    protected ManagedObjectReference secondaryHost;
    // The placement element is typed FaultToleranceConfigSpec, not a managed object reference like
    // the three fields above it.
    @XmlElement(required = true)
    protected FaultToleranceConfigSpec placement;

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
        // Nothing here checks for null. A null leaves a required element unset in the outgoing
        // request.
        this._this = value;
    }

    /**
     * Gets the value of the primaryVm property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getPrimaryVm() {
        return primaryVm;
    }

    /**
     * Sets the value of the primaryVm property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setPrimaryVm(ManagedObjectReference value) {
        this.primaryVm = value;
    }

    /**
     * Gets the value of the secondaryHost property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getSecondaryHost() {
        return secondaryHost;
    }

    /**
     * Sets the value of the secondaryHost property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setSecondaryHost(ManagedObjectReference value) {
        this.secondaryHost = value;
    }

    /**
     * Gets the value of the placement property.
     * 
     * @return
     *     possible object is
     *     {@link FaultToleranceConfigSpec }
     *     
     */
    public FaultToleranceConfigSpec getPlacement() {
        return placement;
    }

    /**
     * Sets the value of the placement property.
     * 
     * @param value
     *     allowed object is
     *     {@link FaultToleranceConfigSpec }
     *     
     */
    public void setPlacement(FaultToleranceConfigSpec value) {
        this.placement = value;
    }

}
