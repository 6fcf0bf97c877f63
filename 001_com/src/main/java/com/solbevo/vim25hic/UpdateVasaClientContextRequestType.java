package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateVasaClientContextRequestType complex type.
 * *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * *
 * <pre>
 * &lt;complexType name="UpdateVasaClientContextRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/>
 *         &lt;element name="spec" type="{urn:hic}VasaClientContextSpec"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateVasaClientContextRequestType", propOrder = { "_this",
	"spec" })
public class UpdateVasaClientContextRequestType implements Serializable {

	// Children are written in propOrder, _this then spec; both are required by the schema, but the
	// setters accept null.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;

	@XmlElement(required = true)
	protected VasaClientContextSpec spec;

	/**
	 * Gets the value of the this property.
	 *
	 * @return possible object is
	 * {@link ManagedObjectReference }
	 */
	public ManagedObjectReference getThis() {
		// The accessor is getThis since this cannot be a Java identifier; the element name stays
		// _this from the field.
		return _this;
	}


	public void setThis(ManagedObjectReference value) {
		this._this = value;
	}

	
	/**
	 * Gets the value of the spec property.
	 *
	 * @return possible object is
	 * {@link VasaClientContextSpec }
	 */
	public VasaClientContextSpec getSpec() {
		return spec;
	}


	public void setSpec(VasaClientContextSpec value) {
		this.spec = value;
	}
	
}
