package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Extends HostEvent and adds one element, the failure reason, after the inherited ones.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DrsResourceConfigureFailedEvent", propOrder = {
    "reason"
})
public class DrsResourceConfigureFailedEvent
    extends HostEvent
    implements Serializable
{

    // Required in the schema, yet setReason accepts null without a check.
    @XmlElement(required = true)
    protected LocalizedMethodFault reason;

    /**
     * Gets the value of the reason property.
     * 
     * @return
     *     possible object is
     *     {@link LocalizedMethodFault }
     *     
     */
    public LocalizedMethodFault getReason() {
        return reason;
    }

    /**
     * Sets the value of the reason property.
     * 
     * @param value
     *     allowed object is
     *     {@link LocalizedMethodFault }
     *     
     */
    public void setReason(LocalizedMethodFault value) {
        this.reason = value;
    }

}
