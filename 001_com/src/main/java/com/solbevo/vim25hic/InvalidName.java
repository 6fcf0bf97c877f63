/*
 * JAXB bean for a VimFault that carries a name and, optionally, a reference to a managed object.
 * The name element is required and the entity is not, and the two are written in that order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidName", propOrder = { "name", "entity" })
public class InvalidName extends VimFault implements Serializable {

	@XmlElement(required = true)
	protected String name;

	protected ManagedObjectReference entity;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public ManagedObjectReference getEntity() {
		return entity;
	}

	public void setEntity(ManagedObjectReference value) {
		this.entity = value;
	}

}
