package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *  
 *               Upgrade the virtual hardware of a virtual machine.
 *                
 *               Upgrades the virtual hardware to <code>version</code> 
 *               (defaults to the updated version supported by the host) from 
 *               an older one. You can upgrade the virtual hardware of 
 *               powered-on machines if the guest OS supports the add
 *               and remove of CPUs. For virtual machines which are powered on
 *               and do not support CPU hot-plug/removal, you have to force
 *               the upgrade of the virtual hardware.
 *                
 *               An <code>InvalidState</code> fault is thrown if you attempt 
 *               to upgrade to the virtual hardware of a virtual machine unless
 *               the machine is powered on or the VirtualHardwareOption 
 *               supports CPU removal and add operations. You can retrieve the
 *               virtual hardware options of a virtual machine
 *               using VirtualMachine managed object.
 *                
 *               In addition to verifying if virtual hardware can be upgraded, 
 *               the method also checks for permissions: 
 *               1. If you are using the remote hic, the virtual machine must
 *               be checked out.
 *               2. If you are not using remote hic, the required virtual 
 *               machine mode must be on. 
 *            
 * 
 * <p>Java class for UpgradeVMRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UpgradeVMRequestType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/&gt;
 *         &lt;element name="version" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpgradeVMRequestType", propOrder = {
    "_this",
    "version"
})
public class UpgradeVMRequestType
    implements Serializable
{

    // Required target reference, named "_this" after the schema element. Under field access the
    // element name follows the field name.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Optional string, so null leaves the element out of the request. The value is carried as
    // plain text, and no format or range check is done here.
    protected String version;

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
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        // Returns null when the request had no version element.
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        // Stored without any check; any string, including one the host does not know, passes
        // through.
        this.version = value;
    }

}
