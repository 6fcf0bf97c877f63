/*
 * Checked exception that carries a WipeDiskFault as its fault detail, mapped by @WebFault to the
 * WipeDiskFaultFault element in the urn:internalvim25 namespace.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "WipeDiskFaultFault", targetNamespace = "urn:internalvim25")
public class WipeDiskFaultFaultMsg
    extends Exception
{

    /**
     * Set only in the constructors; getFaultInfo returns it unchanged, null included.
     */
    private WipeDiskFault faultInfo;

    public WipeDiskFaultFaultMsg(String message, WipeDiskFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public WipeDiskFaultFaultMsg(String message, WipeDiskFault faultInfo, java.lang.Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public WipeDiskFault getFaultInfo() {
        return faultInfo;
    }

}
