package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VirtualDevicePciBusSlotInfo complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="VirtualDevicePciBusSlotInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VirtualDeviceBusSlotInfo">
 *       &lt;sequence>
 *         &lt;element name="pciSlotNumber" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *

 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualDevicePciBusSlotInfo", propOrder = {
    "pciSlotNumber"
})
@XmlSeeAlso({
    // Registers the subclass with the JAXB context so its xsi:type resolves to it on
    // unmarshalling.
    VirtualUSBControllerPciBusSlotInfo.class
})
public class VirtualDevicePciBusSlotInfo
    extends VirtualDeviceBusSlotInfo
    implements Serializable
{

    // A primitive int defaults to 0 and is always marshalled, so an unset slot number cannot be
    // told apart from slot 0.
    protected int pciSlotNumber;

    /**
     * Gets the value of the pciSlotNumber property.
     * 
     */
    public int getPciSlotNumber() {
        return pciSlotNumber;
    }

    /**
     * Sets the value of the pciSlotNumber property.
     * 
     */
    public void setPciSlotNumber(int value) {
        this.pciSlotNumber = value;
    }

}
