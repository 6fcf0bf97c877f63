package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Extends DatastoreInfo with one required pmem element, which JAXB writes after all inherited
 * elements, as schema extension order requires.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PMemDatastoreInfo", propOrder = {
    "pmem"
})
public class PMemDatastoreInfo
    extends DatastoreInfo
    implements Serializable
{

    @XmlElement(required = true)
    protected HostPMemVolume pmem;

    /**
     * Gets the value of the pmem property.
     * 
     * @return
     *     possible object is
     *     {@link HostPMemVolume }
     *     
     */
    public HostPMemVolume getPmem() {
        return pmem;
    }

    /**
     * Sets the value of the pmem property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostPMemVolume }
     *     
     */
    public void setPmem(HostPMemVolume value) {
        this.pmem = value;
    }

}
