package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type provides the valid backing device information for a
 * VirtualDevice object.
 * 
 * @Description Available backing options for the virtual device.
 * @Parameter No parameters available
 * @Return VirtualFloppyImageBackingOption
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualFloppyImageBackingOption")
public class VirtualFloppyImageBackingOption extends
		VirtualDeviceFileBackingOption implements Serializable {

}
