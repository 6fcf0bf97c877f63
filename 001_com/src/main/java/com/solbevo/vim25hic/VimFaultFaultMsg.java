/*
 * Checked exception that pairs a message, and optionally a cause, with a VimFault bean that
 * getFaultInfo hands back.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * JAX-WS uses this to map the VimFaultFault SOAP fault element to this exception.
 */
@WebFault(name = "VimFaultFault", targetNamespace = "urn:internalvim25")
public class VimFaultFaultMsg
    extends Exception
{

    /**
     * Assigned only in the constructors.
     */
    private VimFault faultInfo;

    public VimFaultFaultMsg(String message, VimFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public VimFaultFaultMsg(String message, VimFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: VimFault
     */
    public VimFault getFaultInfo() {
        return faultInfo;
    }

}
