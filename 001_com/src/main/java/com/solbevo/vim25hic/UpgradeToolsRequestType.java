package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *  
 *                 Upgrade the tools in a guest.
 *             
 * 
 * <p>Java class for UpgradeToolsRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UpgradeToolsRequestType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/&gt;
 *         &lt;element name="installerOptions" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpgradeToolsRequestType", propOrder = {
    "_this",
    "installerOptions"
})
public class UpgradeToolsRequestType
    implements Serializable
{

    // Required target reference. A null value is dropped from the XML, leaving a request the
    // schema does not accept.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Optional (minOccurs 0). Null omits the element entirely. The text is passed through as is,
    // with no parsing or checks in this class.
    protected String installerOptions;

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
     * Gets the value of the installerOptions property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInstallerOptions() {
        // Returns null when no installerOptions element was sent.
        return installerOptions;
    }

    /**
     * Sets the value of the installerOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInstallerOptions(String value) {
        this.installerOptions = value;
    }

}
