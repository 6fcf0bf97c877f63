/*
 * Checked exception that carries a MessageBusProxyFault bean as the SOAP fault detail. The
 * WebFault annotation maps it to the MessageBusProxyFaultFault element in namespace
 * urn:internalvim25.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "MessageBusProxyFaultFault", targetNamespace = "urn:internalvim25")
public class MessageBusProxyFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private MessageBusProxyFault faultInfo;

    public MessageBusProxyFaultFaultMsg(String message, MessageBusProxyFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * The cause goes to Exception so stack traces chain to it, while the bean is stored as given,
     * null included.
     */
    public MessageBusProxyFaultFaultMsg(String message, MessageBusProxyFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.MessageBusProxyFault
     */
    public MessageBusProxyFault getFaultInfo() {
        return faultInfo;
    }

}
