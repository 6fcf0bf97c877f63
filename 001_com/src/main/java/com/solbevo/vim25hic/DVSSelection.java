package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Extends SelectionSet, so it can fill the SelectionSet-typed selection fields of
 * DVSOpaqueCommandResultInfo and DVSOpaqueConfigInfo. dvsUuid is its only element of its own.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSSelection", propOrder = {"dvsUuid"})
public class DVSSelection extends SelectionSet
implements Serializable {

    @XmlElement(required = true)
    protected String dvsUuid;

    /**
     * Gets the value of the dvsUuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDvsUuid() {
        return dvsUuid;
    }

    /**
     * Sets the value of the dvsUuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDvsUuid(String value) {
        this.dvsUuid = value;
    }

}
