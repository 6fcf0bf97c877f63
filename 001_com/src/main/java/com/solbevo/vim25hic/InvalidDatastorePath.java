/*
 * JAXB bean for an InvalidDatastore fault that also carries the datastore path, written as one
 * datastorePath element after the inherited elements.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidDatastorePath", propOrder = { "datastorePath" })
public class InvalidDatastorePath extends InvalidDatastore implements Serializable {

	// Marked required, so schema-valid XML for this type always includes the path element.
	@XmlElement(required = true)
	protected String datastorePath;
	
	public String getDatastorePath() {
		return datastorePath;
	}

	public void setDatastorePath(String value) {
		this.datastorePath = value;
	}

}
