/*
 * Maps the DeleteNvdimmNamespace_TaskResponse root element to Java, holding its single returnval
 * reference. JAXB reads and writes the field directly, so getReturnval and setReturnval serve only
 * Java code.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteNvdimmNamespaceTaskResponse data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"returnval"
})
@XmlRootElement(name = "DeleteNvdimmNamespace_TaskResponse")
@SuppressWarnings("all")
public class DeleteNvdimmNamespaceTaskResponse implements Serializable {
	@XmlElement(required = true)
	protected ManagedObjectReference returnval;

	/**
	 * Get the returnval property.
	 * 
	 */
	public ManagedObjectReference getReturnval() {
		// Returns null until setReturnval or unmarshalling assigns a value.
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
