package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the field-less faults beside it, this one carries a value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StorageDrsHbrDiskNotMovable", propOrder = {
    "nonMovableDiskIds"
})
public class StorageDrsHbrDiskNotMovable
    extends VimFault
    implements Serializable
{

    // A single String, not a list; it is required in the schema, but the setter accepts null.
    @XmlElement(required = true)
    protected String nonMovableDiskIds;

    /**
     * Gets the value of the nonMovableDiskIds property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNonMovableDiskIds() {
        return nonMovableDiskIds;
    }

    /**
     * Sets the value of the nonMovableDiskIds property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNonMovableDiskIds(String value) {
        this.nonMovableDiskIds = value;
    }

}
