/*
 * Holds a delete-VM-except-disks request, made of the reference of the target object and the VM
 * path name string, emitted in the order _this then vmPathName. JAXB binds by field, so both
 * values travel through the fields, not the accessors.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVmExceptDisksRequest data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteVmExceptDisksRequestType", propOrder = {
	"_this",
	"vmPathName"
})
@SuppressWarnings("all")
public class DeleteVmExceptDisksRequestType implements Serializable {
	// Named _this because this is a Java keyword.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	@XmlElement(required = true)
	protected String vmPathName;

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
	 * Get the vmPathName property.
	 * 
	 */
	public String getVmPathName() {
		return vmPathName;
	}

	/**
	 * Set the vmPathName property.
	 * 
	 */
	public void setVmPathName(final String vmPathName) {
		// Stores the path as given, without checks.
		this.vmPathName = vmPathName;
	}

}
