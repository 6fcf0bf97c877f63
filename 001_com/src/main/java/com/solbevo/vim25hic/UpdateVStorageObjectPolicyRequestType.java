package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateVStorageObjectPolicyRequestType complex type.
 * *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * *
 * <pre>
 * &lt;complexType name="UpdateVStorageObjectPolicyRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/>
 *         &lt;element name="id" type="{urn:hic}ID"/>
 *         &lt;element name="datastore" type="{urn:hic}ManagedObjectReference"/>
 *         &lt;element name="profile" type="{urn:hic}VirtualMachineProfileSpec" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateVStorageObjectPolicyRequestType", propOrder = { "_this",
	"id", "datastore", "profile" })
public class UpdateVStorageObjectPolicyRequestType implements Serializable {

	// Element order on the wire is fixed by propOrder: _this, id, datastore, then each profile
	// entry. Renaming a field breaks the match with propOrder.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;

	// Required in the schema only; a null id is not rejected here and the element is then left
	// out.
	@XmlElement(required = true)
	protected ID id;

	@XmlElement(required = true)
	protected ManagedObjectReference datastore;

	// Zero or more entries; stays null until getProfile is first called.
	protected List<VirtualMachineProfileSpec> profile;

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
	 * Gets the value of the id property.
	 *
	 * @return possible object is
	 * {@link ID }
	 */
	public ID getId() {
		return id;
	}

	
	public void setId(ID value) {
		this.id = value;
	}

	
	/**
	 * Gets the value of the datastore property.
	 *
	 * @return possible object is
	 * {@link ManagedObjectReference }
	 */
	public ManagedObjectReference getDatastore() {
		return datastore;
	}


	public void setDatastore(ManagedObjectReference value) {
		this.datastore = value;
	}

	
	/**
	 * Gets the value of the profile property.
	 * *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the profile property.
	 * *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getProfile().add(newItem);
	 * </pre>
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link VirtualMachineProfileSpec }
	 */
	public List<VirtualMachineProfileSpec> getProfile() {
		// Lazily created so the getter never returns null; an empty list marshals as no profile
		// elements at all.
		if (profile == null) {
			profile = new ArrayList<>();
		}
		// Returns the live list; with no setter, adding to it is the only way to fill profile.
		return this.profile;
	}
}
