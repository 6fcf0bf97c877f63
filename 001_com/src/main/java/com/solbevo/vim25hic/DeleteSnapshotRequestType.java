package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteSnapshotRequest data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteSnapshotRequestType", propOrder = {
	"_this",
	"id",
	"datastore",
	"snapshotId"
})
@SuppressWarnings("all")
public class DeleteSnapshotRequestType implements Serializable {
	// Elements go out in propOrder sequence: _this, id, datastore, snapshotId. Each entry must
	// keep the exact name of its field.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	@XmlElement(required = true)
	protected ID id;
	@XmlElement(required = true)
	protected ManagedObjectReference datastore;
	// Shares type ID with id, so swapping the two values still compiles; nothing here tells them
	// apart.
	@XmlElement(required = true)
	protected ID snapshotId;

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

	/**
	 * Get the snapshotId property.
	 * 
	 */
	public ID getSnapshotId() {
		return snapshotId;
	}

	/**
	 * Set the snapshotId property.
	 * 
	 */
	public void setSnapshotId(final ID snapshotId) {
		// Keeps the reference given, with no copy.
		this.snapshotId = snapshotId;
	}

}
