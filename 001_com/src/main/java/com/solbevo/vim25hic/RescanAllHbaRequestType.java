package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RescanAllHbaRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RescanAllHbaRequestType">
 * 	&lt;complexContent>
 * 		&lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * 			&lt;sequence>
 * 				&lt;element name="_this" type="{urn:internalvim25}ManagedObjectReference"/>
 * 			&lt;/sequence>
 * 		&lt;/restriction>
 * 	&lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RescanAllHbaRequestType", propOrder = {
    "_this"
})
public class RescanAllHbaRequestType
    implements Serializable
{


    // The field name must stay _this so the element written matches the schema; this is a Java
    // keyword. Required in the schema, but the field is null until setThis is called, and no check
    // here enforces it.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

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
        // Any reference, including null, replaces the previous one.
        this._this = value;
    }
}
