package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "HostConfigFaultFault", targetNamespace = "urn:internalvim25")
public class HostConfigFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private HostConfigFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public HostConfigFaultFaultMsg(String message, HostConfigFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public HostConfigFaultFaultMsg(String message, HostConfigFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.HostConfigFault
     */
    public HostConfigFault getFaultInfo() {
        return faultInfo;
    }

}
