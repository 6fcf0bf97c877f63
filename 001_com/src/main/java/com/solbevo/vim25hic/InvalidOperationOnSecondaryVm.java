/*
 * JAXB bean for a VmFaultToleranceIssue that carries an instance UUID as one required string
 * element. The element follows the inherited content and is bound directly to the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidOperationOnSecondaryVm", propOrder = { "instanceUuid" })
public class InvalidOperationOnSecondaryVm extends VmFaultToleranceIssue implements Serializable {

	@XmlElement(required = true)
	protected String instanceUuid;

	public String getInstanceUuid() {
		return instanceUuid;
	}

	public void setInstanceUuid(String value) {
		this.instanceUuid = value;
	}

}
