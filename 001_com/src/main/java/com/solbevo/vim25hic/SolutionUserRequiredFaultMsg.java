package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "SolutionUserRequiredFault", targetNamespace = "urn:internalvim25")
public class SolutionUserRequiredFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private SolutionUserRequired faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public SolutionUserRequiredFaultMsg(String message, SolutionUserRequired faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public SolutionUserRequiredFaultMsg(String message, SolutionUserRequired faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.SolutionUserRequired
     */
    public SolutionUserRequired getFaultInfo() {
        return faultInfo;
    }

}
