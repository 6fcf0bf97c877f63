/*
 * Copies the answer to a setUserSettings request into this reply's own status and message.
 * processMessage expects exactly one reply from extractReplies. A SetUserSettingsVipaReply has its
 * status and message copied, with a breadcrumb when enabled. A GeneralErrorVipaReply becomes FAIL
 * with its fault text, and any other type is only logged. Zero or several replies give FAIL with a
 * fixed message.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

/**
 * Reply for the SetUserSettingsVipaRequest message
 */
public class SetUserSettingsVipaReply extends VipaReply {
    private static final Logger logger       = Logger.getLogger(SetUserSettingsVipaReply.class);
    
    public  static final String MESSAGE_TYPE = "setUserSettingsReply";

    public SetUserSettingsVipaReply(boolean isRequestNeeded) {
        super(MESSAGE_TYPE, isRequestNeeded);
    }

    public SetUserSettingsVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }
    
    @Override
    public VipaReply processMessage() {
        List<VipaReply> replies = extractReplies();
        // We should only ever have a single result
        if (replies.size() == 1) {
	        VipaReply reply = replies.get(0);
	        if (reply instanceof SetUserSettingsVipaReply) {
	            SetUserSettingsVipaReply scReply = (SetUserSettingsVipaReply) reply;
		        // Breadcrumbs only record the outcome; the status is copied below either way.
		        if (crumbs.isEnabled()) {
		            if ("OK".equalsIgnoreCase(scReply.getReplyStatus())) {
		            	crumbs.add("Set user settings request sent successfully");
		            }
		            else {
		            	crumbs.add("Set user settings request failed: " + scReply.getStatusMessage());
		            }
		        }
		        // The remote status is taken as is, so any status other than OK passes through
		        // unchanged.
		        setReplyStatus(scReply.getReplyStatus());
		        setStatusMessage(scReply.getStatusMessage());
	        } 
	        else if (reply instanceof GeneralErrorVipaReply) {
	        	logger.error("LMV: Error response for request: " + ((GeneralErrorVipaReply)reply).getFaultMessage());
	        	setReplyStatus("FAIL");
	            setStatusMessage(((GeneralErrorVipaReply)reply).getFaultMessage());
	        } 
	        else {
	            // An unknown reply type leaves this reply's status and message as they were; only
	            // a log line is written.
	            logger.error("LMV: Invalid reply type:" + reply.getMessageType());
	        }
        }
        else {
            // For example, two replies give FAIL here even if both said OK.
            logger.error("LMV: Unexpected number of setUserSettings reply messages");
            setReplyStatus("FAIL");
            setStatusMessage("Unexpected number of replies to setUserSettings message");
        }
        return this;
    }

    @Override
    public String toString() {
        return "SetUserSettingsVipaReply [status=" + replyStatus + ", statusMsg=" + statusMessage + "]";
    }
}
