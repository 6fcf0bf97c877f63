package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:hic}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "returnval" })
@XmlRootElement(name = "UpdateVStorageInfrastructureObjectPolicy_TaskResponse")
public class UpdateVStorageInfrastructureObjectPolicyTaskResponse
	implements Serializable {

	// The root element name keeps the underscore in
	// UpdateVStorageInfrastructureObjectPolicy_TaskResponse while the class name drops it; lookups
	// must use the annotated name.
	@XmlElement(required = true)
	protected ManagedObjectReference returnval;

	/**
	 * Gets the value of the returnval property.
	 *
	 * @return possible object is
	 * {@link ManagedObjectReference }
	 */
	public ManagedObjectReference getReturnval() {
		// May be null when the response lacked returnval, since required is not enforced on
		// unmarshal without a schema.
		return returnval;
	}


	public void setReturnval(ManagedObjectReference value) {
		this.returnval = value;
	}
	
}
