/*
 * Authenticated request asking a pod to run a desktop operation on a session, identified by
 * session id or entitlement id. packVipaBody and unpackVipaBody carry four fields, with the
 * operation sent as its enum name, and a value that cannot be read becomes INVALID. On the
 * receiving pod, processMessage builds a servlet request from the authentication context or falls
 * back to the trusted one, turns INVALID into RESET, calls sessionOperation and reports OK or a
 * failure message.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ResetSessionVipaRequest extends VipaAuthenticatedRequest {

    private static final Logger logger = Logger.getLogger(ResetSessionVipaRequest.class);

    public static final String MESSAGE_TYPE = "resetSession";

    // well known field names
    private final String sessionIdKey = "sessionId";
    private final String entitlementIdKey = "entitlementId";
    private final String userSidKey = "userSid";
    private final String operationKey = "operation";

    private String sessionId;
    private String entitlementId;
    private String userSid;
    private DesktopOperationType operation;

    public ResetSessionVipaRequest(LinkedModeAuthenticationContext authCtx, String sessionId, String entitlementId, String userSid, DesktopOperationType operation, boolean breadcrumbTrail, VipaRequest.Target target, String id) {
        super(MESSAGE_TYPE, authCtx, breadcrumbTrail, target, id);
        this.sessionId = sessionId;
        this.userSid = userSid;
        this.entitlementId = entitlementId;
        this.operation = operation;
    }

    public ResetSessionVipaRequest() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> fields = super.packVipaBody();
        fields.put(sessionIdKey, sessionId);
        fields.put(entitlementIdKey, entitlementId);
        fields.put(userSidKey, userSid);
        // operation must be non-null here. Its name is upper-cased again on read, so a difference
        // in case is tolerated.
        fields.put(operationKey, operation.toString());
        return fields;
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> fields) throws VipaException {
        super.unpackVipaBody(fields);
        this.sessionId = (String) fields.get(sessionIdKey);
        this.entitlementId = (String) fields.get(entitlementIdKey);
        this.userSid = (String) fields.get(userSidKey);
        try {
            // A missing key or an unknown name both end up as INVALID instead of failing the
            // unpack.
            this.operation = DesktopOperationType.valueOf(((String) fields.get(operationKey)).toUpperCase());
        } catch (Exception e) {
            this.operation = DesktopOperationType.INVALID;
            logger.warn("Received an invalid value for Desktop Operation.");
        }
    }

    @Override
    public VipaReply processMessage(IVipaServer vipaServer) {
        ResetSessionVipaReply reply = new ResetSessionVipaReply(this.isBreadcrumbTrail());
        // One of the two ids is enough; the request fails only when both are blank.
        if (StringUtils.isBlank(sessionId) && StringUtils.isBlank(entitlementId)) {
            return reply.markAsFailed("sessionId or entitlementId must be provided");
        }

        try {
            VipaHttpServletRequest request = null;
            // With an authentication context the request is built for userSid, otherwise the pod's
            // trusted request is used.
            if (getAuthenticationContext() != null) {
                request = getServletRequest(vipaServer, userSid, null, null);
            } else {
                request = vipaServer.getTrustedRequest();
            }

            // A sender whose operation was missing or unknown gets a reset.
            if (operation == DesktopOperationType.INVALID) {
                logger.warn("Sender pod is probably not upgraded to latest broker version. Defaulting to Reset operation.");
                operation = DesktopOperationType.RESET;
                if (reply.crumbs.isEnabled()) {
                    reply.crumbs.add("Sender pod is probably not upgraded to latest broker version. Defaulting to reset() operation.");
                }
            }

            // A false result is reported as a missing desktop.
            boolean success = vipaServer.getServerUtils().sessionOperation(request, sessionId, entitlementId, operation, reply);

            if (success) {
                reply.setReplyStatus("OK");
            } else {
                reply.markAsFailed("Desktop not found");
            }

            return reply;
        } catch (Exception e) {
            // Exceptions are logged at debug level and returned as a failed reply carrying the
            // exception's message.
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Failed to " + operation + " Session: " + e.getMessage());
            }

            return reply.markAsFailed(e.getMessage());
        }

    }

    @Override
    public String toString() {
        return "ResetSessionVipaRequest [sessionId=" + sessionId + "]";
    }
}
