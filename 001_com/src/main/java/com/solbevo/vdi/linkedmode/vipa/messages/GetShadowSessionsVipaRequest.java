/*
 * Authenticated request asking for the shadow sessions of one user, identified by a SID. Packing
 * and unpacking move the SID through the "userSid" body key on top of the base authenticated
 * fields. On the receiving server, processMessage rejects a blank SID, builds a servlet request
 * for that user and asks the server utilities for the session list. It returns the list in a
 * GetShadowSessionsVipaReply marked OK, and any exception becomes a failed reply.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Request parameters used by getShadowSessions VIPA operation.
 */
public class GetShadowSessionsVipaRequest extends VipaAuthenticatedRequest {

	private static final Logger logger = Logger.getLogger(GetShadowSessionsVipaRequest.class);
	
	/** message type */
	public static final String MESSAGE_TYPE = "getShadowSessions";
	
	/** user SID data */
	private final String userSidKey = "userSid";
	/**
	 * Null after the no-argument constructor until unpackVipaBody reads it from the message body.
	 */
	private String userSid;
	
	/**
	 * Creates a request for the shadow sessions of a user.
	 * @param userSid - the userSid input field.
	 * @param auth - the authentication context
	 */
	public GetShadowSessionsVipaRequest(LinkedModeAuthenticationContext auth, String userSid, boolean crumb, Target target, String mappingID) {
		super(MESSAGE_TYPE, auth, crumb, target, mappingID);
		this.userSid = userSid;
	}

	/**
	 * Leaves userSid unset; it is filled from the body when the message is unpacked.
	 */
	public GetShadowSessionsVipaRequest() throws VipaException {
		super(MESSAGE_TYPE);
	}	
	
	@Override
	protected Map<String, Object> packVipaBody() {
		Map<String, Object> msgData = super.packVipaBody();
		
		msgData.put(userSidKey, userSid);
		
		return msgData;
	}

	@Override
	protected void unpackVipaBody(Map<String, Object> msgData) throws VipaException {
		super.unpackVipaBody(msgData);
		
		// A missing key yields null here, which processMessage then rejects as blank.
		userSid = (String)msgData.get(userSidKey);
	}

	@Override
	public VipaReply processMessage(IVipaServer vipaServer) throws VipaException {
		
		GetShadowSessionsVipaReply vipaReply = new GetShadowSessionsVipaReply(isBreadcrumbTrail());
		
		// Validate incoming parameters
		if (StringUtils.isBlank(userSid)) {
			return vipaReply.markAsFailed("userSid missing");
		}
		
		try {
			
			// get the shadow sessions for the user
			VipaHttpServletRequest vipaRequest = getServletRequest(vipaServer, userSid, null, null);
			List<Map<String, Object>> shadowSessions = vipaServer.getServerUtils().getShadowSessionInfo(vipaRequest, userSid, vipaReply);
			
			// A null result leaves the list empty, and the reply is still marked OK.
			if (shadowSessions != null) {
				vipaReply.addShadowSessions(shadowSessions);
			}
			
			vipaReply.setReplyStatus("OK");			
		} catch (Exception e) {
			// The exception detail is only logged at debug level; the failed reply carries its
			// message.
			logger.error("LMV: Error processing getShadowSessions VIPA message");
			if (logger.isDebugEnabled()){
				logger.debug("LMV: Error processing getShadowSessions VIPA message: " + e);
			}
			return vipaReply.markAsFailed(e.getMessage());
		}
		
		return vipaReply;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GetShadowSessionsVipaRequest");
		builder.append(" [");
		builder.append("userSid=");
		builder.append(this.userSid);
		builder.append("]");
		return builder.toString();
	}

}
