package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "InvalidTicketFault", targetNamespace = "urn:internalvim25")
public class InvalidTicketFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidTicket faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public InvalidTicketFaultMsg(String message, InvalidTicket faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidTicketFaultMsg(String message, InvalidTicket faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.InvalidTicket
     */
    public InvalidTicket getFaultInfo() {
        return faultInfo;
    }

}
