/*
 * Binds the DeleteVStorageObjectEx_TaskResponse root element, which carries only the returnval
 * reference. The XML name keeps an underscore before TaskResponse that the Java class name omits.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVStorageObjectExTaskResponse data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"returnval"
})
@XmlRootElement(name = "DeleteVStorageObjectEx_TaskResponse")
@SuppressWarnings("all")
public class DeleteVStorageObjectExTaskResponse implements Serializable {
	@XmlElement(required = true)
	protected ManagedObjectReference returnval;

	/**
	 * Get the returnval property.
	 * 
	 */
	public ManagedObjectReference getReturnval() {
		// Null until setReturnval or JAXB unmarshalling assigns the field.
		return returnval;
	}

	/**
	 * Set the returnval property.
	 * 
	 */
	public void setReturnval(final ManagedObjectReference returnval) {
		// Stores the reference as given, null included.
		this.returnval = returnval;
	}

}
