package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * @Description The available backing option for a network device that provides 
 * 				configuration information about the backing option related
 *  			to the network device.
 * @Parameter No parameters available
 * @Return VirtualEthernetCardLegacyNetworkBackingOption
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualEthernetCardLegacyNetworkBackingOption")
public class VirtualEthernetCardLegacyNetworkBackingOption extends VirtualDeviceDeviceBackingOption implements Serializable  {

}
