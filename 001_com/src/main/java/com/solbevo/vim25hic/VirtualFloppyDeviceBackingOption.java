package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Option for floppy device backing. Device can be a local device.
 * 
 * @Description Available backing option for the Floppy device. The backing
 *              options can provide configuration information for the floppy
 *              device.
 * @Parameter No parameters available
 * @Return VirtualFloppyDeviceBackingOption
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualFloppyDeviceBackingOption")
public class VirtualFloppyDeviceBackingOption extends
		VirtualDeviceDeviceBackingOption implements Serializable {

}
