package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VpxdProfileManagerQueryUserInputPolicyOptionsRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VpxdProfileManagerQueryUserInputPolicyOptionsRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="profile" type="{urn:internalvim25}HostApplyProfile"/>
 *         &lt;element name="hostInfo" type="{urn:internalvim25}ProfileHostProfileEngineHostInfo" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VpxdProfileManagerQueryUserInputPolicyOptionsRequestType", propOrder = {
    "_this",
    "profile",
    "hostInfo"
})
public class VpxdProfileManagerQueryUserInputPolicyOptionsRequestType
    implements Serializable
{

    // Named _this because "this" is a Java keyword. With field access, the field name is the XML
    // element name, so it must stay _this; the accessors are getThis and setThis. propOrder fixes
    // the element order as _this, profile, hostInfo.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The schema requires profile too. Neither required field is checked by its setter, so both
    // must be set before the request is sent.
    @XmlElement(required = true)
    protected HostApplyProfile profile;
    // hostInfo is optional (minOccurs 0). It stays null unless set, and a null value leaves the
    // element out of the request.
    protected ProfileHostProfileEngineHostInfo hostInfo;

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
     * Gets the value of the profile property.
     * 
     * @return
     *     possible object is
     *     {@link HostApplyProfile }
     *     
     */
    public HostApplyProfile getProfile() {
        return profile;
    }

    /**
     * Sets the value of the profile property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostApplyProfile }
     *     
     */
    public void setProfile(HostApplyProfile value) {
        this.profile = value;
    }

    /**
     * Gets the value of the hostInfo property.
     * 
     * @return
     *     possible object is
     *     {@link ProfileHostProfileEngineHostInfo }
     *     
     */
    public ProfileHostProfileEngineHostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * Sets the value of the hostInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProfileHostProfileEngineHostInfo }
     *     
     */
    public void setHostInfo(ProfileHostProfileEngineHostInfo value) {
        this.hostInfo = value;
    }

}
