package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateVasaProviderStateRequestType complex type.
 * *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * *
 * <pre>
 * &lt;complexType name="UpdateVasaProviderStateRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/>
 *         &lt;element name="spec" type="{urn:hic}VasaProviderContainerSpec" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="isFullSync" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateVasaProviderStateRequestType", propOrder = { "_this",
	"spec", "isFullSync" })
public class UpdateVasaProviderStateRequestType implements Serializable {

	// Wire order: _this, every spec entry, then isFullSync. Only _this is required by the schema.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;

	// Zero or more specs; null until getSpec is first called.
	protected List<VasaProviderContainerSpec> spec;

	// Boxed so that null can mean the element is absent, distinct from an explicit false.
	protected Boolean isFullSync;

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
	 * Gets the value of the spec property.
	 * *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the spec property.
	 * *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getSpec().add(newItem);
	 * </pre>
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link VasaProviderContainerSpec }
	 */
	public List<VasaProviderContainerSpec> getSpec() {
		// Never returns null; even reading the list creates and keeps an empty one.
		if (spec == null) {
			spec = new ArrayList<>();
		}
		return this.spec;
	}

	
	/**
	 * Gets the value of the isFullSync property.
	 *
	 * @return possible object is
	 * {@link Boolean }
	 */
	public Boolean isIsFullSync() {
		// The getter name repeats the is prefix because the property itself is named isFullSync;
		// the result can be null.
		return isFullSync;
	}

	
	public void setIsFullSync(Boolean value) {
		this.isFullSync = value;
	}
}
