package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateAssociatedLicenseDataRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateAssociatedLicenseDataRequestType", propOrder =
{
        "_this",
        "entity",
        "licenseData"
})
public class UpdateAssociatedLicenseDataRequestType implements Serializable
{

    // The underscore keeps the field name in line with the "_this" entry in propOrder. That entry
    // fixes it as the first element.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The entity is required by the schema and must be set before marshalling; the setter itself
    // does not check for null.
    @XmlElement(required = true)
    protected ManagedObjectReference entity;
    // This element has no required marker, so it may stay null. A null value is left out of the
    // marshalled request entirely.
    protected LicenseDataManagerLicenseData licenseData;

    /**
     * Gets the value of the this property.
     * 
     * @return possible object is {@link ManagedObjectReference }
     * 
     */
    public ManagedObjectReference getThis()
    {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value allowed object is {@link ManagedObjectReference }
     * 
     */
    public void setThis(ManagedObjectReference value)
    {
        this._this = value;
    }

    /**
     * Gets the value of the entity property.
     * 
     * @return possible object is {@link ManagedObjectReference }
     * 
     */
    public ManagedObjectReference getEntity()
    {
        return entity;
    }

    /**
     * Sets the value of the entity property.
     * 
     * @param value allowed object is {@link ManagedObjectReference }
     * 
     */
    public void setEntity(ManagedObjectReference value)
    {
        // Replacing the reference here changes which entity the request targets. Element order
        // stays as fixed by propOrder, not by the order of setter calls.
        this.entity = value;
    }

    /**
     * Gets the value of the licenseData property.
     * 
     * @return possible object is {@link LicenseDataManagerLicenseData }
     * 
     */
    public LicenseDataManagerLicenseData getLicenseData()
    {
        return licenseData;
    }

    /**
     * Sets the value of the licenseData property.
     * 
     * @param value allowed object is {@link LicenseDataManagerLicenseData }
     * 
     */
    public void setLicenseData(LicenseDataManagerLicenseData value)
    {
        this.licenseData = value;
    }

}
