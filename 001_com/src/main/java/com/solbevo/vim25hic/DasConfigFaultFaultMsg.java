/*
 * Checked exception that JAX-WS maps to the DasConfigFaultFault SOAP fault in the
 * urn:internalvim25 namespace, carrying the DasConfigFault bean as its detail.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "DasConfigFaultFault", targetNamespace = "urn:internalvim25")
public class DasConfigFaultFaultMsg extends Exception {

    private DasConfigFault faultInfo;

    public DasConfigFaultFaultMsg(String message, DasConfigFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form, but also keeps the underlying cause for the stack trace.
     */
    public DasConfigFaultFaultMsg(String message, DasConfigFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.DasConfigFault
     */
    public DasConfigFault getFaultInfo() {
        return faultInfo;
    }

}
