package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "NamespaceFullFault", targetNamespace = "urn:internalvim25")
public class NamespaceFullFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NamespaceFull faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public NamespaceFullFaultMsg(String message, NamespaceFull faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NamespaceFullFaultMsg(String message, NamespaceFull faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.NamespaceFull
     */
    public NamespaceFull getFaultInfo() {
        return faultInfo;
    }

}
