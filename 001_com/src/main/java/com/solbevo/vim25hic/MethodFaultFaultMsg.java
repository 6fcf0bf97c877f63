/*
 * Checked exception that carries a MethodFault bean as the SOAP fault detail, mapped by WebFault
 * to the MethodFaultFault element in urn:internalvim25.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "MethodFaultFault", targetNamespace = "urn:internalvim25")
public class MethodFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private MethodFault faultInfo;

    public MethodFaultFaultMsg(String message, MethodFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Both constructors keep the bean unchanged, and getFaultInfo returns that same reference.
     */
    public MethodFaultFaultMsg(String message, MethodFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.MethodFault
     */
    public MethodFault getFaultInfo() {
        return faultInfo;
    }

}
