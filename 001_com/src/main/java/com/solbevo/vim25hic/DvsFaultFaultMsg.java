/*
 * Exception mapped by JAX-WS to the DvsFaultFault SOAP fault in the urn:internalvim25 namespace,
 * carrying a DvsFault bean as the detail that getFaultInfo hands back.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "DvsFaultFault", targetNamespace = "urn:internalvim25")
public class DvsFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private DvsFault faultInfo;

    public DvsFaultFaultMsg(String message, DvsFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Also chains the underlying cause alongside the message and fault detail.
     */
    public DvsFaultFaultMsg(String message, DvsFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: DvsFault
     */
    public DvsFault getFaultInfo() {
        return faultInfo;
    }

}
