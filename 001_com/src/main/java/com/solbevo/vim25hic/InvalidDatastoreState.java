/*
 * JAXB bean for an InvalidState fault that names the datastore; with field access, JAXB binds the
 * one field directly and writes it as the datastoreName element.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidDatastoreState", propOrder = { "datastoreName" })
public class InvalidDatastoreState extends InvalidState implements Serializable {

	protected String datastoreName;

	public String getDatastoreName() {
		return datastoreName;
	}

	public void setDatastoreName(String value) {
		this.datastoreName = value;
	}

}
