package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements follow propOrder: enabled, averageBandwidth, peakBandwidth, burstSize. They are written
 * after any elements inherited from InheritablePolicy.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSTrafficShapingPolicy", propOrder = {"enabled", "averageBandwidth", "peakBandwidth", "burstSize"})
public class DVSTrafficShapingPolicy extends InheritablePolicy
implements Serializable {

    // Each setting is a policy object rather than a plain value, and all four are optional. A null
    // setting is omitted from the XML.
    protected BoolPolicy enabled;
    // No relation between averageBandwidth, peakBandwidth and burstSize is checked here. Each is
    // stored exactly as given.
    protected LongPolicy averageBandwidth;
    protected LongPolicy peakBandwidth;
    protected LongPolicy burstSize;

    /**
     * Gets the value of the enabled property.
     * 
     * @return
     *     possible object is
     *     {@link BoolPolicy }
     *     
     */
    public BoolPolicy getEnabled() {
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link BoolPolicy }
     *     
     */
    public void setEnabled(BoolPolicy value) {
        this.enabled = value;
    }

    /**
     * Gets the value of the averageBandwidth property.
     * 
     * @return
     *     possible object is
     *     {@link LongPolicy }
     *     
     */
    public LongPolicy getAverageBandwidth() {
        return averageBandwidth;
    }

    /**
     * Sets the value of the averageBandwidth property.
     * 
     * @param value
     *     allowed object is
     *     {@link LongPolicy }
     *     
     */
    public void setAverageBandwidth(LongPolicy value) {
        this.averageBandwidth = value;
    }

    /**
     * Gets the value of the peakBandwidth property.
     * 
     * @return
     *     possible object is
     *     {@link LongPolicy }
     *     
     */
    public LongPolicy getPeakBandwidth() {
        return peakBandwidth;
    }

    /**
     * Sets the value of the peakBandwidth property.
     * 
     * @param value
     *     allowed object is
     *     {@link LongPolicy }
     *     
     */
    public void setPeakBandwidth(LongPolicy value) {
        this.peakBandwidth = value;
    }

    /**
     * Gets the value of the burstSize property.
     * 
     * @return
     *     possible object is
     *     {@link LongPolicy }
     *     
     */
    public LongPolicy getBurstSize() {
        return burstSize;
    }

    /**
     * Sets the value of the burstSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link LongPolicy }
     *     
     */
    public void setBurstSize(LongPolicy value) {
        this.burstSize = value;
    }

}
