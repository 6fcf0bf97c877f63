package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The exception is thrown when the license server already has an entity
 * that the client is attempting to add.
 * 
 * 
 * <p>Java class for LicenseEntityAlreadyExists complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LicenseEntityAlreadyExists">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VimFault">
 *       &lt;sequence>
 *         &lt;element name="entityId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseEntityAlreadyExists", propOrder = {
    "entityId"
})
public class LicenseEntityAlreadyExists
    extends VimFault
    implements Serializable
{

    // Fault data for an add that clashes with an entity the server already has. The schema
    // requires one entityId element, yet the field may be null, and JAXB then omits it rather than
    // failing. Under field access the field name is the element name.
    @XmlElement(required = true)
    protected String entityId;

    /**
     * Gets the value of the entityId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * Sets the value of the entityId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEntityId(String value) {
        this.entityId = value;
    }

}
