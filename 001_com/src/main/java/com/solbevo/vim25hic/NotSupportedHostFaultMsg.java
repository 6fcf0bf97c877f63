package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "NotSupportedHostFault", targetNamespace = "urn:internalvim25")
public class NotSupportedHostFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NotSupportedHost faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public NotSupportedHostFaultMsg(String message, NotSupportedHost faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NotSupportedHostFaultMsg(String message, NotSupportedHost faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.NotSupportedHost
     */
    public NotSupportedHost getFaultInfo() {
        return faultInfo;
    }

}
