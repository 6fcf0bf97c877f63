package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The fault name and namespace must match the service's fault element for the SOAP runtime to map
 * it here.
 */
@WebFault(name = "InvalidPowerStateFault", targetNamespace = "urn:internalvim25")
public class InvalidPowerStateFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidPowerState faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidPowerStateFaultMsg(String message, InvalidPowerState faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidPowerStateFaultMsg(String message, InvalidPowerState faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidPowerState
	 */
	public InvalidPowerState getFaultInfo() {
		// Returns the bean passed at construction. Nothing here guards against null.
		return faultInfo;
	}

}
