package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * Maps the SOAP fault whose detail element is HttpFaultFault in the urn:internalvim25 namespace.
 */
@WebFault(name = "HttpFaultFault", targetNamespace = "urn:internalvim25")
public class HttpFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private HttpFault faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public HttpFaultFaultMsg(String message, HttpFault faultInfo) {
        super(message);
        // faultInfo is stored as given and may be null.
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public HttpFaultFaultMsg(String message, HttpFault faultInfo, Throwable cause) {
        super(message, cause);
        // The cause is kept alongside the fault detail for chained stack traces.
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.HttpFault
     */
    public HttpFault getFaultInfo() {
        return faultInfo;
    }

}
