package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             The data object type returned as response to
 *             'RetrieveSnapshotDetailsResponse' method.
 *          
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:internalvim25}returnval"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "RetrieveSnapshotDetailsResponse")
public class RetrieveSnapshotDetailsResponse
    implements Serializable
{

    // The single required result; it stays null when unset or when an unvalidated reply lacked it.
    // Field access ties the "returnval" element name to this field name.
    @XmlElement(required = true)
    protected VStorageObjectSnapshotDetails returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VStorageObjectSnapshotDetails }
     *     
     */
    public VStorageObjectSnapshotDetails getReturnval() {
        // No default is created; callers check for null before reading the details.
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VStorageObjectSnapshotDetails }
     *     
     */
    public void setReturnval(VStorageObjectSnapshotDetails value) {
        // Null omits returnval when marshalled.
        this.returnval = value;
    }

}
