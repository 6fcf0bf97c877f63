package com.solbevo.vdi.broker;

import com.solbevo.vdi.adamwrapper.ad.EntraIdFspUpdateContext;
import com.solbevo.vdi.adamwrapper.ad.EntraIdFspUpdateRequest;
import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.exceptions.CredentialsMissingException;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.UnauthenticatedAccessUtils;
import com.solbevo.vdi.common.fsp.FSPUpdateTask;
import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.MachineState;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.desktoptracker.TrackerState;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.ob.broker.SessionContextSource;
import com.solbevo.vdi.policylib.PolicyAttribute;
import com.solbevo.vdi.sessionclientapi.Farm;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import com.solbevo.vdi.sessionclientapi.IsolatedSessionException;
import com.solbevo.vdi.sessionclientapi.MachineSelectionException;
import com.solbevo.vdi.sessionclientapi.ModifiableSession;
import com.solbevo.vdi.sessionclientapi.MultiSessionException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException;
import com.solbevo.vdi.sessionclientapi.RdsLicenseInfo;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SessionFactory;
import com.solbevo.vdi.sessionclientapi.SessionNotActiveException;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.sessionclientapi.User;
import com.solbevo.vdi.sessionclientapi.launchcontext.SessionLaunchContext;
import com.solbevo.vdi.ssl.ThumbprintAlgorithmProvider;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfilerManager;

import jakarta.servlet.http.HttpServletRequest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import net.calvero.pae.profile.model.PAEContext;
import org.apache.commons.lang3.StringUtils;

public class DesktopsHandler
{
    public static final String[] SUPPORTED_PROTOCOLS = {"PCOIP", "RGS", "BLAST"};
    private static List<String> preferredProtocols = Arrays.asList("PCOIP", "BLAST");

    protected SessionContextSource brokerContext;

    private static final Logger log = Logger.getLogger(DesktopsHandler.class);
    private static Logger auditLog = Logger.getLogger("broker.Audit");
    private static final SessionEventLogger sessionEventLogger = new SessionEventLogger();

    private static final PolicyAttribute[] clientPolicyAttributes = new PolicyAttribute[] { PolicyAttribute.VDM_MMR_ALLOWED,
        PolicyAttribute.VDM_USB_ACCESS_ALLOWED, PolicyAttribute.VDM_HOST_CARD_ACCELERATION };

    private List applications;

    // HTTP request context.
    protected HttpServletRequest request;

    // Cached RDS licensing information for the duration of this request.
    private RdsLicenseInfo rdsLicenseInfo = null;

    private int defaultTimeout = 358;

    protected boolean nestedModeClient;

    /**
     * Flag to indicate whether the client supports Entra auth or not.
     */
    private boolean clientSupportsEntraAuth;

	/**
	 * Logs the failure and sends a session event naming the launch item, the server group, the
	 * first machine and the protocol. The stack trace is only logged at debug level and only when
	 * the exception concerns the session.
	 */
	void reportLaunchFailure(EventType eventType,
		LaunchId aLaunchId,
		Set<String> machines,
		Exception exception,
		boolean isExceptionForSession,
		Map launchItem)
	{
		String userName = this.brokerContext.getUserName();
		log.error("Failed to launch " + aLaunchId.getDn() + " for user " + userName + ": " + exception.getMessage());
		if (isExceptionForSession && log.isDebugEnabled()) {
			log.debug("Exception while launching " + aLaunchId.getDn() + ": ", exception);
		}
		Event event = sessionEventLogger.createSessionEvent(eventType, this.brokerContext.getPaeContext());

		String aDnUsername = Util.nameFromDn(aLaunchId.getDn());
		switch (aLaunchId.getType()) {
            case DESKTOP: {
	            event.put(EventAttribute.PROP_DESKTOP_ID, aDnUsername);
	            event.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.DESKTOP.toString());
	            break;
            }
            // APPLICATION has no break and falls through to POOL, so application and pool launches
            // both record the APPLICATION session type, and only an application also records its
            // application id.
            case APPLICATION: {
	            event.put(EventAttribute.PROP_APPLICATION_ID, aDnUsername);
            }
			case POOL: {
                event.put(EventAttribute.PROP_AGENT_SESSION_TYPE, SessionType.APPLICATION.toString());
                break;
			}
		}

		String serverGroup;
		if (null != (serverGroup = (String)launchItem.get("serverGroup"))) {
			event.put(EventAttribute.PROP_POOL_ID, Util.nameFromDn(serverGroup));
		}

