/*
 * Checked exception wrapping a ReplicationVmFault detail, bound by @WebFault to the
 * ReplicationVmFaultFault element in namespace urn:internalvim25.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "ReplicationVmFaultFault", targetNamespace = "urn:internalvim25")
public class ReplicationVmFaultFaultMsg extends Exception {

    private ReplicationVmFault faultInfo;

    public ReplicationVmFaultFaultMsg(String message, ReplicationVmFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ReplicationVmFaultFaultMsg(String message, ReplicationVmFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * Returns the same fault object given to the constructor, which may be null.
     */
    public ReplicationVmFault getFaultInfo() {
        return this.faultInfo;
    }
}
