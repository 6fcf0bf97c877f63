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
@XmlRootElement(name = "UpdateVVolVirtualMachineFiles_TaskResponse")
public class UpdateVVolVirtualMachineFilesTaskResponse
	implements Serializable {

	// Bound to root element UpdateVVolVirtualMachineFiles_TaskResponse; the underscore in that
	// name is absent from the class name, so match on the annotation.
	@XmlElement(required = true)
	protected ManagedObjectReference returnval;

	/**
	 * Gets the value of the returnval property.
	 *
	 * @return possible object is
	 * {@link ManagedObjectReference }
	 */
	public ManagedObjectReference getReturnval() {
		// Null when no returnval element arrived; required is only a schema marking and is not
		// checked here.
		return returnval;
	}


	public void setReturnval(ManagedObjectReference value) {
		this.returnval = value;
	}
	
}
