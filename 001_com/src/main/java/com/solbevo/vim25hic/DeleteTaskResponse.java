/*
 * Represents the Delete_TaskResponse root element and keeps the one returnval reference it
 * carries; JAXB reaches the field directly because access is by field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteTaskResponse data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"returnval"
})
@XmlRootElement(name = "Delete_TaskResponse")
@SuppressWarnings("all")
public class DeleteTaskResponse implements Serializable {
	// Marked required in the binding, but the field starts null until it is set or unmarshalled.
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
