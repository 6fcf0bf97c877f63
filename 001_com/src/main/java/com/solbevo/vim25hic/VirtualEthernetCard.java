/*
 * Maps the XML VirtualEthernetCard type as a VirtualDevice subtype that adds a macAddress string,
 * which JAXB writes after the inherited deviceInfo, backing and key elements.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualEthernetCard")
public class VirtualEthernetCard
    extends VirtualDevice
    implements Serializable
{

    protected String macAddress;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String value) {
        this.macAddress = value;
    }

}
