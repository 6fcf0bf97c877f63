/*
 * Carries a delete-VM request made of a target object reference and a full
 * VirtualMachineConfigInfo, serialised by field access in the order _this then configInfo.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVmRequest data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteVmRequestType", propOrder = {
	"_this",
	"configInfo"
})
@SuppressWarnings("all")
public class DeleteVmRequestType implements Serializable {
	// Named _this because this is a Java keyword; getThis and setThis wrap it.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	@XmlElement(required = true)
	protected VirtualMachineConfigInfo configInfo;

	/**
	 * Get the _this property.
	 * 
	 */
	public ManagedObjectReference getThis() {
		return _this;
	}

	/**
	 * Set the _this property.
	 * 
	 */
	public void setThis(final ManagedObjectReference _this) {
		this._this = _this;
	}

	/**
	 * Get the configInfo property.
	 * 
	 */
	public VirtualMachineConfigInfo getConfigInfo() {
		return configInfo;
	}

	/**
	 * Set the configInfo property.
	 * 
	 */
	public void setConfigInfo(final VirtualMachineConfigInfo configInfo) {
		// Holds the given config object itself, so later changes to that object show up when this
		// request is marshalled.
		this.configInfo = configInfo;
	}

}
