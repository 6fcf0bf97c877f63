package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A potentially bootable CDROM device.
 * 
 * @Description The VirtualMachineBootOptionsBootableCdromDevice class is the
 *              extended class associated with the device boot order object,
 *              representing a CDROM device in the list of devices at
 *              VirtualMachineBootOptions.bootOrder: nodes with the
 *              VirtualMachineBootOptionsBootableCdromDevice type indicate bios
 *              boot devices. If you enable EFI, entries of this type are
 *              ignored.
 * @Parameter No parameters available.
 * @Return VirtualMachineBootOptionsBootableCdromDevice
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineBootOptionsBootableCdromDevice")
public class VirtualMachineBootOptionsBootableCdromDevice extends
		VirtualMachineBootOptionsBootableDevice implements Serializable {

}
