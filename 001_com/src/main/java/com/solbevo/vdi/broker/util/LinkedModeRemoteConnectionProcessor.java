package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.broker.LinkedModeDesktopsHandler;
import com.solbevo.vdi.broker.xml.ErrorCode;
import com.solbevo.vdi.broker.xml.Result;
import com.solbevo.vdi.linkedmode.LinkedModeLaunchContext;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SessionType;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs on this pod a launch another pod brokered for a global entitlement: the launch context
 * names the local pool (desktop or application pool), the client's environment and protocol. The
 * outcome is kept as a Result map and, on success, the connection the client is sent.
 */
public final class LinkedModeRemoteConnectionProcessor {

    private static final Logger logger = Logger.getLogger(LinkedModeRemoteConnectionProcessor.class);

    private final LinkedModeDesktopsHandler handler;
    private final LinkedModeLaunchContext launchContext;
    private final GlobalEntitlement.Scope scope;
    private Map result;
    private Map connection;

    private LinkedModeRemoteConnectionProcessor(LinkedModeDesktopsHandler handler, LinkedModeLaunchContext launchContext,
            GlobalEntitlement.Scope scope) {
        this.handler = handler;
        this.launchContext = launchContext;
        this.scope = scope;
    }

    public static LinkedModeRemoteConnectionProcessor create(LinkedModeDesktopsHandler handler, LinkedModeLaunchContext launchContext,
            GlobalEntitlement.Scope scope) {
        return new LinkedModeRemoteConnectionProcessor(handler, launchContext, scope);
    }

    /**
     * Launches the session; never throws, a failure becomes the result.
     */
    public void process(HttpServletRequest request) {
        String poolDn = launchContext.getPoolDn();
        boolean application = launchContext.getType() == SessionType.APPLICATION;
        if (launchContext.getPreferredProtocol() != null) {
            Map protocol = new HashMap();
            protocol.put("name", launchContext.getPreferredProtocol());
            request.setAttribute("clientRequestProtocol", protocol);
        }
        Map env = launchContext.getEnvInfo() == null ? new HashMap() : new HashMap(launchContext.getEnvInfo());
        try {
            if (poolDn == null) {
                throw new IllegalArgumentException("no local pool to launch");
            }
            logger.debug("LMV: launching {} {} for another pod (scope {})", application ? "application" : "desktop", poolDn, scope);
            if (application) {
                connection = handler.launchApplication(poolDn, env, env, launchContext.isMaximized(), null,
                        Boolean.TRUE.equals(launchContext.getIsMultiSessionLaunch()), launchContext.isPrewarmSession(),
                        launchContext.getMachineDnsName());
            } else {
                connection = handler.launchDesktop(poolDn, env, null, launchContext.isPrewarmSession(),
                        launchContext.getMachineDnsName());
            }
            result = Result.toMap(new Result());
        } catch (Exception e) {
            logger.error("LMV: remote launch of {} failed: {}", poolDn, e.getMessage());
            logger.debug("LMV: remote launch failed", e);
            connection = null;
            result = Result.toMap(new Result(application ? ErrorCode.APPLICATION_LAUNCH_ERROR : ErrorCode.DESKTOP_LAUNCH_ERROR,
                    e.getMessage()));
        }
    }

    /**
     * @return the outcome as Result.toMap gives it; null before process
     */
    public Map getResult() {
        return result;
    }

    /**
     * @return the connection of a successful launch, else null
     */
    public Map getConnection() {
        return connection;
    }
}
