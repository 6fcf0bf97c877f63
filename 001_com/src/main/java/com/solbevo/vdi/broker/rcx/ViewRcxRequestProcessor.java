/*
 * Serves RCX requests by turning each one into calls on a desktops handler that
 * RcxDesktopsHandlerFactory builds anew for every request. Incoming ids are mapped to
 * distinguished names through RcxViewApiUtils before the handler sees them. querySessions splits
 * the requested ids into farm and desktop ids, fetches sessions from the handler and keeps only
 * the matching ones. getConnection launches a desktop or an application and then applies protocol
 * redirection to the response map. Most operations log a failure with the session or user identity
 * and rethrow the same exception, so callers see the original error.
 */
package com.solbevo.vdi.broker.rcx;

import lombok.SneakyThrows;
import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.broker.ProtocolRedirectionUtils;
import com.solbevo.vdi.broker.RcxDesktopsHandler;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.rcx.api.RcxLaunchContext;
import com.solbevo.vdi.rcx.api.RcxLaunchContext3;
import com.solbevo.vdi.rcx.api.RcxRequestContext;
import com.solbevo.vdi.rcx.api.RcxRequestProcessor2;
import com.solbevo.vdi.rcx.api.RcxUnlockContext;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ViewRcxRequestProcessor implements RcxRequestProcessor2 {
    private static final Logger logger = Logger.getLogger(ViewRcxRequestProcessor.class);

    @Override
    public boolean ping() {
        logger.debug("ping received");
        // Returns true without creating a handler, so a successful ping shows only that the
        // processor can be called.
        return true;
    }

    @Override
    public List querySessions(RcxRequestContext context, String userSid, Set desktopIds) {
        // Both checks run before any handler is created; CollectionUtils.isEmpty treats a null set
        // as empty, so null and empty id sets are both rejected.
        if (StringUtils.isBlank(userSid)) {
            throw new IllegalArgumentException("querySessions, userSid must be specified");
        }

        if (CollectionUtils.isEmpty(desktopIds)) {
            throw new IllegalArgumentException("querySessions, desktopIds must be specified");
        }

        try {
            RcxDesktopsHandler desktopsHandler = RcxDesktopsHandlerFactory.createDesktopsHandler(context);
            // An id that is neither a farm id nor a desktop id passes neither filter and is
            // silently ignored; collecting into sets drops duplicate DNs.
            Set farmDns = (Set) desktopIds.stream()
                    .filter(id -> RcxViewApiUtils.isFarmId((String) id))
                    .map(id -> RcxViewApiUtils.getFarmDn((String) id))
                    .collect(Collectors.toSet());
            Set desktopDns = (Set) desktopIds.stream()
                    .filter(id -> RcxViewApiUtils.isDesktopId((String) id))
                    .map(id -> RcxViewApiUtils.getDesktopDn((String) id))
                    .collect(Collectors.toSet());
            // Desktop sessions are added first, then farm sessions.
            List results = new ArrayList();
            results.addAll(filterDesktopSessions(desktopsHandler.getDesktops(true, false),
                    desktopDns, userSid));
            // Farm sessions are matched on DN only, with no user SID check, unlike the desktop
            // sessions above.
            results.addAll(filterFarmSessions(desktopsHandler.getRdsApplicationSessionMaps(),
                    farmDns));
            return results;
        } catch (Exception e) {
            // The logged identity comes from the context, not from the userSid argument; the same
            // exception is rethrown unchanged.
            logger.error("An error occurred while querying sessions for user={}\\\\{}, userSid={}: {}",
                    context.getDomain(), context.getUsername(), context.getUserSid(), e.getMessage());
            throw e;
        }
    }

    /**
     * SneakyThrows lets checked exceptions from the handler leave the method without a throws
     * clause.
     */
    @SneakyThrows
    @Override
    public Map getConnection(RcxRequestContext requestContext, RcxLaunchContext launchContext) {
        if (StringUtils.isBlank(launchContext.getDesktopId())) {
            throw new IllegalArgumentException("getConnection, desktopId must be specified");
        }

        if (StringUtils.isBlank(requestContext.getUserSid())) {
            throw new IllegalArgumentException("getConnection, userSid must be specified");
        }

        // Only RcxLaunchContext3 carries the session type and launch data used below; these checks
        // run outside the try, so their errors are not logged.
        if (!(launchContext instanceof RcxLaunchContext3)) {
            throw new IllegalArgumentException("getConnection, older version of universal broker plugin");
        }

        RcxLaunchContext3 launchContext3 = (RcxLaunchContext3) launchContext;
        RcxLaunchContext3.SessionType type = launchContext3.getSessionType();

        try {
            if (type.equals(RcxLaunchContext3.SessionType.DESKTOP)) {
                String desktopDn = RcxViewApiUtils.getDesktopDn(launchContext3.getDesktopId());
                RcxDesktopsHandler desktopsHandler = RcxDesktopsHandlerFactory
                        .createLaunchDesktopsHandler(requestContext, launchContext3);
                // The desktop id is converted to a DN first, and each launch gets a new
                // LaunchTimingProfiler.
                Map connectionResponse = desktopsHandler.launchDesktop(desktopDn,
                        launchContext3.getEnvironmentInfo(), new LaunchTimingProfiler(),
                        false, null);
                // Redirection is applied to the response map after the launch and before it is
                // returned, the same on all three launch paths.
                ProtocolRedirectionUtils.applyProtocolRedirection(desktopsHandler,
                        requestContext.getUserSid(), connectionResponse, false);
                return connectionResponse;
            }

            if (type.equals(RcxLaunchContext3.SessionType.APPLICATION)) {
                // When launch data holds "appsessionid", the launch goes by that session id;
                // otherwise the desktop id is read as an application id and converted to an
                // application DN.
                if (launchContext3.getLaunchData().get("appsessionid") != null) {
                    String appSessionId = (String) launchContext3.getLaunchData().get("appsessionid");
                    // Boolean.valueOf(String) is true only for "true" in any case, so "TRUE" gives
                    // true, while "yes" or a missing key gives false.
                    boolean disconnectAll = Boolean.valueOf((String) launchContext3.getLaunchData()
                            .get("disconnectallsession"));
                    RcxDesktopsHandler desktopsHandler = RcxDesktopsHandlerFactory
                            .createLaunchDesktopsHandler(requestContext, launchContext3);
                    Map connectionResponse = desktopsHandler.launchApplication(appSessionId,
                            launchContext3.getEnvironmentInfo(), disconnectAll, false,
                            new LaunchTimingProfiler());
                    ProtocolRedirectionUtils.applyProtocolRedirection(desktopsHandler,
                            requestContext.getUserSid(), connectionResponse, false);
                    return connectionResponse;
                } else {
                    String appDn = RcxViewApiUtils.getApplicationDn(launchContext3.getDesktopId());
                    boolean isMaximized = Boolean.valueOf((String) launchContext3.getLaunchData()
                            .get("maximized"));
                    boolean multisession = Boolean.valueOf((String) launchContext3.getLaunchData()
                            .get("multisession"));
                    // A missing "appcustdata" entry becomes an empty map, so the handler never
                    // gets null custom data.
                    Map custData = launchContext3.getLaunchData().get("appcustdata") != null ?
                            (Map) launchContext3.getLaunchData().get("appcustdata") : new HashMap();
                    RcxDesktopsHandler desktopsHandler = RcxDesktopsHandlerFactory
                            .createLaunchDesktopsHandler(requestContext, launchContext3);
                    Map connectionResponse = desktopsHandler.launchApplication(appDn,
                            launchContext3.getEnvironmentInfo(), custData, isMaximized,
                            new LaunchTimingProfiler(), multisession, false, null);
                    ProtocolRedirectionUtils.applyProtocolRedirection(desktopsHandler,
                            requestContext.getUserSid(), connectionResponse, false);
                    return connectionResponse;
                }
            }

            // Reached for any session type other than DESKTOP or APPLICATION; it is thrown inside
            // the try, so it is logged too.
            throw new IllegalArgumentException("getConnection, invalid session type");
        } catch (Exception e) {
            logger.error("An error occurred while requesting connection for id={}, user={}\\\\{}, userSid={}: {}",
                    launchContext.getDesktopId(),
                    requestContext.getDomain(), requestContext.getUsername(),
                    requestContext.getUserSid(), e.getMessage());
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public void disconnectSession(RcxRequestContext requestContext, String sessionId) {
        try {
            // No handler is kept between calls; each operation builds its own from the request
            // context.
            RcxDesktopsHandler desktopsHandler = RcxDesktopsHandlerFactory.createDesktopsHandler(requestContext);
            desktopsHandler.disconnectSession(sessionId);
        } catch (Exception e) {
            logger.error("An error occurred while disconnecting sessionId={}: {}", sessionId, e.getMessage());
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public void killSession(RcxRequestContext requestContext, String sessionId) {
        try {
            RcxDesktopsHandler desktopsHandler = RcxDesktopsHandlerFactory.createDesktopsHandler(requestContext);
            // Killing goes through endSession, while disconnectSession above calls the handler's
            // disconnectSession.
            desktopsHandler.endSession(sessionId, true);
        } catch (Exception e) {
            logger.error("An error occurred while killing sessionId={}: {}", sessionId, e.getMessage());
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public void performDesktopOperation(RcxRequestContext requestContext, String id, String operation) {
        try {
            String desktopDn = RcxViewApiUtils.getDesktopDn(id);
            RcxDesktopsHandler desktopsHandler = RcxDesktopsHandlerFactory.createDesktopsHandler(requestContext);
            // The name is upper-cased so matching is case-insensitive; a name with no matching
            // DesktopOperationType constant makes valueOf throw IllegalArgumentException, and a
            // null name gives a NullPointerException, both logged and rethrown.
            desktopsHandler.performDesktopOperation(desktopDn,
                    DesktopOperationType.valueOf(StringUtils.upperCase(operation)));
        } catch (Exception e) {
            logger.error("An error occurred while performing operation={} on desktopId={}: {}",
                    operation, id, e.getMessage());
            throw e;
        }
    }

    @Override
    public void unlockSession(RcxRequestContext requestContext, RcxUnlockContext unlockContext) {
        try {
            DesktopsHandler desktopsHandler = RcxDesktopsHandlerFactory
                    .createDesktopsHandler(requestContext);
            // The user SID comes from the request context, while the session id and ticket come
            // from the unlock context.
            Map unlockRequest = new HashMap();
            unlockRequest.put("USERSID", requestContext.getUserSid());
            unlockRequest.put("SESSIONID", unlockContext.getSessionId());
            unlockRequest.put("TICKET", unlockContext.getTicket());
            // A false answer is turned into an exception so it follows the same log-and-rethrow
            // path as handler failures.
            if (!desktopsHandler.canUnlockSessions(unlockRequest)) {
                throw new Exception("Error occurred while unlocking session");
            }
        } catch (Exception e) {
            logger.error("An error occurred while unlocking sessionId={}: {}",
                    unlockContext.getSessionId(), e.getMessage());
            // sneakyThrow never returns normally; the throw keyword in front only satisfies the
            // compiler, and the caught exception leaves unchanged even when checked.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable is thrown as itself without being
        // wrapped.
        throw (T) thrown;
    }

    /**
     * Keeps each session whose "serverGroup" matches a requested farm DN and passes it to
     * RcxViewApiUtils for entity id and session type before adding it; a null or empty session
     * list gives an empty result.
     */
    private List filterFarmSessions(List farmSessions, Set farmDns) {
        List filteredSessions = new ArrayList();
        if (!CollectionUtils.isEmpty(farmSessions)) {
            farmSessions.forEach(session -> {
                Map farmSession = (Map) session;
                // Matching ignores case, so a serverGroup of "CN=A" matches a DN of "cn=a"; an
                // empty farmDns set matches nothing.
                if (farmDns.stream().anyMatch(farmDn -> {
                    return StringUtils.equalsIgnoreCase((String) farmDn, (String) farmSession.get("serverGroup"));
                })) {
                    RcxViewApiUtils.addFarmEntityId(farmSession);
                    RcxViewApiUtils.addSessionType(farmSession);
                    filteredSessions.add(farmSession);
                }
            });
        }
        return filteredSessions;
    }

    /**
     * A desktop session is kept only if its "appDN" matches a requested DN ignoring case, its
     * "sessionId" is not blank, and its "USERSID" equals userSid exactly.
     */
    private List filterDesktopSessions(List desktopSessions, Set desktopDns,
            String userSid) {
        List filteredSessions = new ArrayList();
        if (!CollectionUtils.isEmpty(desktopSessions)) {
            desktopSessions.forEach(session -> {
                Map desktopSession = (Map) session;
                if (desktopDns.stream().anyMatch(desktopDn -> {
                    return StringUtils.equalsIgnoreCase((String) desktopDn, (String) desktopSession.get("appDN"));
                })) {
                    // The SID comparison is case-sensitive, unlike the DN match, and desktop
                    // entries with no session id are dropped.
                    if (desktopSession != null &&
                            StringUtils.isNotBlank((String) desktopSession.get("sessionId")) &&
                            StringUtils.equals(userSid, (String) desktopSession.get("USERSID"))) {
                        // Only entries that pass every check get an entity id added.
                        RcxViewApiUtils.addDesktopEntityId(desktopSession);
                        filteredSessions.add(desktopSession);
                    }
                }
            });
        }
        return filteredSessions;
    }
}
