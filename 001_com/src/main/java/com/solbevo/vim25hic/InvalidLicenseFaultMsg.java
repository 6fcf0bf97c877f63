package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This must match the service's fault element name and namespace for the SOAP runtime to use this
 * exception.
 */
@WebFault(name = "InvalidLicenseFault", targetNamespace = "urn:internalvim25")
public class InvalidLicenseFaultMsg extends Exception{

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidLicense faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidLicenseFaultMsg(String message, InvalidLicense faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidLicenseFaultMsg(String message, InvalidLicense faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.solbevo.vim25hic.InvalidLicense
	 */
	public InvalidLicense getFaultInfo() {
		// Returns the detail bean as given, possibly null.
		return faultInfo;
	}

}
