/*
 * Checked exception pairing a message with an EVCConfigFault body, bound by WebFault to the
 * EVCConfigFaultFault element of urn:internalvim25; getFaultInfo returns the body as stored.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "EVCConfigFaultFault", targetNamespace = "urn:internalvim25")
public class EVCConfigFaultFaultMsg extends Exception {

    private EVCConfigFault faultInfo;

    public EVCConfigFaultFaultMsg(String message, EVCConfigFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public EVCConfigFaultFaultMsg(String message, EVCConfigFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * Returns null when the exception was constructed with a null body.
     */
    public EVCConfigFault getFaultInfo() {
        return this.faultInfo;
    }
}
