/*
 * Pairs an optional MAC address string with the required IP settings for one adapter. JAXB writes
 * the address first and the settings second.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomizationAdapterMapping", propOrder = {
    "macAddress",
    "adapter"
})
public class CustomizationAdapterMapping extends DynamicData implements Serializable
{

    // This is optional; a null value means no macAddress element is written.
    protected String macAddress;
    // This element is required, but nothing here checks it, so a null value simply leaves the
    // element out when marshalling.
    @XmlElement(required = true)
    protected CustomizationIPSettings adapter;

    public String getMacAddress() {
        return macAddress;
    }


    public void setMacAddress(String value) {
        this.macAddress = value;
    }

    public CustomizationIPSettings getAdapter() {
        return adapter;
    }


    public void setAdapter(CustomizationIPSettings value) {
        this.adapter = value;
    }

}
