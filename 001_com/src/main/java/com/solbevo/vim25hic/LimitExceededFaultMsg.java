package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * Ties this exception to the LimitExceededFault element in urn:internalvim25. The LimitExceeded
 * bean passed in is the one getFaultInfo returns.
 */
@WebFault(name = "LimitExceededFault", targetNamespace = "urn:internalvim25")
public class LimitExceededFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     *
     */
    private LimitExceeded faultInfo;

    /**
     * 
     * @param faultInfo
     * @param message
     */
    public LimitExceededFaultMsg(String message, LimitExceeded faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param faultInfo
     * @param cause
     * @param message
     */
    public LimitExceededFaultMsg(String message, LimitExceeded faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.LimitExceeded
     */
    public LimitExceeded getFaultInfo() {
        return faultInfo;
    }

}
