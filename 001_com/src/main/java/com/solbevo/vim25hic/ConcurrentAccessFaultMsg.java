package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "ConcurrentAccessFault", targetNamespace = "urn:internalvim25")
public class ConcurrentAccessFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private ConcurrentAccess faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public ConcurrentAccessFaultMsg(String message, ConcurrentAccess faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ConcurrentAccessFaultMsg(String message, ConcurrentAccess faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.ConcurrentAccess
     */
    public ConcurrentAccess getFaultInfo() {
        return faultInfo;
    }

}
