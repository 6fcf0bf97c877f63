package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapping one HostNvmeDiscoveryLog under the root DiscoverNvmeControllersResponse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "DiscoverNvmeControllersResponse")
public class DiscoverNvmeControllersResponse implements Serializable
{

    // Required result of the call. It is null until set or unmarshalled.
    @XmlElement(required = true)
    protected HostNvmeDiscoveryLog returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link HostNvmeDiscoveryLog }
     *     
     */
    public HostNvmeDiscoveryLog getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostNvmeDiscoveryLog }
     *     
     */
    public void setReturnval(HostNvmeDiscoveryLog value) {
        this.returnval = value;
    }

}
