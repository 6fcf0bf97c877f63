package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The name and namespace must match the service's fault element. If they differ, the SOAP runtime
 * cannot map that fault to this exception.
 */
@WebFault(name = "InvalidDatastoreFault", targetNamespace = "urn:internalvim25")
public class InvalidDatastoreFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidDatastore faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidDatastoreFaultMsg(String message, InvalidDatastore faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidDatastoreFaultMsg(String message, InvalidDatastore faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidDatastore
	 */
	public InvalidDatastore getFaultInfo() {
		// Returns the detail bean exactly as passed in. It is null if the constructor was given
		// null.
		return faultInfo;
	}

}
