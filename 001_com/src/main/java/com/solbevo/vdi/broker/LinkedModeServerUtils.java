/*
 * Handles the broker side of linked-mode VIPA calls. It builds a user's PAEContext on a request,
 * launches connections and shadow sessions, and queries, disconnects, kills or otherwise acts on
 * sessions. It also reports the current pod's endpoint health and reads or writes user preferences
 * per entitlement or globally. Most operations build a LinkedModeDesktopsHandler from the request
 * through createDesktopsHandler; the session-ID operations look up the RemoteSession directly with
 * LinkedModeUtils.findSessionById. Progress is written to the reply's crumbs only when crumbs are
 * enabled. Failures are rethrown as checked exceptions through SneakyThrows, or turned into false
 * or empty results. updateUserInfoFromContext and disconnectSessionsByCapId read the PAEContext
 * already stored on the request, so createAndRegisterContext has to run on that request first.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.util.LinkedModeRemoteConnectionProcessor;
import com.solbevo.vdi.broker.util.PollState;
import com.solbevo.vdi.broker.util.SamlCache;
import com.solbevo.vdi.broker.util.SamlSession;
import com.solbevo.vdi.broker.util.SessionUtil;
import com.solbevo.vdi.broker.xml.Result;
import com.solbevo.vdi.common.saml.BrokerCredentialProvider;
import com.solbevo.vdi.common.saml.SamlException;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUserInfo;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor.CBStatus;
import com.solbevo.vdi.coreadmin.monitor.ViewMonitor;
import com.solbevo.vdi.desktoptracker.DesktopOperationUtil;
import com.solbevo.vdi.linkedmode.ILinkedModeServerUtils;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils.EndpointState;
import com.solbevo.vdi.linkedmode.LinkedModeLaunchContext;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementManager;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.PodEndpoint;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaServer;
import com.solbevo.vdi.linkedmode.vipa.messages.DisconnectSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetPodHealthVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetShadowSessionsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetUserInfoVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetUserInfoVipaReply.UserInfo;
import com.solbevo.vdi.linkedmode.vipa.messages.HelpdeskOperationVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.KillSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.LaunchShadowSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.LockSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.PingEndpointVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.QuerySessionsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.ResetSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SendMessageVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsBlobVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.UnlockSessionVipaReply;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.ProfileAndContextService;
import com.solbevo.vdi.ob.broker.ProfileAndContextServiceFactory;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.sessionclientapi.RdsLicenseInfo;
import com.solbevo.vdi.sessionclientapi.RemoteSession;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.PortalContext;
import net.calvero.portal.TunnelManager;
import net.calvero.portal.filters.CalveroAuthFilter;

import org.apache.commons.lang3.StringUtils;

public class LinkedModeServerUtils implements ILinkedModeServerUtils {

    /**
     * Shared by every method and the nested matchers; messages carry the "LMV:" prefix so
     * linked-mode entries can be told apart in the broker log.
     */
    private static Logger logger = Logger.getLogger(LinkedModeServerUtils.class);

    /**
     * Supplies the broker's credentials to SamlUtil when a SAML artifact is redeemed in
     * getAttributeValuesFromArtifact; it is per instance, but only the single shared instance
     * below exists through getInstance.
     */
    private final BrokerCredentialProvider credentialProvider = new BrokerCredentialProvider();
    /**
     * Created eagerly during class initialisation, before the static block below assigns
     * globalPropertiesUtil, so the constructor must not touch that field or it would see null.
     */
    private static LinkedModeServerUtils instance = new LinkedModeServerUtils();

    public static LinkedModeServerUtils getInstance() {
        return LinkedModeServerUtils.instance;
    }

    /**
     * Backs getTimeout and the two site-redirection flags; read once when the class loads, so all
     * callers share the same helper.
     */
    private static LinkedModeDataUtil.GlobalPropertiesUtil globalPropertiesUtil;

    static {
        globalPropertiesUtil = LinkedModeDataUtil.GlobalPropertiesUtil.getInstance();
    }

    /**
     * Resolves the user's SID to account details and group SIDs, then hands off to the
     * six-argument overload. Returns null if the account lookup fails or if both group lookups are
     * unusable. The SID passed on comes from the resolved user info rather than the argument.
     */
    @Override
    public HttpServletRequest createAndRegisterContext(final String userSid, final HttpServletRequest request, final String encPassword) {
        String[] tempTokenGroups = null;
        final Set<String> groups = new HashSet<String>();
        WinAuthUserInfo userInfo;
        try {
            userInfo = WinAuthUtils.getUserInformationFromSid(userSid);
        } catch (final WinAuthException ex) {
            LinkedModeServerUtils.logger.error("LMV: Failed to get user info: {}", ex.getMessage());
            LinkedModeServerUtils.logger.debug("LMV: Failed to get user info", ex);
            return null;
        }

        // "use-token-groups" defaults to true, so the token-group lookup runs unless configuration
        // turns it off.
        final boolean useTokenGroups = CommonConfiguration.getCommonConfiguration().getBoolNvp("use-token-groups", true);
        // gets the token group for the user
        if (useTokenGroups) {
            try {
                final Long startTime = System.currentTimeMillis();
                // A failure here is only logged; tempTokenGroups stays null so the
                // entitlement-group lookup below becomes the fallback.
                tempTokenGroups = WinAuthUtils.getUserTokenGroups(userSid, userInfo.getLogonUpn(), true);
                if (logger.isTraceEnabled()) {
                    final Long endTime = System.currentTimeMillis();
                    logger.trace("Time taken for userTokenGroups: {}", (endTime - startTime));
                }
            } catch (final WinAuthException ex1) {
                LinkedModeServerUtils.logger.error("LMV: Failed to get userTokengroups: " + ex1);
                LinkedModeServerUtils.logger.debug("LMV: Failed to get userTokengroups", ex1);
            }
        }

        // Reached when token groups are disabled or their lookup failed. Unlike the first lookup,
        // a failure here aborts the whole context creation with null.
        if (tempTokenGroups == null) {
            try {
                final Long startTime = System.currentTimeMillis();
                tempTokenGroups = WinAuthUtils.getEntitlementGroups(userSid, true);
                if (logger.isTraceEnabled()) {
                    final Long endTime = System.currentTimeMillis();
                    logger.trace("Time taken for entitlementGroups: {}", (endTime - startTime));
                }
            } catch (final WinAuthException ex2) {
                LinkedModeServerUtils.logger.error("LMV: Failed to get entitlementGroups: {}", ex2);
                LinkedModeServerUtils.logger.debug("LMV: Failed to get entitlementGroups", ex2);
                return null;
            }
        }

        // adding all token groups to the groups set
        if (tempTokenGroups != null) {
            for (final String s : tempTokenGroups) {
                groups.add(s);
            }
        } else {
            groups.add(userSid);
        }
        return this.createAndRegisterContext(userInfo.getSid(), userInfo.getUserName(), userInfo.getDomainName(), groups, request, encPassword);
    }

    /**
     * Builds a PAEContext from explicit identity data, lets the profile service enrich it, stores
     * it on the request and registers it with the auth filter. Returns the same request object, or
     * null only when the service fails with a NamingException.
     */
    @Override
    public HttpServletRequest createAndRegisterContext(final String userSid, final String userName, final String userDomain, final Set<String> groups, final HttpServletRequest request, final String encPassword) {
        PAEContext profileAndContext = new PAEContext(userName);
        profileAndContext.setUserDN(null);
        profileAndContext.setUsersSIDs(groups);
        profileAndContext.setUserSID(userSid);
        profileAndContext.setDomain(userDomain);
        try {
            ProfileAndContextService profileAndContextService = ProfileAndContextServiceFactory.getService();
            // The service returns the context to use from here on; the locally built object is
            // replaced by its result.
            profileAndContext = profileAndContextService.loadProfileAndContext(profileAndContext);
        } catch (NamingException namingException) {
            logger.error("LMV: Naming exception getting profile and context: " + namingException);
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Naming exception", namingException);
            }
            return null;
        } catch (Exception exception) {
            logger.error("LMV: Unknown exception getting profile and context: " + exception);
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Unknown exception", exception);
            }
        }
        // Storing happens before the flag and password are set; those later setters act on the
        // same object, so the stored context sees them too.
        profileAndContext.storeInRequest(request);

        // Contexts built here always start as not certificate-authenticated;
        // updateUserInfoFromContext is where that flag can become true.
        profileAndContext.setCertAuthenticated(false);
        // A null encrypted password leaves whatever the loaded context already holds instead of
        // clearing it.
        if (encPassword != null) {
            profileAndContext.setEncPassword(encPassword);
        }

        CalveroAuthFilter.registerContext(profileAndContext, request);
        PortalContext.fromRequest(request);

        return request;
    }

    /**
     * Only acts on a change of state: enabling a running server or disabling a stopped one returns
     * without calling startup or stop, so repeated configuration events are harmless.
     */
    public static void setVipaServerEnabled(final boolean vipaServerEnabled) {
        final IVipaServer vipaServer = VipaServer.getInstance();
        if (vipaServerEnabled) {
            if (vipaServer.isServerStarted()) {
                return;
            }
            LinkedModeServerUtils.logger.debug("LMV: Starting Vipa server due to configuration change");
            vipaServer.startup();
        } else {
            if (!vipaServer.isServerStarted()) {
                return;
            }
            LinkedModeServerUtils.logger.debug("LMV: Stopping Vipa server due to configuration change");
            vipaServer.stop();
        }
    }

    /**
     * Wraps any construction failure in a plain Exception with a fixed message; the original cause
     * is only logged. SneakyThrows lets this checked exception leave methods that do not declare
     * it, so every caller can fail with it.
     */
    @SneakyThrows
    private static LinkedModeDesktopsHandler createDesktopsHandler(final HttpServletRequest request, final LinkedModeLaunchContext launchContext) {
        try {
            return new LinkedModeDesktopsHandler(request, launchContext);
        } catch (final Exception e) {
            LinkedModeServerUtils.logger.error("LMV: Failed to create desktops handler: " + e);
            if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                LinkedModeServerUtils.logger.debug("LMV: Desktops handler creation error", e);
            }
            throw new Exception("Desktops handler creation error");
        }
    }

    /**
     * Launches a connection for a linked-mode request. The request's session is primed, a desktops
     * handler is configured from the launch context, and LinkedModeRemoteConnectionProcessor does
     * the brokering. Its result and the chosen license info are copied into the launch context's
     * reply. The connection map is returned after protocol redirection with the flag false;
     * launchShadowSession passes true.
     */
    @SneakyThrows
    @Override
    public Map getConnection(final HttpServletRequest request, final LinkedModeLaunchContext launchContext, final GlobalEntitlement.Scope scope) {

        // Both markers are set on the request before the handler is built from it, so they are in
        // place for the handler and processor created below.
        request.setAttribute("ClientTunnelRequestCapless", Boolean.TRUE);
        request.setAttribute("ClientTunnelRequestMultiAware", Boolean.TRUE);
        // update the tunnel type as well as the security server
        final TunnelManager tunnelManager = new TunnelManager(launchContext.getSecurityGatewayId());
        request.getSession(true).setAttribute("net.calvero.TunnelManager", tunnelManager);
        request.getSession(true).setAttribute(CalveroAuthFilter.clientSupportedXmlApiFeaturesKey, launchContext.getClientFeatures());

        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, launchContext);
        logger.trace("Received launch session timeout: {} ", launchContext.getClientLaunchRemainingTime());
        handler.setBrokeringEndpointId(launchContext.getBrokeringEndpointId());
        handler.setLMVBrokeringSession(true);
        handler.setCertSsoAuthenticatorSource(launchContext.getCertSsoAuthenticatorSource());
        handler.setPasswordAvailable(launchContext.isPasswordAvailable());
        handler.setGatewayInfoFromLaunchContext(launchContext);
        handler.setAuthInfoFromLaunchContext(launchContext);

        // The incoming license info is set on the handler first. The block below may replace it
        // with the local copy; when incoming info is null the handler keeps null.
        RdsLicenseInfo opsPodLicenseInfo = launchContext.getLicenseInfo();
        handler.setRdsLicenseInfo(opsPodLicenseInfo);
        if (opsPodLicenseInfo == null) {
            logger.debug("LMV: No license info set on incoming VIPA launch request");
        } else if (opsPodLicenseInfo.licenseUpdateTime != null) {
            // load the local license info and use it if it was updated more recently
            RdsLicenseInfo localLicenseInfo = new RdsLicenseInfo();
            localLicenseInfo.initialize(opsPodLicenseInfo.clientID, opsPodLicenseInfo.clientStore.toString(), null);
            String localLicenseString = localLicenseInfo.getLicense();
            // The local license wins only if its license string is not blank and its update time
            // exists and is strictly later. Example: incoming updated at T1 and local at T2 after
            // T1 with a non-empty license, so local is used. Equal times keep the incoming one.
            if (StringUtils.isNotBlank(localLicenseString) && localLicenseInfo.licenseUpdateTime != null && localLicenseInfo.licenseUpdateTime.after(opsPodLicenseInfo.licenseUpdateTime)) {
                // The license text read from the local store is copied into licenseData so the
                // replacement object carries it.
                localLicenseInfo.licenseData = localLicenseString;
                // The launch context is updated as well as the handler, because the reply below
                // takes its license info from the launch context.
                launchContext.setLicenseInfo(localLicenseInfo);
                handler.setRdsLicenseInfo(localLicenseInfo);
            }
        }

        final LinkedModeRemoteConnectionProcessor connectionProcessor = LinkedModeRemoteConnectionProcessor.create(handler, launchContext, scope);
        connectionProcessor.process(request);
        // Result and license are written to the reply after process() so they reflect this run,
        // including any local license chosen above.
        launchContext.getReply().setResult(connectionProcessor.getResult());
        launchContext.getReply().setLicenseInfo(launchContext.getLicenseInfo());

        final Map connection = connectionProcessor.getConnection();
        return ProtocolRedirectionUtils.applyProtocolRedirection(handler, launchContext.getUserSid(), connection, false);
    }

    /**
     * Collects the user's info into the given reply and returns reply.getUserInfo(), so the return
     * value is whatever collectUserInfoByScope placed there. The machine DNS name reaches the
     * handler only through a new launch context.
     */
    @Override
    @SneakyThrows
    public UserInfo getUserInfo(final HttpServletRequest request, final String entitlementId, final boolean includePendingResets, final boolean includePendingDeletes, final GlobalEntitlement.Scope scope,
            final GetUserInfoVipaReply reply, final String machineDnsName) {
        final LinkedModeLaunchContext launchContext = new LinkedModeLaunchContext();
        launchContext.setMachineDnsName(machineDnsName);
        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, launchContext);

        // With an entitlement ID, it must exist and the user's SIDs must be entitled, otherwise an
        // Exception is thrown before anything is collected.
        if (entitlementId != null) {
            if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                LinkedModeServerUtils.logger.debug("LMV: Getting user info for GE " + entitlementId);
            }
            GlobalEntitlement entitlement = (new GlobalEntitlementManager()).getGlobalEntitlement(entitlementId);
            if (entitlement == null) {
                if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                    LinkedModeServerUtils.logger.debug("LMV: Invalid entitlementId " + entitlementId);
                }
                throw new Exception("Invalid Global Entitlement ID");
            }
            if (!entitlement.isUserEntitled(handler.getUsersSIDs())) {
                if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                    LinkedModeServerUtils.logger.debug("LMV: User not entitled to Global Entitlement with ID " + entitlementId);
                }
                throw new Exception("User not entitled");
            }
            handler.collectUserInfoByScope(entitlement, includePendingResets, includePendingDeletes, scope, reply);
        } else {
            // Without an entitlement ID, info is collected across the scope with a null
            // entitlement; the debug messages cover only SITE and LOCAL, and other scopes are
            // still collected silently.
            if (logger.isDebugEnabled()) {
                if (GlobalEntitlement.Scope.SITE == scope) {
                    logger.debug("LMV: Entitlement ID not provided so getting user info from all the pods belonging to current site");
                } else if (GlobalEntitlement.Scope.LOCAL == scope) {
                    logger.debug("LMV: Entitlement ID not provided so getting user info from the current pod");
                }
            }
            handler.collectUserInfoByScope(null, includePendingResets, includePendingDeletes, scope, reply);
        }
        return reply.getUserInfo();

    }

    /**
     * Delegates to a new LinkedModeUtils for each call; the request is not used. The two false
     * flags and the trailing null are what set it apart from querySessionsForMonitoring.
     */
    @Override
    public Map querySessions(final HttpServletRequest request, final String userSid, final GlobalEntitlement.Scope scope, final String clientIpAddress, final String serverDnsName, final String serverDn,
            final String deviceDomainController, final String deviceName, final String domainName, final boolean excludeStopped, final QuerySessionsVipaReply reply) {
        final LinkedModeUtils lmvUtil = new LinkedModeUtils();
        return lmvUtil.collectSessions(userSid, scope, clientIpAddress, serverDnsName, serverDn, deviceDomainController, deviceName, domainName, excludeStopped, false, false, reply, null);
    }

    /**
     * Same collection with no user SID and no filters, so nothing narrows the search by user,
     * client, server or domain; the flag pair is (false, true) instead of the (false, false) used
     * by querySessions.
     */
    @Override
    public Map querySessionsForMonitoring(final HttpServletRequest request, final GlobalEntitlement.Scope scope, final QuerySessionsVipaReply reply) {
        final LinkedModeUtils lmvUtil = new LinkedModeUtils();
        return lmvUtil.collectSessions(null, scope, null, null, null, null, null, null, false, false, true, reply, null);
    }

    @Override
    public Map getAttributeValuesFromArtifact(final String artifact, final Map supportedSamlAttributes) {
        // On a SamlException the immutable empty map is returned, so callers must not try to add
        // to the result. Other exceptions are not caught and propagate.
        Map attributeValues = Collections.emptyMap();

        try {
            attributeValues = SamlUtil.getAttributeValuesByNamesFromArtifact(artifact, supportedSamlAttributes, this.credentialProvider);
        } catch (final SamlException ex) {
            LinkedModeServerUtils.logger.error("Unable to redeem the SAML artifact and get attributes");
        }

        return attributeValues;
    }

    /**
     * Returns false when no unlock session exists for the SAML ID. While the session has no poll
     * state yet, "status" is set to null and the session is kept, so the caller can poll again.
     * Once a poll state exists, its status and any error details are copied and the session is
     * removed. A later call for the same ID then returns false.
     */
    @Override
    public boolean getSamlUnlockPollState(final String samlId, final Map unlockResultMap) {
        final SamlSession unlockSession = SamlCache.getInstance().getUnlockSession(samlId);
        if (unlockSession == null) {
            return false;
        }
        final PollState poll = unlockSession.getPollState();
        if (poll == null) {
            unlockResultMap.put("status", null);
        } else {
            // Enum names, not the enums themselves, go into the map; errorCode and errorMessage
            // are added only when present, so their absence means no error was recorded.
            unlockResultMap.put("status", poll.getStatus().name());
            if (poll.getErrorCode() != null) {
                unlockResultMap.put("errorCode", poll.getErrorCode().name());
            }
            if (poll.getErrorMessage() != null) {
                unlockResultMap.put("errorMessage", poll.getErrorMessage());
            }
            SamlCache.getInstance().removeUnlockSession(samlId);
        }
        return true;
    }

    /**
     * Always returns true: being able to run this method is the answer to the ping.
     */
    @Override
    public boolean pingEndpoint(final HttpServletRequest request, final PingEndpointVipaReply reply) {
        if (reply.getCrumbs().isEnabled()) {
            reply.getCrumbs().add("pingEndpoint returns true");
        }

        return true;
    }

    /**
     * Builds a map for the current pod with "health" (endpoint ID to ONLINE or OFFLINE),
     * "partitionMigrationData" (endpoint ID to the broker's data) and, when found,
     * "globalSchemaMasterEndPoint". If the current pod cannot be read, the map comes back empty,
     * with none of these keys.
     */
    @Override
    public Map getPodHealth(final HttpServletRequest request, final GetPodHealthVipaReply reply) {
        final Map podHealthMap = new HashMap();
        final Map endpointHealthMap = new HashMap();
        final Map partitionMigrationDataMap = new HashMap();
        final TopologyManager tm = new TopologyManager();
        Pod currentPod;

        try {
            currentPod = tm.getCurrentPod();
        } catch (final Exception ex) {
            if (reply.getCrumbs().isEnabled()) {
                reply.getCrumbs().add("Failed getting health as unable to obtain data for this pod from LDAP");
            }
            return podHealthMap;
        }

        final List<PodEndpoint> podEndpoints = currentPod.getEndpoints();

        if (reply.getCrumbs().isEnabled()) {
            reply.getCrumbs().add("Getting health for pod " + currentPod.getFriendlyNameOrId());
        }

        final ViewMonitor viewMonitor = ViewMonitor.getViewMonitor();
        final List<String> cbMonitorKeys = viewMonitor.getCBMonitorIdentities();
        // Each local broker monitor is matched to the pod's endpoint by name, ignoring case; for
        // example a monitor named "cb1" matches an endpoint with cn "CB1". Monitors without a
        // match are warned about and left out of both maps.
        for (final String monitor : cbMonitorKeys) {
            final CBMonitor cbmon = viewMonitor.getCBMonitor(monitor);
            final String cn = cbmon.getName();
            PodEndpoint endpoint = null;
            for (final PodEndpoint podEndpoint : podEndpoints) {
                if (podEndpoint.getCn().equalsIgnoreCase(cn)) {
                    endpoint = podEndpoint;
                    break;
                }
            }
            if (endpoint == null) {
                LinkedModeServerUtils.logger.warn("LMV: Mismatching Global/Local Pod endpoints. Unable to find PodEndpoint for broker " + cn);
                if (reply.getCrumbs().isEnabled()) {
                    reply.getCrumbs().add("Pod '" + currentPod.getFriendlyNameOrId() + "' has health status for unknown Pod endpoint '" + cn + "'");
                }
            } else {
                final List<CBStatus> status = cbmon.getStatusInfo();
                EndpointState endpointState = EndpointState.OFFLINE;
                // ONLINE if OK appears anywhere in the status list. An empty list, or one holding
                // only other statuses, gives OFFLINE.
                if (status.contains(CBStatus.OK)) {
                    endpointState = EndpointState.ONLINE;
                } else {
                    if (logger.isTraceEnabled() && status.size() > 0) {
                        CBStatus val = status.get(0);
                        logger.trace("status for broker {} is {}", monitor, val);
                    }
                }
                endpointHealthMap.put(endpoint.getId(), endpointState);
                partitionMigrationDataMap.put(endpoint.getId(), cbmon.getBrokerPartitionMigrationData());
                if (reply.getCrumbs().isEnabled()) {
                    reply.getCrumbs().add("Health state for PodEndpoint " + endpoint.getCn() + " is: " + endpointState.toString());
                }

                // If more than one monitor reports itself as schema master, the last one seen
                // overwrites the earlier entry.
                if (cbmon.isGlobalSchemaMaster()) {
                    podHealthMap.put("globalSchemaMasterEndPoint", endpoint.getId());
                }
            }
        }
        // Added after the loop, so both keys are present even when no monitor matched and the
        // inner maps are empty.
        podHealthMap.put("health", endpointHealthMap);
        podHealthMap.put("partitionMigrationData", partitionMigrationDataMap);
        return podHealthMap;
    }

    /**
     * Kills or logs off a session. With no PAEContext on the request, the session is found by ID
     * and acted on directly. With a context, the desktops handler ends the session on the user's
     * behalf. A missing session is recorded in the crumbs, then the NoSuchSessionException is
     * rethrown, so true means the request was issued.
     */
    @SneakyThrows
    @Override
    public boolean killSession(final HttpServletRequest request, final String sessionId, final boolean force, final KillSessionVipaReply reply) {
        final PAEContext context = PAEContext.fromRequest(request);
        if (context == null) {
            RemoteSession session;
            try {
                session = LinkedModeUtils.findSessionById(sessionId);
                // force selects killSession, which first fills in the session's user SID if it has
                // none. Otherwise a logoff is requested.
                if (force == true) {
                    Utils.setUserSidIfMissing(session);
                    session.killSession();
                } else {
                    session.logoutSession();
                }
            } catch (final NoSuchSessionException ex) {
                if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                    LinkedModeServerUtils.logger.debug("Cannot issue kill session request. Unable to find session with ID " + sessionId);
                }
                reply.getCrumbs().add("Cannot issue kill session request. Unable to find session with ID " + sessionId);
                throw ex;
            }
        } else {
            final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
            try {
                handler.endSession(sessionId, force);
            } catch (NoSuchSessionException ex2) {
                if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                    LinkedModeServerUtils.logger.debug("Cannot issue kill session request. Unable to find session with ID " + sessionId);
                }
                reply.getCrumbs().add("Cannot issue kill session request. Unable to find session with ID " + sessionId);
                throw ex2;
            }
        }
        if (reply.getCrumbs().isEnabled()) {
            reply.getCrumbs().add("Successfully issued kill session request");
        }

        return true;
    }

    /**
     * Finds the session by ID, fills in its user SID if absent, and disconnects it with the given
     * reason. A missing session is rethrown as NoSuchSessionException after the crumbs note it.
     * True means the request was issued.
     */
    @SneakyThrows
    @Override
    public boolean disconnectSessionBySessionId(final HttpServletRequest request, final String sessionId, final RemoteSession.SessionDisconnectReason disconnectReason, final DisconnectSessionVipaReply reply) {
        RemoteSession session;
        try {
            session = LinkedModeUtils.findSessionById(sessionId);
            Utils.setUserSidIfMissing(session);
            session.disconnectSession(disconnectReason);
        } catch (final NoSuchSessionException ex) {
            if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                LinkedModeServerUtils.logger.debug("Cannot issue disconnect session request. Unable to find session with ID " + sessionId);
            }
            if (reply.getCrumbs().isEnabled()) {
                reply.getCrumbs().add("Cannot issue disconnect session request. Unable to find session with ID " + sessionId);
            }
            throw ex;
        }

        if (reply.getCrumbs().isEnabled()) {
            reply.getCrumbs().add("Successfully issued disconnect session request");
        }

        return true;
    }

    @Override
    public int disconnectSessionsByCapId(final HttpServletRequest request, final String capId, final RemoteSession.SessionDisconnectReason disconnectReason, boolean disconnectChildSessions,
            final DisconnectSessionVipaReply reply) {
        // The cap ID is written both to the HTTP session and to the PAEContext before matching.
        // This needs a context already registered on the request.
        request.getSession(true).setAttribute("capID", capId);
        final PAEContext context = PAEContext.fromRequest(request);
        context.setCapId(capId);
        SessionUtil.SessionMatcher sessionMatcher;
        // The matcher type is chosen here, and the same flag is passed to disconnectSessions,
        // where it decides which sessions are searched.
        if (disconnectChildSessions) {
            sessionMatcher = new CapIdWithChildSessionsMatcher(capId);
        } else {
            sessionMatcher = new CapIdSessionMatcher(capId);
        }
        // Returns how many sessions were disconnected; zero when nothing matched.
        final int disconnectSessionCount = SessionUtil.disconnectSessions(context, disconnectReason, sessionMatcher, disconnectChildSessions);

        if (reply.getCrumbs().isEnabled()) {
            reply.getCrumbs()
                 .add(String.format("Successfully issued disconnect session for capId : %s Count of disconnected sessions : %s", Redact.render(capId), disconnectSessionCount));
        }

        return disconnectSessionCount;
    }
    
    /**
     * Runs a desktop operation in one of two ways. With a non-blank session ID, the operation
     * targets that session's server DN. Otherwise a non-blank entitlement ID must name an
     * existing, dedicated entitlement, and the handler runs the operation on the user's local
     * desktop for it. Missing parameters, unknown or floating entitlements and failed operations
     * all throw.
     */
    @Override
    @SneakyThrows
    public boolean sessionOperation(final HttpServletRequest request, final String sessionId, final String entitlementId, final DesktopOperationType desktopOperation, final ResetSessionVipaReply reply) {
        if (StringUtils.isNotBlank(sessionId)) {
            RemoteSession session;
            try {
                session = LinkedModeUtils.findSessionById(sessionId);
                DesktopOperationUtil.executeOperation(desktopOperation, session.getServerDn());
                if (reply.getCrumbs().isEnabled()) {
                    reply.getCrumbs().add("Successfully issued " + desktopOperation + " session request");
                }
            } catch (final NoSuchSessionException ex) {
                if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                    LinkedModeServerUtils.logger.debug("Cannot issue " + desktopOperation + " session request. Unable to find session with ID " + sessionId);
                }
                if (reply.getCrumbs().isEnabled()) {
                    reply.getCrumbs().add("Cannot issue " + desktopOperation + " session request. Unable to find session with ID " + sessionId);
                }
                throw new NoSuchSessionException();
            } catch (final Exception e) {
                if (reply.getCrumbs().isEnabled()) {
                    reply.getCrumbs().add("Unable to issue " + desktopOperation + " session request");
                }
                throw e;
            }
        } else {
            if (StringUtils.isBlank(entitlementId)) {
                if (reply.getCrumbs().isEnabled()) {
                    reply.getCrumbs().add("Must specify either sessionId or entitlementId to " + desktopOperation + " a session");
                }
                throw new Exception("Invalid session parameters");
            }
            final GlobalEntitlement entitlement = new GlobalEntitlementManager().getGlobalEntitlement(entitlementId);
            if (entitlement == null) {
                if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                    LinkedModeServerUtils.logger.debug("LMV: Invalid entitlementId " + entitlementId);
                }
                throw new Exception("Invalid Global Entitlement ID");
            }
            // Floating entitlements are rejected because this path needs a dedicated desktop to
            // act on.
            if (entitlement.isFloating()) {
                if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                    LinkedModeServerUtils.logger.debug("LMV: Entitlement " + entitlement.getFriendlyName() + " isn't dedicated");
                }
                throw new Exception("Entitlement " + entitlement.getFriendlyName() + " isn't dedicated");
            }
            try {
                final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
                handler.performOperationOnLocalDesktop(entitlement, desktopOperation);
                if (reply.getCrumbs().isEnabled()) {
                    reply.getCrumbs().add("Successfully issued " + desktopOperation + " desktop request");
                }
            } catch (final Exception e) {
                if (reply.getCrumbs().isEnabled()) {
                    reply.getCrumbs().add("Unable to issue " + desktopOperation + " desktop request");
                }
                throw e;
            }
        }
        return true;
    }

    /**
     * Returns the handler's unlock result. Any exception from unlockSession2 becomes false, with a
     * crumb, instead of propagating. A failure to build the handler happens outside the try and
     * still throws.
     */
    @Override
    public boolean unlockSession(final HttpServletRequest request, final Map params, final UnlockSessionVipaReply reply) {
        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
        boolean isUnlocked;
        try {
            isUnlocked = handler.unlockSession2(params);
            if (reply.getCrumbs().isEnabled()) {
                reply.getCrumbs().add("Successfully issued unlock session request");
            }
        } catch (final Exception ex) {
            isUnlocked = false;
            if (reply.getCrumbs().isEnabled()) {
                reply.getCrumbs().add("Unable to issue unlock session request");
            }
        }
        return isUnlocked;
    }

    /**
     * Finds the session by ID and sends it the message with the icon type's name. A missing
     * session is rethrown after logging and crumbs. True means the message was handed to the
     * session.
     */
    @SneakyThrows
    @Override
    public boolean sendMessage(final HttpServletRequest request, final String sessionId, final String notificationMessage, final ILinkedModeUtils.IconType iconType, final SendMessageVipaReply reply) {

        RemoteSession session;
        try {
            session = LinkedModeUtils.findSessionById(sessionId);
            session.sendMessage(notificationMessage, iconType.getName());
        } catch (final NoSuchSessionException ex) {
            if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                LinkedModeServerUtils.logger.debug("Cannot issue send message request. Unable to find session with ID " + sessionId);
            }
            if (reply.getCrumbs().isEnabled()) {
                reply.getCrumbs().add("Cannot issue send message request. Unable to find session with ID " + sessionId);
            }
            throw ex;
        }

        if (reply.getCrumbs().isEnabled()) {
            reply.getCrumbs().add("Successfully issued send message request");
        }

        return true;
    }

    /**
     * Validates the entitlement, then stores the name/value settings for it across the scope. The
     * blob argument is null, which sets this apart from setUserDesktopBlobPreferences.
     */
    @Override
    @SneakyThrows
    public boolean setUserDesktopPreferences(final HttpServletRequest request, final String entitlementId, final List settings, final GlobalEntitlement.Scope scope, final SetUserSettingsVipaReply reply) {
        final GlobalEntitlement entitlement = new GlobalEntitlementManager().getGlobalEntitlement(entitlementId);
        if (entitlement == null) {
            if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                LinkedModeServerUtils.logger.debug("LMV: Invalid entitlementId " + entitlementId);
            }
            throw new Exception("Invalid Global Entitlement ID");
        }
        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
        handler.setUserSettingsForScope(entitlement, toNameValuePairs(settings), null, scope, reply);
        return true;
    }

    /**
     * Same validation as the list version, but passes the compressed blob and a null settings list
     * to the handler.
     */
    @Override
    @SneakyThrows
    public boolean setUserDesktopBlobPreferences(final HttpServletRequest request, final String entitlementId, final String compressedSettings, final GlobalEntitlement.Scope scope,
            final SetUserSettingsBlobVipaReply reply) {
        final GlobalEntitlement entitlement = new GlobalEntitlementManager().getGlobalEntitlement(entitlementId);
        if (entitlement == null) {
            if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                LinkedModeServerUtils.logger.debug("LMV: Invalid entitlementId " + entitlementId);
            }
            throw new Exception("Invalid Global Entitlement ID");
        }
        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
        handler.setUserSettingsForScope(entitlement, null, compressedSettings, scope, reply);
        return true;
    }

    /**
     * Global preferences use a null entitlement, so the settings are not tied to any one
     * entitlement.
     */
    @Override
    public boolean setUserGlobalPreferences(final HttpServletRequest request, final List settings, final GlobalEntitlement.Scope scope, final SetUserSettingsVipaReply reply) {
        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
        handler.setUserSettingsForScope(null, toNameValuePairs(settings), null, scope, reply);
        return true;
    }

    /**
     * Blob form of setUserGlobalPreferences: null entitlement and null list, compressed settings
     * only.
     */
    @Override
    public boolean setUserGlobalBlobPreferences(final HttpServletRequest request, final String compressedSettings, final GlobalEntitlement.Scope scope, final SetUserSettingsBlobVipaReply reply) {
        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
        handler.setUserSettingsForScope(null, null, compressedSettings, scope, reply);
        return true;
    }

    /**
     * Converts each SetUserSettingsVipaRequest.Setting into a NameValuePair, keeping order. A null
     * or empty input gives an empty list, never null. Any element of another type fails the cast
     * with ClassCastException.
     */
    private static List toNameValuePairs(final List settings)
    {
        final List nvps = new ArrayList();
        if (settings != null && !settings.isEmpty()) {
            for (final Object setto : settings) {
                final SetUserSettingsVipaRequest.Setting setting = (SetUserSettingsVipaRequest.Setting) setto;
                nvps.add(new NameValuePair(setting.name, setting.value));
            }
            return nvps;
        }
        return nvps;
    }

    /**
     * Returns a map from entitlement ID to the local intersection settings. Entitlements with null
     * settings get no entry, so the map can be empty. With a null entitlement ID, every
     * entitlement of the user is included.
     */
    @Override
    public Map getUserDesktopPreferences(final HttpServletRequest request, final String entitlementId, final GetUserInfoVipaReply reply) {
        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
        final List<GlobalEntitlement> entitlements = resolveEntitlements(entitlementId, handler);
        final Map settings = new HashMap();
        for (final GlobalEntitlement entitlement : entitlements) {
            final List entitlementSettings = handler.getIntersectionSettings(entitlement);
            if (entitlementSettings != null) {
                settings.put(entitlement.getId(), entitlementSettings);
            }
            if (reply.getCrumbs().isEnabled()) {
                if (entitlementSettings != null) {
                    reply.getCrumbs().add("Found local desktop preferences for entitlement: " + entitlement.getFriendlyName());
                } else {
                    reply.getCrumbs().add("No local desktop preferences for entitlement: " + entitlement.getFriendlyName());
                }
            }
        }
        return settings;
    }

    /**
     * Same shape as getUserDesktopPreferences, but each value is the compressed blob string;
     * entitlements without a blob are left out.
     */
    @Override
    public Map getUserEntitlementBlobPreferences(final HttpServletRequest request, final String entitlementId, final GetUserInfoVipaReply reply) {
        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
        final List<GlobalEntitlement> entitlements = resolveEntitlements(entitlementId, handler);
        final Map compressedSettings = new HashMap();
        for (final GlobalEntitlement entitlement : entitlements) {
            final String blob = handler.getIntersectionBlob(entitlement);
            if (blob != null) {
                compressedSettings.put(entitlement.getId(), blob);
            }
            if (reply.getCrumbs().isEnabled()) {
                if (blob != null) {
                    reply.getCrumbs().add("Found local entitlement preferences blob for: " + entitlement.getFriendlyName());
                } else {
                    reply.getCrumbs().add("No local entitlement preferences blob for: " + entitlement.getFriendlyName());
                }
            }
        }
        return compressedSettings;
    }

    /**
     * A non-null ID yields a one-element list or throws if the ID is unknown. A null ID yields all
     * entitlements matching the user's SIDs, which may be an empty list.
     */
    @SneakyThrows
    private static List<GlobalEntitlement> resolveEntitlements(final String entitlementId, final LinkedModeDesktopsHandler handler) {
        final GlobalEntitlementManager entitlementManager = new GlobalEntitlementManager();
        List<GlobalEntitlement> entitlements = new ArrayList<GlobalEntitlement>();

        if (entitlementId != null) {

            final GlobalEntitlement entitlement = entitlementManager.getGlobalEntitlement(entitlementId);
            if (entitlement == null) {
                if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                    LinkedModeServerUtils.logger.debug("LMV: Invalid entitlementId " + entitlementId);
                }
                throw new Exception("Invalid Global Entitlement ID");
            }
            entitlements.add(entitlement);
        } else {
            entitlements.addAll(entitlementManager.getGlobalEntitlementsForUser(handler.getUsersSIDs()));
        }
        return entitlements;
    }

    /**
     * May return null when no global preferences exist; the crumbs distinguish the two cases.
     */
    @Override
    public List getUserGlobalPreferences(final HttpServletRequest request, final GetUserInfoVipaReply reply) {
        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
        final List settings = handler.getLocalUserGlobalPreferences();
        if (reply.getCrumbs().isEnabled()) {
            if (settings != null) {
                reply.getCrumbs().add("Found global preferences");
            } else {
                reply.getCrumbs().add("No global preferences found");
            }
        }
        return settings;
    }

    /**
     * The decision rests entirely with DesktopLockHandler; the reply gets no crumbs here.
     */
    @Override
    public boolean lockSession(final HttpServletRequest request, final String sessionId, final LockSessionVipaReply reply) {
        final boolean isLockApplied = DesktopLockHandler.getInstance().applyLock(sessionId);
        return isLockApplied;
    }

    /**
     * Copies identity details from the launch context onto the PAEContext already on the request.
     * The request must carry one, for example from createAndRegisterContext.
     */
    @Override
    public HttpServletRequest updateUserInfoFromContext(final HttpServletRequest request, final LinkedModeLaunchContext launchContext) {
        final PAEContext context = PAEContext.fromRequest(request);
        // Certificate fields are copied only when the launch says it was
        // certificate-authenticated, so a false value never overwrites an existing smart-card
        // login state.
        if (launchContext.getCertAuthenticated()) {
            context.setCertAuthenticated(launchContext.getCertAuthenticated());
            context.setSmartCardReader(launchContext.getSmartCardReader());
            context.setEncSmartCardPIN(launchContext.getEncSmartCardPIN());
        }

        // The remaining fields are copied every time, so the launch context's values replace what
        // the context held, whatever they are.
        context.setWhfbSessionPin(launchContext.getWhfbSessionPin());
        context.setUpns(launchContext.getUpns());
        context.setLoginUpn(launchContext.getLoginUpn());
        context.setResolvedUpn(launchContext.getResolvedUpn());
        context.setUnauthenticatedAccess(launchContext.isUnauthenticatedAccess());
        context.setHybridLogonModeFromString(launchContext.getHybridLogonModeString());
        context.setEntraLoginId(launchContext.getEntraLoginId());
        context.setEntraUserOid(launchContext.getEntraUserOid());
        context.setObjectGUID(launchContext.getObjectGUID());
        context.setDistinguishedName(launchContext.getDistinguishedName());

        return request;
    }

    @Override
    public HttpServletRequest setAsUnauthenticatedAccessRequest(final HttpServletRequest request, final String hybridLogonModeString) {
        // Without a registered context this does nothing and still returns the request.
        final PAEContext context = PAEContext.fromRequest(request);
        if (context != null) {
            context.setUnauthenticatedAccess(true);
            context.setHybridLogonModeFromString(hybridLogonModeString);
        }

        return request;
    }

    /**
     * Runs the helpdesk operation on the session found by ID and adds that session's user details
     * to the returned map. A missing session is rethrown after logging and crumbs.
     */
    @SneakyThrows
    @Override
    public Map helpdeskOperation(final HttpServletRequest request, final String sessionId, final HelpdeskOperationCode operation, final HashMap data, final int shadowingOptions,
            final HelpdeskOperationVipaReply reply) {
        RemoteSession session;
        try {
            session = LinkedModeUtils.findSessionById(sessionId);
            final Map result = session.helpdeskOperation(operation, data, shadowingOptions);
            LinkedModeUtils.addSessionUserInfo(result, session);
            if (reply.getCrumbs().isEnabled()) {
                reply.getCrumbs().add("Successfully done helpdeskOperation");
            }
            return result;
        } catch (final NoSuchSessionException ex) {
            if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                LinkedModeServerUtils.logger.debug("Can't do helpdeskOperation. Unable to find session with ID " + sessionId);
            }
            if (reply.getCrumbs().isEnabled()) {
                reply.getCrumbs().add("Can't do helpdeskOperation. Unable to find session with ID " + sessionId);
            }
            throw ex;
        }
    }

    /**
     * The user comes from the handler built on the request; the userSid argument is not used. The
     * handler's result must not be null, because isEmpty is called on it when crumbs are enabled.
     */
    @Override
    public List getShadowSessionInfo(final HttpServletRequest request, final String userSid, final GetShadowSessionsVipaReply reply) {
        final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
        final List shadowSessions = handler.getLocalShadowSessionsForUser();
        if (reply.getCrumbs().isEnabled()) {
            if (!shadowSessions.isEmpty()) {
                reply.getCrumbs().add("Found " + shadowSessions.size() + " shadow sessions for the user");
            } else {
                reply.getCrumbs().add("No shadow sessions found for the user");
            }
        }
        return shadowSessions;
    }

    @SneakyThrows
    @Override
    public Map launchShadowSession(final HttpServletRequest request, final String userSid, final String shadowSessionId, final String gatewayHost, final List gateways, final LaunchShadowSessionVipaReply reply,
            final Set clientFeatures) {
        try {
            request.getSession(true).setAttribute(CalveroAuthFilter.clientSupportedXmlApiFeaturesKey, clientFeatures);
            final LinkedModeDesktopsHandler handler = createDesktopsHandler(request, null);
            final LinkedModeLaunchContext launchContext = new LinkedModeLaunchContext();
            launchContext.setGateways(gateways);
            launchContext.setGatewayHost(gatewayHost);
            handler.setGatewayInfoFromLaunchContext(launchContext);

            final Map connection = handler.startShadowSession(shadowSessionId);
            if (reply.getCrumbs().isEnabled()) {
                if (connection == null || connection.isEmpty()) {
                    reply.getCrumbs().add("Failed to launch shadow session for the user");
                } else {
                    reply.getCrumbs().add("Launched shadow session for the user");
                }
            }

            return ProtocolRedirectionUtils.applyProtocolRedirection(handler, userSid, connection, true);
        } catch (final NoSuchSessionException ex) {
            if (LinkedModeServerUtils.logger.isDebugEnabled()) {
                LinkedModeServerUtils.logger.debug("No session found for userSid = " + userSid + "and shadowSessionId = " + shadowSessionId);
            }
            if (reply.getCrumbs().isEnabled()) {
                reply.getCrumbs().add("No session found for userSid = " + userSid + "and shadowSessionId = " + shadowSessionId);
            }
            throw ex;
        }

    }

    /**
     * These three getters read from the shared helper loaded when the class was initialised.
     */
    @Override
    public int getTimeout() {
        return globalPropertiesUtil.getTimeout();
    }

    @Override
    public boolean isSiteRedirectionEnabledWithoutSSO() {
        return globalPropertiesUtil.isSiteRedirectionEnabledWithoutSSO();
    }

    @Override
    public boolean isSitesRedirectEnabled() {
        return globalPropertiesUtil.isSitesRedirectEnabled();
    }

    /**
     * Matches the sessions of one client connection (cap ID), compared without case.
     */
    private static class CapIdSessionMatcher implements SessionUtil.SessionMatcher {
        private final String capId;

        CapIdSessionMatcher(final String capId) {
            this.capId = capId;
        }

        @Override
        public boolean matches(final RemoteSession remoteSession) {
            // A null cap ID matches nothing. Otherwise the session's cap ID must be equal ignoring
            // case, so "ABC" matches "abc".
            return capId != null && capId.equalsIgnoreCase(remoteSession.getCapId());
        }
    }

    /**
     * Matches the sessions of the cap ID wherever they were brokered; the caller widens the search
     * to entitlements other than applications, so the cap's child desktop sessions are matched too.
     */
    private static final class CapIdWithChildSessionsMatcher extends CapIdSessionMatcher {
        /**
         * Adds no behaviour; disconnectSessionsByCapId chooses this subtype when child sessions
         * are included, and matching stays the case-insensitive cap ID test.
         */
        CapIdWithChildSessionsMatcher(final String capId) {
            super(capId);
        }
    }
}
