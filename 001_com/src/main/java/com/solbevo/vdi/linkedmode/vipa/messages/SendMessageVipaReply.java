/*
 * Reply to a sendMessage request. On the sending side, processMessage expects exactly one
 * sub-reply and copies its status and message into this reply. A wrong reply count or a general
 * error reply becomes FAIL, and a reply of any other type is only logged.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

public class SendMessageVipaReply extends VipaReply {
    
    private static final Logger logger = Logger.getLogger(SendMessageVipaReply.class);

    public static final String MESSAGE_TYPE = "sendMessageReply";

    public SendMessageVipaReply(boolean breadcrumTrail) {
        super(MESSAGE_TYPE, breadcrumTrail);
    }
    
    public SendMessageVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }


    /*
     * overriding processMessage() to just pass along the status from the remote pod
     */
    @Override
    public VipaReply processMessage() {
    
        List<VipaReply> replies = extractReplies();
        // Zero replies or more than one count as failure.
        if (replies.size() != 1) {
            logger.error("LMV: Unexpected number of sendMessage reply messages");
            setReplyStatus("FAIL");
            setStatusMessage("Unexpected number of replies to sendMessage message");
        } else {
            VipaReply reply = replies.get(0);

            if (reply instanceof SendMessageVipaReply) {
                SendMessageVipaReply sendMsg = (SendMessageVipaReply) reply;

                if (crumbs.isEnabled()) {
                    if ("OK".equalsIgnoreCase(sendMsg.getReplyStatus())) {
                        crumbs.add("Send message request sent successfully");
                    } else {
                        crumbs.add("Send message request failed: " + sendMsg.getStatusMessage());
                    }
                }

                // The remote status and message are copied unchanged, even when the remote side
                // failed.
                setReplyStatus(sendMsg.getReplyStatus());
                setStatusMessage(sendMsg.getStatusMessage());
            } else if (reply instanceof GeneralErrorVipaReply) {
                GeneralErrorVipaReply errReply = (GeneralErrorVipaReply) reply;
                logger.error("LMV: Error response for request: " + errReply.getFaultMessage());
                setReplyStatus("FAIL");
                setStatusMessage(errReply.getFaultMessage());
            } else {
                // An unexpected reply type only produces a log entry and leaves this reply's
                // status as it was.
                logger.error("LMV: Invalid reply type:" + reply.getMessageType());
            }
        }

        return this;
    }


    @Override
    public String toString() {
        return "SendMessageVipaReply [status=" + replyStatus + ", statusMsg=" + statusMessage + "]";
    }
}
