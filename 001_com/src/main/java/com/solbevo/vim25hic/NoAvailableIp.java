package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NoAvailableIp complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="NoAvailableIp">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VAppPropertyFault">
 *       &lt;sequence>
 *         &lt;element name="network" type="{urn:internalvim25}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoAvailableIp", propOrder = {
    "network"
})
public class NoAvailableIp
    extends VAppPropertyFault
    implements Serializable
{

    // The field name "network" is both the element name and the propOrder entry. Rename it only
    // together with propOrder, and expect the element name in the XML to change with it.
    @XmlElement(required = true)
    protected ManagedObjectReference network;

    /**
     * Gets the value of the network property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getNetwork() {
        return network;
    }

    /**
     * Sets the value of the network property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setNetwork(ManagedObjectReference value) {
        // Stores the reference as given; null is not rejected even though the schema requires the
        // element.
        this.network = value;
    }

}
