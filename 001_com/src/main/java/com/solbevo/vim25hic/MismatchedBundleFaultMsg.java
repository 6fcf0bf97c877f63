/*
 * Checked exception that wraps a MismatchedBundle bean as the SOAP fault detail. WebFault maps it
 * to the MismatchedBundleFault element in urn:internalvim25.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "MismatchedBundleFault", targetNamespace = "urn:internalvim25")
public class MismatchedBundleFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private MismatchedBundle faultInfo;

    public MismatchedBundleFaultMsg(String message, MismatchedBundle faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * This constructor also chains a cause through Exception, and both constructors store the bean
     * without copying or checking it.
     */
    public MismatchedBundleFaultMsg(String message, MismatchedBundle faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.MismatchedBundle
     */
    public MismatchedBundle getFaultInfo() {
        return faultInfo;
    }

}
