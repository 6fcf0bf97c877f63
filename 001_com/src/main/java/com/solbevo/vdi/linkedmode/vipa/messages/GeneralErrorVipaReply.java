package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.logger.Logger;

import java.util.Map;

/**
 * Class for general error replies from VIPA RPC calls.
 *
 */
public class GeneralErrorVipaReply extends VipaReply {
    private static final Logger logger = Logger.getLogger(GeneralErrorVipaReply.class);

    public static final String MESSAGE_TYPE = "ErrorResponse";

    private final String faultMessageKey = "faultMessage";
    private final String faultIdKey = "faultId";

    private String faultMessage;
    private String faultId;

    public GeneralErrorVipaReply() {
        super(MESSAGE_TYPE);
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> argBody) {
        // The base class fields are not unpacked here. A missing key leaves its field null, so
        // both getters may return null.
        if (argBody.containsKey(faultMessageKey)) {
            faultMessage = (String) argBody.get(faultMessageKey);
        }

        if (argBody.containsKey(faultIdKey)) {
            faultId = (String) argBody.get(faultIdKey);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("LMV: General error message received: faultMessage=" + faultMessage + ", faultId=" + faultId);
        }
    }

    @Override
    public VipaReply processMessage() {
        // There is nothing to do here - the server side is just sending us
        // information about something that went wrong when processing one of our
        // VIPA RPC calls.
        return null;
    }

    public String getFaultMessage() {
        return faultMessage;
    }

    public void setFaultMessage(String argFaultMessage) {
        this.faultMessage = argFaultMessage;
    }

    public String getFaultId() {
        return faultId;
    }

    public void setFaultId(String argFaultId) {
        this.faultId = argFaultId;
    }
}
