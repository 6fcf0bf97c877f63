package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "RecordReplayDisabledFault", targetNamespace = "urn:internalvim25")
public class RecordReplayDisabledFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private RecordReplayDisabled faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public RecordReplayDisabledFaultMsg(String message, RecordReplayDisabled faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RecordReplayDisabledFaultMsg(String message, RecordReplayDisabled faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.RecordReplayDisabled
     */
    public RecordReplayDisabled getFaultInfo() {
        return faultInfo;
    }

}
