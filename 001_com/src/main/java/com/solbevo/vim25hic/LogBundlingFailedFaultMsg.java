package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "LogBundlingFailedFault", targetNamespace = "urn:internalvim25")
public class LogBundlingFailedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private LogBundlingFailed faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public LogBundlingFailedFaultMsg(String message, LogBundlingFailed faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public LogBundlingFailedFaultMsg(String message, LogBundlingFailed faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.LogBundlingFailed
     */
    public LogBundlingFailed getFaultInfo() {
        return faultInfo;
    }

}
