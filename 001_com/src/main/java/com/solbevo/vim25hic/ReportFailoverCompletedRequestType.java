package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReportFailoverCompletedRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReportFailoverCompletedRequestType">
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
@XmlType(name = "ReportFailoverCompletedRequestType", propOrder = {
    "_this"
})
public class ReportFailoverCompletedRequestType
    implements Serializable
{


    // _this is the managed object the call is made on. The underscore keeps the element name
    // _this, which Java cannot use as an identifier. It is required by the schema, but stays null
    // until setThis runs.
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
        // Null is stored as is; nothing here checks the reference.
        this._this = value;
    }
}
