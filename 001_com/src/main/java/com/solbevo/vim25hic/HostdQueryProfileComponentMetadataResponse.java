package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type used as the root response element. Fields are bound directly rather than through
 * the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "HostdQueryProfileComponentMetadataResponse")
public class HostdQueryProfileComponentMetadataResponse
    implements Serializable
{

    // Not required, so this is null when the response carries no returnval element.
    protected ProfileHostProfileEngineHostProfileManagerProfileComponentMetaArray returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ProfileHostProfileEngineHostProfileManagerProfileComponentMetaArray }
     *     
     */
    public ProfileHostProfileEngineHostProfileManagerProfileComponentMetaArray getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProfileHostProfileEngineHostProfileManagerProfileComponentMetaArray }
     *     
     */
    public void setReturnval(ProfileHostProfileEngineHostProfileManagerProfileComponentMetaArray value) {
        this.returnval = value;
    }

}
