package com.solbevo.vdi.broker;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.exceptions.AccessPathRestrictedException;
import com.solbevo.vdi.broker.exceptions.WeakAuthTypeException;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.GatewaySelector;
import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.broker.util.UserFSPUtil;
import com.solbevo.vdi.common.fsp.FSPUpdateTask;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.SessionContextSource;
import com.solbevo.vdi.policylib.PolicyAttribute;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.Gateway;
import com.solbevo.vdi.sessionclientapi.AgentCodifiedException;
import com.solbevo.vdi.sessionclientapi.IsolatedSessionException.MaxIsolatedSessionLimitReachedException;
import com.solbevo.vdi.sessionclientapi.MultiSessionException.MaxMultiSessionLimitReachedException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.AssignedBusyException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.AssignedUnavailableException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.BlockedAgentVersionException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.DesktopInMaintenanceException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.EntraSsoOnlySupportedWithBlastException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.LaunchSessionRequestTimeoutException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.NoMachineAssignedException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.NoMachineSupportsUnauthenticatedAccessException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.NoMatchingProtocolsException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.PoolEmptyException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.ServersNotRespondingException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.ServersOverloadedException;
import com.solbevo.vdi.sessionclientapi.ProtocolUnavailableException;
import com.solbevo.vdi.sessionclientapi.SessionFactory;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.sessionclientapi.TunnelManager.TunnelManagerException;
import com.solbevo.vdi.sessionclientapi.launchcontext.AbstractSessionLaunchContext;
import com.solbevo.vdi.sessionclientapi.launchcontext.SessionLaunchContext;
import com.solbevo.vdi.ssl.IncompatibleAlgorithmException;
import com.solbevo.vdi.sso.service.JwtHandler;
import com.solbevo.vdi.sso.service.impl.AppVolumesManagerJwtConfig;
import com.solbevo.vdi.sso.service.impl.CommonJwtConfig;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;
import org.apache.commons.lang3.StringUtils;

/**
 * Launches desktop and application sessions for the broker context. It fills the impersonation
 * policy sent with the launch and turns launch failures into session events.
 */
public class DesktopsHandler {
    public static final String[] SUPPORTED_PROTOCOLS = new String[] { "PCOIP", "RGS",
            "BLAST" };
    private static List preferredProtocols = Arrays.asList(new String[] { "PCOIP",
            "BLAST" });
    private static final Logger log = Logger
            .getLogger(DesktopsHandler.class);
    private static final SessionEventLogger sessionEventLogger = new SessionEventLogger();
    protected SessionContextSource brokerContext;
    private static final PolicyAttribute clientPolicyAttributes[] = {
            PolicyAttribute.VDM_MMR_ALLOWED,
            PolicyAttribute.VDM_USB_ACCESS_ALLOWED,
            PolicyAttribute.VDM_HOST_CARD_ACCELERATION
    };

    private List cachedSessions;
    private List desktops;

    private static final JwtHandler jwtHandler;
    private static final CommonJwtConfig commonJwtConfig;

    /**
     * The checks run in order and the first failure throws. Entitlement is re-checked only when
     * desktopAllocated is true. Access-path and strong-auth checks apply only when common
     * configuration enforces them.
     */
    protected void validateLaunch(LaunchId launchId, Map machineMap, Map client, boolean desktopAllocated)
            throws NotEntitledException,
            ClientRestrictionException,
            AccessPathRestrictedException, WeakAuthTypeException {
        if (desktopAllocated && !isAllowedForRequest(machineMap)) {
            log.warn("Selected launch item is no longer available [" +
                    launchId.getDn() + "]");
            throw new NotEntitledException();
        }
        // A true result from the restriction check rejects the launch. LMV brokering sessions skip
        // this check.
        if (!isLMVBrokeringSession() && isClientAllowedByRestrictions(client, machineMap, true)) {
            log.warn("Client policy restrictions applied. Following launch item has been restricted : " +
                    launchId.getDn());
            throw new ClientRestrictionException(
                    "Client policy restrictions applied. Following launch item has been restricted : "
                            + launchId.getDn());
        }
        CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
        if (commonConfig.getEnforceAccessPathRestriction() && isAccessPathDenied(machineMap)) {
            throw new AccessPathRestrictedException("Trying to launch " + launchId.getDn()
                    + " from restricted access path");
        }
        if (commonConfig.getEnforceStrongAuth() && !hasStrongAuth(machineMap)) {
            throw new WeakAuthTypeException("Trying to launch " + launchId.getDn()
                    + "with weak auth type");
        }
    }

