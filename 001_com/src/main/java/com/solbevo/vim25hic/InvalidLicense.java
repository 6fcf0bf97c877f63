/*
 * JAXB bean for a VimFault that carries license content as one licenseContent element, bound
 * straight to the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidLicense", propOrder = { "licenseContent" })
public class InvalidLicense extends VimFault implements Serializable {

	// Marked required, so schema-valid XML for this fault always includes this element.
	@XmlElement(required = true)
	protected String licenseContent;

	public String getLicenseContent() {
		return licenseContent;
	}

	public void setLicenseContent(String value) {
		this.licenseContent = value;
	}

}
