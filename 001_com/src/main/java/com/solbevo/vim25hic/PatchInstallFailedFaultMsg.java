/*
 * JAX-WS exception for the PatchInstallFailedFault SOAP fault in urn:internalvim25, carrying the
 * PatchInstallFailed bean that callers read through getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "PatchInstallFailedFault", targetNamespace = "urn:internalvim25")
public class PatchInstallFailedFaultMsg
    extends Exception
{

    /**
     * Either constructor stores the bean reference as given, with no copy or null check.
     */
    private PatchInstallFailed faultInfo;

    public PatchInstallFailedFaultMsg(String message, PatchInstallFailed faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PatchInstallFailedFaultMsg(String message, PatchInstallFailed faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public PatchInstallFailed getFaultInfo() {
        return faultInfo;
    }

}
