/*
 * Carries a request to show a message in a remote session, with a chosen icon, between linked
 * brokers. The sending side builds it with the full constructor, and packVipaBody writes the
 * session id, message, icon type and user SID into the body map. The no-argument constructor gives
 * an empty instance that unpackVipaBody fills from a received map. processMessage then passes the
 * values to the server utilities and reports the outcome in a SendMessageVipaReply whose status is
 * OK or a failure text.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.ILinkedModeUtils;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Called to display a message on a remote session.
 */
public class SendMessageVipaRequest extends VipaRequest {
    private static final Logger logger              = Logger.getLogger(SendMessageVipaRequest.class);
    
    public  static final String MESSAGE_TYPE        = "sendMessage";

    private final String sessionIdKey        = "sessionId";
    private final String userSidKey          = "userSid";    
    private final String messageKey          = "message";
    private final String typeKey             = "type";
    
    private String sessionId;
    private String userSid;
    private String message;
    private ILinkedModeUtils.IconType iconType;

    public SendMessageVipaRequest(String sessionId, String userSid, String message, ILinkedModeUtils.IconType iconType,
    		boolean isRequestNeeded, Target target, String targetId) {
        super(MESSAGE_TYPE, isRequestNeeded, target, targetId);
        this.sessionId = sessionId;
        this.userSid = userSid;
        this.message = message;
        this.iconType = iconType;
    }

    public SendMessageVipaRequest() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> map = super.packVipaBody();
        map.put(sessionIdKey, sessionId);
        map.put(messageKey, message);
        // The icon is written as a string, and unpackVipaBody feeds that string to
        // IconType.valueOf, so it has to match a constant name to be read back unchanged.
        map.put(typeKey, iconType.toString());
        map.put(userSidKey, userSid);
        return map;
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> map) throws VipaException {
        super.unpackVipaBody(map);
        sessionId  = (String) map.get(sessionIdKey);
        message    = (String) map.get(messageKey);
        // Any parse failure falls back to ICON_INFO, so the message is still shown with the
        // default icon rather than the request being rejected. A missing key counts as a failure,
        // because valueOf(null) throws NullPointerException.
        try {
            iconType    = ILinkedModeUtils.IconType.valueOf((String) map.get(typeKey));
        }
        catch (Exception e) {
            logger.error("LMV: Invalid icon type for " + MESSAGE_TYPE);
            iconType = ILinkedModeUtils.IconType.ICON_INFO;
        }
    }
    
    @Override
    public VipaReply processMessage(IVipaServer vipaServer) {        
    	// The reply takes this request's breadcrumb setting.
    	SendMessageVipaReply reply = new SendMessageVipaReply(isBreadcrumbTrail());

    	// Both checks return before any server call, and StringUtils.isEmpty treats null and ""
    	// alike.
    	if (StringUtils.isEmpty(sessionId)) {
    		return reply.markAsFailed("sessionId missing");
    	}
    	if (StringUtils.isEmpty(message)) {
    		return reply.markAsFailed("message missing");
    	}
    	try {        	
    		VipaHttpServletRequest servletRequest = vipaServer.getTrustedRequest();
    		// The reply is passed in so the utilities can record on it. A false return is reported
    		// as the session not being found, while thrown exceptions go to the catch below.
    		if (vipaServer.getServerUtils().sendMessage(servletRequest, sessionId, message, iconType, reply)) {
    			reply.setReplyStatus("OK");   			
    		}
    		else {
    			reply.markAsFailed("Session " + sessionId + " not found");
    		}
        }
        catch (Exception e) {
        	if (logger.isDebugEnabled()) {
    	        logger.debug("LMV: Failed to sendMessage: " + e.getMessage());
    		}
        	// The exception text becomes the failure message; the debug line is written only when
        	// debug logging is on.
        	return reply.markAsFailed(e.getMessage());
        }
    	return reply;
    }
    
    @Override
    public String toString() {
        return "SendMessageVipaRequest [sessionId=" + sessionId + "]";
    }
}
