/*
 * Checked exception carrying a NoSubjectName bean as the detail element of the NoSubjectNameFault
 * SOAP fault in namespace urn:internalvim25.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "NoSubjectNameFault", targetNamespace = "urn:internalvim25")
public class NoSubjectNameFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NoSubjectName faultInfo;

    /**
     * The bean is stored as passed, without copying or validation, and getFaultInfo returns that
     * same object.
     */
    public NoSubjectNameFaultMsg(String message, NoSubjectName faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NoSubjectNameFaultMsg(String message, NoSubjectName faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.NoSubjectName
     */
    public NoSubjectName getFaultInfo() {
        return faultInfo;
    }

}
