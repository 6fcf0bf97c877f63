package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One entry of the method list in DisableMethodsRequestType. The order is method, then the
 * optional reasonId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisabledMethodRequest", propOrder = {
    "method",
    "reasonId"
})
public class DisabledMethodRequest
    extends DynamicData implements Serializable
{

    @XmlElement(required = true)
    protected String method;
    // Optional. It may stay null, unlike method, which the schema requires.
    protected String reasonId;

    /**
     * Gets the value of the method property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMethod() {
        return method;
    }

    /**
     * Sets the value of the method property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMethod(String value) {
        this.method = value;
    }

    /**
     * Gets the value of the reasonId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReasonId() {
        return reasonId;
    }

    /**
     * Sets the value of the reasonId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReasonId(String value) {
        this.reasonId = value;
    }

}
