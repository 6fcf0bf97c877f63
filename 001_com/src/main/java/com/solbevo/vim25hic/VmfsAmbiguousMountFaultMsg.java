/*
 * Pairs a message with a VmfsAmbiguousMount detail bean in a checked exception; either constructor
 * sets the bean once, and getFaultInfo returns that same reference.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "VmfsAmbiguousMountFault", targetNamespace = "urn:internalvim25")
public class VmfsAmbiguousMountFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private VmfsAmbiguousMount faultInfo;

    public VmfsAmbiguousMountFaultMsg(String message, VmfsAmbiguousMount faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public VmfsAmbiguousMountFaultMsg(String message, VmfsAmbiguousMount faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.VmfsAmbiguousMount
     */
    public VmfsAmbiguousMount getFaultInfo() {
        // This may return null, since neither constructor rejects a null bean, so callers should
        // check it before reading its fields.
        return faultInfo;
    }

}
