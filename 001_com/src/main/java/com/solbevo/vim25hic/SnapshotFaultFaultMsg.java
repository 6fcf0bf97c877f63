package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "SnapshotFaultFault", targetNamespace = "urn:internalvim25")
public class SnapshotFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private SnapshotFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public SnapshotFaultFaultMsg(String message, SnapshotFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public SnapshotFaultFaultMsg(String message, SnapshotFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.SnapshotFault
     */
    public SnapshotFault getFaultInfo() {
        return faultInfo;
    }

}
