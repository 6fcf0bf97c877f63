package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

/**
 * 
 * Class to process the lock session reply message.
 *
 */

public class LockSessionVipaReply extends VipaReply {
    /** Class logger. */
    private static final Logger logger = Logger.getLogger(LockSessionVipaReply.class);
    
    /** Message type. */
    public static final String MESSAGE_TYPE = "lockSessionReply";

    /**
     * Constructor.
     * @param breadcrumbTrail true to log breadcrumbs, false otherwise.
     */
    public LockSessionVipaReply(final boolean breadcrumbTrail) {
        super(MESSAGE_TYPE, breadcrumbTrail);
    }

    /**
     * Constructor used by reflection.
     *
     * @throws VipaException for any exception processing request.
     */
    public LockSessionVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }

    /**
     * Process the replies received for the lock session request.
     * 
     * @return VipaReply a reply to return to the calling server.
     * 
     **/
    @Override
    public VipaReply processMessage() {
        List<VipaReply> resolvedReplies = extractReplies();
        // Exactly one remote reply is expected. Any other count gives a FAIL reply without
        // throwing.
        if (resolvedReplies.size() != 1) {
            logger.error("LMV: Unexpected number of " + LockSessionVipaRequest.MESSAGE_TYPE + " reply messages");
            this.setReplyStatus("FAIL");
            this.setStatusMessage("Unexpected number of replies to " + LockSessionVipaRequest.MESSAGE_TYPE + " message");
            return this;
        }
        
        VipaReply r = resolvedReplies.get(0);
        if (r instanceof LockSessionVipaReply rp) {
            if (this.crumbs.isEnabled()) {
                // The status only selects the breadcrumb text. The status itself is copied
                // unchanged below, so a non-OK remote status passes straight through.
                if ("OK".equalsIgnoreCase(rp.getReplyStatus())) {
                    this.crumbs.add("Session locked successfully");
                } else {
                    this.crumbs.add("Lock session request failed: " + rp.getStatusMessage());
                }
            }
            this.setReplyStatus(rp.getReplyStatus());
            this.setStatusMessage(rp.getStatusMessage());
        } else if (r instanceof GeneralErrorVipaReply rp) {
            logger.error("LMV: Error response for request: " + rp.getFaultMessage());
            this.setReplyStatus("FAIL");
            this.setStatusMessage(rp.getFaultMessage());
        } else {
            // An unknown reply type is only logged and does not throw. This reply keeps whatever
            // status and message it already had.
            logger.error("LMV: Invalid reply type:" + r.getMessageType());
        }
        return this;
    }

    @Override
    public String toString() {
        return "LockSessionVipaReply [status=" + this.replyStatus + ", statusMsg=" + this.statusMessage
                + "]";
    }
}
