package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "IscsiFaultFault", targetNamespace = "urn:internalvim25")
public class IscsiFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private IscsiFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public IscsiFaultFaultMsg(String message, IscsiFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public IscsiFaultFaultMsg(String message, IscsiFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.IscsiFault
     */
    public IscsiFault getFaultInfo() {
        return faultInfo;
    }

}
