package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type bound to the GetVRPSettingsResponse root element. Element order follows
 * propOrder, not declaration order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "GetVRPSettingsResponse")
public class GetVRPSettingsResponse implements Serializable {

    // Marked required, but nothing here enforces it, and a missing element reads back as null.
    @XmlElement(required = true)
    protected VirtualResourcePoolSpec returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VirtualResourcePoolSpec }
     *     
     */
    public VirtualResourcePoolSpec getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VirtualResourcePoolSpec }
     *     
     */
    public void setReturnval(VirtualResourcePoolSpec value) {
        this.returnval = value;
    }

}
