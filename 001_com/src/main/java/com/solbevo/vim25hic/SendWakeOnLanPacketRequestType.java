package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element sequence: _this first, then every wakeOnLanConfig entry. Reordering
 * it changes the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SendWakeOnLanPacketRequestType", propOrder = {
    "_this",
    "wakeOnLanConfig"
})
public class SendWakeOnLanPacketRequestType
    implements Serializable
{

    // Marked required in the schema, but the setter accepts null unchecked.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Although required, the list may be empty. An empty list writes no wakeOnLanConfig elements,
    // so the mandatory element can still be missing.
    @XmlElement(required = true)
    protected List<HostWakeOnLanConfig> wakeOnLanConfig;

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
     * Gets the value of the wakeOnLanConfig property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the wakeOnLanConfig property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWakeOnLanConfig().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HostWakeOnLanConfig }
     * 
     * 
     */
    public List<HostWakeOnLanConfig> getWakeOnLanConfig() {
        // The list is created lazily, so callers add entries through this getter; there is no
        // setter. A null result is never returned.
        if (wakeOnLanConfig == null) {
            wakeOnLanConfig = new ArrayList<HostWakeOnLanConfig>();
        }
        return this.wakeOnLanConfig;
    }

}
