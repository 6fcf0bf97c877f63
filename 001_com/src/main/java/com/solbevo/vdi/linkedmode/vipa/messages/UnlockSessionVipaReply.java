/*
 * Copies the answer to an unlockSession request into this reply's own status and message.
 * processMessage expects exactly one reply from extractReplies. An UnlockSessionVipaReply has its
 * status and message copied, with a breadcrumb when enabled. A GeneralErrorVipaReply becomes FAIL
 * with its fault text, and any other type is only logged. No reply or several replies give FAIL
 * with a fixed message.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

/**
 * Reply for an unlock session request
 */
public class UnlockSessionVipaReply extends VipaReply {
    private static final Logger logger       = Logger.getLogger(UnlockSessionVipaReply.class);
    
    public  static final String MESSAGE_TYPE = "unlockSessionReply";

    public UnlockSessionVipaReply(boolean isRequestNeeded) {
        super(MESSAGE_TYPE, isRequestNeeded);
    }

    public UnlockSessionVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }
    
    @Override
    public VipaReply processMessage() {
        List<VipaReply> replies = extractReplies();
        // We should only ever have a single result
        if (replies.size() == 1) {
	        VipaReply reply = replies.get(0);
	        if (reply instanceof UnlockSessionVipaReply) {
	        	UnlockSessionVipaReply usReply = (UnlockSessionVipaReply) reply;
		        // Breadcrumbs only record the outcome; the status is copied below either way.
		        if (crumbs.isEnabled()) {
		            if ("OK".equalsIgnoreCase(usReply.getReplyStatus())) {
		            	crumbs.add("Unlock session request successful");
		            }
		            else {
		            	crumbs.add("Unlock session request failed: " + usReply.getStatusMessage());
		            }
		        }
		        // The remote status is taken as is, so a status other than OK passes through
		        // unchanged.
		        setReplyStatus(usReply.getReplyStatus());
		        setStatusMessage(usReply.getStatusMessage());
	        } 
	        else if (reply instanceof GeneralErrorVipaReply) {
	        	logger.error("LMV: Error response for request: " + ((GeneralErrorVipaReply)reply).getFaultMessage());
	        	setReplyStatus("FAIL");
	            setStatusMessage(((GeneralErrorVipaReply)reply).getFaultMessage());
	        } 
	        else {
	            // An unknown type leaves status and message as they were, with only a log line
	            // written.
	            logger.error("LMV: Invalid reply type:" + reply.getMessageType());
	        }
        }
        else {
            // For example, an empty reply list lands here and gives FAIL.
            logger.error("LMV: Unexpected number of unlockSession reply messages");
            setReplyStatus("FAIL");
            setStatusMessage("Unexpected number of replies to unlockSession message");
        }
        return this;
    }

    @Override
    public String toString() {
        return "UnlockSessionVipaReply [status=" + replyStatus + ", statusMsg=" + statusMessage + "]";
    }
}
