package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type describe a file-backed virtual floppy drive.
 * @Description VirtualFloppyImageBackingInfo describes a system file used to back the virtual floppy drive.
The image file must have disk type virtualMachineLocal, hostLocal, or virtualMachineTemplate.
Other types are not permitted. The file container is enforced with a forced umount after the
VM is powered off since the VM will no longer have access to the container and the state will
be out of sync.
Use DeviceConfigSpec to modify a removable device that is attached to a virtual machine.
 * @Parameter fileName: Path of the floppy disk image: [<datastore>] <filepath>
 * @Return VirtualFloppyImageBackingInfo
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualFloppyImageBackingInfo")
public class VirtualFloppyImageBackingInfo extends VirtualDeviceFileBackingInfo implements Serializable  {

}
