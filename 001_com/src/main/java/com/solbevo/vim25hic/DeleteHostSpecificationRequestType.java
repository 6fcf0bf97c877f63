/*
 * Carries the two object references of a delete-host-specification request for JAXB to marshal as
 * XML, with _this written before host as propOrder fixes. JAXB uses field access, so it reads the
 * fields directly and the accessors serve only Java callers.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteHostSpecificationRequest data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteHostSpecificationRequestType", propOrder = {
	"_this",
	"host"
})
@SuppressWarnings("all")
public class DeleteHostSpecificationRequestType implements Serializable {
	// Named _this because this is a Java keyword; getThis and setThis expose it.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	@XmlElement(required = true)
	protected ManagedObjectReference host;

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
	 * Get the host property.
	 * 
	 */
	public ManagedObjectReference getHost() {
		return host;
	}

	/**
	 * Set the host property.
	 * 
	 */
	public void setHost(final ManagedObjectReference host) {
		this.host = host;
	}

}
