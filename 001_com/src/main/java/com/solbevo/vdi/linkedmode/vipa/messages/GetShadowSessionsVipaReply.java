/*
 * Carries a list of shadow-session maps under the "shadowSessions" body key and merges such lists
 * from several remote replies. Packing adds the list to the base body. Unpacking reads it back
 * only for an OK status, and otherwise resets it to an empty list. processMessage walks the
 * replies from extractReplies: it appends the sessions of each shadow-session reply and copies its
 * status, turns a general error into FAIL, and throws on any other reply type.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reply received to getShadowSessionsVipaRequest. The reply 
 * includes the combined list of shadow sessions.
 */
public class GetShadowSessionsVipaReply extends VipaReply {

	private static final Logger logger = Logger.getLogger(GetShadowSessionsVipaReply.class);
	
	/** message type */
	public static final String MESSAGE_TYPE = "getShadowSessionsReply";
	
	/** shadowSessions data */
	private final String shadowSessionsKey = "shadowSessions";
	/**
	 * Starts empty, and unpackVipaBody never leaves it null, so callers can iterate it without a
	 * null check.
	 */
	private List<Map<String, Object>> shadowSessions = new ArrayList<Map<String, Object>>();
	
	public GetShadowSessionsVipaReply(boolean crumb){
		super(MESSAGE_TYPE, crumb);			
	}	
	public GetShadowSessionsVipaReply() throws VipaException {
		super(MESSAGE_TYPE);
	}
	
	/**
	 * @return the shadowSessions
	 */
	public List<Map<String, Object>> getShadowSessions() {
		// Returns the live list, so changes made by a caller show up in the packed body.
		return shadowSessions;
	}

	/**
	 * @param shadowSessions the shadowSessions to add
	 */
	public void addShadowSessions(List<Map<String, Object>> shadowSessions) {
		// Appends without removing duplicates; passing null makes addAll throw a
		// NullPointerException.
		this.shadowSessions.addAll(shadowSessions);
	}
	
	@Override
	protected Map<String, Object> packVipaBody() {
		// The base fields are packed first, and the session list is then added under its own key.
		Map<String, Object> msgData = super.packVipaBody();
		
		msgData.put(shadowSessionsKey, shadowSessions);
		
		return msgData;
	}
		
	@Override
	protected void unpackVipaBody(Map<String, Object> msgData) {
		super.unpackVipaBody(msgData);
		
		// The status is compared ignoring case, so "ok" also counts as success; replyStatus must
		// already be set by the base unpack.
		if ("OK".equalsIgnoreCase(replyStatus)) {
			// Unchecked cast: the list's element types are not checked here.
			shadowSessions = (List<Map<String, Object>>) msgData.get(shadowSessionsKey);
			if (null == shadowSessions) {
				logger.error("LMV: " + MESSAGE_TYPE + " doesn't contain any shadow session information");
				shadowSessions = new ArrayList<Map<String, Object>>();
			}
		} else {
			logger.error("LMV: " + MESSAGE_TYPE + " message request failed: " + statusMessage);
			shadowSessions = new ArrayList<Map<String, Object>>();
		}
			
	}	
	
	@Override
	public VipaReply processMessage() throws VipaException {
		
		if (crumbs.isEnabled()){
			crumbs.add("Received " + MESSAGE_TYPE + " for all " + this.getRequests().size() + " remote requests");
		}
		// Each reply overwrites this reply's status and message, so the result reflects the last
		// one. For example, OK, then a general error, then OK ends as OK, holding the sessions of
		// both OK replies.
		List<VipaReply> replies = extractReplies();
		for (VipaReply vipaReply : replies) {
			
			if (vipaReply instanceof GetShadowSessionsVipaReply){
				
				GetShadowSessionsVipaReply reply = (GetShadowSessionsVipaReply)vipaReply;
				
				List<Map<String, Object>> remoteShadowSessions = reply.getShadowSessions();
				if (null!=remoteShadowSessions){
					this.addShadowSessions(remoteShadowSessions);
				}
				this.setReplyStatus( reply.getReplyStatus() );
				this.setStatusMessage( reply.getStatusMessage() );
						
			} else if (vipaReply instanceof GeneralErrorVipaReply){
				GeneralErrorVipaReply errReply = (GeneralErrorVipaReply)vipaReply;
				logger.error("LMV: Error response for request: " + errReply.getFaultMessage());
				if (crumbs.isEnabled()){
					crumbs.add("Received error response when processing getShadowSessions message: " + errReply.getFaultMessage());
				}
				this.setReplyStatus("FAIL");
				this.setStatusMessage(errReply.getFaultMessage());
			} else {
				if (crumbs.isEnabled()){
					crumbs.add("Invalid reply type when processing getShadowSessions message: " + vipaReply.getMessageType());
				}
				logger.error("LMV: Invalid reply type:" + vipaReply.getMessageType());
				// Throwing aborts the merge, but sessions already appended from earlier replies
				// stay in this reply.
				throw new VipaException("LMV: Invalid reply type:" + vipaReply.getMessageType());
			}			
		}
		
		// Returns itself, so the merged list and the final status travel on to the caller.
		return this;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GetShadowSessionsVipaReply [");
		builder.append("status=");
		builder.append(this.replyStatus);
		builder.append(", ");
		builder.append("statusMsg=");
		builder.append(this.statusMessage);
		builder.append(", ");
		builder.append("shadowSessions=");
		builder.append(this.shadowSessions);
		builder.append("]");
		return builder.toString();
	}
}
