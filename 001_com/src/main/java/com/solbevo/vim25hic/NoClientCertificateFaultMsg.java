/*
 * Checked exception that carries a NoClientCertificate bean as the detail of a SOAP fault; callers
 * catch it and read the bean through getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "NoClientCertificateFault", targetNamespace = "urn:internalvim25")
public class NoClientCertificateFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NoClientCertificate faultInfo;

    /**
     * Keeps faultInfo as given, with no null check, and leaves the cause unset.
     */
    public NoClientCertificateFaultMsg(String message, NoClientCertificate faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NoClientCertificateFaultMsg(String message, NoClientCertificate faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.NoClientCertificate
     */
    public NoClientCertificate getFaultInfo() {
        // Same reference passed in.
        return faultInfo;
    }

}
