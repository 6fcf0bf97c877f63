package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * Must match the LicenseServerUnavailableFault element in urn:internalvim25. The SOAP layer then
 * builds this exception for that fault and exposes its detail through getFaultInfo.
 */
@WebFault(name = "LicenseServerUnavailableFault", targetNamespace = "urn:internalvim25")
public class LicenseServerUnavailableFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     *
     */
    private LicenseServerUnavailable faultInfo;

    /**
     * 
     * @param faultInfo
     * @param message
     */
    public LicenseServerUnavailableFaultMsg(String message, LicenseServerUnavailable faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param faultInfo
     * @param cause
     * @param message
     */
    public LicenseServerUnavailableFaultMsg(String message, LicenseServerUnavailable faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.LicenseServerUnavailable
     */
    public LicenseServerUnavailable getFaultInfo() {
        return faultInfo;
    }

}
