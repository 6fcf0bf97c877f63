package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds one element, isolatedHost, written after those inherited from ClusterEvent.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DasHostIsolatedEvent", propOrder = {"isolatedHost"})
public class DasHostIsolatedEvent extends ClusterEvent
implements Serializable {

    // Required in the schema only. Nothing here stops it being null, and in that case the element
    // is left out.
    @XmlElement(required = true)
    protected HostEventArgument isolatedHost;

    /**
     * Gets the value of the isolatedHost property.
     * 
     * @return
     *     possible object is
     *     {@link HostEventArgument }
     *     
     */
    public HostEventArgument getIsolatedHost() {
        return isolatedHost;
    }

    /**
     * Sets the value of the isolatedHost property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostEventArgument }
     *     
     */
    public void setIsolatedHost(HostEventArgument value) {
        this.isolatedHost = value;
    }

}
