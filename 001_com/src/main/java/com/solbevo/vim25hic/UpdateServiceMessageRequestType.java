package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the input parameters for UpdateServiceMessage.
 * 
 * This is the request object type for the <code>UpdateServiceMessage</code> operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateServiceMessageRequestType", propOrder = {
    "_this",
    "message"
})
public class UpdateServiceMessageRequestType
    implements Serializable
{

    // _this replaces the keyword this. It is required in the schema and omitted from the XML when
    // null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // This field is also required in the schema. A null message is left out of the XML entirely
    // rather than sent as an element, and any text that is set passes through unchanged.
    @XmlElement(required = true)
    protected String message;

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
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessage(String value) {
        this.message = value;
    }

}
