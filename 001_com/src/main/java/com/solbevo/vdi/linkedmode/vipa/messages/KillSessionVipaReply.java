/*
 * Reports whether a kill-session request succeeded, using only the reply status and status message
 * from the base reply. processMessage expects exactly one wrapped reply from extractReplies. A
 * kill-session reply has its status and message copied onto this object, with an optional
 * breadcrumb. A general error reply becomes FAIL carrying its fault message, and any other type is
 * only logged.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

/**
 * VIPA reply message for the Kill Session broker operation.
 */
public class KillSessionVipaReply extends VipaReply {

    private static final Logger logger = Logger.getLogger(KillSessionVipaReply.class);


    /** The VIPA message type for Kill Session request replies. */
    public static final String MESSAGE_TYPE = "killSessionReply";

    public KillSessionVipaReply(boolean wantBreadcrumb) {
        super(MESSAGE_TYPE, wantBreadcrumb);
    }

    public KillSessionVipaReply() throws VipaException {

        super(MESSAGE_TYPE);
    }

    @Override
    public VipaReply processMessage() {

        List<VipaReply> replies = this.extractReplies();
        VipaReply unpacked;
        // Zero wrapped replies, or two or more, mark this reply FAIL and return before any type
        // check.
        if (replies.size() == 1) {
            unpacked = replies.get(0);
        } else {
            logger.error("LMV: Unexpected number of killSession reply messages");
            this.setReplyStatus("FAIL");
            this.setStatusMessage("Unexpected number of replies to killSession message");
            return this;
        }

        if (unpacked instanceof KillSessionVipaReply) {
            KillSessionVipaReply reply = (KillSessionVipaReply) unpacked;
            // Breadcrumbs are added only when the trail is enabled; an OK status, compared without
            // case, records success, and any other status records the failure message.
            if (crumbs.isEnabled()) {
                if ("OK".equalsIgnoreCase(reply.getReplyStatus())) {
                    crumbs.add("Kill session request sent successfully");
                } else {
                    crumbs.add("Kill session request failed: " + reply.getStatusMessage());
                }
            }
            this.setReplyStatus(reply.getReplyStatus());
            this.setStatusMessage(reply.getStatusMessage());
        } else if (unpacked instanceof GeneralErrorVipaReply) {
            // Capture any unexpected errors
            GeneralErrorVipaReply err = (GeneralErrorVipaReply) unpacked;
            logger.error("LMV: Error response for request: " + err.getFaultMessage());
            this.setReplyStatus("FAIL");
            this.setStatusMessage(err.getFaultMessage());

        } else {
            // Status and message keep whatever values they already had.
            logger.error("LMV: Invalid reply type:" + unpacked.getMessageType());
        }
        return this;
    }

    @Override
    public String toString() {
        return "KillSessionVipaReply [status=" + replyStatus + ", statusMsg=" + statusMessage + "]";
    }
}