    /**
     * Builds the AVM token if needed, validates the launch, and assembles the impersonation policy
     * (Broker_ and Launch_ entries). It then starts the session. Each exception type maps to its
     * own failure event, or to none, and is always rethrown.
     */
    private Map launchSession(LaunchId launchId, Map userDesktop, Map clientMap,
            Map gatewayPolicy, boolean requestImpersonation,
            LaunchTimingProfiler timingProfiler) throws Exception {
        PAEContext ctx = brokerContext.getContext();
        SessionLaunchContext launchCtx = AbstractSessionLaunchContext.get(launchId.toString(),
                ctx.getUser(), ctx.getDomain());
        launchCtx.setTimingProfiler(timingProfiler);
        LaunchId launchId1 = launchId;
        LaunchTimingProfiler timingProfiler1 = timingProfiler;
        String id = Util.nameFromDn(launchId1.getDn());
        // DESKTOP and APPLICATION record an id and a session type. POOL records only the
        // APPLICATION session type, and other types record nothing.
        switch (launchId1.getType()) {
            case DESKTOP:
                timingProfiler1.addAttrib(EventAttribute.PROP_DESKTOP_ID, id);
                timingProfiler1.addAttrib(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.DESKTOP.toString());
                break;
            case APPLICATION:
                timingProfiler1.addAttrib(EventAttribute.PROP_APPLICATION_ID, id);
                timingProfiler1.addAttrib(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
                break;
            case POOL:
                timingProfiler1.addAttrib(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
                break;
            default:
                break;
        }

        Map map;
        try {
            try {
                // A null launch map becomes InvalidDesktopException, which is reported with a
                // stack trace.
                if (userDesktop == null) {
                    throw new InvalidDesktopException();
                }
                // A false result raises a plain Exception, which lands in the final catch as a
                // generic launch failure.
                if (!loadPoolInfo(userDesktop)) {
                    throw new Exception("Missing pool DN for "
                            + userDesktop.get("appDN"));
                }

                // Populate AVM JWT token if avmAppGuid exists
                String avmAppGuid = (String) userDesktop.get("avmAppGuid");
                if (StringUtils.isNotBlank(avmAppGuid)) {
                    String appGuid = avmAppGuid;
                    HashMap headers = new HashMap<String, Object>();
                    // The cluster GUID travels as a JWT header, not as a claim.
                    headers.put("Hze cluster guid", DesktopTracker.getInstance().getClusterGuid());

                    String userObjectGuid = ctx.getObjectGUID();
                    String userDn = ctx.getDistinguishedName();

                    // If context is missing identity info, try to read complete FSP attributes
                    if (StringUtils.isBlank(userObjectGuid) || StringUtils.isBlank(userDn)) {
                        Map<String, String> fspAttributes = UserFSPUtil.readFspAttributes(ctx.getUserSID(), false);
                        if (fspAttributes != null) {
                            ctx.setObjectGUID(fspAttributes.get("OBJECTGUID"));
                            ctx.setDistinguishedName(fspAttributes.get("DISTINGUISHEDNAME"));
                        }
                    }

                    // If identity info is still missing, schedule background refresh and continue
                    if (StringUtils.isBlank(ctx.getObjectGUID()) || StringUtils.isBlank(ctx.getDistinguishedName())) {
                        String userSid = ctx.getUserSID();
                        String userName = ctx.getUser();
                        String domainName = ctx.getDomain();

                        // The refresh is queued only when SID, user name and domain are all
                        // present. Otherwise it is skipped and only a debug line is written.
                        if (StringUtils.isBlank(userSid) || StringUtils.isBlank(userName) || StringUtils.isBlank(domainName)) {
                            log.debug("Skipping FSP refresh for AVM identity due to missing account details. hasUserSid={}, hasUser={}, hasDomain={}",
                                    StringUtils.isNotBlank(userSid),
                                    StringUtils.isNotBlank(userName),
                                    StringUtils.isNotBlank(domainName));
                        } else {
                            boolean queued = FSPUpdateTask.getInstance().requestFSPUpdate(userName, domainName, userSid, null, true);
                            if (!queued) {
                                log.warn("Unable to queue FSP refresh for AVM identity. userSid={}", userSid);
                            }
                        }

                        log.warn("Scheduling background FSP refresh and continuing AVM app token generation with incomplete identity info. userSid={}",
                                ctx.getUserSID());
                    }

                    // These are read again because the FSP read above may have changed the
                    // context.
                    userDn = ctx.getDistinguishedName();
                    userObjectGuid = ctx.getObjectGUID();

                    HashMap claims = new HashMap<String, Object>();
                    claims.put("app guid", appGuid);
                    claims.put("user", userDn);

                    if (StringUtils.isNotBlank(userObjectGuid)) {
                        // Convert the user object GUID to RFC 4122 form
                        String convertedUserObjectGuid = userObjectGuid;
                        // A value starting with "{" is taken as braced GUID text, and anything
                        // else as a hex GUID. Both are converted before going into the claim.
                        if (!userObjectGuid.startsWith("{")) {
                            convertedUserObjectGuid = Utility.convertHexGuidToRFC4122Format(userObjectGuid);
                        } else {
                            convertedUserObjectGuid = Utility.convertGuidToRFC4122Form(userObjectGuid);
                        }

                        claims.put("user_object_guid", convertedUserObjectGuid);
                    }

                    claims.put("subject", AppVolumesManagerJwtConfig.getJwtSubject());

                    // Token lifetime is the access-token validity from common JWT configuration,
                    // in minutes.
                    String jwt = jwtHandler.generateToken(claims, headers,
                            commonJwtConfig.getAccessTokenValidityTimeInMin());
                    // A blank token leaves avmAppToken unset, and the launch continues without it.
                    if (StringUtils.isNotBlank(jwt)) {
                        userDesktop.put("avmAppToken", jwt);
                    }
                }

                // Validation runs after token generation, so userDesktop may already hold
                // avmAppToken when validation fails.
                validateLaunch(launchId, userDesktop, clientMap,
                        requestImpersonation);

                Map impersonationPolicy = addBrokerHeaders(clientMap, userDesktop);
                PAEContext ctx1 = ctx;
                Map m = impersonationPolicy;
                DesktopsHandler this0 = this;
                Set info = new HashSet();
                // Without gateway info no broker data is added
                addGatewayInfo: {
                    try {
                        Gateway gateway = selectGateway(ctx1);
                        info.add(new NameValuePair("GatewayName", gateway.getId()));
                        info.add(new NameValuePair("GatewayType", gateway
                                .getType()));
                        info.add(new NameValuePair("GatewayLocation", gateway
                                .getZone()));
                        info.add(new NameValuePair("Gateway_IP_Address", gateway
                                .getAddr()));
                    } catch (IndexOutOfBoundsException iobexc) {
                        log.warn(
                                "Cannot get gateway info from broker session: {}",
                                iobexc.getMessage());
                        break addGatewayInfo;
                    }
                    info.add(new NameValuePair("GatewayHost", ctx1.getGatewayHost()));
                    // Blank values and the literal "unknown" are skipped. The rest are stored
                    // under a "Broker_" prefix.
                    for (Iterator i = info.iterator(); i.hasNext();) {
                        NameValuePair bh = (NameValuePair) i.next();
                        String value = bh.getValue();
                        if (StringUtils.isBlank(value) || "unknown".equals(value)) {
                            log.trace("Skipping useless datum: {}", bh);
                            continue;
                        }
                        log.debug(bh);
                        impersonationPolicy.put("Broker_" + bh.getName(), value);
                    }
                }
                m = impersonationPolicy;
                DesktopsHandler this1 = this;
                // Any key starting with "Launch_" in any letter case is removed before the fresh
                // Launch_ values below are set, so values already in the map from addBrokerHeaders
                // never reach the session. For example, "launch_id" and "LAUNCH_Matched_Tags" are
                // both dropped. This must run before the puts that follow.
                for (Iterator iter = m.keySet().iterator(); iter.hasNext();) {
                    String l = (String) iter.next();
                    if (l.regionMatches(true, 0, "Launch_", 0, 7))
                        iter.remove();
                }
                Map userDesktop1 = userDesktop;

                impersonationPolicy.put("Launch_SessionType", SessionFactory
                        .launchMapToSessionType(userDesktop).toString());
                if (!this1.isLMVBrokeringSession()) {
                    @SuppressWarnings({ "unchecked" })
                    List<String> entitlementsTags = (List<String>) userDesktop1.get("entitlementsTags");
                    Set<String> serverTags = ServerConfiguration.getServerConfiguration().getBrokerTags();

                    // Tags are matched only when both lists are non-empty. They are joined with
                    // ';' in server tag order. For example, server {a, b} and entitlements [b, c]
                    // give "b". If nothing matches, an empty string is still stored.
                    if (entitlementsTags != null && entitlementsTags.size() > 0 && serverTags != null
                            && serverTags.size() > 0) {
                        StringBuilder builder = new StringBuilder();
                        for (String tag : serverTags)
                            if (entitlementsTags.contains(tag)) {
                                if (builder.length() > 0)
                                    builder.append(';');
                                builder.append(tag);
                            }

                        impersonationPolicy.put("Launch_Matched_Tags", builder.toString());
                    }
                }
                String name = (String) userDesktop1.get("name");
                impersonationPolicy.put("Launch_ID", name);

                PAEContext ctx2 = ctx;
                Map impersonationPolicy1 = impersonationPolicy;
                Set authMethods = ctx2.getAuthTypes();
                // With no recorded auth types, only a warning is logged and Broker_AuthMethod is
                // not set. Otherwise the types are joined with ",".
                if (!authMethods.isEmpty()) {
                    String broker_AuthMethod = String.join(",", authMethods);
                    log.debug("AuthMethod={}", broker_AuthMethod);
                    impersonationPolicy1.put("Broker_AuthMethod", broker_AuthMethod);
                }
                else {
                    log.warn("No auth methods recorded for this session!");
                }
                if (ctx.isCloudSession()) {
                    String poolGuid = (String) userDesktop.get("objectGUID");
                    // Map.of throws NullPointerException if the dspec id, pool GUID or cloud
                    // session id is null. That exception is reported through the generic launch
                    // failure catch.
                    userDesktop.put("V2SESSIONCTX", Map.of("DSPECID", ctx.getDspecId(),
                    "POOLGUID", poolGuid, "CLOUDSESSIONID", ctx.getCloudSessionId()));
                }
                Map desktopConnectionMap = startSession(launchId.getDn(),
                        impersonationPolicy, gatewayPolicy, userDesktop,
                        launchCtx);
                launchCtx.setDesktopConnectionMap(desktopConnectionMap);
                map = desktopConnectionMap;
            } catch (Exception e) {
                Exception x = e;
                launchCtx.setLaunchException(x);
                throw x;
            }
        } catch (ProtocolUnavailableException e) {
            // Rethrown without a launch failure event
            throw e;
        } catch (AgentCodifiedException e) {
            throw e;
        } catch (AssignedUnavailableException e) {
            reportMachinesLaunchFailure(EventType.BROKER_MACHINE_ASSIGNED_UNAVAILABLE, launchId, e.getAssigned(), e,
                    false, userDesktop);
            throw e;
        } catch (AssignedBusyException e) {
            reportMachinesLaunchFailure(EventType.BROKER_MACHINE_ASSIGNED_BUSY, launchId, e.getAssigned(), e, false,
                    userDesktop);
            throw e;
        } catch (DesktopInMaintenanceException e) {
            reportMachinesLaunchFailure(EventType.BROKER_MACHINE_NOT_READY, launchId, e.getDesktopsInMaintenance(), e,
                    false, userDesktop);
            throw e;
        } catch (NoMatchingProtocolsException e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_PROTOCOL_NOT_SUPPORTED,
                    EventType.BROKER_APPLICATION_PROTOCOL_NOT_SUPPORTED, launchId, e, false, userDesktop);
            throw e;
        } catch (EntraSsoOnlySupportedWithBlastException e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_ENTRA_SSO_PROTOCOL_NOT_SUPPORTED,
                    EventType.BROKER_APPLICATION_ENTRA_SSO_PROTOCOL_NOT_SUPPORTED, launchId, e, false, userDesktop);
            throw e;
        } catch (PoolEmptyException e) {
            reportLaunchFailure(EventType.BROKER_POOL_EMPTY, launchId, e, false, userDesktop);
            throw e;
        } catch (ServersNotRespondingException e) {
            throw e;
        } catch (ServersOverloadedException e) {
            throw e;
        } catch (NoMachineAssignedException e) {
            reportLaunchFailure(EventType.BROKER_POOL_NO_MACHINE_ASSIGNED, launchId, e, false, userDesktop);
            throw e;
        } catch (NoMachineSupportsUnauthenticatedAccessException e) {
            reportLaunchFailure(EventType.BROKER_POOL_NO_UNAUTHENTICATED_ACCESS_SUPPORT, launchId, e, false,
                    userDesktop);
            throw e;
        } catch (LaunchSessionRequestTimeoutException e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_LAUNCH_FAILURE,
                    EventType.BROKER_APPLICATION_LAUNCH_FAILURE, launchId, e, false, userDesktop);
            throw e;
        } catch (BlockedAgentVersionException e) {
            sendLaunchFailureEvent(EventType.BROKER_MACHINE_UNAUTHORIZED_AGENT_VERSION, launchId, null,
                    e.getMachineName(), e, userDesktop);
            throw e;
        } catch (NoServersAvailableException e) {
            throw e;
        } catch (NotEntitledException e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_NOT_ENTITLED,
                    EventType.BROKER_APPLICATION_NOT_ENTITLED, launchId, e, false, userDesktop);
            throw e;
        } catch (InvalidDesktopException e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_LAUNCH_FAILURE,
                    EventType.BROKER_APPLICATION_LAUNCH_FAILURE, launchId, e, true, userDesktop);
            throw e;
        } catch (CoManagerRequiredException e) {
            // This assumes the cause is a TunnelManagerException; the event uses its server id and
            // name.
            TunnelManagerException cause = (TunnelManagerException) e.getCause();
            sendLaunchFailureEvent(EventType.BROKER_POOL_COMANAGER_REQUIRED, launchId, cause.getServerId(),
                    cause.getServerName(), cause, userDesktop);
            throw e;
        } catch (TunnelManagerException e) {
            sendLaunchFailureEvent(EventType.BROKER_MACHINE_CANNOT_CONNECT, launchId, e.getServerId(),
                    e.getServerName(), e, userDesktop);
            throw e;
        } catch (IncompatibleAddressingException e) {
            sendLaunchFailureEvent(EventType.BROKER_MACHINE_CANNOT_CONNECT, launchId, e.getServerId(),
                    e.getServerName(), e, userDesktop);
            throw e;
        } catch (IncompatibleAlgorithmException e) {
            reportLaunchFailure(EventType.AGENT_LAUNCH_FAILED, launchId, e, false, userDesktop);
            throw e;
        } catch (MaxMultiSessionLimitReachedException | MaxIsolatedSessionLimitReachedException e) {
            reportLaunchFailure(EventType.BROKER_APPLICATION_LAUNCH_FAILURE, launchId, e, false, userDesktop);
            throw e;
        } catch (Exception e) {
            reportLaunchFailureForType(EventType.BROKER_DESKTOP_LAUNCH_FAILURE,
                    EventType.BROKER_APPLICATION_LAUNCH_FAILURE, launchId, e, true, userDesktop);
            throw e;
        } finally {
            launchCtx.doLogging();
        }
        return map;
    }

    /**
     * The selector's index and filter come from server configuration. A missing gateway at that
     * index surfaces as IndexOutOfBoundsException, which launchSession handles.
     */
    protected static Gateway selectGateway(PAEContext ctx) {
        ServerConfiguration c = ServerConfiguration.getServerConfiguration();
        GatewaySelector s = c.getGatewaySelector();
        return ctx.getGateway(s.getIndex(), s.getFilter());
    }

    /**
     * DESKTOP picks the desktop event. APPLICATION, POOL and any other type pick the application
     * event.
     */
    private void reportLaunchFailureForType(EventType eventDesktop, EventType eventApplication,
            LaunchId launchId, Exception exception, boolean logStackTrace, Map launchInfo) {
        LaunchId launchId2 = launchId;
        Map launchInfo2 = launchInfo;
        reportLaunchFailure((launchId2.getType() == LaunchId.Type.DESKTOP)
                ? eventDesktop
                : eventApplication,
                launchId2, exception, logStackTrace, launchInfo2);
    }

    /**
     * The flag is passed on as the stack-trace option, with no machine list.
     */
    private void reportLaunchFailure(EventType eventtype, LaunchId launchId, Exception ex, boolean flag,
            Map launchInfo) {
        reportMachinesLaunchFailure(eventtype, launchId, null, ex, flag, launchInfo);
    }

    /**
     * Always logs an error and logs the stack trace only at debug level. It then sends one session
     * event. machineConfig must not be null, since values are read from it.
     */
    void sendLaunchFailureEvent(EventType eventtype, LaunchId launchId, String machineId, String machineName,
            Exception ex, Map machineConfig) {

        log.error("Failed to launch " + launchId.getDn() + " for user " +
                brokerContext.getUserName() + ": " + ex.getMessage());
        if (log.isDebugEnabled())
            log.debug("Exception while launching " + launchId.getDn() + ": ", ex);
        Event e = sessionEventLogger.createSessionEvent(eventtype, brokerContext.getContext());
        String name = Util.nameFromDn(launchId.getDn());
        switch (launchId.getType()) {
            case DESKTOP:
                e.put(EventAttribute.PROP_DESKTOP_ID, name);
                e.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.DESKTOP.toString());
                break;
            // APPLICATION falls through into POOL. Applications therefore get both their id and
            // the APPLICATION session type, and pools get only the session type.
            case APPLICATION:
                e.put(EventAttribute.PROP_APPLICATION_ID, name);
            case POOL:
                e.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
            default:
                break;
        }

        String sgDn;
        // The pool id is added only when the launch map has a serverGroup DN.
        if ((sgDn = (String) machineConfig.get("serverGroup")) != null) {
            e.put(EventAttribute.PROP_POOL_ID, Util.nameFromDn(sgDn));
        }
        e.put(EventAttribute.PROP_MACHINE_ID, machineId);
        e.put(EventAttribute.PROP_MACHINE_NAME, machineName);
        e.put(EventAttribute.PROP_PROTOCOL_ID, getRequestedProtocol(machineConfig, SessionFactory
                .launchMapToSessionType(machineConfig)));
        e.put(EventAttribute.PROP_POOL_GUID, machineConfig.get("objectGUID"));
        sessionEventLogger.send(e);
    }
}
