/*
 * Checked exception carrying an SSLVerifyFault bean; @WebFault binds it to the SSLVerifyFaultFault
 * element in urn:internalvim25 so JAX-WS can map that SOAP fault to this class.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "SSLVerifyFaultFault", targetNamespace = "urn:internalvim25")
public class SSLVerifyFaultFaultMsg
    extends Exception
{

    private SSLVerifyFault faultInfo;

    public SSLVerifyFaultFaultMsg(String message, SSLVerifyFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public SSLVerifyFaultFaultMsg(String message, SSLVerifyFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.SSLVerifyFault
     */
    public SSLVerifyFault getFaultInfo() {
        // Returns the bean given at construction, so selfSigned and thumbprint are read from it.
        return faultInfo;
    }

}
