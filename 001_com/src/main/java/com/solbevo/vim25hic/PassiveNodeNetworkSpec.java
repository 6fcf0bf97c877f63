package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PassiveNodeNetworkSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PassiveNodeNetworkSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}NodeNetworkSpec">
 *       &lt;sequence>
 *         &lt;element name="failoverIpSettings" type="{urn:internalvim25}CustomizationIPSettings" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PassiveNodeNetworkSpec", propOrder = {
    "failoverIpSettings"
})
public class PassiveNodeNetworkSpec
    extends NodeNetworkSpec
    implements Serializable
{

    // Optional (minOccurs 0); null after unmarshalling means no failover IP settings were sent,
    // and setting null leaves the element out.
    protected CustomizationIPSettings failoverIpSettings;

    /**
     * Gets the value of the failoverIpSettings property.
     * 
     * @return
     *     possible object is
     *     {@link CustomizationIPSettings }
     *     
     */
    public CustomizationIPSettings getFailoverIpSettings() {
        return failoverIpSettings;
    }

    /**
     * Sets the value of the failoverIpSettings property.
     * 
     * @param value
     *     allowed object is
     *     {@link CustomizationIPSettings }
     *     
     */
    public void setFailoverIpSettings(CustomizationIPSettings value) {
        // PassiveNodeDeploymentSpec has the same field, but the classes share no code, so edits
        // must be made in both.
        this.failoverIpSettings = value;
    }

}
