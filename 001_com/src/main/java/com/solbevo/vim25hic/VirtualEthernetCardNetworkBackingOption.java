package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * NetworkBackingOption is an abstract backing type for network devices like
 * NeworkInterfaceCard. Actual backing types are inherited from this type.
 * 
 * @Description NetworkBackingOption is an abstract backing type for network
 *              devices like NeworkInterfaceCard. Actual backing types are
 *              inherited from this type.
 * @Parameter - No parameters available
 * @Return VirtualEthernetCardNetworkBackingOption
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualEthernetCardNetworkBackingOption")
public class VirtualEthernetCardNetworkBackingOption extends
		VirtualDeviceDeviceBackingOption implements Serializable {

}
