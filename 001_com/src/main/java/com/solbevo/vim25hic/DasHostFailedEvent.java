package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds one element, failedHost, written after those inherited from ClusterEvent.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DasHostFailedEvent", propOrder = {"failedHost"})
public class DasHostFailedEvent extends ClusterEvent
implements Serializable {

    // Required in the schema only. setFailedHost accepts null, and a null value is omitted from
    // the XML.
    @XmlElement(required = true)
    protected HostEventArgument failedHost;

    /**
     * Gets the value of the failedHost property.
     * 
     * @return
     *     possible object is
     *     {@link HostEventArgument }
     *     
     */
    public HostEventArgument getFailedHost() {
        return failedHost;
    }

    /**
     * Sets the value of the failedHost property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostEventArgument }
     *     
     */
    public void setFailedHost(HostEventArgument value) {
        this.failedHost = value;
    }

}
