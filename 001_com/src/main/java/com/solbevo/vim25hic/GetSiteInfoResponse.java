package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type under the GetSiteInfoResponse root element. FIELD access means the accessors
 * below take no part in binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "GetSiteInfoResponse")
public class GetSiteInfoResponse implements Serializable {

    // Marked required, but a missing element still unmarshals to null, so check before use.
    @XmlElement(required = true)
    protected SiteInfo returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link SiteInfo }
     *     
     */
    public SiteInfo getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link SiteInfo }
     *     
     */
    public void setReturnval(SiteInfo value) {
        this.returnval = value;
    }

}
