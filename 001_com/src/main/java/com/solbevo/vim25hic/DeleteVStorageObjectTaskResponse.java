/*
 * Maps the DeleteVStorageObject_TaskResponse root element to one returnval reference. Its type is
 * anonymous (empty name), so it has no separate schema type of its own.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVStorageObjectTaskResponse data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"returnval"
})
@XmlRootElement(name = "DeleteVStorageObject_TaskResponse")
@SuppressWarnings("all")
public class DeleteVStorageObjectTaskResponse implements Serializable {
	// JAXB accesses this as a field directly, so any logic added to the accessors would be
	// bypassed during marshalling.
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
		this.returnval = returnval;
	}

}
