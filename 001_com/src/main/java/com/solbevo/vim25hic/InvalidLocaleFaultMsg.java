package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The fault name and namespace must equal the service's fault element for this exception to be
 * mapped to it.
 */
@WebFault(name = "InvalidLocaleFault", targetNamespace = "urn:internalvim25")
public class InvalidLocaleFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidLocale faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidLocaleFaultMsg(String message, InvalidLocale faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidLocaleFaultMsg(String message, InvalidLocale faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidLocale
	 */
	public InvalidLocale getFaultInfo() {
		// This is the bean the runtime uses for the fault detail element.
		return faultInfo;
	}

}
