package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "NamespaceWriteProtectedFault", targetNamespace = "urn:internalvim25")
public class NamespaceWriteProtectedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NamespaceWriteProtected faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public NamespaceWriteProtectedFaultMsg(String message, NamespaceWriteProtected faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NamespaceWriteProtectedFaultMsg(String message, NamespaceWriteProtected faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.NamespaceWriteProtected
     */
    public NamespaceWriteProtected getFaultInfo() {
        return faultInfo;
    }

}
