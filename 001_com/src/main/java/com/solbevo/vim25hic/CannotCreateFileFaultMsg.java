/*
 * Checked exception that pairs a message with a CannotCreateFile fault bean; the WebFault
 * annotation binds it to the CannotCreateFileFault element in namespace urn:internalvim25.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * Cannot create a file.
 */
@WebFault(name = "CannotCreateFileFault", targetNamespace = "urn:internalvim25")
public class CannotCreateFileFaultMsg
    extends Exception
{

    private CannotCreateFile faultInfo;

    public CannotCreateFileFaultMsg(String message, CannotCreateFile faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CannotCreateFileFaultMsg(String message, CannotCreateFile faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.CannotCreateFile
     */
    public CannotCreateFile getFaultInfo() {
        // Returns the bean exactly as given to the constructor, so it may be null.
        return faultInfo;
    }

}
