/*
 * Checked exception carrying an SSPIChallenge bean; @WebFault binds it to the SSPIChallengeFault
 * element in urn:internalvim25 so JAX-WS can map that SOAP fault to this class.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "SSPIChallengeFault", targetNamespace = "urn:internalvim25")
public class SSPIChallengeFaultMsg
    extends Exception
{

    private SSPIChallenge faultInfo;

    public SSPIChallengeFaultMsg(String message, SSPIChallenge faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public SSPIChallengeFaultMsg(String message, SSPIChallenge faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.SSPIChallenge
     */
    public SSPIChallenge getFaultInfo() {
        // Returns the bean given at construction, so base64Token is read from it.
        return faultInfo;
    }

}
