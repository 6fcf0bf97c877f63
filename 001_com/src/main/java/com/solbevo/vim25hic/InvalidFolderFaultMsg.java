package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * These values must equal the service's fault element name and namespace for the exception to be
 * mapped.
 */
@WebFault(name = "InvalidFolderFault", targetNamespace = "urn:internalvim25")
public class InvalidFolderFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidFolder faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidFolderFaultMsg(String message, InvalidFolder faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidFolderFaultMsg(String message, InvalidFolder faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidFolder
	 */
	public InvalidFolder getFaultInfo() {
		// Returns the bean given at construction, which may be null.
		return faultInfo;
	}

}
