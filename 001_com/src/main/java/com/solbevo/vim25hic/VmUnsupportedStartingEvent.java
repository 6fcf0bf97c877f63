package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * * Event generated when an unknown guest plans to power on in the VM.
 * 
 * <p>Java class for VmUnsupportedStartingEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmUnsupportedStartingEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VmStartingEvent">
 *       &lt;sequence>
 *         &lt;element name="guestId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmUnsupportedStartingEvent", propOrder = {
    "guestId"
})
public class VmUnsupportedStartingEvent
    extends VmStartingEvent
    implements Serializable
{

    // The schema requires guestId, but the setter stores null without a check. This is the subtype
    // named in VmStartingEvent's XmlSeeAlso, so it is read where a VmStartingEvent is expected and
    // xsi:type names it.
    @XmlElement(required = true)
    protected String guestId;

    /**
     * Gets the value of the guestId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGuestId() {
        return guestId;
    }

    /**
     * Sets the value of the guestId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGuestId(String value) {
        this.guestId = value;
    }

}
