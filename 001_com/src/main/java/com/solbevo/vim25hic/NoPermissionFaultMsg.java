/*
 * Checked exception whose detail is a NoPermission bean; because the field's declared type is
 * NoPermission, subclasses such as NotAuthenticated can also be carried.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "NoPermissionFault", targetNamespace = "urn:internalvim25")
public class NoPermissionFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NoPermission faultInfo;

    /**
     * Cause stays null here; use the three-argument constructor to chain one.
     */
    public NoPermissionFaultMsg(String message, NoPermission faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NoPermissionFaultMsg(String message, NoPermission faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.NoPermission
     */
    public NoPermission getFaultInfo() {
        return faultInfo;
    }

}
