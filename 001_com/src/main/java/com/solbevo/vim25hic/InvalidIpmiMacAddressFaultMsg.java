package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The name and namespace must match the service's fault element for this exception to be raised on
 * that fault.
 */
@WebFault(name = "InvalidIpmiMacAddressFault", targetNamespace = "urn:internalvim25")
public class InvalidIpmiMacAddressFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidIpmiMacAddress faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidIpmiMacAddressFaultMsg(String message, InvalidIpmiMacAddress faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidIpmiMacAddressFaultMsg(String message, InvalidIpmiMacAddress faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidIpmiMacAddress
	 */
	public InvalidIpmiMacAddress getFaultInfo() {
		// This is the detail bean read by the runtime when it writes the fault. It may be null if
		// it was constructed that way.
		return faultInfo;
	}

}
