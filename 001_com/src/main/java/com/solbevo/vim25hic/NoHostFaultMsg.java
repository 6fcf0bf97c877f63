/*
 * Checked exception wrapping a NoHost bean, sent or received as the detail of a NoHostFault SOAP
 * fault.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "NoHostFault", targetNamespace = "urn:internalvim25")
public class NoHostFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NoHost faultInfo;

    public NoHostFaultMsg(String message, NoHost faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NoHostFaultMsg(String message, NoHost faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.NoHost
     */
    public NoHost getFaultInfo() {
        // Returns the stored bean itself, so changes made through it show in this exception.
        return faultInfo;
    }

}
