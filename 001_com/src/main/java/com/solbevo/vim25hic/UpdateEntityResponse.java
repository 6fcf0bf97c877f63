package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:vim25}LicenseAssignmentManagerLicenseAssignment"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "returnval"
})
@XmlRootElement(name = "UpdateEntityResponse")
public class UpdateEntityResponse implements Serializable {

    // The reply is a single required assignment, unlike UpdateEntitiesPropertiesResponse, whose
    // returnval is an optional list. A null value is not rejected here when marshalling.
    @XmlElement(required = true)
    protected LicenseAssignmentManagerLicenseAssignment returnval;

    /**
     * Gets the value of the returnval property.
     *
     * @return possible object is {@link LicenseAssignmentManagerLicenseAssignment }
     */
    public LicenseAssignmentManagerLicenseAssignment getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     *
     * @param value allowed object is {@link LicenseAssignmentManagerLicenseAssignment }
     */
    public void setReturnval(LicenseAssignmentManagerLicenseAssignment value) {
        this.returnval = value;
    }

}
