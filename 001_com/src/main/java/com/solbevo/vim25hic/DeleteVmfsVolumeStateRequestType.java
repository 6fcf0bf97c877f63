/*
 * Holds a request to delete VMFS volume state, made of the reference of the object acted on and a
 * vmfsUuid string, marshalled in that order by field access.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVmfsVolumeStateRequest data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteVmfsVolumeStateRequestType", propOrder = {
	"_this",
	"vmfsUuid"
})
@SuppressWarnings("all")
public class DeleteVmfsVolumeStateRequestType implements Serializable {
	// Named _this because this is a Java keyword; getThis and setThis expose it.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	@XmlElement(required = true)
	protected String vmfsUuid;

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
	 * Get the vmfsUuid property.
	 * 
	 */
	public String getVmfsUuid() {
		return vmfsUuid;
	}

	/**
	 * Set the vmfsUuid property.
	 * 
	 */
	public void setVmfsUuid(final String vmfsUuid) {
		// Stores the string unchanged and does not check its format.
		this.vmfsUuid = vmfsUuid;
	}

}
