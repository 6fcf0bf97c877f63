package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostNoAvailableNetworksEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostNoAvailableNetworksEvent">
 *   <complexContent>
 *     <extension base="{urn:vim25}HostDasEvent">
 *       <sequence>
 *         <element name="ips" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostNoAvailableNetworksEvent", propOrder = {
    "ips"
})
public class HostNoAvailableNetworksEvent
    extends HostDasEvent
    implements Serializable
{

    // A single optional string, not a list. It is null when the element was absent, and no format
    // is checked here.
    protected String ips;

    /**
     * Gets the value of the ips property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIps() {
        // Returns null when the event carried no ips element.
        return ips;
    }

    /**
     * Sets the value of the ips property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIps(String value) {
        this.ips = value;
    }

}
