package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The backing information for a virtual Ethernet card connected to an Opaque Network.
 * @Description The backing information for a virtual Ethernet card connected to an Opaque Network.
 * @Parameter No parameters available
 * @Return VirtualEthernetCardOpaqueNetworkBackingOption
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualEthernetCardOpaqueNetworkBackingOption")
public class VirtualEthernetCardOpaqueNetworkBackingOption extends VirtualDeviceBackingOption implements Serializable  {

}
