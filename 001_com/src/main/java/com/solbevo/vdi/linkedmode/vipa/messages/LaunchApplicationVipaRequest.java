/*
 * Requests an application session launch through VIPA and keeps its data in the shared launch
 * context ctx. When sending, preprocessMessage extends the base body for an endpoint with
 * application fields from ctx and serializes it into the "Vipa" header entry. When receiving,
 * unpackVipaBody copies the same keys back into ctx and fixes the type to APPLICATION.
 * processMessage puts a LaunchApplicationVipaReply into ctx before the base launch logic runs.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.LinkedModeLaunchContext;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.timingprofiler.broker.ApplicationLaunchTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * VIPA request to launch an application session.
 */
public class LaunchApplicationVipaRequest extends AbstractLaunchVipaRequest {

    private static final Logger logger3 = Logger.getLogger(LaunchApplicationVipaRequest.class);

    /** The VIPA message type for launch application requests. */
    public static final String MESSAGE_TYPE = "launchApplication";

    /*
     * LaunchApplication VIPA message fields.
     */
    private final String maximizedKey = "maximized";
    /**
     * Body keys shared by preprocessMessage and unpackVipaBody; a field survives the round trip
     * only if both sides use the same name.
     */
    private final String disconnectAllSessionsKey = "disconnectAllSessions";
    private final String paramsKey = "params";
    private final String sessionIdKey = "sessionId";
    private final String unauthenticatedAccessKey = "unauthenticatedAccess";
    private final String hybridLogonInfoKey = "hybridLogonInfo";
    private final String preLaunchSessionKey = "preLaunchSession";
    private final String multiSessionLaunchKey = "multiSessionLaunch";
    /**
     * Create a LaunchApplication VIPA request.
     *
     * @param ctx the launch request context
     * @param scope the global entitlement scope
     * @param target the target for the request
     * @param targetId the targetId for the request
     */
    public LaunchApplicationVipaRequest(LinkedModeLaunchContext ctx, GlobalEntitlement.Scope scope, Target target,
            String targetId) {
        super(MESSAGE_TYPE, ctx, scope, target, targetId);
    }

    public LaunchApplicationVipaRequest() throws VipaException {

        super(MESSAGE_TYPE);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void unpackVipaBody(Map<String, Object> inMap) throws VipaException {
        super.unpackVipaBody(inMap);
        // These fields and the two literal-key fields at the end are read without a presence
        // check. The optional flags below are applied only when their key exists, otherwise ctx
        // keeps its current value.
        ctx.setSessionId((String) inMap.get(sessionIdKey));
        ctx.setMaximized((Boolean) inMap.get(maximizedKey));
        ctx.setDisconnectAllSessions((Boolean) inMap.get(disconnectAllSessionsKey));
        // The type is set here rather than read from the body, so every received launchApplication
        // request describes an application session.
        ctx.setType(SessionType.APPLICATION);
        ctx.setParams((Map<String, String>) inMap.get(paramsKey));
        if (inMap.containsKey(unauthenticatedAccessKey)) {
            ctx.setUnauthenticatedAccess((Boolean) inMap.get(unauthenticatedAccessKey));
        }
        if (inMap.containsKey(hybridLogonInfoKey)) {
            ctx.setHybridLogonModeString((String) inMap.get(hybridLogonInfoKey));
        }
        if(inMap.containsKey(preLaunchSessionKey)) {
        	ctx.setPreLaunchSession((Boolean) inMap.get(preLaunchSessionKey));
        }
        if(inMap.containsKey(multiSessionLaunchKey)) {
        	ctx.setIsMultiSessionLaunch((Boolean) inMap.get(multiSessionLaunchKey));
        }
        ctx.setObjectGUID((String)inMap.get("objectGuid"));
        ctx.setDistinguishedName((String)inMap.get("distinguishedName"));

    }

    /**
     * Only a String key is accepted as the endpoint id; anything else is logged and no header is
     * written. A serialization failure is also only logged, leaving excSubHeaders without a new
     * "Vipa" entry.
     */
    public void preprocessMessage(Object key, Map<String, String> excSubHeaders) {
        if (key instanceof String) {
            String endpointId = (String) key;
            Map<String, Object> body = super.preprocessMessage(endpointId);
            body.put(sessionIdKey, ctx.getSessionId());
            body.put(maximizedKey, ctx.isMaximized());
            body.put(disconnectAllSessionsKey, ctx.isDisconnectAllSessions());
            body.put(paramsKey, ctx.getParams());
            // Optional fields are written as well, so a receiver of this body finds their keys
            // present.
            body.put(unauthenticatedAccessKey, ctx.isUnauthenticatedAccess());
            body.put(hybridLogonInfoKey, ctx.getHybridLogonModeString());
            body.put(preLaunchSessionKey, ctx.preLaunchSession());
            body.put(multiSessionLaunchKey, ctx.getIsMultiSessionLaunch());
            body.put("objectGuid",ctx.getObjectGUID());
            body.put("distinguishedName", ctx.getDistinguishedName());
            try {
                excSubHeaders.put("Vipa", serializePayload(body));
            } catch (VipaException ve) {
                logger3.error("Could not prepare VIPA body: {}", new Object[]{ve.getMessage()});
            }
        } else {
            logger3.error("Received invalid endpointId for VIPA request");
        }
    }

    @Override
    public VipaReply processMessage(IVipaServer server) {
        LaunchApplicationVipaReply reply = new LaunchApplicationVipaReply(this.isBreadcrumbTrail());
        // The reply is stored in ctx before delegating, so the base processMessage runs with an
        // application-typed reply already in place.
        ctx.setReply(reply);
        logger3.debug(this);
        return super.processMessage(server);
    }

    @Override
    protected String validateParameter() {
        // Exactly one of entitlement id and session id must be non-empty. Both empty gives the
        // first message and both set gives the second. Entitlement id set with session id empty
        // returns null, meaning valid.
        boolean entitled = StringUtils.isEmpty(ctx.getEntitlementId());
        boolean withSessionId = StringUtils.isEmpty(ctx.getSessionId());
        if (entitled && withSessionId) {
            return "Both globalEntitlementId and sessionId missing";
        }
        if (!entitled && !withSessionId) {
            return "Both globalEntitlementId and sessionId present";
        }
        return null;
    }

    @Override
    protected LaunchTimingProfiler createTimingProfiler() {
        return new ApplicationLaunchTimingProfiler();
    }
}
