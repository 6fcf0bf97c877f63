package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateVVolVirtualMachineFilesRequestType complex type.
 * *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * *
 * <pre>
 * &lt;complexType name="UpdateVVolVirtualMachineFilesRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/>
 *         &lt;element name="failoverPair" type="{urn:hic}DatastoreVVolContainerFailoverPair" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateVVolVirtualMachineFilesRequestType", propOrder = { "_this",
	"failoverPair" })
public class UpdateVVolVirtualMachineFilesRequestType
	implements Serializable {

	// Only _this is required; failoverPair may have any number of entries, including none.
	// Elements go out as _this, then each failover pair.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;

	// Null until first read through getFailoverPair.
	protected List<DatastoreVVolContainerFailoverPair> failoverPair;

	/**
	 * Gets the value of the this property.
	 *
	 * @return possible object is
	 * {@link ManagedObjectReference }
	 */
	public ManagedObjectReference getThis() {
		return _this;
	}


	public void setThis(ManagedObjectReference value) {
		this._this = value;
	}

	
	/**
	 * Gets the value of the failoverPair property.
	 * *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the failoverPair property.
	 * *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getFailoverPair().add(newItem);
	 * </pre>
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link DatastoreVVolContainerFailoverPair }
	 */
	public List<DatastoreVVolContainerFailoverPair> getFailoverPair() {
		// The null check lets the getter return a usable list even after unmarshalling a request
		// with no failoverPair elements.
		if (failoverPair == null) {
			failoverPair = new ArrayList<>();
		}
		// Callers share this list; edits through it change the request directly.
		return this.failoverPair;
	}
}
