/*
 * Checked exception for a NoDiskSpace fault: the message goes to Exception and the bean is held
 * for getFaultInfo to return.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "NoDiskSpaceFault", targetNamespace = "urn:internalvim25")
public class NoDiskSpaceFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NoDiskSpace faultInfo;

    public NoDiskSpaceFaultMsg(String message, NoDiskSpace faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Unlike the two-argument form, this one chains cause; faultInfo may be null since nothing
     * checks it.
     */
    public NoDiskSpaceFaultMsg(String message, NoDiskSpace faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.NoDiskSpace
     */
    public NoDiskSpace getFaultInfo() {
        return faultInfo;
    }

}
