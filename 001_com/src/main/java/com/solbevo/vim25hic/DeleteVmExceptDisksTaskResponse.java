/*
 * Binds the DeleteVmExceptDisks_TaskResponse root element to a single returnval reference, which
 * JAXB fills through the field rather than through setReturnval.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVmExceptDisksTaskResponse data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"returnval"
})
@XmlRootElement(name = "DeleteVmExceptDisks_TaskResponse")
@SuppressWarnings("all")
public class DeleteVmExceptDisksTaskResponse implements Serializable {
	// Starts null; marking it required affects the binding, not this field's initial value.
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
		// Keeps the caller's reference object itself, null included.
		this.returnval = returnval;
	}

}
