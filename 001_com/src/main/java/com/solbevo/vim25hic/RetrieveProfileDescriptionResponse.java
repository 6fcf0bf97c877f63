package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             Retrive profile content in the form of Profile sections
 *             based on HostProfileConfigInfo
 *          
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:internalvim25}returnval"/>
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
@XmlRootElement(name = "RetrieveProfileDescriptionResponse")
public class RetrieveProfileDescriptionResponse
    implements Serializable
{

    // The root element name on the class identifies the response. This field is its single
    // required "returnval" child, and it may still be null if the reply omitted it and was not
    // validated.
    @XmlElement(required = true)
    protected ProfileDescription returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ProfileDescription }
     *     
     */
    public ProfileDescription getReturnval() {
        // Callers check for null before using the result.
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProfileDescription }
     *     
     */
    public void setReturnval(ProfileDescription value) {
        this.returnval = value;
    }

}
