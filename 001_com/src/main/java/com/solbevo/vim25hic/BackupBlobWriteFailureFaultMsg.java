package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "BackupBlobWriteFailureFault", targetNamespace = "urn:internalvim25")
public class BackupBlobWriteFailureFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private BackupBlobWriteFailure faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public BackupBlobWriteFailureFaultMsg(String message, BackupBlobWriteFailure faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public BackupBlobWriteFailureFaultMsg(String message, BackupBlobWriteFailure faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.BackupBlobWriteFailure
     */
    public BackupBlobWriteFailure getFaultInfo() {
        return faultInfo;
    }

}
