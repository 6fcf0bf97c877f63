package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VirtualCdromPassthroughBackingOption complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="VirtualCdromPassthroughBackingOption">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VirtualDeviceDeviceBackingOption">
 *       &lt;sequence>
 *         &lt;element name="exclusive" type="{urn:internalvim25}BoolOption"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *

 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualCdromPassthroughBackingOption", propOrder = {
    "exclusive"
})
public class VirtualCdromPassthroughBackingOption
    extends VirtualDeviceDeviceBackingOption
    implements Serializable
{

    // Unlike the Info type, exclusive here is a BoolOption object, not a plain boolean. It is
    // required but starts null, so it must be set before marshalling.
    @XmlElement(required = true)
    protected BoolOption exclusive;

    /**
     * Gets the value of the exclusive property.
     * 
     * @return
     *     possible object is
     *     {@link BoolOption }
     *     
     */
    public BoolOption getExclusive() {
        return exclusive;
    }

    /**
     * Sets the value of the exclusive property.
     * 
     * @param value
     *     allowed object is
     *     {@link BoolOption }
     *     
     */
    public void setExclusive(BoolOption value) {
        this.exclusive = value;
    }

}
