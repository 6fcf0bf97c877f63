package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represent pvlan spec which identify one of the PVLANs configured on the
 * distributed virtual switch.
 * 
 * <p>Java class for VmwareDistributedVirtualSwitchPvlanSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmwareDistributedVirtualSwitchPvlanSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VmwareDistributedVirtualSwitchVlanSpec">
 *       &lt;sequence>
 *         &lt;element name="pvlanId" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmwareDistributedVirtualSwitchPvlanSpec", propOrder = {
    "pvlanId"
})
public class VmwareDistributedVirtualSwitchPvlanSpec
    extends VmwareDistributedVirtualSwitchVlanSpec
    implements Serializable
{

    // Primitive int because the element is required. An unset spec marshals as pvlanId 0, and 0 is
    // also what a missing element leaves, so 0 cannot signal that no id was set.
    protected int pvlanId;

    /**
     * Gets the value of the pvlanId property.
     * 
     */
    public int getPvlanId() {
        return pvlanId;
    }

    /**
     * Sets the value of the pvlanId property.
     * 
     */
    public void setPvlanId(int value) {
        this.pvlanId = value;
    }

}
