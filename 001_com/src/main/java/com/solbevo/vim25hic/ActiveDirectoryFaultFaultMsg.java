/*
 * Checked exception that JAX-WS maps to the fault element named in @WebFault. It keeps the fault
 * bean next to the message so callers can read the fault's details.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "ActiveDirectoryFaultFault", targetNamespace = "urn:internalvim25")
public class ActiveDirectoryFaultFaultMsg
    extends Exception
{

    /**
     * Stored exactly as passed, with no null check, and getFaultInfo returns this same object.
     */
    private ActiveDirectoryFault faultInfo;

    public ActiveDirectoryFaultFaultMsg(String message, ActiveDirectoryFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ActiveDirectoryFaultFaultMsg(String message, ActiveDirectoryFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ActiveDirectoryFault getFaultInfo() {
        return faultInfo;
    }

}
