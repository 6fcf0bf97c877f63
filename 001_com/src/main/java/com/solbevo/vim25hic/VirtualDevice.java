/*
 * Maps the XML VirtualDevice base type, which holds a description, a backing and an integer key.
 * These are written in the order deviceInfo, backing, key, whatever their order in the class.
 * @XmlSeeAlso registers four device subtypes so JAXB can bind them polymorphically.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualDevice", propOrder = {
    "deviceInfo",
    "backing",
    "key"
})
@XmlSeeAlso({
    VirtualCdrom.class,
    VirtualEthernetCard.class,
    VirtualFloppy.class,
    VirtualKeyboard.class
})
public class VirtualDevice
    extends DynamicData
    implements Serializable
{

    protected Description deviceInfo;
    protected VirtualDeviceBackingInfo backing;

    public Description getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(Description value) {
        this.deviceInfo = value;
    }

    public VirtualDeviceBackingInfo getBacking() {
        return backing;
    }

    public void setBacking(VirtualDeviceBackingInfo value) {
        this.backing = value;
    }

    // As a primitive int, the key is never null: an unset key is 0 and is still written as an
    // element.
    protected int key;

    public int getKey() {
        return key;
    }

    public void setKey(int value) {
        this.key = value;
    }

}
