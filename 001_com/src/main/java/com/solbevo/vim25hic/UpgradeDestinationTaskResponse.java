package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *  
 *                 Prepare a destination host to migrate SEsparse delta disks from sesparse delta format to vmdk delta format. When this API runs on a destination host, it prepares the host to accept VM objects from other hosts and preserve the SEsparse layout on destination. The prerequisite to execute this command is that the destination host has to be updated to an ESX release that supports SEsparse delta disks and the user has to be upgrade the VM hw version to support SEsparse layout. The command expects an input list where key names are source host VMotionNicDevice and values as destination host VMotionNicDevice. This api has to be called on the destination host that between source and destination host (i.e. for host1 -> host2 migration, this API has to be called on host2). If the destination API fails for any reason, on-disk state is not guaranteed to be consistent. Invoking the rollback API on the respective VM on destination host to revert the VM as per original layout on source host.
 *             
 * 
 * <p>Java class for UpgradeDestination_TaskResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UpgradeDestination_TaskResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="returnval" type="{urn:hic}ManagedObjectReference"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "UpgradeDestination_TaskResponse")
public class UpgradeDestinationTaskResponse
    implements Serializable
{

    // The root element keeps the schema's underscore, UpgradeDestination_TaskResponse, while the
    // class name drops it. The field is required by the schema, yet it stays null after
    // unmarshalling if the returnval element was missing.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getReturnval() {
        // Returns null when the response carried no returnval element, so check before using the
        // reference.
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setReturnval(ManagedObjectReference value) {
        // Stored as given; nothing here copies or validates the reference.
        this.returnval = value;
    }

}
