package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * Fault name and namespace must match the service's fault element, otherwise this exception is
 * never raised for it.
 */
@WebFault(name = "InvalidDiskFormatFault", targetNamespace = "urn:internalvim25")
public class InvalidDiskFormatFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidDiskFormat faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidDiskFormatFaultMsg(String message, InvalidDiskFormat faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidDiskFormatFaultMsg(String message, InvalidDiskFormat faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidDiskFormat
	 */
	public InvalidDiskFormat getFaultInfo() {
		// Nothing here checks the detail for null, so callers should allow for it.
		return faultInfo;
	}

}
