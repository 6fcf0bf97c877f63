package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds the encapsulation address after the inherited rule action elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DvsGreEncapNetworkRuleAction", propOrder = {
    "encapsulationIp"
})
public class DvsGreEncapNetworkRuleAction
    extends DvsNetworkRuleAction
    implements Serializable
{

    // Required in the schema, yet setEncapsulationIp accepts null unchecked.
    @XmlElement(required = true)
    protected SingleIp encapsulationIp;

    /**
     * Gets the value of the encapsulationIp property.
     * 
     * @return
     *     possible object is
     *     {@link SingleIp }
     *     
     */
    public SingleIp getEncapsulationIp() {
        return encapsulationIp;
    }

    /**
     * Sets the value of the encapsulationIp property.
     * 
     * @param value
     *     allowed object is
     *     {@link SingleIp }
     *     
     */
    public void setEncapsulationIp(SingleIp value) {
        this.encapsulationIp = value;
    }

}
