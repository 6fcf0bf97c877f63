package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DeleteRequest data holder.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteRequestType", propOrder = {
	"_this",
	"datacenter",
	"datastorePath",
	"fileType"
})
@SuppressWarnings("all")
public class DeleteRequestType implements Serializable {
	// propOrder fixes the sequence _this, datacenter, datastorePath, fileType, and each entry must
	// equal a field name here.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	// This field alone has no required flag, so it is optional and left out of the XML when null.
	protected ManagedObjectReference datacenter;
	@XmlElement(required = true)
	protected String datastorePath;
	// Any string is stored. No check against allowed values is made before marshalling.
	@XmlElement(required = true)
	protected String fileType;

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
	 * Get the datacenter property.
	 * 
	 */
	public ManagedObjectReference getDatacenter() {
		return datacenter;
	}

	/**
	 * Set the datacenter property.
	 * 
	 */
	public void setDatacenter(final ManagedObjectReference datacenter) {
		this.datacenter = datacenter;
	}

	/**
	 * Get the datastorePath property.
	 * 
	 */
	public String getDatastorePath() {
		return datastorePath;
	}

	/**
	 * Set the datastorePath property.
	 * 
	 */
	public void setDatastorePath(final String datastorePath) {
		this.datastorePath = datastorePath;
	}

	/**
	 * Get the fileType property.
	 * 
	 */
	public String getFileType() {
		return fileType;
	}

	/**
	 * Set the fileType property.
	 * 
	 */
	public void setFileType(final String fileType) {
		this.fileType = fileType;
	}

}
