package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements follow propOrder: operation, then opaqueData. Unlike DVSOpaqueConfigInfo, this holds a
 * single DVSOpaqueData rather than a list.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSOpaqueConfigSpec", propOrder = {"operation", "opaqueData"})
public class DVSOpaqueConfigSpec extends DynamicData
implements Serializable {

    // The operation string is stored as given. Nothing here checks its value, and null is accepted
    // despite required.
    @XmlElement(required = true)
    protected String operation;
    @XmlElement(required = true)
    protected DVSOpaqueData opaqueData;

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
     * Gets the value of the opaqueData property.
     * 
     * @return
     *     possible object is
     *     {@link DVSOpaqueData }
     *     
     */
    public DVSOpaqueData getOpaqueData() {
        return opaqueData;
    }

    /**
     * Sets the value of the opaqueData property.
     * 
     * @param value
     *     allowed object is
     *     {@link DVSOpaqueData }
     *     
     */
    public void setOpaqueData(DVSOpaqueData value) {
        this.opaqueData = value;
    }

}
