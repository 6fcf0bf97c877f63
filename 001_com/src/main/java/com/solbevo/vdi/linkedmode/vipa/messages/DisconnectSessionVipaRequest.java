/*
 * Handles a request to disconnect one session by its id, or every session found for a cap id. The
 * sender builds it with one of the two ids and packVipaBody writes the fields. The receiver
 * rebuilds it with unpackVipaBody, and processMessage runs the disconnect through the server
 * utilities. processMessage fills a DisconnectSessionVipaReply with the count and an OK or failed
 * status.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.linkedmode.ILinkedModeServerUtils;
import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.RemoteSession.SessionDisconnectReason;

import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class DisconnectSessionVipaRequest extends VipaAuthenticatedRequest {
    private static final Logger logger = Logger.getLogger(DisconnectSessionVipaRequest.class);

    public static final String MESSAGE_TYPE = "disconnectSession";

    private final String sessionIdKey = "sessionId";
    private final String capIdKey = "capId";
    private final String userSidKey = "userSid";
    private final String disconnectReasonKey = "disconnectReason";
    private final String includeDesktopSessionsKey = "includeDesktopSessions";

    private String sessionId;
    private String capId;
    private String userSid;
    private SessionDisconnectReason disconnectReason;
    private boolean includeDesktopSessions = false;

    /**
     * Short form for disconnecting by session id: capId is null and desktop sessions are left out.
     */
    public DisconnectSessionVipaRequest(LinkedModeAuthenticationContext authenticationContext, String sessionId,
                                        String userSid, SessionDisconnectReason disconnectReason, boolean crumbsEnabled,
                                        Target target, String targetId) {
        this(authenticationContext, sessionId, null, userSid, disconnectReason, crumbsEnabled, target, targetId, false);
    }

    public DisconnectSessionVipaRequest(LinkedModeAuthenticationContext argLinkedModeAuthenticationContext,
                                        String argSessionId, String argCapId, String argUserSid, SessionDisconnectReason argDisconnectReason,
                                        boolean argCrumbTrailEnabled, Target theTarget, String argTargetId,
                                        final boolean argIncludeDesktopSessions) {
        super(MESSAGE_TYPE, argLinkedModeAuthenticationContext, argCrumbTrailEnabled, theTarget, argTargetId);
        this.sessionId = argSessionId;
        this.capId = argCapId;
        this.userSid = argUserSid;
        this.disconnectReason = argDisconnectReason;
        this.includeDesktopSessions = argIncludeDesktopSessions;
    }

    /**
     * Used on the receiving side, where unpackVipaBody then fills the fields.
     */
    public DisconnectSessionVipaRequest() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> body = super.packVipaBody();
        body.put(sessionIdKey, this.sessionId);
        body.put(capIdKey, this.capId);
        body.put(userSidKey, this.userSid);
        body.put(disconnectReasonKey, this.disconnectReason.toString());
        body.put(includeDesktopSessionsKey, this.includeDesktopSessions);
        return body;
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> argBody) throws VipaException {
        super.unpackVipaBody(argBody);
        this.sessionId = (String) argBody.get(sessionIdKey);
        this.capId = (String) argBody.get(capIdKey);
        this.userSid = (String) argBody.get(userSidKey);
        // Only an actual Boolean true turns this on; a missing, null or false entry leaves it
        // false.
        this.includeDesktopSessions = BooleanUtils.isTrue((Boolean) argBody.get(includeDesktopSessionsKey));

        // A missing reason makes valueOf throw, and so does a name that is not a known constant;
        // both fall back to DISCONNECT_GENERIC rather than failing the request.
        try {
            this.disconnectReason = SessionDisconnectReason.valueOf((String) argBody.get(disconnectReasonKey));
        } catch (Exception e) {
            logger.error("LMV: Invalid disconnect reason for disconnectSession");
            this.disconnectReason = SessionDisconnectReason.DISCONNECT_GENERIC;
        }
    }

    /**
     * Sessions are disconnected here on the receiving server, and the result goes into a new reply
     * whose crumb trail follows this request's setting.
     */
    @Override
    public VipaReply processMessage(IVipaServer vipaServer) {
        DisconnectSessionVipaReply sessionReply = new DisconnectSessionVipaReply(isBreadcrumbTrail());

        // Exactly one of sessionId and capId must be non-empty; an empty string counts as missing,
        // so "" with a cap id goes down the cap id path.
        if (StringUtils.isEmpty(sessionId) && StringUtils.isEmpty(capId)) {
            return sessionReply
                    .markAsFailed("Either sessionId or capId should be present. Both can't be missing");
        } else if (!StringUtils.isEmpty(sessionId) && !StringUtils.isEmpty(capId)) {
            return sessionReply.markAsFailed("Either sessionId or capId should be present. Both can't be present");
        }

        VipaHttpServletRequest servletReq;

        // With an authentication context the request runs as the given user; without one the
        // server's own trusted request is used.
        if (getAuthenticationContext() != null) {
            servletReq = getServletRequest(vipaServer, userSid, null, null);
        } else {
            servletReq = vipaServer.getTrustedRequest();
        }

        try {
            ILinkedModeServerUtils serverUtils = vipaServer.getServerUtils();
            boolean success = false;

            if (!StringUtils.isEmpty(sessionId)) {
                // The capID attribute on the HTTP session is cleared before a disconnect by
                // session id.
                servletReq.getSession(true).setAttribute("capID", null);
                success = serverUtils.disconnectSessionBySessionId(servletReq, sessionId, disconnectReason, sessionReply);
                // The session id path counts 1 on success and 0 otherwise.
                sessionReply.setDisconnectedSessionsCount(success ? 1 : 0);
            } else if (capId != null) {
                // The cap id path stores whatever count the utilities return and is treated as
                // successful even when that count is 0, so "nothing found" is not a failure here.
                sessionReply.setDisconnectedSessionsCount(serverUtils.disconnectSessionsByCapId(servletReq, capId,
                        disconnectReason, includeDesktopSessions, sessionReply));
                success = true;
            }

            if (success) {
                sessionReply.setReplyStatus("OK");
            } else {
                // The ids go through Redact before they are put in the failure text that goes back
                // in the reply.
                sessionReply.markAsFailed(
                        "No Sessions disconnected. SessionId = " + Redact.render(sessionId) + ", capId = " + Redact.render(capId));
            }
            return sessionReply;
        } catch (Exception e) {
            logger.debug("LMV: Failed to disconnectSession: {}", e.getMessage());
            return sessionReply.markAsFailed(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "DisconnectSessionVipaRequest [sessionId=" + Redact.render(sessionId) + ", capId=" + Redact.render(capId) + "]";
    }
}
