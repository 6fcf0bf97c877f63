/*
 * Requests a desktop session launch through VIPA, with every launch field kept in the shared ctx
 * and packed and read by AbstractLaunchVipaRequest. This class only sets the session type to
 * DESKTOP on receipt and serializes the base body into the "Vipa" header when sending. It also
 * puts a LaunchDesktopVipaReply into ctx before the base processing runs and supplies the desktop
 * timing profiler.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.LinkedModeLaunchContext;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.timingprofiler.broker.DesktopLaunchTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;

import java.util.Map;

/**
 * VIPA request to launch a desktop session.
 */
public class LaunchDesktopVipaRequest extends AbstractLaunchVipaRequest {

    private static final Logger logger4 = Logger.getLogger(LaunchDesktopVipaRequest.class);

    /** The VIPA message type for launch desktop requests. */
    public static final String MESSAGE_TYPE = "launchDesktop";


    public LaunchDesktopVipaRequest(LinkedModeLaunchContext ctx, GlobalEntitlement.Scope scope, Target target, String targetId) {
        super(MESSAGE_TYPE, ctx, scope, target, targetId);
    }

    /**
     * Like the constructor above, but also hands a reply timeout and an age to the base request.
     */
    public LaunchDesktopVipaRequest(LinkedModeLaunchContext ctx, GlobalEntitlement.Scope scope, Target target, String targetId, long replyTimeout, long age) {
        super(MESSAGE_TYPE, ctx, scope, target, targetId, replyTimeout, age);

    }
    
    public LaunchDesktopVipaRequest() throws VipaException {

        super(MESSAGE_TYPE);
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> inMap) throws VipaException {
        super.unpackVipaBody(inMap);
        ctx.setType(SessionType.DESKTOP);
    }

    /**
     * A non-String key is logged and skipped, and a serialization failure is only logged; in both
     * cases excSubHeaders is not given a "Vipa" entry.
     */
    public void preprocessMessage(Object key, Map<String, String> excSubHeaders) {
        if (key instanceof String) {
            String endpointId = (String) key;
            Map<String, Object> body = super.preprocessMessage(endpointId);
            try {
                excSubHeaders.put("Vipa", serializePayload(body));
            } catch (VipaException ve) {
                logger4.error("Could not prepare VIPA body: {}", new Object[]{ve.getMessage()});
            }
        } else {
            logger4.error("Received invalid endpointId for VIPA request");
        }
    }

    @Override
    public VipaReply processMessage(IVipaServer server) {
        // Stored in ctx before delegating so the base launch processing runs with a desktop-typed
        // reply.
        LaunchDesktopVipaReply reply = new LaunchDesktopVipaReply(this.isBreadcrumbTrail());
        ctx.setReply(reply);
        logger4.debug(this);
        return super.processMessage(server);
    }

    @Override
    protected LaunchTimingProfiler createTimingProfiler() {
        return new DesktopLaunchTimingProfiler();
    }
}
