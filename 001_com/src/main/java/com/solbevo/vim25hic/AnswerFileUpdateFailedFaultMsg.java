/*
 * Exception that JAX-WS uses for the AnswerFileUpdateFailedFault SOAP fault. Its
 * AnswerFileUpdateFailed detail, which holds the list of failures, is kept in faultInfo and read
 * through getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "AnswerFileUpdateFailedFault", targetNamespace = "urn:internalvim25")
public class AnswerFileUpdateFailedFaultMsg
    extends Exception
{

    private AnswerFileUpdateFailed faultInfo;

    public AnswerFileUpdateFailedFaultMsg(String message, AnswerFileUpdateFailed faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public AnswerFileUpdateFailedFaultMsg(String message, AnswerFileUpdateFailed faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public AnswerFileUpdateFailed getFaultInfo() {
        return faultInfo;
    }

}
