package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type under the GetStorageIORMDeviceModelResponse root element. propOrder lists every
 * field, so any field added needs an entry there.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "GetStorageIORMDeviceModelResponse")
public class GetStorageIORMDeviceModelResponse implements Serializable {

    // Required by the schema, but it may still be null after unmarshalling without schema
    // validation.
    @XmlElement(required = true)
    protected StorageIORMDeviceModel returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link StorageIORMDeviceModel }
     *     
     */
    public StorageIORMDeviceModel getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link StorageIORMDeviceModel }
     *     
     */
    public void setReturnval(StorageIORMDeviceModel value) {
        this.returnval = value;
    }

}
