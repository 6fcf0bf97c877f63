package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "DvsNotAuthorizedFault", targetNamespace = "urn:internalvim25")
public class DvsNotAuthorizedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private DvsNotAuthorized faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public DvsNotAuthorizedFaultMsg(String message, DvsNotAuthorized faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public DvsNotAuthorizedFaultMsg(String message, DvsNotAuthorized faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.DvsNotAuthorized
     */
    public DvsNotAuthorized getFaultInfo() {
        return faultInfo;
    }

}
