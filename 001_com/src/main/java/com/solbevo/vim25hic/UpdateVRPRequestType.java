package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateVRPRequestType complex type.
 * *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * *
 * <pre>
 * &lt;complexType name="UpdateVRPRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/>
 *         &lt;element name="spec" type="{urn:hic}VRPEditSpec"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateVRPRequestType", propOrder = { "_this", "spec" })
public class UpdateVRPRequestType implements Serializable {

	// No root element annotation, so this type is written as the content of an enclosing element;
	// children follow propOrder, _this then spec.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;

	// Required by the schema; the setter does not reject null, and the element would then just be
	// missing.
	@XmlElement(required = true)
	protected VRPEditSpec spec;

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
	 *
	 * @return possible object is
	 * {@link VRPEditSpec }
	 */
	public VRPEditSpec getSpec() {
		return spec;
	}


	public void setSpec(VRPEditSpec value) {
		this.spec = value;
	}
	
}
