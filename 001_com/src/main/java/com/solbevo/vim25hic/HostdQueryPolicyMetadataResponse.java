package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type used as the root response element, with fields bound directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "HostdQueryPolicyMetadataResponse")
public class HostdQueryPolicyMetadataResponse
    implements Serializable
{

    // Not required, so this is null when no returnval element arrives.
    protected ProfileHostProfileEngineHostProfileManagerPolicyMetaArray returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ProfileHostProfileEngineHostProfileManagerPolicyMetaArray }
     *     
     */
    public ProfileHostProfileEngineHostProfileManagerPolicyMetaArray getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProfileHostProfileEngineHostProfileManagerPolicyMetaArray }
     *     
     */
    public void setReturnval(ProfileHostProfileEngineHostProfileManagerPolicyMetaArray value) {
        this.returnval = value;
    }

}
