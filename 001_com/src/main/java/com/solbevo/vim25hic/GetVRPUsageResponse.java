package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type under the GetVRPUsageResponse root element. FIELD access reads the field
 * directly, not through the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "GetVRPUsageResponse")
public class GetVRPUsageResponse implements Serializable {

    // Required in the schema only. Without validation a missing element still leaves this null.
    @XmlElement(required = true)
    protected VirtualResourcePoolUsage returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VirtualResourcePoolUsage }
     *     
     */
    public VirtualResourcePoolUsage getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VirtualResourcePoolUsage }
     *     
     */
    public void setReturnval(VirtualResourcePoolUsage value) {
        this.returnval = value;
    }

}
