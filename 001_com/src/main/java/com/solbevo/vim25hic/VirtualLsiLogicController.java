package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A virtual Lsi Logic controller.
 * 
 * @Description The VirtualLsiLogicController data object type describes an
 *              existing virtual LSI Logic controller on the virtual machine, or
 *              specifies the values for a new controller that will be added to
 *              the virtual machine. <br>
 *              The shared property specifies whether or not the virtual disks
 *              attached to this controller are participating in shared-disk
 *              configuration such as a Windows NT cluster or a Windows 2000
 *              cluster. Such configurations require multiple virtual machines
 *              to have write access to the virtual disks at the same time. By
 *              default, shared disk configurations are not enabled.
 * @Parameter • sharedBus - Indicates the mode of the SCSI bus sharing for this
 *            device. Possible Values: noSharing, physicalSharing,
 *            virtualSharing. To share virtual disks configured for a shared
 *            disk configuration, such as when you set up a Windows cluster, you
 *            must set the shared mode to any value other than noSharing.
 *            Defaults to noSharing. <BR>
 * 
 *            • hotAddRemove - If set to true, the host allows you to add or
 *            remove the SCSI bus and its devices while the virtual machine is
 *            running.To hot add a new SCSI bus or to hot remove an existing
 *            SCSI bus, you must set the hostAddRemove property to true, and
 *            change the sate of the bus through the bus.state property. <BR>
 * 
 *            • scsiCtlrUnitNumber - The unit numer of the SCSI controller on
 *            the SCSI bus, usually 7. <BR>
 * @Return VirtualLsiLogicController
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualLsiLogicController")
public class VirtualLsiLogicController extends VirtualSCSIController implements
		Serializable {

}
