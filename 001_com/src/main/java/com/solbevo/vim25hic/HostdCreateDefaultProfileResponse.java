package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so the accessors are never consulted during marshalling. The
 * anonymous type exists only as the root response element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "HostdCreateDefaultProfileResponse")
public class HostdCreateDefaultProfileResponse
    implements Serializable
{

    // Marked required in the schema, yet nothing here rejects a null value.
    @XmlElement(required = true)
    protected ApplyProfile returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ApplyProfile }
     *     
     */
    public ApplyProfile getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ApplyProfile }
     *     
     */
    public void setReturnval(ApplyProfile value) {
        this.returnval = value;
    }

}
