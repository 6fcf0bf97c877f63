package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This must match the service's fault element name and namespace, or the runtime will not raise
 * this exception.
 */
@WebFault(name = "InvalidNameFault", targetNamespace = "urn:internalvim25")
public class InvalidNameFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidName faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidNameFaultMsg(String message, InvalidName faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidNameFaultMsg(String message, InvalidName faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidName
	 */
	public InvalidName getFaultInfo() {
		// This is the detail bean written into the SOAP fault. It may be null.
		return faultInfo;
	}

}
