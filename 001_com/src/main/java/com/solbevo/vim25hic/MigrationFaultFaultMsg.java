/*
 * Checked exception holding a MigrationFault bean as the SOAP fault detail, which WebFault ties to
 * the MigrationFaultFault element in urn:internalvim25.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "MigrationFaultFault", targetNamespace = "urn:internalvim25")
public class MigrationFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private MigrationFault faultInfo;

    public MigrationFaultFaultMsg(String message, MigrationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * The cause is handed to Exception for chaining, and the bean is stored as passed, even null.
     */
    public MigrationFaultFaultMsg(String message, MigrationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.MigrationFault
     */
    public MigrationFault getFaultInfo() {
        return faultInfo;
    }

}
