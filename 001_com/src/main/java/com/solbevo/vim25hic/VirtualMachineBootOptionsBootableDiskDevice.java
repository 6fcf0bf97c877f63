package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A potentially bootable disk device.
 * 
 * @Description The VirtualMachineBootOptionsBootableDiskDevice class is the
 *              extended class associated with the device boot order object,
 *              representing a disk device in the list of devices at
 *              VirtualMachineBootOptions.bootOrder. nodes with the
 *              VirtualMachineBootOptionsBootableDiskDevice type indicate BIOS
 *              or EFI boot devices. If you enable EFI, entries of this type are
 *              ignored.
 * @Parameter • deviceKey: The deviceKey value is used to uniquely identify this
 *            device in any other part of the system that uses virtual device
 *            management, specifically {@link VirtualMachineConfigInfo}
 *            .device.key.
 * @Return VirtualMachineBootOptionsBootableDiskDevice
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineBootOptionsBootableDiskDevice", propOrder = { "deviceKey" })
public class VirtualMachineBootOptionsBootableDiskDevice extends
		VirtualMachineBootOptionsBootableDevice implements Serializable {

	// The key is a primitive int, so it is always marshalled. An unset key is sent as 0 rather
	// than being left out.
	protected int deviceKey;

	/**
	 * Gets the value of the deviceKey property.
	 * 
	 * deviceKey int
	 * 
	 */
	public int getDeviceKey() {
		return deviceKey;
	}

	/**
	 * Sets the value of the deviceKey property.
	 * 
	 * @param deviceKey
	 */
	public void setDeviceKey(int deviceKey) {
		// The key should equal the key of a disk in the device list of VirtualMachineConfigInfo.
		// No such match is checked here.
		this.deviceKey = deviceKey;
	}

}
