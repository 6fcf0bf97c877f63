package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * These values must equal the service's fault element name and namespace, or this exception is not
 * selected.
 */
@WebFault(name = "InvalidPrivilegeFault", targetNamespace = "urn:internalvim25")
public class InvalidPrivilegeFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidPrivilege faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidPrivilegeFaultMsg(String message, InvalidPrivilege faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidPrivilegeFaultMsg(String message, InvalidPrivilege faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidPrivilege
	 */
	public InvalidPrivilege getFaultInfo() {
		// This is the bean the runtime reads to write the fault detail. It may be null.
		return faultInfo;
	}

}
