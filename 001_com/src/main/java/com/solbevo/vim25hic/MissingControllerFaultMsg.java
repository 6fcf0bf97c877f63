/*
 * Checked exception carrying a MissingController bean as the SOAP fault detail. WebFault maps it
 * to the MissingControllerFault element in urn:internalvim25.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "MissingControllerFault", targetNamespace = "urn:internalvim25")
public class MissingControllerFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private MissingController faultInfo;

    public MissingControllerFaultMsg(String message, MissingController faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * The cause is passed to Exception for chaining, and getFaultInfo later returns the stored
     * bean, which may be null.
     */
    public MissingControllerFaultMsg(String message, MissingController faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.MissingController
     */
    public MissingController getFaultInfo() {
        return faultInfo;
    }

}
