package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileManagerInternalGetAnswerFileRequestType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileManagerInternalGetAnswerFileRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:hic_vim25}ManagedObjectReference"/>
 *         &lt;element name="profile" type="{urn:hic_vim25}HostApplyProfile"/>
 *         &lt;element name="hostInfo" type="{urn:hic_vim25}ProfileHostProfileEngineHostInfo" minOccurs="0"/>
 *         &lt;element name="deferredParam" type="{urn:hic_vim25}ProfileDeferredPolicyOptionParameter" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileManagerInternalGetAnswerFileRequestType", propOrder = {
        "_this", "profile", "hostInfo", "deferredParam" })
public class ProfileManagerInternalGetAnswerFileRequestType implements
        Serializable {

    // This request carries the same four elements in the same order as
    // ProfileManagerInternalExecuteRequestType. The _this name avoids the Java keyword and sets
    // the XML element name.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // _this and profile are required, but nulls are written as missing elements rather than
    // refused.
    @XmlElement(required = true)
    protected HostApplyProfile profile;
    // hostInfo and deferredParam are optional. This type does not extend DynamicData.
    protected ProfileHostProfileEngineHostInfo hostInfo;
    // Deferred parameters follow hostInfo in the XML and keep their insertion order.
    protected List<ProfileDeferredPolicyOptionParameter> deferredParam;

    /**
     * Gets the value of the this property.
     * 
     * @return possible object is {@link ManagedObjectReference }
     * 
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *            allowed object is {@link ManagedObjectReference }
     * 
     */
    public void setThis(ManagedObjectReference value) {
        // Null clears the target reference, and the element is then omitted.
        this._this = value;
    }

    /**
     * Gets the value of the profile property.
     * 
     * @return possible object is {@link HostApplyProfile }
     * 
     */
    public HostApplyProfile getProfile() {
        return profile;
    }

    /**
     * Sets the value of the profile property.
     * 
     * @param value
     *            allowed object is {@link HostApplyProfile }
     * 
     */
    public void setProfile(HostApplyProfile value) {
        // The profile is stored as given, not copied, so later edits to it show up in this
        // request.
        this.profile = value;
    }

    /**
     * Gets the value of the hostInfo property.
     * 
     * @return possible object is {@link ProfileHostProfileEngineHostInfo }
     * 
     */
    public ProfileHostProfileEngineHostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * Sets the value of the hostInfo property.
     * 
     * @param value
     *            allowed object is {@link ProfileHostProfileEngineHostInfo }
     * 
     */
    public void setHostInfo(ProfileHostProfileEngineHostInfo value) {
        // Null omits hostInfo, which the schema permits.
        this.hostInfo = value;
    }

    /**
     * Gets the value of the deferredParam property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the deferredParam property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getDeferredParam().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProfileDeferredPolicyOptionParameter }
     * 
     * 
     */
    public List<ProfileDeferredPolicyOptionParameter> getDeferredParam() {
        // The list is created on first call. The returned reference is the only way to add
        // deferred parameters.
        if (deferredParam == null) {
            deferredParam = new ArrayList<ProfileDeferredPolicyOptionParameter>();
        }
        return this.deferredParam;
    }

}
