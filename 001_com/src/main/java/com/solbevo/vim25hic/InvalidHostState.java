/*
 * JAXB bean for an InvalidState fault that can name a host. @XmlSeeAlso lists
 * InvalidHostConnectionState, so JAXB also binds that subtype.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidHostState", propOrder = { "host" })
@XmlSeeAlso({
	InvalidHostConnectionState.class
})
public class InvalidHostState extends InvalidState implements Serializable {

	// Not marked required, unlike the target in InvalidFolder, so this element may be left out.
	protected ManagedObjectReference host;

	public ManagedObjectReference getHost() {
		return host;
	}

	public void setHost(ManagedObjectReference value) {
		this.host = value;
	}

}
