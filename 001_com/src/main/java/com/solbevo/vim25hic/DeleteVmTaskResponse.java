/*
 * Represents the DeleteVm_TaskResponse root element and holds its one returnval reference, which
 * JAXB reads and writes through the field directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVmTaskResponse data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"returnval"
})
@XmlRootElement(name = "DeleteVm_TaskResponse")
@SuppressWarnings("all")
public class DeleteVmTaskResponse implements Serializable {
	@XmlElement(required = true)
	protected ManagedObjectReference returnval;

	/**
	 * Get the returnval property.
	 * 
	 */
	public ManagedObjectReference getReturnval() {
		// Null until setReturnval or unmarshalling assigns the field.
		return returnval;
	}

	/**
	 * Set the returnval property.
	 * 
	 */
	public void setReturnval(final ManagedObjectReference returnval) {
		// Stores the reference without checks.
		this.returnval = returnval;
	}

}
