package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "TooManyTicketsFault", targetNamespace = "urn:internalvim25")
public class TooManyTicketsFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private TooManyTickets faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public TooManyTicketsFaultMsg(String message, TooManyTickets faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public TooManyTicketsFaultMsg(String message, TooManyTickets faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.TooManyTickets
     */
    public TooManyTickets getFaultInfo() {
        return faultInfo;
    }

}
