/*
 * A checked exception that JAX-WS maps to the ManagedObjectNotFoundFault element in the
 * urn:internalvim25 namespace. The fault detail travels in faultInfo, which both constructors
 * store and getFaultInfo returns unchanged.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "ManagedObjectNotFoundFault", targetNamespace = "urn:internalvim25")
public class ManagedObjectNotFoundFaultMsg
        extends Exception
{


    private ManagedObjectNotFound faultInfo;

    public ManagedObjectNotFoundFaultMsg(String message, ManagedObjectNotFound faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ManagedObjectNotFoundFaultMsg(String message, ManagedObjectNotFound faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ManagedObjectNotFound getFaultInfo() {
        return faultInfo;
    }

}
