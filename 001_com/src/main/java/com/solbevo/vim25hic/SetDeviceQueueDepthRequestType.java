package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder writes _this, deviceUid, then queueDepth.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetDeviceQueueDepthRequestType", propOrder = {
    "_this",
    "deviceUid",
    "queueDepth"
})
public class SetDeviceQueueDepthRequestType
    implements Serializable
{

    // Mandatory in the schema only. Null passes through the setter unchecked.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required, but neither null nor an empty string is rejected here.
    @XmlElement(required = true)
    protected String deviceUid;
    // A primitive long, so it defaults to 0 if never set. No range check is applied.
    protected long queueDepth;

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
     * Gets the value of the deviceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDeviceUid() {
        return deviceUid;
    }

    /**
     * Sets the value of the deviceUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDeviceUid(String value) {
        this.deviceUid = value;
    }

    /**
     * Gets the value of the queueDepth property.
     * 
     */
    public long getQueueDepth() {
        return queueDepth;
    }

    /**
     * Sets the value of the queueDepth property.
     * 
     */
    public void setQueueDepth(long value) {
        this.queueDepth = value;
    }

}
