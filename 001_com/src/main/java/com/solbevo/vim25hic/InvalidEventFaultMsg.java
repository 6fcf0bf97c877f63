package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The SOAP runtime picks this exception by matching this fault name and namespace to the fault
 * element.
 */
@WebFault(name = "InvalidEventFault", targetNamespace = "urn:internalvim25")
public class InvalidEventFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidEvent faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidEventFaultMsg(String message, InvalidEvent faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidEventFaultMsg(String message, InvalidEvent faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidEvent
	 */
	public InvalidEvent getFaultInfo() {
		// This is the bean the runtime reads when it writes the fault detail element.
		return faultInfo;
	}

}
