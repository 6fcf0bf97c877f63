package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "HostIncompatibleForRecordReplayFault", targetNamespace = "urn:internalvim25")
public class HostIncompatibleForRecordReplayFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private HostIncompatibleForRecordReplay faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public HostIncompatibleForRecordReplayFaultMsg(String message, HostIncompatibleForRecordReplay faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public HostIncompatibleForRecordReplayFaultMsg(String message, HostIncompatibleForRecordReplay faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.HostIncompatibleForRecordReplay
     */
    public HostIncompatibleForRecordReplay getFaultInfo() {
        return faultInfo;
    }

}
