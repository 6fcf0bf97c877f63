/*
 * Holds a delete-VRP request, made of the reference of the object acted on plus the VRP id string.
 * JAXB marshals it by field access in the order _this then vrpId.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVRPRequest data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteVRPRequestType", propOrder = {
	"_this",
	"vrpId"
})
@SuppressWarnings("all")
public class DeleteVRPRequestType implements Serializable {
	// Named _this because this is a Java keyword; its accessors are getThis and setThis.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	@XmlElement(required = true)
	protected String vrpId;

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
		this._this = _this;
	}

	/**
	 * Get the vrpId property.
	 * 
	 */
	public String getVrpId() {
		return vrpId;
	}

	/**
	 * Set the vrpId property.
	 * 
	 */
	public void setVrpId(final String vrpId) {
		// Stores the id unchanged, with no format or emptiness check.
		this.vrpId = vrpId;
	}

}