		// Only the first machine of the set is reported.
		if (null != machines && !machines.isEmpty()) {
			String machineName;
			Iterator<String> it = machines.iterator();
			if (it.hasNext()) {
				// With a HashSet this is whatever its iterator returns first, which is not a
				// stable choice.
				machineName = it.next();
				VmInformation aVmInfo = DesktopTracker.getInstance().getVmInfoByDn(machineName);
				// The machine name is only added when the tracker knows the VM. The machine id
				// from the DN is always added.
				if (null != aVmInfo) {
					event.put(EventAttribute.PROP_MACHINE_NAME, aVmInfo.getName());
				}
				event.put(EventAttribute.PROP_MACHINE_ID, Util.nameFromDn(machineName));
			}
		}

		event.put(EventAttribute.PROP_PROTOCOL_ID, getRequestedProtocol(launchItem, SessionFactory.launchMapToSessionType(launchItem)));
		event.put(EventAttribute.PROP_POOL_GUID, launchItem.get("objectGUID"));
		sessionEventLogger.send(event);
	}

    /**
     * Returns time when the user session will be timed out.
     */
    public long getTimeToIdle()
    {
        PAEContext userContext = brokerContext.getPaeContext();
        return userContext.getTimeToIdle();
    }

    /**
     * Returns true if the user session has been locked.
     */
    public boolean isLocked()
    {
        PAEContext userContext = brokerContext.getPaeContext();
        return userContext.isLocked();
    }

    /**
     * This is where we take the launchname and map and kick off going to the session broker
     * and getting a session.
     *
     * @param launchname : Launch item name for which the session shall be launched.
     * @param credentials : Credentials handed on to the farm.
     * @param sslInfo : SSL-related settings handed on to the farm.
     * @param params : Launch item map.
     * @param context : Launch context of the session.
     * @return Output map containing details of launched session.
     */
    Map launchSession(String launchname, Map credentials, Map sslInfo, Map params, SessionLaunchContext context)
    {
        // Each launch starts from a new User carrying only the security gateway id; the rest is
        // filled in from the user context.
        User userInfo = new User();
        userInfo.setSecurityGatewayId(getSecurityGatewayId());
        return launchSessionWithUser(launchname, credentials, sslInfo, params, context, userInfo);
    }

    /**
     * Asks the farm for a session of this user for the given launch item.
     *
     * @param launchname : Launch item name for which the session shall be launched.
     * @param credentials : Credentials handed on to the farm.
     * @param sslInfo : SSL-related settings handed on to the farm.
     * @param params : Launch item map, holding the pool info, launch protocols, and other launch settings.
     * @param context : Launch context of the session.
     * @param userInfo Information of the User which tries to launch the session.
     * @return Output map containing details of launched session.
     */
    @SneakyThrows
    final Map launchSessionWithUser(String launchname, Map credentials, Map sslInfo, Map params, SessionLaunchContext context, User userInfo)
    {
        // Checked exceptions thrown here propagate without being declared because of
        // @SneakyThrows.
        LaunchTimingProfiler timingProfiler = context.getTimingProfiler();
        TimingProfiler timingProfilerBroker = timingProfiler.addBreakdown("broker");
        TimingProfiler timingProfilerLaunch = timingProfilerBroker.addBreakdown("brokerLaunch");
        TimingProfiler timingProfilerMachineSelection = timingProfilerLaunch.addBreakdown("machineSelection");
        timingProfilerMachineSelection.setStart();

        PAEContext userContext = brokerContext.getPaeContext();

        userInfo.setDN(userContext.getUserDN());
        userInfo.setUserName(userContext.getUser());
        userInfo.setDomainName(userContext.getDomain());
        userInfo.setLocationId(LocalizedMessageSource.getLocationId(this.request));
        userInfo.setUserSid(userContext.getUserSID());
        userInfo.setCertAuthenticated(userContext.getCertAuthenticated());
        userInfo.setSmartCardReader(userContext.getSmartCardReader());
        userInfo.setUpns(userContext.getUpns());
        userInfo.setLoginUpn(userContext.getLoginUpn());
        userInfo.setResolvedUpn(userContext.getResolvedUpn());
        userInfo.setWhfbSessionPin(userContext.getWhfbSessionPin());

        // Application sessions with an idle timeout of 0 never expire when forever sessions are allowed.
        SessionType sessionType = SessionFactory.launchMapToSessionType(params);
        // Only the exact string "0" matches, so a numeric 0 or a missing entry keeps the context's
        // application session time to live. The value -1 stands for no expiry.
        if (sessionType == SessionType.APPLICATION && userContext.isForeverSessionAllowed() &&
              "0".equals(params.get("idleSessionTimeOut"))) {
           userInfo.setBrokerSessionTimeToLive(-1L);
        } else {
           userInfo.setBrokerSessionTimeToLive(userContext.getAppSessionTimeToLive());
        }

        userInfo.setCertSsoAuthenticatorSource(userContext.getCertSsoAuthenticatorSource());
        userInfo.setSmartCardHintUpn(userContext.getSmartCardHintUpn());

        // Flag holding whether the user is unauthenticated.
        userInfo.setUnauthenticatedAccess(userContext.isUnauthenticatedAccess());

        // Set the hybrid logon mode string only when hybrid logon is enabled.
        String hybridLogonMode = "";
        if (userContext.isHybridLogonEnabled()) {
            hybridLogonMode = userContext.getHybridLogonModeString();
        }
        userInfo.setHybridLogonModeString(hybridLogonMode);

        // A pool that cannot be loaded is reported to the caller as not entitled.
        if (!loadPoolInfo(params)) {
        	log.warn("Pool for selected launch item is not available [" + launchname + "]");
			throw new NotEntitledException();
        }

        PoolType poolType = (PoolType) params.get("serverGroupPoolType");
        boolean poolIsPersistent = poolType.isPersistent();
        boolean poolIsMultiSession = poolType.areMultipleSessionsSupported();

        // The value is unboxed, so a missing supportedSessionType entry throws
        // NullPointerException here.
        int supportedSessionType = (int)params.get("supportedSessionType");
        // Only single-session pools are checked. A supportedSessionType of 0 rejects application
        // launches and 1 rejects desktop launches; any other value, and any multi-session pool,
        // passes.
        if (!poolIsMultiSession
        		&& ((sessionType == SessionType.APPLICATION
        			&& supportedSessionType == 0)
        			|| (sessionType == SessionType.DESKTOP
        			&& supportedSessionType == 1)
        	    )
            ) {
        	throw new NoServersAvailableException.UnsupportedSessionRequestException();
        }


        //set SSO flag
        boolean ssoUsable = false;
        if (sessionType == SessionType.DESKTOP) {
            ssoUsable = userContext.isDesktopSsoUsable();
        } else {
            ssoUsable = userContext.isApplicationSsoUsable();
        }
        userInfo.setSsoUsable(ssoUsable);

        if (ssoUsable) {
            boolean launchItemEntraSSOEnabled = Boolean.TRUE.equals(params.get("entraSSOEnabled"));
            boolean launchItemEntraAuthAvailable = userContext.isEntraAuthAvailable();
            // Entra SSO needs all three to agree: the client supports Entra auth, the launch item
            // enables it, and the user context has Entra auth available.
            boolean entraSsoEnabled = this.clientSupportsEntraAuth &&
                    launchItemEntraSSOEnabled &&
                    launchItemEntraAuthAvailable;
            log.debug("Entra SSO is {}abled (client={}, broker={}, WS1={})",
                    entraSsoEnabled ? "en" : "dis", this.clientSupportsEntraAuth,
                    launchItemEntraSSOEnabled, launchItemEntraAuthAvailable);
            userInfo.setEntraSsoUsable(entraSsoEnabled);

            if (entraSsoEnabled) {
                // Copy the Entra user's OID from the PAEContext to the User
                userInfo.setEntraUserOid(userContext.getEntraUserOid());

                // Copy the Entra renewable details from the PAEContext to the renewable object.
                EntraIdFspUpdateContext renewableDetails = new EntraIdFspUpdateContext(userContext.getUserSID());
                renewableDetails.setDomain(userContext.getDomain());
                renewableDetails.setUser(userContext.getUser());
                renewableDetails.setEntraLoginId(userContext.getEntraLoginId());
                renewableDetails.setEntraUserOid(userContext.getEntraUserOid());

                // The FSP update is requested with the user's Entra identity before the protocol
                // is chosen and the farm is asked for a session.
                FSPUpdateTask.getInstance().requestFSPUpdate(new EntraIdFspUpdateRequest(renewableDetails));
            } else if (launchItemEntraSSOEnabled) {
                // If Entra SSO is enabled for the launch item but could not be used, disable SSO.
                userInfo.setSsoUsable(false);
            } else {
                // If SSO is still usable, put the encrypted password and smart card PIN into the user info.
                String encPassword;
                String encSmartCardpin = userContext.getEncSmartCardPIN();

                // For Hybrid Logon (username/password) the password is looked up by the UPN.
                if (!userContext.isHybridLogonViaPassword()) {
                   encPassword = userContext.getEncPassword();
                } else {
                   // Only the first UPN of the context is used for the lookup. A missing UPN, or
                   // no stored password for it, aborts the launch with
                   // CredentialsMissingException.
                   String upn = userContext.getUpns().stream().findFirst().orElse(null);
                   if (StringUtils.isNotEmpty(upn)) {
                       encPassword = UnauthenticatedAccessUtils.getInstance().getHybridLogonPassword(upn);

                       if (StringUtils.isEmpty(encPassword)) {
                          String largeMessage =
                             "Password not available to continue launch via Unauthenticated Access User (Hybrid Logon - username/password) for user: " +
                                                userContext.getUser();
                          log.warn(largeMessage);
                          throw new CredentialsMissingException(largeMessage);
                       }
                   } else {
                       String largeMessage =
                             "Failed to lookup upn during launch for Unauthenticated Access User (Hybrid Logon - username/password) for user: " +
                                                userContext.getUser();
                       log.warn(largeMessage);
                       throw new CredentialsMissingException(largeMessage);
                   }
                }
                userInfo.setEncPassword(encPassword);
                userInfo.setSmartCardPIN(encSmartCardpin);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("SSO has expired for " + userContext.getUserDisplayName() + " for " + sessionType + " launch.");
            }
        }

        // These values are written into the caller's launch map, and that map is what the farm
        // receives below, so callers see the added keys after the call.
        String protocols = this.pickLaunchProtocol(params, sessionType, userInfo.isEntraSsoUsable());
        params.put("protocols", protocols);
        params.put("reverseConnection", this.getReverseConnection());

        // Get the latest tracker state of the pool or desktop.
        TrackerState trackerStateOfPoolOrDesktop = launchDesktop(params, timingProfiler);

        // A missing multiSessionAllowed entry counts as false, and unauthenticated users never get
        // multi-session, whatever the launch item says.
        boolean multiSessionParameter = params.get("multiSessionAllowed") != null && (boolean) params.get("multiSessionAllowed")
                && !userInfo.isUnauthenticatedAccess();

        String launchItemName = (String) params.get("name");
        Farm.PolicyInfo policyInfo;
        if (sessionType == SessionType.DESKTOP) {
            policyInfo = getDesktopPolicies(launchItemName, userInfo.getUserSid());
        } else {
            policyInfo = getAppStartSessionPolicies();
        }
        Map policies = policyInfo.getPolicies();
        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder("Looked up policies for ");
            builder.append(userInfo.getFormattedString()).append(" on ");
            if (sessionType == SessionType.DESKTOP) {
                builder.append("desktop ").append(launchItemName);
            } else if (launchItemName != null) {
                builder.append("application ").append(launchItemName);
            } else {
                builder.append("pool ");
                builder.append(Util.nameFromDn((String) params.get("serverGroup")));
            }
            builder.append(": ").append(policies);
            log.debug(builder.toString());
        }

        // The fallback setting defaults to true and the protocol-retry setting to false when the
        // common configuration has no value.
        params.put("allowFallback", getCommonConfigBoolean("cs-allowfallbackfromexistingsession", true));
        params.put("retryOnProtocolFailure", getCommonConfigBoolean("cs-allowretryonprotocolfailure", false));
        Farm farm = FarmImp.getFarm(null);

        // Launch must fail if protocol requested for RDSH/Farms is RDP and multiple sessions are enabled.
        if (poolIsMultiSession && "RDP".equals(this.getClientRequestProtocol())) {
            // RDP on a multi-session pool is refused only when multi-session (classroom) mode is
            // requested or the pool allows isolated sessions. Otherwise the launch continues.
            if (multiSessionParameter) {
                log.error("RDS pools cannot support RDP in classroom mode.");
                throw new MultiSessionException.MultiSessionRDSPoolUnsupportedProtocolException();
            }
            // A missing maxIsolatedSessions entry counts as 0, which does not block RDP.
            Integer maxIsolatedSessions = (Integer) params.get("maxIsolatedSessions");
            int maxIsolatedSessionsForPool = 0;
            if (maxIsolatedSessions != null) {
                maxIsolatedSessionsForPool = maxIsolatedSessions.intValue();
            }
            if (maxIsolatedSessionsForPool > 0) {
                log.error("RDS pools cannot support RDP in isolated mode.");
                throw new IsolatedSessionException.IsolatedSessionRDSPoolUnsupportedProtocolException();
            }
        }

        Map machineIdToSessionsMap = new HashMap<>();
        Map machineIdToStatsMap = new HashMap<>();
        Set<String> machineIdsMarkedForNewSessions = new HashSet<>();

        // A requested machine name is resolved to a DN within the server group. Otherwise
        // serverDn, possibly null or empty, selects the machine.
        boolean isRequestedMachinePresent = params.get("requestedMachineName") != null;

        // Convert a specific machine IP address to machine DN.
        String desiredMachineDn = isRequestedMachinePresent ?
                findMachineDnByIp(params.get("requestedMachineName").toString(), (String)params.get("serverGroup")) :
                (String) params.get("serverDn");

        // Dirty or blocked machines are collected from every machine, whatever the filter.
        // Sessions and statistics go in for every machine when no machine DN is desired. When a
        // specific machine is requested, every machine's sessions go in but only that machine's
        // statistics. When the DN comes from serverDn instead, other machines contribute neither.
        for (Map.Entry<String, MachineState> mdnToMachine: trackerStateOfPoolOrDesktop.getMachineStates().entrySet()) {
            String machineDn = mdnToMachine.getKey();
            MachineState state = mdnToMachine.getValue();

            // Machines that are dirty or blocked for new sessions are collected separately.
            if (state.isDirtyForNewSessions() || state.isBlockedForNewSessions()) {
                machineIdsMarkedForNewSessions.add(machineDn);
            }

            // Sessions and statistics are collected for all machines, or only for the desired machine if one is given.
            if (null == desiredMachineDn || desiredMachineDn.isEmpty() || machineDn.equals(desiredMachineDn)) {
                machineIdToSessionsMap.put(
                        machineDn,
                        state.getSessions().stream().map(SessionInformation::toMap).collect(Collectors.toList()));

                machineIdToStatsMap.put(machineDn, state.getStatistics());
            } else {
                // For a requested machine, the sessions of the other machines are still included, but not their statistics.
                if (isRequestedMachinePresent) {
                    machineIdToSessionsMap.put(
                            machineDn,
                            state.getSessions().stream().map(SessionInformation::toMap).collect(Collectors.toList()));
                }
            }
        }

        // The statistics map can only be empty here if no machine of the pool matched the DN
        // resolved from the requested name, so the request names a machine outside the pool.
        if (isRequestedMachinePresent && machineIdToStatsMap.isEmpty()) {
            log.error("User specified machine is not part of pool.");
            throw new MachineSelectionException.ServerNotAvailableException(params.get("requestedMachineName").toString());
        }

		context.setStatistics(machineIdToStatsMap);

        boolean isLoadBalancingEnabled = isLoadBalancingEnabled(params);

        // RDS licensing information is handed on only for farm or RDS pools, and null for other
        // pools.
        RemoteSession remoteSession = farm.getSessionForApplication(
            userInfo,
            params,
            policyInfo,
            credentials,
            sslInfo,
            getCapId(),
            multiSessionParameter,
            poolIsMultiSession,
            machineIdToSessionsMap,
            machineIdToStatsMap,
            machineIdsMarkedForNewSessions,
            context,
            isLoadBalancingEnabled,
            isFarmOrRdsPool(params) ? this.rdsLicenseInfo : null,
            poolIsPersistent,
            getClientLaunchTimer());

        recordLaunchTimings(timingProfiler, remoteSession, sessionType);

        // For ULTRA sessions, the server address is replaced with the addresses held in the
        // desktop tracker's VM record, including the cached IPv4 and IPv6 forms.
        if ("ULTRA".equalsIgnoreCase(remoteSession.getServerProtocol())) {
            ModifiableSession s = (ModifiableSession) remoteSession;
            VmInformation vmInformation = DesktopTracker.getInstance().getVmInfoByDn(remoteSession.getServerDn());
            s.setServerAddress(vmInformation.getIpHostNumber(),
                               vmInformation.getIpHostNumberCached().getIpv4Address(),
                               vmInformation.getIpHostNumberCached().getIpv6Address());
        }

        if (remoteSession.isMultiSessionForProving()) {
            Utils.setSessionsLogoffOnDisconnectInLdap(remoteSession.getSessionGuid());
        }

        return buildSessionMap(remoteSession, context, launchname, policies, params);
    }

    /**
     * Returns false when the global application load-balancing switch is off. An unknown pool or a
     * pool without the setting counts as enabled. Otherwise the value is compared ignoring case,
     * so "TRUE" gives true and "yes" gives false.
     */
    private boolean isLoadBalancingEnabled(Map launchItemEnt) {
        if (! getCommonConfigBoolean("cs-applicationloadbalancingenabled", true)) {
            return false;
        }

        String serverPoolDn = (String)launchItemEnt.get("serverGroup");
        PoolInformation info = DesktopTracker.getInstance().getPoolInformation(serverPoolDn);
        if (info == null) {
            return true;
        }

        Map lbSettings = info.getRdsLBSettings();
        String lbVal = (String) lbSettings.get("lb-loadIndexLoadBalancingEnabled");
        if (lbVal == null) {
            return true;
        }

        return "true".equalsIgnoreCase(lbVal);
    }

    /**
     * The profiler is registered under the session GUID before the attributes are added.
     */
    private static void recordLaunchTimings(LaunchTimingProfiler timingProfiler, RemoteSession remoteSession, SessionType sessionType) {
        // Store the profiler in the LaunchTimingProfilerManager.
        timingProfiler.setSessionGuid(remoteSession.getSessionGuid());
        LaunchTimingProfilerManager.getInstance().addTiming(remoteSession.getSessionGuid(), timingProfiler);

        // Add the session details to the timing profiler.
        timingProfiler.addAttrib(EventAttribute.PROP_USER_SID, remoteSession.getUserSid());
        timingProfiler.addAttrib(EventAttribute.PROP_USER_DISPLAY, remoteSession.getUserDomainName() + "\\" + remoteSession.getUserName());
        timingProfiler.addAttrib(EventAttribute.PROP_AGENT_SESSION_TYPE, remoteSession.getSessionType().toString());
        timingProfiler.addAttrib(EventAttribute.PROP_MACHINE_ID, Util.nameFromDn(remoteSession.getServerDn()));
        timingProfiler.addAttrib(EventAttribute.PROP_GROUP_ID, remoteSession.getServerPoolDn());
        timingProfiler.addAttrib(EventAttribute.PROP_MACHINE_DNS_NAME, remoteSession.getServerDn());
        timingProfiler.addAttrib(EventAttribute.PROP_POOL_ID, Util.nameFromDn(remoteSession.getServerPoolDn()));
        timingProfiler.addAttrib(EventAttribute.PROP_PROTOCOL_ID, remoteSession.getServerProtocol());
        // A session that is no longer active throws here. That only drops the session id attribute
        // and never fails the launch.
        try {
            String serverSessionId = remoteSession.getServerSessionId();
            // For applications record the session Id.
            if ((sessionType == SessionType.APPLICATION) &&
                 !StringUtils.isBlank(serverSessionId)) {
                timingProfiler.addAttrib(EventAttribute.PROP_SESSION_ID, remoteSession.getSessionId());
            }
        } catch (SessionNotActiveException e) {
            // Ignored so that the launch does not fail; the session Id is then not recorded.
        }
    }

    private Map buildSessionCredentialsMap(RemoteSession remoteSession)
    {
        Map outputParams = new HashMap();

        String userName = remoteSession.getUserName();
        String sessionTicket = null;
        String sessionPassword = null;

        // For LMV brokering sessions, or when no encryption is required, the ticket and password are passed as they are.
        boolean isLMVBrokerSession = isLMVBrokeringSession();
        // LMV brokering sessions skip encryption even when the request requires it.
        if (isLMVBrokerSession || !Utils.isEncryptionRequired(request))
        {
            sessionTicket = remoteSession.getFrameworkChannelTicket();
            sessionPassword = remoteSession.getUserPassword();
        }
        else
        {
            // Encrypt the ticket and, if present, the password.
            DestroyableString sessionTicketDS = Utils.encrypt(request, remoteSession.getFrameworkChannelTicket());
            sessionTicket = sessionTicketDS.getCipherString();

            String pwd = remoteSession.getUserPassword();
            if (pwd != null)
            {
                sessionPassword = Utils.encrypt(request, pwd).getCipherString();
            }
        }
        boolean newConnectionNeeded = remoteSession.isNewConnectionRequired();

        // Blank values are sent as empty strings, so the client always receives a userName key.
        if (StringUtils.isBlank(userName)) {
            userName = "";
        }
        outputParams.put("userName", userName);

        // An unauthenticated user gets no password or domain details back.
        if (!remoteSession.isUnauthenticatedAccess()) {
            // The password is only returned when a new connection is needed.
            if (newConnectionNeeded) {
                if (StringUtils.isBlank(sessionPassword)) {
                    sessionPassword = "";
                }
                outputParams.put("userPassword", sessionPassword);
            }

            // Return user's domain name
            String domainName = remoteSession.getUserDomainName();
            if (StringUtils.isBlank(domainName)) {
                domainName = "";
            }
            outputParams.put("userDomainName", domainName);
        }
        else {
           // User policy expects the userPassword and userDomainName attribute to be set. Hence set it to empty string.
           outputParams.put("userPassword", "");
           outputParams.put("userDomainName", "");
        }

        outputParams.put("newConnectionNeeded", newConnectionNeeded);

        outputParams.put("serverProtocol", remoteSession.getServerProtocol());
        outputParams.put("serverSessionState", remoteSession.getState());
        outputParams.put("serverDn", remoteSession.getServerDn());

        // Encrypt the WHFB Pin before passing to client
        String strWhfbPin = remoteSession.getWhfbSessionPin();
        if ( strWhfbPin != null )
        {
           // try-with-resources closes the DestroyableString once its cipher text is read; the
           // plain pin is never put into the output.
           try (DestroyableString pin = Utils.encrypt(request, strWhfbPin)) {
              strWhfbPin = pin.getCipherString();
           }
        }
        outputParams.put("whfbSessionPin", strWhfbPin);

        outputParams.put("frameworkChannelTicket", sessionTicket);

        // Set framework ssl thumbprint algo and it's value in output map
        ThumbprintAlgorithmProvider.SupportedBrokerAlgorithms strongestTPAlgorithm;
        String thumbprint;
        // A non-empty thumbprint map picks the strongest algorithm that both the session and the
        // client's ClientThumbprintSupport set allow. Otherwise the session's single thumbprint
        // and algorithm are used as they are.
        if (remoteSession.getSupportedThumbprintsMap() != null && !remoteSession.getSupportedThumbprintsMap().isEmpty()) {
            Map supportedThumbprintsMap = remoteSession.getSupportedThumbprintsMap();
            strongestTPAlgorithm = ThumbprintAlgorithmProvider.getStrongestTPAlgorithm(supportedThumbprintsMap,
                    (Set) this.getClientAttribute("ClientThumbprintSupport"));
            thumbprint = (String) supportedThumbprintsMap.get(strongestTPAlgorithm.Algorithm());
        } else {
            strongestTPAlgorithm = ThumbprintAlgorithmProvider.SupportedBrokerAlgorithms.getAlgo(remoteSession.getFrameworkSSLThumbprintAlg());
            thumbprint = remoteSession.getFrameworkSSLThumbprint();
        }
        // Without an algorithm, neither thumbprint key is put into the output, not even as null.
        if (strongestTPAlgorithm != null) {
            outputParams.put("frameworkSSLThumbprint", thumbprint);
            outputParams.put("frameworkSSLThumbprintAlg", strongestTPAlgorithm.Algorithm());
        } else if (log.isDebugEnabled()) {
            log.debug("No framework algorithm provided");
        }

        return outputParams;
    }

    void applyLaunchSettings(Map reqOutput, AddressPair endPoint, RemoteSession remoteSession)
    {

    }

    /**
     * Returns the preferDNS setting of the common configuration.
     */
    boolean getPreferDNS()
    {
        return CommonConfiguration.getCommonConfiguration().getPreferDNS();
    }

    private static void applyAddressOverrides(String vmDn, AddressPair endPoint) {
        MachineInformation vmInfo = DesktopTracker.getInstance().getMachineInfoByDn(vmDn);

        // Apply IP address overrides if neccessary.
        endPoint.setAddresses(
            AgentAddress.getOverriddenAddress(endPoint.getAddress(), vmInfo.getIpHostNumberOverride()),
            AgentAddress.getOverriddenAddress(endPoint.getProtocolAddress(), vmInfo.getProtocolHostNumberOverride()));
    }

}
