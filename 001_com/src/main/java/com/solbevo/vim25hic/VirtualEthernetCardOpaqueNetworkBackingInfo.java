/*
 * Maps the XML VirtualEthernetCardOpaqueNetworkBackingInfo type, a VirtualDeviceBackingInfo
 * subtype carrying one opaqueNetworkId string. As a backing subtype it fits VirtualDevice.backing,
 * and a null id is left out when marshalled.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualEthernetCardOpaqueNetworkBackingInfo", propOrder = {
    "opaqueNetworkId"
})
public class VirtualEthernetCardOpaqueNetworkBackingInfo
    extends VirtualDeviceBackingInfo
    implements Serializable
{

    protected String opaqueNetworkId;

    public String getOpaqueNetworkId() {
        return opaqueNetworkId;
    }

    public void setOpaqueNetworkId(String value) {
        this.opaqueNetworkId = value;
    }

}
