package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *       Specification used for adding a host to inventory.
 *       
 * 
 * <p>Java class for FolderNewHostSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FolderNewHostSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="hostCnxSpec" type="{urn:vim25}HostConnectSpec"/>
 *         &lt;element name="esxLicense" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FolderNewHostSpec", propOrder = { "hostCnxSpec", "esxLicense" })
public class FolderNewHostSpec
    extends DynamicData
    implements Serializable
{

    // Required by the schema, but neither the setter nor this class rejects null. Set it before
    // the spec is marshalled.
    @XmlElement(required = true)
    protected HostConnectSpec hostCnxSpec;
    // Optional. A null value leaves esxLicense out of the XML.
    protected String esxLicense;

    /**
     * Gets the value of the hostCnxSpec property.
     * 
     * @return
     *     possible object is
     *     {@link HostConnectSpec }
     *     
     */
    public HostConnectSpec getHostCnxSpec() {
        // Returns null if never set, even though the schema requires the element.
        return hostCnxSpec;
    }

    /**
     * Sets the value of the hostCnxSpec property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostConnectSpec }
     *     
     */
    public void setHostCnxSpec(HostConnectSpec value) {
        // Stores the given reference as is. Later changes to that HostConnectSpec object are seen
        // here.
        this.hostCnxSpec = value;
    }

    /**
     * Gets the value of the esxLicense property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEsxLicense() {
        // May return null, because the element is optional.
        return esxLicense;
    }

    /**
     * Sets the value of the esxLicense property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEsxLicense(String value) {
        this.esxLicense = value;
    }

}
