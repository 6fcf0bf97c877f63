package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This must match the service's fault element name and namespace for the SOAP runtime to raise
 * this exception.
 */
@WebFault(name = "InvalidDatastorePathFault", targetNamespace = "urn:internalvim25")
public class InvalidDatastorePathFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidDatastorePath faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidDatastorePathFaultMsg(String message, InvalidDatastorePath faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidDatastorePathFaultMsg(String message, InvalidDatastorePath faultInfo, Throwable cause) {
		// The cause is kept in the exception chain next to the fault detail, so both stay
		// available.
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidDatastorePath
	 */
	public InvalidDatastorePath getFaultInfo() {
		return faultInfo;
	}

}
