package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "ProfileUpdateFailedFault", targetNamespace = "urn:internalvim25")
public class ProfileUpdateFailedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private ProfileUpdateFailed faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public ProfileUpdateFailedFaultMsg(String message, ProfileUpdateFailed faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ProfileUpdateFailedFaultMsg(String message, ProfileUpdateFailed faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.ProfileUpdateFailed
     */
    public ProfileUpdateFailed getFaultInfo() {
        return faultInfo;
    }

}
