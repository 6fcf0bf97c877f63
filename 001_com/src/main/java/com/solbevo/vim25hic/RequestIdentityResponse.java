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
 * 	&lt;complexContent>
 * 		&lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * 			&lt;sequence>
 * 				&lt;element name="returnval" type="{urn:internalvim25}HostTpmManagerEncryptedBlob"/>
 * 			&lt;/sequence>
 * 		&lt;/restriction>
 * 	&lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "RequestIdentityResponse")
public class RequestIdentityResponse
    implements Serializable
{


    // The empty type name makes this an anonymous type, reachable only through its
    // RequestIdentityResponse root element. returnval is required by the schema, yet stays null
    // until it is unmarshalled or set, so callers must check it before use.
    @XmlElement(required = true)
    protected HostTpmManagerEncryptedBlob returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link HostTpmManagerEncryptedBlob }
     * 
     */
    public HostTpmManagerEncryptedBlob getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostTpmManagerEncryptedBlob }
     * 
     */
    public void setReturnval(HostTpmManagerEncryptedBlob value) {
        this.returnval = value;
    }
}
