package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVStorageObjectExRequest data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteVStorageObjectExRequestType", propOrder = {
	"_this",
	"id",
	"datastore"
})
@SuppressWarnings("all")
public class DeleteVStorageObjectExRequestType implements Serializable {
	// propOrder fixes _this, id, datastore. Renaming a field without updating that list fails when
	// the JAXB context is built.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	@XmlElement(required = true)
	protected ID id;
	// Required, yet a null datastore is only left out of the XML; this class raises nothing for
	// it.
	@XmlElement(required = true)
	protected ManagedObjectReference datastore;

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
	 * Get the id property.
	 * 
	 */
	public ID getId() {
		return id;
	}

	/**
	 * Set the id property.
	 * 
	 */
	public void setId(final ID id) {
		this.id = id;
	}

	/**
	 * Get the datastore property.
	 * 
	 */
	public ManagedObjectReference getDatastore() {
		return datastore;
	}

	/**
	 * Set the datastore property.
	 * 
	 */
	public void setDatastore(final ManagedObjectReference datastore) {
		this.datastore = datastore;
	}

}
