/*
 * Maps the XML VirtualEthernetCardNetworkBackingInfo type, a VirtualDeviceBackingInfo subtype
 * holding one managed object reference in its network field. It can therefore fill
 * VirtualDevice.backing, and its propOrder names only that element.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualEthernetCardNetworkBackingInfo", propOrder = {
    "network"
})
public class VirtualEthernetCardNetworkBackingInfo
    extends VirtualDeviceBackingInfo
    implements Serializable
{

    protected ManagedObjectReference network;

    public ManagedObjectReference getNetwork() {
        return network;
    }

    public void setNetwork(ManagedObjectReference value) {
        this.network = value;
    }

}
