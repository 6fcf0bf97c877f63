/*
 * Wraps the DeleteVirtualDisk_TaskResponse root element, whose sole child returnval JAXB reads and
 * writes straight through the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVirtualDiskTaskResponse data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"returnval"
})
@XmlRootElement(name = "DeleteVirtualDisk_TaskResponse")
@SuppressWarnings("all")
public class DeleteVirtualDiskTaskResponse implements Serializable {
	// Required in the binding, yet null on a new instance until assigned.
	@XmlElement(required = true)
	protected ManagedObjectReference returnval;

	/**
	 * Get the returnval property.
	 * 
	 */
	public ManagedObjectReference getReturnval() {
		return returnval;
	}

	/**
	 * Set the returnval property.
	 * 
	 */
	public void setReturnval(final ManagedObjectReference returnval) {
		// Replaces the stored reference with no null check.
		this.returnval = returnval;
	}

}
