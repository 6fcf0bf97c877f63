package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * RuntimeFault that carries only a sourceId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MethodAlreadyDisabledFault", propOrder = {
    "sourceId"
})
public class MethodAlreadyDisabledFault
    extends RuntimeFault
    implements Serializable
{

    // Required in the schema, but the setter stores any value, null included. The getter returns
    // it unchanged.
    @XmlElement(required = true)
    protected String sourceId;

    /**
     * Gets the value of the sourceId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSourceId() {
        return sourceId;
    }

    /**
     * Sets the value of the sourceId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSourceId(String value) {
        this.sourceId = value;
    }

}
