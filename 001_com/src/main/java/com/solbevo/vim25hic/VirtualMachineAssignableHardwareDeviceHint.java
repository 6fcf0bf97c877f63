package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type contains information about a host's assignable
 * hardware.
 * 
 * @Description Hints about the usage of the internal configuration information
 *              in the device key provided in
 *              assignableHardwarePlacementRecommendation.
 * @Parameter vmxDeviceName: The device name string used in the VMX to identify
 *            this assignable hardware device ahInstanceId: The Id of the
 *            assignable hardware instance which is the same as the value used
 *            for VirtualDeviceInfo.id during this
 *            ComputeResourceHardwareAssist.
 * @Return VirtualMachineAssignableHardwareDeviceHint
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineAssignableHardwareDeviceHint", propOrder = {
		"vmxDeviceName", "ahInstanceId" })
public class VirtualMachineAssignableHardwareDeviceHint extends DynamicData
		implements Serializable {

	// Both strings are required in the schema and are written in propOrder: vmxDeviceName, then
	// ahInstanceId. The setters accept null, so both must be set before the hint is sent.
	@XmlElement(required = true)
	protected String vmxDeviceName;
	// ahInstanceId stays a String even though it matches VirtualDeviceInfo.id. Compare it as text,
	// not as a number.
	@XmlElement(required = true)
	protected String ahInstanceId;

	/**
	 * Gets the value of the vmxDeviceName property.
	 * 
	 * @return possible object is {@link String } vmxDeviceName
	 * 
	 */
	public String getVmxDeviceName() {
		return vmxDeviceName;
	}

	/**
	 * Sets the value of the vmxDeviceName property.
	 * 
	 * @param value
	 *            allowed object is {@link String } vmxDeviceName
	 * 
	 */
	public void setVmxDeviceName(String value) {
		// Strings are immutable, so the stored name cannot change behind this object after the
		// call.
		this.vmxDeviceName = value;
	}

	/**
	 * Gets the value of the ahInstanceId property.
	 * 
	 * @return possible object is {@link String } ahInstanceId
	 * 
	 */
	public String getAhInstanceId() {
		return ahInstanceId;
	}

	/**
	 * Sets the value of the ahInstanceId property.
	 * 
	 * @param value
	 *            allowed object is {@link String } ahInstanceId
	 * 
	 */
	public void setAhInstanceId(String value) {
		this.ahInstanceId = value;
	}

}
