package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The VirtualFloppyRemoteDeviceBackingOption describes the options for floppy
 * drive loaded from a host floppy device
 * 
 * @Description The VirtualFloppyRemoteDeviceBackingOption describes the options
 *              for floppy drive loaded from a host floppy device
 * @Parameter No parameters available
 * @Return VirtualFloppyRemoteDeviceBackingOption
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualFloppyRemoteDeviceBackingOption")
public class VirtualFloppyRemoteDeviceBackingOption extends VirtualDeviceRemoteDeviceBackingOption
		implements Serializable {

}
