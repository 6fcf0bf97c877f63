package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         Thrown when a device's backing is of an unknown type.
 *       
 * 
 * <p>Java class for OvfUnknownDeviceBacking complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="OvfUnknownDeviceBacking">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}OvfHardwareExport">
 *       &lt;sequence>
 *         &lt;element name="backing" type="{urn:internalvim25}VirtualDeviceBackingInfo"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OvfUnknownDeviceBacking", propOrder = {
    "backing"
})
public class OvfUnknownDeviceBacking
    extends OvfHardwareExport
    implements Serializable
{

    // Required by the schema and typed as the base VirtualDeviceBackingInfo; a subclass value is
    // marshalled with an xsi:type attribute when JAXB knows that subclass.
    @XmlElement(required = true)
    protected VirtualDeviceBackingInfo backing;

    /**
     * Gets the value of the backing property.
     * 
     * @return
     *     possible object is
     *     {@link VirtualDeviceBackingInfo }
     *     
     */
    public VirtualDeviceBackingInfo getBacking() {
        return backing;
    }

    /**
     * Sets the value of the backing property.
     * 
     * @param value
     *     allowed object is
     *     {@link VirtualDeviceBackingInfo }
     *     
     */
    public void setBacking(VirtualDeviceBackingInfo value) {
        // No null check; a null backing leaves the required element out of the output.
        this.backing = value;
    }

}
