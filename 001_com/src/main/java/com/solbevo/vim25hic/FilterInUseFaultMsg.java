package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "FilterInUseFault", targetNamespace = "urn:internalvim25")
public class FilterInUseFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private FilterInUse faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public FilterInUseFaultMsg(String message, FilterInUse faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public FilterInUseFaultMsg(String message, FilterInUse faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.FilterInUse
     */
    public FilterInUse getFaultInfo() {
        return faultInfo;
    }

}
