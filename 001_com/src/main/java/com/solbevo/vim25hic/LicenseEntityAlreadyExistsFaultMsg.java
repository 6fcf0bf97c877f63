package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The WebFault name and namespace must match the fault element in the service description. That
 * match lets the SOAP layer map the fault to this exception and its detail to faultInfo.
 */
@WebFault(name = "LicenseEntityAlreadyExistsFault", targetNamespace = "urn:internalvim25")
public class LicenseEntityAlreadyExistsFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     *
     */
    private LicenseEntityAlreadyExists faultInfo;

    /**
     * 
     * @param faultInfo
     * @param message
     */
    public LicenseEntityAlreadyExistsFaultMsg(String message, LicenseEntityAlreadyExists faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param faultInfo
     * @param cause
     * @param message
     */
    public LicenseEntityAlreadyExistsFaultMsg(String message, LicenseEntityAlreadyExists faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.LicenseEntityAlreadyExists
     */
    public LicenseEntityAlreadyExists getFaultInfo() {
        return faultInfo;
    }

}
