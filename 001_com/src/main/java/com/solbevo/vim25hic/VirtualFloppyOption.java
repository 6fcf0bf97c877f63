package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type provides information on valid virtual machine devices
 * and backings.
 * 
 * @Description The VirtualFloppyOption data object type provides information on
 *              valid virtual machine devices and backings.
 * @Parameter No parameters available
 * @Return VirtualFloppyOption
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualFloppyOption")
public class VirtualFloppyOption extends VirtualDeviceOption implements
		Serializable {

}
