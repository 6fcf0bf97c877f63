/*
 * Checked exception wrapping a ReplicationVmConfigFault detail object; @WebFault binds it to the
 * ReplicationVmConfigFaultFault element in namespace urn:internalvim25.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "ReplicationVmConfigFaultFault", targetNamespace = "urn:internalvim25")
public class ReplicationVmConfigFaultFaultMsg extends Exception {

    private ReplicationVmConfigFault faultInfo;

    public ReplicationVmConfigFaultFaultMsg(String message, ReplicationVmConfigFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Also records the underlying cause, so getCause() returns it; faultInfo is stored unchanged.
     */
    public ReplicationVmConfigFaultFaultMsg(String message, ReplicationVmConfigFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ReplicationVmConfigFault getFaultInfo() {
        return this.faultInfo;
    }
}
