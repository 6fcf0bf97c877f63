package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "PlatformConfigFaultFault", targetNamespace = "urn:internalvim25")
public class PlatformConfigFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private PlatformConfigFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public PlatformConfigFaultFaultMsg(String message, PlatformConfigFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PlatformConfigFaultFaultMsg(String message, PlatformConfigFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.PlatformConfigFault
     */
    public PlatformConfigFault getFaultInfo() {
        return faultInfo;
    }

}
