package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the response object type for the <code>UpdateNetworkConfig</code> operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "UpdateNetworkConfigResponse")
public class UpdateNetworkConfigResponse
    implements Serializable
{

    // This element is required in the schema, but nothing in this class enforces it. If the
    // element is absent after unmarshalling, getReturnval returns null, so callers must handle
    // that.
    @XmlElement(required = true)
    protected HostNetworkConfigResult returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link HostNetworkConfigResult }
     *     
     */
    public HostNetworkConfigResult getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostNetworkConfigResult }
     *     
     */
    public void setReturnval(HostNetworkConfigResult value) {
        this.returnval = value;
    }

}
