/*
 * Checked exception pairing a message with an EVCAdmissionFailed fault body, bound by WebFault to
 * the EVCAdmissionFailedFault element of urn:internalvim25; getFaultInfo returns that body.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "EVCAdmissionFailedFault", targetNamespace = "urn:internalvim25")
public class EVCAdmissionFailedFaultMsg extends Exception {

    private EVCAdmissionFailed faultInfo;

    public EVCAdmissionFailedFaultMsg(String message, EVCAdmissionFailed faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Also chains an underlying cause, reachable through getCause.
     */
    public EVCAdmissionFailedFaultMsg(String message, EVCAdmissionFailed faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public EVCAdmissionFailed getFaultInfo() {
        return this.faultInfo;
    }
}
