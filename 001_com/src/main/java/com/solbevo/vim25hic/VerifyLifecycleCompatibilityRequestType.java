package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VerifyLifecycleCompatibilityRequestType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="VerifyLifecycleCompatibilityRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="computeResource" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="inventoryHosts" type="{urn:internalvim25}ManagedObjectReference" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="nonInventoryHosts" type="{urn:internalvim25}HostConnectSpec" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerifyLifecycleCompatibilityRequestType", propOrder = {
    "_this",
    "computeResource",
    "inventoryHosts",
    "nonInventoryHosts"
})
public class VerifyLifecycleCompatibilityRequestType
    implements Serializable
{

    // The field is named _this so it does not clash with the keyword, and FIELD access takes the
    // element name from it.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected ManagedObjectReference computeResource;
    // Both host lists are optional and unbounded. They stay null until their getter is first
    // called, and there are no setters for them.
    protected List<ManagedObjectReference> inventoryHosts;
    protected List<HostConnectSpec> nonInventoryHosts;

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
     * Gets the value of the computeResource property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getComputeResource() {
        return computeResource;
    }

    /**
     * Sets the value of the computeResource property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setComputeResource(ManagedObjectReference value) {
        this.computeResource = value;
    }

    /**
     * Gets the value of the inventoryHosts property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the inventoryHosts property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInventoryHosts().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     */
    public List<ManagedObjectReference> getInventoryHosts() {
        // Creating the list lazily means this getter never returns null. An empty list marshals no
        // elements, so an empty list and an absent list look the same on the wire.
        if (inventoryHosts == null) {
            inventoryHosts = new ArrayList<>();
        }
        // This is the live list, not a copy. Anything added to it is sent with the request.
        return this.inventoryHosts;
    }

    /**
     * Gets the value of the nonInventoryHosts property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the nonInventoryHosts property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNonInventoryHosts().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HostConnectSpec }
     */
    public List<HostConnectSpec> getNonInventoryHosts() {
        // Same lazy creation as getInventoryHosts: never null, returns the live list, and an empty
        // list sends no nonInventoryHosts elements.
        if (nonInventoryHosts == null) {
            nonInventoryHosts = new ArrayList<>();
        }
        return this.nonInventoryHosts;
    }

}
