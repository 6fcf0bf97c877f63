package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type bound to the GetVchaClusterHealthResponse root element. FIELD access binds the
 * field, not the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "GetVchaClusterHealthResponse")
public class GetVchaClusterHealthResponse implements Serializable {

    // Marked required, but it can still be null after unmarshalling without schema validation.
    @XmlElement(required = true)
    protected VchaClusterHealth returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VchaClusterHealth }
     *     
     */
    public VchaClusterHealth getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VchaClusterHealth }
     *     
     */
    public void setReturnval(VchaClusterHealth value) {
        this.returnval = value;
    }

}
