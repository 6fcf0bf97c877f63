package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:internalvim25}HostServiceTicket"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "NfcSystemManagementResponse")
public class NfcSystemManagementResponse
    implements Serializable
{

    // With field access, JAXB reads and writes this field directly, and its name is the element
    // name "returnval". Renaming it changes the XML and must be matched in propOrder, or the JAXB
    // context rejects the class.
    @XmlElement(required = true)
    protected HostServiceTicket returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link HostServiceTicket }
     *     
     */
    public HostServiceTicket getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostServiceTicket }
     *     
     */
    public void setReturnval(HostServiceTicket value) {
        // No null check: a null here leaves the schema-required element unset.
        this.returnval = value;
    }

}
