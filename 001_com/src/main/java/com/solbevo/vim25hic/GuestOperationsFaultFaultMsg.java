package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "GuestOperationsFaultFault", targetNamespace = "urn:internalvim25")
public class GuestOperationsFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private GuestOperationsFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public GuestOperationsFaultFaultMsg(String message, GuestOperationsFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GuestOperationsFaultFaultMsg(String message, GuestOperationsFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.GuestOperationsFault
     */
    public GuestOperationsFault getFaultInfo() {
        return faultInfo;
    }

}
