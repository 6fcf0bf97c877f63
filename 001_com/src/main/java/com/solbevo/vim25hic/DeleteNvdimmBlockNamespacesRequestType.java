/*
 * Holds the single object reference that a delete-NVDIMM-block-namespaces request targets. The
 * class is bound to XML by field access, so JAXB fills _this without calling setThis.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteNvdimmBlockNamespacesRequest data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteNvdimmBlockNamespacesRequestType", propOrder = {
	"_this"
})
@SuppressWarnings("all")
public class DeleteNvdimmBlockNamespacesRequestType implements Serializable {
	@XmlElement(required = true)
	protected ManagedObjectReference _this;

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
		// Stores the reference as given and accepts null, even though the element is marked
		// required in the binding.
		this._this = _this;
	}

}
