package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         Request to parse the OVF descriptor located at the given URL,
 *         optionally with custom HTTP headers and an SSL thumbprint.
 *       
 * 
 * <p>Java class for ParseDescriptorAtUrlRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ParseDescriptorAtUrlRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/>
 *         &lt;element name="ovfDescriptorUrl" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="pdp" type="{urn:internalvim25}OvfParseDescriptorParams"/>
 *         &lt;element name="httpHeaders" type="{urn:internalvim25}KeyValue" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="sslThumbprint" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParseDescriptorAtUrlRequestType", propOrder = {
    "_this",
    "ovfDescriptorUrl",
    "pdp",
    "httpHeaders",
    "sslThumbprint"
})
public class ParseDescriptorAtUrlRequestType
    implements Serializable
{

    // Named with a leading underscore because this is a Java keyword; the element is still written
    // as _this, first per propOrder, and the accessors drop the underscore.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected String ovfDescriptorUrl;
    @XmlElement(required = true)
    protected OvfParseDescriptorParams pdp;
    // Optional and repeatable; stays null until getHttpHeaders is called or headers are
    // unmarshalled.
    protected List<KeyValue> httpHeaders;
    // Optional; null leaves the sslThumbprint element out entirely.
    protected String sslThumbprint;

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
     * Gets the value of the ovfDescriptorUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOvfDescriptorUrl() {
        return ovfDescriptorUrl;
    }

    /**
     * Sets the value of the ovfDescriptorUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOvfDescriptorUrl(String value) {
        // Not parsed or checked here; the string is stored exactly as given.
        this.ovfDescriptorUrl = value;
    }

    /**
     * Gets the value of the pdp property.
     * 
     * @return
     *     possible object is
     *     {@link OvfParseDescriptorParams }
     *     
     */
    public OvfParseDescriptorParams getPdp() {
        return pdp;
    }

    /**
     * Sets the value of the pdp property.
     * 
     * @param value
     *     allowed object is
     *     {@link OvfParseDescriptorParams }
     *     
     */
    public void setPdp(OvfParseDescriptorParams value) {
        // pdp is required, yet a null here only omits the element rather than failing.
        this.pdp = value;
    }

    /**
     * Gets the value of the httpHeaders property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the httpHeaders property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHttpHeaders().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyValue }
     * 
     * 
     */
    public List<KeyValue> getHttpHeaders() {
        // Lazy creation means the getter never returns null; a list left empty marshals the same
        // as one never created, with no httpHeaders elements.
        if (httpHeaders == null) {
            httpHeaders = new ArrayList<KeyValue>();
        }
        return this.httpHeaders;
    }

    /**
     * Gets the value of the sslThumbprint property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSslThumbprint() {
        return sslThumbprint;
    }

    /**
     * Sets the value of the sslThumbprint property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSslThumbprint(String value) {
        this.sslThumbprint = value;
    }

}
