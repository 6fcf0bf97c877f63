package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the input parameters for UpdateProgress.
 * 
 * This is the request object type for the <code>UpdateProgress</code> operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateProgressRequestType", propOrder = {
    "_this",
    "percentDone"
})
public class UpdateProgressRequestType
    implements Serializable
{

    // _this replaces the keyword this. It is required in the schema, and it is left out of the XML
    // if null.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // As a primitive it can never be absent: it defaults to 0 and is always written. No range
    // check is made here, so any int, including negatives or values over 100, is sent as given.
    protected int percentDone;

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
     * Gets the value of the percentDone property.
     * 
     */
    public int getPercentDone() {
        return percentDone;
    }

    /**
     * Sets the value of the percentDone property.
     * 
     */
    public void setPercentDone(int value) {
        this.percentDone = value;
    }

}
