package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * _this is written first and vrpId second, as propOrder sets. Renaming either field means editing
 * propOrder too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetVRPUsageRequestType", propOrder = {
    "_this",
    "vrpId"
})
public class GetVRPUsageRequestType implements Serializable {

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // No check is made on the string. A null value drops the element, and an empty one is sent as
    // an empty element.
    @XmlElement(required = true)
    protected String vrpId;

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
     * Gets the value of the vrpId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVrpId() {
        return vrpId;
    }

    /**
     * Sets the value of the vrpId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVrpId(String value) {
        this.vrpId = value;
    }

}
