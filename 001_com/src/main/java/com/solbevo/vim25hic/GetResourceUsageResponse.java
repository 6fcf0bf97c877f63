package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type bound to the GetResourceUsageResponse root element. Element order comes from
 * propOrder, not from the order the fields are declared in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "GetResourceUsageResponse")
public class GetResourceUsageResponse implements Serializable {

    // Marked required, but JAXB does not check this on unmarshalling without schema validation, so
    // returnval can still be null.
    @XmlElement(required = true)
    protected ClusterResourceUsageSummary returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ClusterResourceUsageSummary }
     *     
     */
    public ClusterResourceUsageSummary getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClusterResourceUsageSummary }
     *     
     */
    public void setReturnval(ClusterResourceUsageSummary value) {
        this.returnval = value;
    }

}
