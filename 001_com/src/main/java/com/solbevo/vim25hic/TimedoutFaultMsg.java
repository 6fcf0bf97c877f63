package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "TimedoutFault", targetNamespace = "urn:internalvim25")
public class TimedoutFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private Timedout faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public TimedoutFaultMsg(String message, Timedout faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public TimedoutFaultMsg(String message, Timedout faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.Timedout
     */
    public Timedout getFaultInfo() {
        return faultInfo;
    }

}
