package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "TooManyWritesFault", targetNamespace = "urn:internalvim25")
public class TooManyWritesFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private TooManyWrites faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public TooManyWritesFaultMsg(String message, TooManyWrites faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public TooManyWritesFaultMsg(String message, TooManyWrites faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.TooManyWrites
     */
    public TooManyWrites getFaultInfo() {
        return faultInfo;
    }

}
