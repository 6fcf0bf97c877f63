package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         Thrown when an OVF element was found in the wrong namespace
 *       
 * 
 * <p>Java class for OvfWrongNamespace complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="OvfWrongNamespace">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}OvfInvalidPackage">
 *       &lt;sequence>
 *         &lt;element name="namespaceName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OvfWrongNamespace", propOrder = {
    "namespaceName"
})
public class OvfWrongNamespace
    extends OvfInvalidPackage
    implements Serializable
{

    // Required by the schema; with field access JAXB fills it straight from the namespaceName
    // element, and it stays null if that element is absent.
    @XmlElement(required = true)
    protected String namespaceName;

    /**
     * Gets the value of the namespaceName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNamespaceName() {
        return namespaceName;
    }

    /**
     * Sets the value of the namespaceName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNamespaceName(String value) {
        // Accepts any string, including null, without checking it.
        this.namespaceName = value;
    }

}
