package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The fault name and namespace must match the service's fault element, or this exception is not
 * used for it.
 */
@WebFault(name = "InvalidGuestLoginFault", targetNamespace = "urn:internalvim25")
public class InvalidGuestLoginFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidGuestLogin faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidGuestLoginFaultMsg(String message, InvalidGuestLogin faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidGuestLoginFaultMsg(String message, InvalidGuestLogin faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidGuestLogin
	 */
	public InvalidGuestLogin getFaultInfo() {
		// This is the detail bean the runtime writes into the SOAP fault.
		return faultInfo;
	}

}
