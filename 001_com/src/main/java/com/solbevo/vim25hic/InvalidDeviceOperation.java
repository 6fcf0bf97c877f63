/*
 * JAXB bean for an InvalidDeviceSpec fault that records the device operation and the file
 * operation that were rejected, written in that element order after the inherited content.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidDeviceOperation", propOrder = { "badOp", "badFileOp" })
public class InvalidDeviceOperation extends InvalidDeviceSpec implements Serializable {

	// The string schema type makes JAXB write the enum as its text value.
	@XmlSchemaType(name = "string")
	protected VirtualDeviceConfigSpecOperation badOp;

	// Neither operation field is marked required, so either one may be absent from the XML.
	@XmlSchemaType(name = "string")
	protected VirtualDeviceConfigSpecFileOperation badFileOp;

	public VirtualDeviceConfigSpecOperation getBadOp() {
		return badOp;
	}

	public void setBadOp(VirtualDeviceConfigSpecOperation value) {
		this.badOp = value;
	}

	public VirtualDeviceConfigSpecFileOperation getBadFileOp() {
		return badFileOp;
	}

	public void setBadFileOp(VirtualDeviceConfigSpecFileOperation value) {
		this.badFileOp = value;
	}

}
