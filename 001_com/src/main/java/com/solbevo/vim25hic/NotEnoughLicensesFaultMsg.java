package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "NotEnoughLicensesFault", targetNamespace = "urn:internalvim25")
public class NotEnoughLicensesFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NotEnoughLicenses faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public NotEnoughLicensesFaultMsg(String message, NotEnoughLicenses faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NotEnoughLicensesFaultMsg(String message, NotEnoughLicenses faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.NotEnoughLicenses
     */
    public NotEnoughLicenses getFaultInfo() {
        return faultInfo;
    }

}
