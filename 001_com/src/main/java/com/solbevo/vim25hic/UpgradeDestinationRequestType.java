package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *  
 *                 Prepare a destination host to migrate SEsparse delta disks from sesparse delta format to vmdk delta format.
 *                 When this API runs on a destination host, it prepares the host to accept VM objects from other hosts and preserve the
 *                 SEsparse layout on destination.
 *                 The prerequisite to execute this command is that the destination host has to be updated to an ESX release that supports
 *                 SEsparse delta disks and the user has to be upgrade the VM hw version to support SEsparse layout.
 *                 The command expects an input list where key names are source host VMotionNicDevice and values as destination host VMotionNicDevice.
 *                 This api has to be called on the destination host that between source and destination host (i.e. for host1 -> host2 migration, this API
 *                 has to be called on host2). If the destination API fails for any reason, on-disk state is not guaranteed to be consistent.
 *                 Invoking the rollback API on the respective VM on destination host to revert the VM as per original layout on source host.
 *             
 * 
 * <p>Java class for UpgradeDestinationRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UpgradeDestinationRequestType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/&gt;
 *         &lt;element name="vm" type="{urn:hic}ManagedObjectReference"/&gt;
 *         &lt;element name="reparentSpec" type="{urn:hic}HostVMotionManagerReparentSpec" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpgradeDestinationRequestType", propOrder = {
    "_this",
    "vm",
    "reparentSpec"
})
public class UpgradeDestinationRequestType
    implements Serializable
{

    // The element name "_this" is derived from this field name under field access. Keep the field
    // and its propOrder entry in step if either changes.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required like the target. A null value is left out of the XML rather than rejected here.
    @XmlElement(required = true)
    protected ManagedObjectReference vm;
    // Each list entry becomes one repeated reparentSpec element, in list order. The schema wants
    // at least one, but an empty list marshals to no reparentSpec element at all, so fill it
    // before sending.
    @XmlElement(required = true)
    protected List<HostVMotionManagerReparentSpec> reparentSpec;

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
     * Gets the value of the vm property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getVm() {
        return vm;
    }

    /**
     * Sets the value of the vm property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setVm(ManagedObjectReference value) {
        this.vm = value;
    }

    /**
     * Gets the value of the reparentSpec property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the reparentSpec property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReparentSpec().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HostVMotionManagerReparentSpec }
     * 
     * 
     */
    public List<HostVMotionManagerReparentSpec> getReparentSpec() {
        // Created on first access, so this getter never returns null. An absent element and an
        // empty list therefore look the same to callers.
        if (reparentSpec == null) {
            // Lazy creation is unsynchronized. Two threads calling the getter on a fresh object
            // could each create a list and lose additions, so fill the list from one thread before
            // sharing the object.
            reparentSpec = new ArrayList<HostVMotionManagerReparentSpec>();
        }
        return this.reparentSpec;
    }

}
