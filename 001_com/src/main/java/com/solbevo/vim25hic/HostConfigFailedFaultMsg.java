package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "HostConfigFailedFault", targetNamespace = "urn:internalvim25")
public class HostConfigFailedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private HostConfigFailed faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public HostConfigFailedFaultMsg(String message, HostConfigFailed faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public HostConfigFailedFaultMsg(String message, HostConfigFailed faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.HostConfigFailed
     */
    public HostConfigFailed getFaultInfo() {
        return faultInfo;
    }

}
