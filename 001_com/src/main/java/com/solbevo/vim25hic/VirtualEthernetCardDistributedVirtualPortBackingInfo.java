package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The backing information for an ethernet card connected to a
 * DistributedVirtualPort.
 * 
 * @Description Backing for a DistributedVirtualPort device.
 * @Parameter port: The connection information for the switch port for the
 *            device backing.
 * @Return VirtualEthernetCardDistributedVirtualPortBackingInfo
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualEthernetCardDistributedVirtualPortBackingInfo", propOrder = { "port" })
public class VirtualEthernetCardDistributedVirtualPortBackingInfo extends
		VirtualDeviceBackingInfo implements Serializable {

	// required = true only marks port as mandatory in the generated schema. The setter still
	// accepts null, so a port has to be set before this backing is sent.
	@XmlElement(required = true)
	protected DistributedVirtualSwitchPortConnection port;

	/**
	 * Gets the value of the port property.
	 * 
	 * @return possible object is {@link DistributedVirtualSwitchPortConnection
	 *         }
	 * 
	 */
	public DistributedVirtualSwitchPortConnection getPort() {
		return port;
	}

	/**
	 * Sets the value of the port property.
	 * 
	 * @param value
	 *            allowed object is {@link DistributedVirtualSwitchPortConnection
	 *            }
	 * 
	 */
	public void setPort(DistributedVirtualSwitchPortConnection value) {
		// The connection is stored by reference, so later changes to the passed object show
		// through this backing.
		this.port = value;
	}

}
