package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element name starts with a lowercase letter, unlike the class. XML names are
 * case-sensitive, so it must keep this exact spelling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "getVchaConfigResponse")
public class GetVchaConfigResponse implements Serializable {

    // Required in the schema, but without validation a missing element leaves this null.
    @XmlElement(required = true)
    protected VchaClusterConfigInfo returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VchaClusterConfigInfo }
     *     
     */
    public VchaClusterConfigInfo getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VchaClusterConfigInfo }
     *     
     */
    public void setReturnval(VchaClusterConfigInfo value) {
        this.returnval = value;
    }

}
