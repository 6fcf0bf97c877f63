/*
 * Carries a VmWwnConflict fault bean inside a checked exception, so JAX-WS callers can catch the
 * SOAP fault and read its detail through getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "VmWwnConflictFault", targetNamespace = "urn:internalvim25")
public class VmWwnConflictFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private VmWwnConflict faultInfo;

    public VmWwnConflictFaultMsg(String message, VmWwnConflict faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Works like the two-argument form, but also keeps the underlying cause in the exception
     * chain.
     */
    public VmWwnConflictFaultMsg(String message, VmWwnConflict faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.VmWwnConflict
     */
    public VmWwnConflict getFaultInfo() {
        return faultInfo;
    }

}
