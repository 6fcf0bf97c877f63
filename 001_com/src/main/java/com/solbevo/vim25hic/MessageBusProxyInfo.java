package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Proxy status: whether it is configured, its broker URIs, and whether it is running. propOrder
 * places brokerURI between the two flags.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageBusProxyInfo", propOrder = {
    "configured",
    "brokerURI",
    "running"
})
public class MessageBusProxyInfo
    extends DynamicData
    implements Serializable
{

    // Primitive booleans default to false, so a missing element reads as not configured or not
    // running.
    protected boolean configured;
    // Unlike the config spec, this list is not marked required. It may be absent or empty.
    @XmlSchemaType(name = "anyURI")
    protected List<String> brokerURI;
    protected boolean running;

    /**
     * Gets the value of the configured property.
     * 
     */
    public boolean isConfigured() {
        return configured;
    }

    /**
     * Sets the value of the configured property.
     * 
     */
    public void setConfigured(boolean value) {
        this.configured = value;
    }

    /**
     * Gets the value of the brokerURI property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the brokerURI property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBrokerURI().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getBrokerURI() {
        // Created on first access, so the getter never returns null. An absent element and an
        // empty list look the same to callers.
        if (brokerURI == null) {
            brokerURI = new ArrayList<String>();
        }
        return this.brokerURI;
    }

    /**
     * Gets the value of the running property.
     * 
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Sets the value of the running property.
     * 
     */
    public void setRunning(boolean value) {
        this.running = value;
    }

}
