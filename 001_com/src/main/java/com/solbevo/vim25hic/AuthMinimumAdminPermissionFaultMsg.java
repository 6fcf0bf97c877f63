package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "AuthMinimumAdminPermissionFault", targetNamespace = "urn:internalvim25")
public class AuthMinimumAdminPermissionFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private AuthMinimumAdminPermission faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public AuthMinimumAdminPermissionFaultMsg(String message, AuthMinimumAdminPermission faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public AuthMinimumAdminPermissionFaultMsg(String message, AuthMinimumAdminPermission faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.AuthMinimumAdminPermission
     */
    public AuthMinimumAdminPermission getFaultInfo() {
        return faultInfo;
    }

}
