/*
 * Merges the replies from every remote endpoint that was sent a setUserSettingsBlob request into
 * one status on this reply. processMessage walks the list from extractReplies. It sets OK if any
 * endpoint answered OK, logs error replies with their target and fault, logs unknown reply types,
 * and otherwise sets FAIL. Example: replies FAIL, OK and a GeneralErrorVipaReply give OK overall.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

/**
 * Reply for the SetUserSettingsBlobVipaRequest message
 */
public class SetUserSettingsBlobVipaReply extends VipaReply {
    private static final Logger logger       = Logger.getLogger(SetUserSettingsBlobVipaReply.class);
    
    public  static final String MESSAGE_TYPE = "setUserSettingsBlobReply";

    public SetUserSettingsBlobVipaReply(boolean isRequestNeeded) {
        super(MESSAGE_TYPE, isRequestNeeded);
    }

    public SetUserSettingsBlobVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }
    
    @Override
    public VipaReply processMessage() {
        if (crumbs.isEnabled()) {
            // The count comes from getRequests(), the requests sent, not from the replies actually
            // received.
            crumbs.add("Received " + MESSAGE_TYPE + " for all " + getRequests().size() + " remote requests");
        }
        List<VipaReply> replies = extractReplies();
        boolean overallStatusOK = false;
        // With an empty list overallStatusOK stays false, so the result is FAIL.
        for (VipaReply reply : replies) {
            if (reply instanceof SetUserSettingsBlobVipaReply) {
                if ("OK".equalsIgnoreCase(((SetUserSettingsBlobVipaReply)reply).getReplyStatus())) {
                    overallStatusOK = true;
                }
            } else if (reply instanceof GeneralErrorVipaReply) {
            	// An error reply is only logged; it never makes the overall result FAIL once
            	// another endpoint has answered OK.
            	logger.error("LMV: SetUserSettingsBlobReply error response for target: " + reply.getRequest().getTargetId() + " " + ((GeneralErrorVipaReply)reply).getFaultMessage());
            } else {
                logger.error("LMV: Invalid reply type:" + reply.getMessageType());
            }
        }
        // If at least one endpoint returned 'OK' return that
    	if (overallStatusOK) {
    		setReplyStatus("OK");
    	}
    	else {
    		setReplyStatus("FAIL");
    	}
        return this;
    }

    @Override
    public String toString() {
        return "SetUserSettingsBlobVipaReply [status=" + replyStatus + ", statusMsg=" + statusMessage + "]";
    }
}
