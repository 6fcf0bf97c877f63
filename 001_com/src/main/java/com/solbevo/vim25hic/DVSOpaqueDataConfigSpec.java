package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements follow propOrder: operation, then keyedOpaqueData. This holds one DVSKeyedOpaqueData,
 * where DVSOpaqueDataConfigInfo holds a list.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSOpaqueDataConfigSpec", propOrder = {"operation", "keyedOpaqueData"})
public class DVSOpaqueDataConfigSpec extends DynamicData
implements Serializable {

    // Both fields are required in the schema, but the setters accept null, and a null field is
    // simply omitted.
    @XmlElement(required = true)
    protected String operation;
    @XmlElement(required = true)
    protected DVSKeyedOpaqueData keyedOpaqueData;

    /**
     * Gets the value of the operation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOperation(String value) {
        this.operation = value;
    }

    /**
     * Gets the value of the keyedOpaqueData property.
     * 
     * @return
     *     possible object is
     *     {@link DVSKeyedOpaqueData }
     *     
     */
    public DVSKeyedOpaqueData getKeyedOpaqueData() {
        return keyedOpaqueData;
    }

    /**
     * Sets the value of the keyedOpaqueData property.
     * 
     * @param value
     *     allowed object is
     *     {@link DVSKeyedOpaqueData }
     *     
     */
    public void setKeyedOpaqueData(DVSKeyedOpaqueData value) {
        this.keyedOpaqueData = value;
    }

}
