package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "NamespaceLimitReachedFault", targetNamespace = "urn:internalvim25")
public class NamespaceLimitReachedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NamespaceLimitReached faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public NamespaceLimitReachedFaultMsg(String message, NamespaceLimitReached faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NamespaceLimitReachedFaultMsg(String message, NamespaceLimitReached faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.NamespaceLimitReached
     */
    public NamespaceLimitReached getFaultInfo() {
        return faultInfo;
    }

}
