package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element name must match the wire name exactly for JAXB to map the response to this
 * class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "UpdateAssignedLicenseResponse")
public class UpdateAssignedLicenseResponse implements Serializable
{

    // The schema marks this as required, but the setter accepts null. A null value is simply
    // omitted when marshalling.
    @XmlElement(required = true)
    protected LicenseManagerLicenseInfo returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return possible object is {@link LicenseManagerLicenseInfo }
     * 
     */
    public LicenseManagerLicenseInfo getReturnval()
    {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value allowed object is {@link LicenseManagerLicenseInfo }
     * 
     */
    public void setReturnval(LicenseManagerLicenseInfo value)
    {
        this.returnval = value;
    }

}
