/*
 * Binds the DeleteSnapshot_TaskResponse root element, whose only content is the returnval
 * reference. With an empty type name and field access, JAXB treats it as an anonymous type and
 * fills returnval directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteSnapshotTaskResponse data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"returnval"
})
@XmlRootElement(name = "DeleteSnapshot_TaskResponse")
@SuppressWarnings("all")
public class DeleteSnapshotTaskResponse implements Serializable {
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
		// Makes no copy or check and stores the caller's reference object as is.
		this.returnval = returnval;
	}

}
