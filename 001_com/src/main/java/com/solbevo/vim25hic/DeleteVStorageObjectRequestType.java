package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteVStorageObjectRequest data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteVStorageObjectRequestType", propOrder = {
	"_this",
	"id",
	"datastore"
})
@SuppressWarnings("all")
public class DeleteVStorageObjectRequestType implements Serializable {
	// Bound by field, in the propOrder sequence _this, id, datastore; field names must keep
	// matching those entries.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	// The required flag shapes the schema only; a null id is omitted when marshalled, not refused.
	@XmlElement(required = true)
	protected ID id;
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
