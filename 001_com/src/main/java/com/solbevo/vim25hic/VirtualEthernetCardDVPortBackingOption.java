package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The backing information for a virtual ethernet card connected to a
 * VirtualSwitch.
 * 
 * @Description The backing information for a virtual ethernet card connected to
 *              a VirtualSwitch.
 * @Parameter - No parameters available
 * @Return VirtualEthernetCardDVPortBackingOption
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualEthernetCardDVPortBackingOption")
public class VirtualEthernetCardDVPortBackingOption extends
		VirtualDeviceBackingOption implements Serializable {

}
