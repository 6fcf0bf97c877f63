package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Indicates that the requested operation is not supported by the specified
 * datastore.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnsupportedDatastore", propOrder = {
    "datastore"
})
@XmlSeeAlso({
    // Naming the subclasses here puts them in any JAXB context built from this class, so an
    // xsi:type on the wire can select the more specific fault when unmarshalling.
    MemoryFileFormatNotSupportedByDatastore.class,
    UnSupportedDatastoreForVFlash.class
})
public class UnsupportedDatastore
    extends VmConfigFault
    implements Serializable
{

    /**
     * Reference to the unsupported datastore
     * 
     */
    protected ManagedObjectReference datastore;

    /**
     * Gets the value of the datastore property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getDatastore() {
        // The element is not marked required, so this may be null when the fault arrives without a
        // datastore.
        return datastore;
    }

    /**
     * Sets the value of the datastore property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setDatastore(ManagedObjectReference value) {
        // A null value leaves the datastore element out when marshalling.
        this.datastore = value;
    }

}
