/*
 * Wraps the one reference returned in a DeleteNvdimmBlockNamespaces_TaskResponse root element,
 * whose XML name has an underscore that the class name drops. The type itself is anonymous (empty
 * name), so it exists only as that root element's content.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteNvdimmBlockNamespacesTaskResponse data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"returnval"
})
@XmlRootElement(name = "DeleteNvdimmBlockNamespaces_TaskResponse")
@SuppressWarnings("all")
public class DeleteNvdimmBlockNamespacesTaskResponse implements Serializable {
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
		// Replaces the reference with no check, null included.
		this.returnval = returnval;
	}

}
