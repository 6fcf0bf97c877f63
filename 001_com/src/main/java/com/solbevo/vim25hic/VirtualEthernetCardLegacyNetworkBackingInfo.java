package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type describes the backing information for a legacy network device.
 * @Parameter No parameters available
 * @Return VirtualEthernetCardLegacyNetworkBackingInfo
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualEthernetCardLegacyNetworkBackingInfo")
public class VirtualEthernetCardLegacyNetworkBackingInfo extends VirtualDeviceDeviceBackingInfo implements Serializable  {

}
