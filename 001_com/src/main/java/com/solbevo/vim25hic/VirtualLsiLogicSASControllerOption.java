package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Provides information on valid SCSI devices and backings for a LSI Logic SAS
 * device.
 * 
 * @Description Provides information on valid SCSI devices and backings for a
 *              LSI Logic SAS device.
 * @Parameter - sharedBus - Returns types of shared bus provided. <BR>
 *            • hotAddRemove - Returns true if virtual disks can be added or
 *            removed while the virtual machine is running. Otherwise, returns
 *            false. <BR>
 * 
 *            • scsiCtlrUnitNumber - The SCSI controller unit number. <BR>
 * @Return VirtualLsiLogicSASControllerOption
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualLsiLogicSASControllerOption")
public class VirtualLsiLogicSASControllerOption extends
		VirtualSCSIControllerOption implements Serializable {

}
