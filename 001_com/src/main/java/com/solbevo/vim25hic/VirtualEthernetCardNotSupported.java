package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type is thrown if a device type unsupported by the guest
 * operating system is present in the configuration.
 * 
 * @Description This data object type is thrown if a device type unsupported by
 *              the guest operating system is present in the configuration.
 * @Parameter No parameters available
 * @Return VirtualEthernetCardNotSupported
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualEthernetCardNotSupported")
public class VirtualEthernetCardNotSupported extends DeviceNotSupported
		implements Serializable {

}
