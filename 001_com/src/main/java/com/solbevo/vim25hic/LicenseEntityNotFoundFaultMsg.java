package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * Name and namespace tie this exception to the LicenseEntityNotFoundFault element. getFaultInfo
 * returns the bean reference passed in, which may be null.
 */
@WebFault(name = "LicenseEntityNotFoundFault", targetNamespace = "urn:internalvim25")
public class LicenseEntityNotFoundFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     *
     */
    private LicenseEntityNotFound faultInfo;

    /**
     * 
     * @param faultInfo
     * @param message
     */
    public LicenseEntityNotFoundFaultMsg(String message, LicenseEntityNotFound faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param faultInfo
     * @param cause
     * @param message
     */
    public LicenseEntityNotFoundFaultMsg(String message, LicenseEntityNotFound faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.LicenseEntityNotFound
     */
    public LicenseEntityNotFound getFaultInfo() {
        return faultInfo;
    }

}
