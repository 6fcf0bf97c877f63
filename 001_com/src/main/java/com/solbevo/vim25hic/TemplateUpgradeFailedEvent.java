package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TemplateUpgradeFailedEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TemplateUpgradeFailedEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}TemplateUpgradeEvent">
 *       &lt;sequence>
 *         &lt;element name="reason" type="{urn:internalvim25}LocalizedMethodFault"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TemplateUpgradeFailedEvent", propOrder = {
    "reason"
})
public class TemplateUpgradeFailedEvent
    extends TemplateUpgradeEvent
    implements Serializable
{

    // Element "reason" follows the inherited legacyTemplate element, because extension content
    // comes after base content. The name comes from this field and must match propOrder.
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
        // Stores the fault as given. The setter does not check for null, even though the field is
        // marked required.
        this.reason = value;
    }

}
