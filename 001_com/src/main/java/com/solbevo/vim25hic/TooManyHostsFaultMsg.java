package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "TooManyHostsFault", targetNamespace = "urn:internalvim25")
public class TooManyHostsFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private TooManyHosts faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public TooManyHostsFaultMsg(String message, TooManyHosts faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public TooManyHostsFaultMsg(String message, TooManyHosts faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.TooManyHosts
     */
    public TooManyHosts getFaultInfo() {
        return faultInfo;
    }

}
