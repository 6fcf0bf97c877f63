/*
 * JAX-WS exception for the PatchBinariesNotFoundFault SOAP fault in urn:internalvim25, carrying
 * the PatchBinariesNotFound bean that callers read through getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "PatchBinariesNotFoundFault", targetNamespace = "urn:internalvim25")
public class PatchBinariesNotFoundFaultMsg
    extends Exception
{

    /**
     * Either constructor stores the bean reference as given, with no copy or null check.
     */
    private PatchBinariesNotFound faultInfo;

    public PatchBinariesNotFoundFaultMsg(String message, PatchBinariesNotFound faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PatchBinariesNotFoundFaultMsg(String message, PatchBinariesNotFound faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public PatchBinariesNotFound getFaultInfo() {
        return faultInfo;
    }

}
