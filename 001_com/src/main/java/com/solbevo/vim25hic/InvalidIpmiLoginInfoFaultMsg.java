package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * Fault name and namespace must equal the service's fault element, or the SOAP runtime cannot
 * select this exception.
 */
@WebFault(name = "InvalidIpmiLoginInfoFault", targetNamespace = "urn:internalvim25")
public class InvalidIpmiLoginInfoFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidIpmiLoginInfo faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidIpmiLoginInfoFaultMsg(String message, InvalidIpmiLoginInfo faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidIpmiLoginInfoFaultMsg(String message, InvalidIpmiLoginInfo faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidIpmiLoginInfo
	 */
	public InvalidIpmiLoginInfo getFaultInfo() {
		// Returns the bean passed to the constructor unchanged. It is null when null was given.
		return faultInfo;
	}

}
