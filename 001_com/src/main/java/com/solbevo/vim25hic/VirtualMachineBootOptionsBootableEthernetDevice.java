package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * VirtualMachineBootOptionsBootableEthernetDevice class is the extended class
 * associated with the device boot order object, representing a Ethernet device
 * in the list of devices at VirtualMachineBootOptions.bootOrder:entries with
 * the VirtualMachineBootOptionsBootableEthernetDevice type indicate if the VM
 * should boot to Ethernet in the boot order and configure it to perform a PXE
 * boot.
 * 
 * @Description If you enable EFI, entries of this type are ignored.
 * @Parameter • deviceKey - deviceKey value is used to uniquely identify this
 *            device in any other part of the system that uses virtual device
 *            management, specifically VirtualMachineConfigInfo.device.key.
 * @Return VirtualMachineBootOptionsBootableEthernetDevice
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineBootOptionsBootableEthernetDevice", propOrder = {
		"deviceKey"
})
public class VirtualMachineBootOptionsBootableEthernetDevice extends
		VirtualMachineBootOptionsBootableDevice implements Serializable {

	// This is a plain int with no XmlElement, so every marshalled entry carries a deviceKey. If it
	// was never set, the value sent is 0.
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
	 * @param value
	 */
	public void setDeviceKey(int value) {
		// The value should match the key of an ethernet card in the device list of
		// VirtualMachineConfigInfo. Any int is accepted as given.
		this.deviceKey = value;
	}

}
