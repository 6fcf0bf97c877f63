/*
 * JAXB bean for a VimFault that names a privilege. The name is written as one required privilege
 * element after the inherited VimFault content and is bound directly to the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidPrivilege", propOrder = { "privilege" })
public class InvalidPrivilege extends VimFault implements Serializable {

	@XmlElement(required = true)
	protected String privilege;

	public String getPrivilege() {
		return privilege;
	}

	public void setPrivilege(String value) {
		this.privilege = value;
	}

}
