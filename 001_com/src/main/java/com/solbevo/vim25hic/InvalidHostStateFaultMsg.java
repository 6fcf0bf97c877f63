package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This must match the service's fault element name and namespace for the runtime to raise this
 * exception.
 */
@WebFault(name = "InvalidHostStateFault", targetNamespace = "urn:internalvim25")
public class InvalidHostStateFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidHostState faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidHostStateFaultMsg(String message, InvalidHostState faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidHostStateFaultMsg(String message, InvalidHostState faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidHostState
	 */
	public InvalidHostState getFaultInfo() {
		// Because the field type is the base class, subclass beans such as
		// InvalidHostConnectionState can also be returned here.
		return faultInfo;
	}

}
