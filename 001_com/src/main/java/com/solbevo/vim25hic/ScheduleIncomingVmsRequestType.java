package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ScheduleIncomingVmsRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduleIncomingVmsRequestType", propOrder = {
    "_this",
    "specs",
    "candidateHosts",
    "candidateDatastores",
    "resourcePool",
    "reservationTime"
})
public class ScheduleIncomingVmsRequestType
    implements Serializable
{

    // Only _this is required, and the five fields after it are optional. Elements are written in
    // propOrder order: specs, then candidateHosts and candidateDatastores, then resourcePool, then
    // reservationTime.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The three lists have no setters, so fill them through their getters. A null or empty list
    // writes no elements.
    protected List<VirtualMachineConfigSpec> specs;
    protected List<ManagedObjectReference> candidateHosts;
    protected List<ManagedObjectReference> candidateDatastores;
    // This field is optional, and null leaves its element out.
    protected ManagedObjectReference resourcePool;
    // This is boxed so that null can mean the element is omitted. A primitive int would always
    // send a value, 0 included.
    protected Integer reservationTime;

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
     * Gets the value of the specs property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the specs property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSpecs().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VirtualMachineConfigSpec }
     * 
     * 
     */
    public List<VirtualMachineConfigSpec> getSpecs() {
        // Each list getter creates its list on the first call and returns the same live list
        // afterwards, so it never returns null.
        if (specs == null) {
            specs = new ArrayList<VirtualMachineConfigSpec>();
        }
        return this.specs;
    }

    /**
     * Gets the value of the candidateHosts property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the candidateHosts property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCandidateHosts().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * 
     * 
     */
    public List<ManagedObjectReference> getCandidateHosts() {
        if (candidateHosts == null) {
            candidateHosts = new ArrayList<ManagedObjectReference>();
        }
        return this.candidateHosts;
    }

    /**
     * Gets the value of the candidateDatastores property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the candidateDatastores property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCandidateDatastores().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * 
     * 
     */
    public List<ManagedObjectReference> getCandidateDatastores() {
        // This list is independent of candidateHosts, so adding to one does not touch the other.
        if (candidateDatastores == null) {
            candidateDatastores = new ArrayList<ManagedObjectReference>();
        }
        return this.candidateDatastores;
    }

    /**
     * Gets the value of the resourcePool property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getResourcePool() {
        return resourcePool;
    }

    /**
     * Sets the value of the resourcePool property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setResourcePool(ManagedObjectReference value) {
        this.resourcePool = value;
    }

    /**
     * Gets the value of the reservationTime property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getReservationTime() {
        return reservationTime;
    }

    /**
     * Sets the value of the reservationTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setReservationTime(Integer value) {
        // A null clears the value, so the element is left out. A 0 is kept and sent as 0.
        this.reservationTime = value;
    }

}
