package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Event logged on VM shutdown on isolation.
 * 
 * <p>Java class for VmShutdownOnIsolationEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmShutdownOnIsolationEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VmPoweredOffEvent">
 *       &lt;sequence>
 *         &lt;element name="isolatedHost" type="{urn:internalvim25}HostEventArgument"/>
 *         &lt;element name="shutdownResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmShutdownOnIsolationEvent", propOrder = {
    "isolatedHost",
    "shutdownResult"
})
public class VmShutdownOnIsolationEvent
    extends VmPoweredOffEvent
    implements Serializable
{

    // The schema requires isolatedHost, but the setter takes null without a check. It must be set
    // before this event is marshalled. It is written before shutdownResult, in propOrder order,
    // after the VmPoweredOffEvent elements.
    @XmlElement(required = true)
    protected HostEventArgument isolatedHost;
    // Optional in the schema (minOccurs 0). Null means the element was absent, so readers must
    // handle a missing shutdown result.
    protected String shutdownResult;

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

    /**
     * Gets the value of the shutdownResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShutdownResult() {
        return shutdownResult;
    }

    /**
     * Sets the value of the shutdownResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShutdownResult(String value) {
        this.shutdownResult = value;
    }

}
