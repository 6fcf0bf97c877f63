package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmMetadataOpFailedRetry", propOrder = {
    "retryTime"
})
public class VmMetadataOpFailedRetry
    extends VmMetadataManagerFault
    implements Serializable
{

    // Boxed Integer so that an absent retryTime stays null, distinct from zero. It is not marked
    // required, so the element may be left out.
    protected Integer retryTime;

    /**
     * Gets the value of the retryTime property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getRetryTime() {
        return retryTime;
    }

    /**
     * Sets the value of the retryTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setRetryTime(Integer value) {
        this.retryTime = value;
    }

}
