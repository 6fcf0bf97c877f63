package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The reply is the root element. Fields are bound directly, so the field name is the XML element
 * name, and renaming it changes the wire format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "CheckReconfigureDasVmcpResponse")
public class CheckReconfigureDasVmcpResponse
    implements Serializable
{

    // This field is not marked required, so a reply without the element leaves it null and callers
    // must check for null.
    protected ClusterDasVmcpPrecheckResult returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ClusterDasVmcpPrecheckResult }
     *     
     */
    public ClusterDasVmcpPrecheckResult getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClusterDasVmcpPrecheckResult }
     *     
     */
    public void setReturnval(ClusterDasVmcpPrecheckResult value) {
        this.returnval = value;
    }

}
