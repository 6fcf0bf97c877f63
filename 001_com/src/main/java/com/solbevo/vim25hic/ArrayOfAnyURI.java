package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfAnyURI complex type.</p>
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * 
 * <pre>
 * &lt;complexType name="ArrayOfAnyURI">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="anyURI" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAnyURI", propOrder = {
    "anyURI"
})
public class ArrayOfAnyURI
    implements Serializable
{

    // Values are held as plain strings; XmlSchemaType only labels them anyURI in the schema.
    // Nothing here parses or checks that an entry is a well-formed URI.
    @XmlSchemaType(name = "anyURI")
    protected List<String> anyURI;

    /**
     * Gets the value of the anyURI property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the anyURI property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAnyURI().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getAnyURI() {
        // Created on first call so callers never get null. An empty list marshals as no anyURI
        // elements, which is allowed by minOccurs 0.
        if (anyURI == null) {
            anyURI = new ArrayList<String>();
        }
        return this.anyURI;
    }

}
