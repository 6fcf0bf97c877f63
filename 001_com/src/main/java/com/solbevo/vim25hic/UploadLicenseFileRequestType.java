package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *  
 *                 Upload a file which contains license keys, and automatically add the keys to
 *                 license inventory managed by <code>LicenseManager</code>.
 *             
 * 
 * <p>Java class for UploadLicenseFileRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UploadLicenseFileRequestType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/&gt;
 *         &lt;element name="licenseFile" type="{urn:hic}LicenseAssignmentManagerLicenseFileDescriptor"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UploadLicenseFileRequestType", propOrder = {
    "_this",
    "licenseFile"
})
public class UploadLicenseFileRequestType
    implements Serializable
{

    // Required target reference. The name "_this" follows the schema element, and field access
    // takes the element name from the field.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required descriptor of the uploaded file. A null value is left out of the XML rather than
    // rejected, giving a request the schema does not accept.
    @XmlElement(required = true)
    protected LicenseAssignmentManagerLicenseFileDescriptor licenseFile;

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
     * Gets the value of the licenseFile property.
     * 
     * @return
     *     possible object is
     *     {@link LicenseAssignmentManagerLicenseFileDescriptor }
     *     
     */
    public LicenseAssignmentManagerLicenseFileDescriptor getLicenseFile() {
        // Returns null if the request carried no licenseFile element.
        return licenseFile;
    }

    /**
     * Sets the value of the licenseFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link LicenseAssignmentManagerLicenseFileDescriptor }
     *     
     */
    public void setLicenseFile(LicenseAssignmentManagerLicenseFileDescriptor value) {
        // Stored by reference with no check; changes to the passed descriptor show up here too.
        this.licenseFile = value;
    }

}
