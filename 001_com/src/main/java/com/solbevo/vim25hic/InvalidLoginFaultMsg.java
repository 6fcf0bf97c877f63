package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The SOAP runtime maps a fault to this exception only when this name and namespace match its
 * element.
 */
@WebFault(name = "InvalidLoginFault", targetNamespace = "urn:internalvim25")
public class InvalidLoginFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidLogin faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidLoginFaultMsg(String message, InvalidLogin faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidLoginFaultMsg(String message, InvalidLogin faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidLogin
	 */
	public InvalidLogin getFaultInfo() {
		// Returns the bean given at construction, which may be null.
		return faultInfo;
	}

}
