package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The SOAP runtime raises this exception only when the fault element matches this name and
 * namespace.
 */
@WebFault(name = "InvalidPropertyFault", targetNamespace = "urn:internalvim25")
public class InvalidPropertyFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidProperty faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidPropertyFaultMsg(String message, InvalidProperty faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidPropertyFaultMsg(String message, InvalidProperty faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidProperty
	 */
	public InvalidProperty getFaultInfo() {
		// Returns the detail bean unchanged. It is null if constructed with null.
		return faultInfo;
	}

}
