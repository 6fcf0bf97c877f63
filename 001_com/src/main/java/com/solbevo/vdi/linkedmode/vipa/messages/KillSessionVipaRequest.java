package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * VIPA request to kill a session identified by its session id.
 */
public class KillSessionVipaRequest extends VipaAuthenticatedRequest {

    /** The VIPA message type for killSession requests. */
    public static final String MESSAGE_TYPE = "killSession";

    private static final Logger logger = Logger.getLogger(KillSessionVipaRequest.class);

    /*
     * KillSession VIPA message fields.
     */
    private final String sessionIdKey = "sessionId";
    private final String userSidKey = "userSid";
    private final String terminateLockedSessionKey = "terminateLockedSession";
    private final String userRequestKey = "userRequest";

    private String sessionId;
    private String userSid;
    /**
     * Stays false unless the constructor or the incoming body sets it.
     */
    private boolean terminateLockedSession = false;
    // by default it is user request
    private boolean userRequest = true;

    /**
     * Create a KillSession VIPA request.
     *
     * @param ctx the context for the request
     * @param sessionId the session id
     * @param terminateLockedSession whether a locked session may be terminated
     * @param userSid the user sid
     * @param wantBreadcrumbs whether breadcrumbs should be requested
     * @param target the target for the request
     * @param targetId the targetId for the request
     */
    public KillSessionVipaRequest(LinkedModeAuthenticationContext ctx, String sessionId, boolean terminateLockedSession, String userSid, boolean wantBreadcrumbs,
            Target target, String targetId) {
        super(MESSAGE_TYPE, ctx, wantBreadcrumbs, target, targetId);
        this.sessionId = sessionId;
        this.userSid = userSid;
        this.terminateLockedSession = terminateLockedSession;
        // A context marks a user-initiated kill; without one the request is not a user request and
        // later runs under the trusted request.
        this.userRequest = ctx != null;
    }

    public KillSessionVipaRequest() throws VipaException {

        super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> body = super.packVipaBody();
        body.put(sessionIdKey, sessionId);
        body.put(userSidKey, userSid);
        body.put(terminateLockedSessionKey, terminateLockedSession);
        // userRequest is sent so the receiving side picks the same request source.
        body.put(userRequestKey, userRequest);
        return body;
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> inMap) throws VipaException {
        super.unpackVipaBody(inMap);
        sessionId = (String) inMap.get(sessionIdKey);
        userSid = (String) inMap.get(userSidKey);

        // A missing key leaves terminateLockedSession at its current value, false on a freshly
        // built instance.
        if (inMap.containsKey(terminateLockedSessionKey)) {
            this.terminateLockedSession = (Boolean) inMap.get(terminateLockedSessionKey);
        }

        // An absent userRequest falls back to true, matching the field default, so bodies without
        // the key are treated as user requests.
        if (inMap.containsKey(userRequestKey)) {
            this.userRequest = (Boolean) inMap.get(userRequestKey);
        } else {
            // by default it is user request
            this.userRequest = true;
        }

    }

    @Override
    public VipaReply processMessage(IVipaServer server) {
        // Owner of the VipaRequest should set the destination for the reply
        KillSessionVipaReply reply = new KillSessionVipaReply(this.isBreadcrumbTrail());

        // Basic checks
        if (StringUtils.isEmpty(sessionId)) {
            return reply.markAsFailed("sessionId missing");
        }
        VipaHttpServletRequest request = null;
        // User requests act with a servlet request built for userSid; other requests use the
        // server's trusted request.
        if (this.userRequest) {
            request = this.getServletRequest(server, this.userSid, null, null);
        } else {
            request = server.getTrustedRequest();
        }

        try {
            
            // A false return from killSession is reported as the session not being found.
            if (server.getServerUtils().killSession(request, sessionId, terminateLockedSession, reply)) {
                reply.setReplyStatus("OK");
            } else {
                reply.markAsFailed("Session " + sessionId + " not found");
            }

            return reply;
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Failed to killSession: " + e.getMessage(), e);
            }
            // Any exception becomes a FAIL reply with its message; details are logged only at
            // debug level.
            return reply.markAsFailed(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "KillSessionVipaRequest [sessionId=" + sessionId + ", terminateLockedSession=" + terminateLockedSession + "]";
    }

}
