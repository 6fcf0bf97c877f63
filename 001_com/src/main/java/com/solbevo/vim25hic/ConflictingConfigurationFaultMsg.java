package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "ConflictingConfigurationFault", targetNamespace = "urn:internalvim25")
public class ConflictingConfigurationFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private ConflictingConfiguration faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public ConflictingConfigurationFaultMsg(String message, ConflictingConfiguration faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ConflictingConfigurationFaultMsg(String message, ConflictingConfiguration faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.ConflictingConfiguration
     */
    public ConflictingConfiguration getFaultInfo() {
        return faultInfo;
    }

}
