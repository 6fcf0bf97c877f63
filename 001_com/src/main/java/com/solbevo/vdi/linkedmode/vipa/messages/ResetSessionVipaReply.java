/*
 * Reply to a resetSession request. On the sending side, processMessage expects exactly one
 * sub-reply and copies its status and message into this reply. A wrong reply count or a general
 * error reply becomes FAIL.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

public class ResetSessionVipaReply extends VipaReply {
    
    private static final Logger logger = Logger.getLogger(ResetSessionVipaReply.class);

    public static final String MESSAGE_TYPE = "resetSessionReply";

    public ResetSessionVipaReply(boolean breadcrumTrail) {
        super(MESSAGE_TYPE, breadcrumTrail);
    }
    
    public ResetSessionVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }

    /*
     * overriding processMessage() to just pass along the status from the remote pod
     */
    @Override
    public VipaReply processMessage() {
        List<VipaReply> replies = extractReplies();
        // Zero replies or more than one are treated as a failure.
        if (replies.size() != 1) {
            logger.error("LMV: Unexpected number of resetSession reply messages");
            setReplyStatus("FAIL");
            setStatusMessage("Unexpected number of replies to resetSession message");
        } else {
            VipaReply reply = replies.get(0);

            if (reply instanceof ResetSessionVipaReply) {
                ResetSessionVipaReply resetReply = (ResetSessionVipaReply) reply;

                if (crumbs.isEnabled()) {
                    if ("OK".equalsIgnoreCase(resetReply.getReplyStatus())) {
                        crumbs.add("Reset session request sent successfully");
                    } else {
                        crumbs.add("Reset session request failed: " + resetReply.getStatusMessage());
                    }
                }

                // The remote status is copied exactly as received, including a non-OK status.
                setReplyStatus(resetReply.getReplyStatus());
                setStatusMessage(resetReply.getStatusMessage());
            } else if (reply instanceof GeneralErrorVipaReply) {
                GeneralErrorVipaReply errReply = (GeneralErrorVipaReply) reply;
                logger.error("LMV: Error response for request: " + errReply.getFaultMessage());
                setReplyStatus("FAIL");
                setStatusMessage(errReply.getFaultMessage());
            } else {
                // An unknown reply type is only logged, so this reply keeps whatever status it
                // already had.
                logger.error("LMV: Invalid reply type:" + reply.getMessageType());
            }
        }

        return this;
    }

    @Override
    public String toString() {
        return "ResetSessionVipaReply [status=" + replyStatus + ", statusMsg=" + statusMessage + "]";
    }
}
