package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "GuestPermissionDeniedFault", targetNamespace = "urn:internalvim25")
public class GuestPermissionDeniedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private GuestPermissionDenied faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public GuestPermissionDeniedFaultMsg(String message, GuestPermissionDenied faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GuestPermissionDeniedFaultMsg(String message, GuestPermissionDenied faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.GuestPermissionDenied
     */
    public GuestPermissionDenied getFaultInfo() {
        return faultInfo;
    }

}
