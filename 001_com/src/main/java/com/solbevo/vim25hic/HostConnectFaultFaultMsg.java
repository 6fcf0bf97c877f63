package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "HostConnectFaultFault", targetNamespace = "urn:internalvim25")
public class HostConnectFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private HostConnectFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public HostConnectFaultFaultMsg(String message, HostConnectFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public HostConnectFaultFaultMsg(String message, HostConnectFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.HostConnectFault
     */
    public HostConnectFault getFaultInfo() {
        return faultInfo;
    }

}
