/*
 * Answers session queries and runs session actions across a multi-pod topology. A query either
 * runs on this pod or is queued as a request on a shared reply object, and all queued requests
 * then go out in one client call. collectSessions recurses by scope: ANY fans out to sites or to
 * an entitlement's pods, SITE fans out to the pods of the local site, and LOCAL reads the desktop
 * tracker through getLocalSessions, which filters sessions into detail maps, counts or
 * per-brokering-pod counts. Kill, disconnect, operation, message and helpdesk calls validate their
 * input, act directly when the pod is this one and otherwise forward with the session's user SID.
 * Endpoint health and brokering counts are kept in the tracker instance named LmvHealth.
 */
package com.solbevo.vdi.broker;

import lombok.SneakyThrows;
import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.broker.filters.LmvConfiguration;
import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.coreadmin.monitor.PodMonitor.TrackerAttributes;
import com.solbevo.vdi.desktoptracker.DesktopOperationUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.LinkedModeAccessor;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.MachineState;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.HomeSiteManager;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils.EndpointState;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils.IconType;
import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.LinkedModeBrokeringService;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement.Scope;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementCache;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementManager;
import com.solbevo.vdi.linkedmode.data.GlobalMapping.HomeSiteMapping;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.PodEndpoint;
import com.solbevo.vdi.linkedmode.data.Site;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.linkedmode.vipa.Breadcrumbs;
import com.solbevo.vdi.linkedmode.vipa.VipaClient;
import com.solbevo.vdi.linkedmode.vipa.messages.DisconnectSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.DisconnectSessionVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.HelpdeskOperationVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.KillSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.LockSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.QuerySessionsVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.QuerySessionsVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.ResetSessionVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SendMessageVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest.Target;
import com.solbevo.vdi.linkedmode.vipa.messages.WorkSpaceOneLaunchCheckVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.WorkSpaceOneLaunchCheckVipaRequest;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.sessionclientapi.Farm;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.UpdateException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements both the accessor interface used by the desktop tracker side and the linked-mode
 * utility interface, so one object serves both kinds of caller.
 */
public class LinkedModeUtils implements LinkedModeAccessor, ILinkedModeUtils {
	private static Logger logger = Logger.getLogger(LinkedModeUtils.class);

	/**
	 * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
	 * constructed object and not a partly published reference.
	 */
	private static volatile LinkedModeUtils instance = null;

	/**
	 * Double-checked locking: the outer check avoids taking the lock once the singleton exists,
	 * and the inner check stops two threads that both saw null from each building an instance.
	 */
	public static LinkedModeUtils getInstance() {
		if (instance == null) {
			synchronized (LinkedModeUtils.class) {
				if (instance == null) {
					instance = new LinkedModeUtils();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the same singleton as getInstance, typed as the accessor interface for callers that
	 * only need that view.
	 */
	public static LinkedModeAccessor getAccessor() {
		return getInstance();
	}

	private TopologyManager topologyManager;
	private GlobalEntitlementManager entitlementManager;
	private DesktopTracker desktopTracker;

	private GlobalEntitlementCache entitlementCache;

	/**
	 * The topology and entitlement managers are created new for each instance, while the desktop
	 * tracker and entitlement cache come from their getInstance accessors. The constructor is
	 * public, so objects built directly do not go through the singleton.
	 */
	public LinkedModeUtils() {
		topologyManager = new TopologyManager();
		entitlementManager = new GlobalEntitlementManager();
		desktopTracker = DesktopTracker.getInstance();
		entitlementCache = GlobalEntitlementCache.getInstance();
	}

	/**
	 * Query session information across Pods.
	 *
	 * This returns session information based on user SID, Entitlement ID or
	 * user SID and Entitlement ID.
	 *
	 * @param authUserSid         User SID value.
	 * @param queryEntitlementId  Entitlement ID value.
	 * @param queryUserSid        User SID value to filter the response
	 * @param queryPodId          Pod ID to narrow the scope of the query.
	 * @param queryBrokeringPodId Pod ID of the brokering pod for filtering
	 * @param queryClientName     Client name to filter the session results on.
	 * @param includeDetails      If true then session details are returned in the
	 *                            body of the response. If false then just the
	 *                            number of session is returned
	 * @param querySessionId      SCA Session ID to query.
	 */
	public Map querySessions(String authUserSid, String queryEntitlementId, String queryUserSid, String queryPodId,
			String queryBrokeringPodId, String queryClientName, boolean includeDetails, String querySessionId) {
		// The current pod decides whether breadcrumbs are collected for this query.
		Pod pod = topologyManager.getCurrentPod();

		QuerySessionsVipaReply reply = new QuerySessionsVipaReply(pod.isBreadcrumbsEnabled());
		Breadcrumbs breadcrumbs = reply.getCrumbs();
		try {
			// A local-pod query also keeps sessions that belong to no global entitlement. Turning
			// brokering counts off makes collectSessions return session maps or plain counts and
			// not per-brokering-pod maps.
			boolean localOnly = true;
			boolean addBrokeringPod = false;
			// Answers whatever is local at once and queues requests for the other pods or sites on
			// the reply; no remote traffic happens inside this call.
			Map sessions = collectSessions(authUserSid, Scope.ANY, queryEntitlementId, queryUserSid, queryPodId,
					queryBrokeringPodId, queryClientName, querySessionId, includeDetails, localOnly, addBrokeringPod,
					reply, null);

			// if the query parameters were local and we already have them then add them no
			// need to forward.
			if (includeDetails)
				reply.addSessions(sessions);
			else
				reply.addSessionCounts(sessions);

			// The client is created only when some pod or site still has to be asked, so a query
			// answered fully on this pod makes no remote call.
			if (reply.hasOutstandingRequests()) {
				VipaClient client = new VipaClient();
				client.querySessions(reply);
			}

		} finally {
			// Logged in finally so the trail is written even when the remote query throws.
			breadcrumbs.log();
		}

		// The result map comes from the reply, whichever branch filled it, and its shape follows
		// includeDetails.
		Map rtn = includeDetails ? (Map) reply.getSessions() : reply.getSessionCounts();
		// Every pod in the topology gets an entry, so callers never see a missing key. For
		// example, pods A, B and C with only A reporting 3 sessions give {A=3, B=0, C=0}, or empty
		// lists for B and C in detail mode.
		List allPods = topologyManager.getAllPods();
		for (Pod p : (List<Pod>) allPods) {
			String key = p.getId();
			if (!rtn.containsKey(key)) {
				if (includeDetails)
					rtn.put(key, Collections.emptyList());
				else
					rtn.put(key, 0);
			}
		}
		return rtn;
	}

	/**
	 * Query session information across Pods.
	 *
	 * This returns session information based on user SID, Entitlement ID or
	 * user SID and Entitlement ID.
	 *
	 * @param authUserSid            User SID of the admin
	 * @param scope                  Scope of the query
	 * @param queryEntitlementId     Entitlement ID value.
	 * @param queryUserSid           User SID value to filter the response
	 * @param queryPodId             Pod ID to narrow the scope of the query.
	 * @param queryBrokeringPodId    Pod ID of the brokering pod for filtering
	 * @param queryClientName        Client name to filter the session results on.
	 * @param querySessionId         Session id.
	 * @param includeDetails         If true then session details are returned in the
	 *                               body of the response. If false then just the
	 *                               number of session is returned
	 * @param isLocalPodQuery        Boolean if Pod query is local
	 * @param includeBrokeringCounts Flag to indicate whether brokering pod session
	 *                               counts are collected for the tracker
	 */
	public final Map collectSessions(String authUserSid, Scope scope, String queryEntitlementId, String queryUserSid,
			String queryPodId, String queryBrokeringPodId, String queryClientName, String querySessionId,
			boolean includeDetails, boolean isLocalPodQuery, boolean includeBrokeringCounts,
			QuerySessionsVipaReply reply, SessionCountersUpdater sessionCountersUpdater) {
		// Every filter is logged, including nulls, so a forwarded query can be matched against the
		// request that caused it.
		logger.debug("LMV: querySessions: AuthUserSid=" + authUserSid + ", Scope=" + scope
				+ ", queryEntitlementId=" + queryEntitlementId + ", queryUserSid=" + queryUserSid + ", queryPodId="
				+ queryPodId + ", queryBrokeringPodId=" + queryBrokeringPodId + ",queryClientName="
				+ queryClientName + ", querySessionId=" + querySessionId + ", includeDetails=" + includeDetails
				+ ", isLocalPodQuery=" + isLocalPodQuery);

		// Keyed by pod ID. The values are lists of session maps in detail mode, brokering-count
		// maps when brokering counts are collected, and session counts otherwise.
		Map rtn = new HashMap();

		Pod localPod = topologyManager.getCurrentPod();
		String localSiteId = localPod.getSiteId();

		if (reply.getCrumbs().isEnabled())
			reply.getCrumbs().add("Querying for sessions... AuthUserSid=" + authUserSid + ", Scope=" + scope
					+ ", queryEntitlementId=" + queryEntitlementId + ", queryUserSid=" + queryUserSid + ", queryPodId="
					+ queryPodId + ", queryBrokeringPodId=" + queryBrokeringPodId + ", queryClientName="
					+ queryClientName + ", querySessionId=" + querySessionId + ", includeDetails=" + includeDetails
					+ ", isLocalPodQuery=" + isLocalPodQuery);

		// ANY picks a routing target, SITE covers the pods of the local site, and LOCAL reads this
		// pod's tracker. Each remote target is queued with a narrower scope, so a receiving site
		// or pod never fans out beyond its own share.
		switch (scope) {
		case ANY:
			// A pod filter takes priority over an entitlement filter for routing. When both are
			// given, only the named pod is asked and the entitlement is passed on as a filter.
			if (StringUtils.isNotBlank(queryPodId)) {
				if (queryPodId.equalsIgnoreCase(localPod.getId())) {
					// The queried pod is this pod, so answer the query locally
					return collectSessions(authUserSid, Scope.LOCAL, queryEntitlementId, queryUserSid, queryPodId,
							queryBrokeringPodId, queryClientName, querySessionId, includeDetails, isLocalPodQuery,
							includeBrokeringCounts, reply, sessionCountersUpdater);
				}
				// The remote pod receives LOCAL scope so it answers only for itself.
				addRemoteSessionRequest(authUserSid, queryPodId, Target.POD, Scope.LOCAL, queryEntitlementId,
						queryUserSid, queryPodId, queryBrokeringPodId, querySessionId, queryClientName, includeDetails,
						includeBrokeringCounts, reply);

			} else if (StringUtils.isNotBlank(queryEntitlementId)) {
				// With an entitlement filter and no pod filter, only the pods assigned to that
				// global entitlement are asked.
				GlobalEntitlement ge = entitlementManager.getGlobalEntitlement(queryEntitlementId);
				if (ge != null) {
					Collection pods = ge.getPods();
					// An entitlement with no pod assignments yields an empty result without
					// contacting anyone.
					if (pods.isEmpty()) {
						logger.info("Global entitlement " + queryEntitlementId
								+ " doesn't contain any Pod assignments. No sessions found.");
						if (reply.getCrumbs().isEnabled())
							reply.getCrumbs().add("Global entitlement " + queryEntitlementId
									+ " doesn't contain any Pod assignments. No sessions found.");
						break;
					}
					// The local pod, if listed, is answered in place and the rest are queued. Pod
					// IDs are compared without regard to case.
					for (Pod pod : (Collection<Pod>) pods) {
						if (localPod.getId().equalsIgnoreCase(pod.getId()))
							rtn.putAll(collectSessions(authUserSid, Scope.LOCAL, queryEntitlementId, queryUserSid,
									queryPodId, queryBrokeringPodId, queryClientName, querySessionId, includeDetails,
									isLocalPodQuery, includeBrokeringCounts, reply, sessionCountersUpdater));
						else {
							addRemoteSessionRequest(authUserSid, pod.getId(), Target.POD, Scope.LOCAL,
									queryEntitlementId, queryUserSid, queryPodId, queryBrokeringPodId, querySessionId,
									queryClientName, includeDetails, includeBrokeringCounts, reply);
						}
					}
					break;
				} else {
					// Don't query LMV if the entitlement is bogus
					logger.info("Unrecognized Global entitlement ID: " + queryEntitlementId);
					if (reply.getCrumbs().isEnabled())
						reply.getCrumbs().add(
								"Unrecognized Global entitlement ID: " + queryEntitlementId + ". No sessions found.");
					break;
				}
			}

			else {
				// With neither filter set, the query goes to every site. The local site is
				// answered here and each other site is queued with SITE scope, so the receiving
				// site gathers its own pods.
				List sites = topologyManager.getAllSiteIds();
				// Randomises the order in which site requests are queued, so repeated queries do
				// not always start with the same site.
				Collections.shuffle(sites);
				for (String siteId : (List<String>) sites) {
					if (siteId.equals(localSiteId)) {
						Map sessionCounts = new HashMap();
						sessionCounts = collectSessions(authUserSid, Scope.SITE, queryEntitlementId, queryUserSid,
								queryPodId, queryBrokeringPodId, queryClientName, querySessionId, includeDetails,
								isLocalPodQuery, includeBrokeringCounts, reply, sessionCountersUpdater);
						rtn.putAll(sessionCounts);
						// In monitoring mode, the brokering-count maps for the local site's pods
						// are written to the tracker so that later SITE queries forwarded from
						// other pods can read them instead of asking each pod again.
						if (includeBrokeringCounts)
							updatePodSessionCounts(topologyManager.getPodsForSite(localSiteId), sessionCounts);
					} else {
						addRemoteSessionRequest(authUserSid, siteId, Target.SITE, Scope.SITE, queryEntitlementId,
								queryUserSid, queryPodId, queryBrokeringPodId, querySessionId, queryClientName,
								includeDetails, includeBrokeringCounts, reply);
					}
				}

			}
			break;
		case SITE:
			// Pods of the site this pod belongs to, whichever pod sent the query.
			List pods = topologyManager.getPodsForSite(localSiteId);
			// During tracker monitoring report, once we have all our site counts we do not
			// need to check again the peer pods for aggregation
			if (includeBrokeringCounts && !isLocalPodQuery) {
				Map siteSessionCounts = readPodSessionCounts(pods);
				if (pods.size() == siteSessionCounts.size()) {
					rtn.putAll(siteSessionCounts);
					break;
				} else {
					rtn.putAll(siteSessionCounts);
					pods.removeIf((Predicate<Pod>) p -> siteSessionCounts.containsKey(p.getId()));
				}
			}
			// The local pod is answered directly and every other pod is queued with LOCAL scope.
			for (Pod pod : (List<Pod>) pods) {
				if (localPod.getId().equals(pod.getId())) {
					rtn.putAll(collectSessions(authUserSid, Scope.LOCAL, queryEntitlementId, queryUserSid, queryPodId,
							queryBrokeringPodId, queryClientName, querySessionId, includeDetails, isLocalPodQuery,
							includeBrokeringCounts, reply, sessionCountersUpdater));
				} else {
					addRemoteSessionRequest(authUserSid, pod.getId(), Target.POD, Scope.LOCAL, queryEntitlementId,
							queryUserSid, queryPodId, queryBrokeringPodId, querySessionId, queryClientName,
							includeDetails, includeBrokeringCounts, reply);
				}
			}
			break;
		case LOCAL:
			// The filters pass through unchanged, and getLocalSessions applies them one session at
			// a time.
			List sessions = getLocalSessions(queryEntitlementId, queryUserSid, queryPodId, queryBrokeringPodId,
					queryClientName, querySessionId, includeDetails, isLocalPodQuery, includeBrokeringCounts, reply,
					sessionCountersUpdater);
			// In brokering mode getLocalSessions returns a list whose single element is the
			// brokering-count map, so element 0 is stored. In plain count mode the list length is
			// the count.
			if (includeDetails)
				rtn.put(localPod.getId(), sessions);
			else if (includeBrokeringCounts)
				rtn.put(localPod.getId(), sessions.get(0));
			else
				rtn.put(localPod.getId(), sessions.size());
			break;
		}
		return rtn;
	}

	@SneakyThrows
	private static void addRemoteSessionRequest(String authUserSid, String targetId, Target target, Scope targetScope,
			String queryEntitlementId, String queryUserSid, String queryPodId, String queryBrokeringPodId,
			String querySessionId, String queryClientName, boolean includeDetails, boolean includeBrokeringCounts,
			QuerySessionsVipaReply reply) {
		// Else just forward it on to those sites or pods that we haven't already
		// queried.
		reply.addRequest(new QuerySessionsVipaRequest(targetScope, authUserSid, queryEntitlementId, queryUserSid,
				queryPodId, queryBrokeringPodId, queryClientName, querySessionId, includeDetails,
				reply.getCrumbs().isEnabled(), target, targetId, includeBrokeringCounts));
	}

	/**
	 * Get session from the local pod
	 * 
	 * @param queryEntitlementId     Entitlement ID for filtering
	 * @param queryUserSid           User's SID for filtering
	 * @param queryPodId             Local Pod ID for filtering
	 * @param queryBrokeringPodId    Pod ID of the brokering pod for filtering
	 * @param queryClientName        Client's hostname for filtering
	 * @param querySessionId         Session ID for filtering
	 * @param includeDetails         Flag to indicate whether session details are
	 *                               returned
	 * @param isLocalPodQuery        Flag to indicate whether the query is from the
	 *                               local Pod
	 * @param includeBrokeringCounts Flag to indicate whether brokering pod session
	 *                               counts are collected for the tracker
	 */

	@SneakyThrows
	private List getLocalSessions(String queryEntitlementId, String queryUserSid, String queryPodId,
			String queryBrokeringPodId, String queryClientName, String querySessionId, boolean includeDetails,
			boolean isLocalPodQuery, boolean includeBrokeringCounts, QuerySessionsVipaReply reply,
			SessionCountersUpdater sessionCountersUpdater) {
		// Holds session maps in detail or count mode. In brokering mode it ends up holding only
		// the brokering-count map.
		List rtn = new ArrayList();

		Pod localPod = topologyManager.getCurrentPod();
		Site localSite = topologyManager.getCurrentSite();
		// If the Pod parameter is specified and doesn't match the local Pod then do not
		// return a result from the loop below.
		if (StringUtils.isNotBlank(queryPodId) && !queryPodId.equalsIgnoreCase(localPod.getId())) {
			// The message is built only when a breadcrumb trail or debug logging will use it.
			if (reply.getCrumbs().isEnabled() || logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder("LMV: No sessions found on pod ").append(localPod.getId())
						.append(". Queried local pod ID ").append(queryPodId).append(" doesn't match this pod ID.");
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs().add(sb.toString());
				if (logger.isDebugEnabled())
					logger.debug(sb);
			}
			return rtn;
		}

		Collection<SessionInformation> sessions = Collections.emptyList();
		// For a session-ID query, the session is found through the farm, then its machine by DN,
		// and every session on that machine's current state is read. The ID filter in the loop
		// below narrows this to the one session.
		if (StringUtils.isNotBlank(querySessionId)) {
			// If we are looking for a particular session then use the ID that we were
			// given.
			try {
				RemoteSession rs = findSessionById(querySessionId);
				String machineDN = rs.getServerDn();
				if (machineDN != null) {
					MachineInformation mi;
					mi = desktopTracker.getMachineInfoByDn(machineDN);
					if (mi != null) {
						MachineState ms = mi.getCurrentState();
						if (ms != null)
							sessions = ms.getSessions();
					}
				}
			} catch (Exception e) {
				// Any failure, including an unknown session ID, is logged at debug and not
				// rethrown, so the query simply finds no sessions.
				logger.debug("No such session found with id : {}", new Object[] { querySessionId });
			}

		} else {
			// Get the local sessions for this Pod
			sessions = desktopTracker.getCurrentSessionsList();
		}
		// In brokering mode an empty map is still added, so collectSessions can always read
		// element 0 of the list.
		if (sessions.isEmpty()) {
			if (includeBrokeringCounts)
				rtn.add(new HashMap());
			return rtn;
		}
		// Maps from the entitlement cache: normalised pool DN to desktop global entitlement,
		// application name to application entitlement, and pool DN to a list of application
		// entitlements.
		Map poolDnToGaMap = entitlementCache.getMapPoolDnToGe();
		Map appNameToGaeMap = entitlementCache.getMapAppNameToGae();
		Map poolDnToGaeMap = entitlementCache.getMapPoolDnToGaeList();

		List<String> endpointIds = new ArrayList<>();
		// A brokering-pod filter is resolved to that pod's endpoint IDs, because sessions record
		// the endpoint that brokered them rather than the pod. An unknown pod ID gives an empty
		// result.
		if (StringUtils.isNotBlank(queryBrokeringPodId)) {
			Pod targetPod = topologyManager.getPod(queryBrokeringPodId);
			if (targetPod == null) {
				return rtn;
			}
			for (PodEndpoint pe : targetPod.getEndpoints())
				endpointIds.add(pe.getId());
		}

		Map brokeringPodSessions = new HashMap();
		// Counting on the updater is bracketed by beginSessionCounting before the loop and
		// finalizeCCUCount after it. It runs only when an updater is given and brokering counts
		// are being collected.
		if (sessionCountersUpdater != null && includeBrokeringCounts)
			sessionCountersUpdater.beginSessionCounting();
		// Filters run in order: session ID, user SID, brokering pod, client name, entitlement,
		// then global-entitlement membership. A session failing any of them is skipped.
		for (SessionInformation scaSession : sessions) {
			if (StringUtils.isNotBlank(querySessionId)) {
				if (!querySessionId.equalsIgnoreCase(scaSession.getScaSessionId())) {
					continue;
				}
			}

			if (StringUtils.isNotBlank(queryUserSid)) {
				if (!queryUserSid.equalsIgnoreCase(scaSession.getUserSID())) {
					continue;
				}
			}
			// If the brokering Pod query parameter is specified then filter on that.
			if (StringUtils.isNotBlank(queryBrokeringPodId)) {
				// The session's brokering endpoint must be one of the filtered pod's endpoints,
				// compared without regard to case.
				if (endpointIds.stream()
						.noneMatch(ep -> ep.equalsIgnoreCase(scaSession.getBrokeringEndpointId()))) {
					continue;
				}
			}
			if (StringUtils.isNotBlank(queryClientName)) {
				String clientName = scaSession.getClientName();
				// Client names match on a case-insensitive substring, and a session with a blank
				// client name never matches. For example, a query of "lab" matches "LAB-PC-07".
				if (StringUtils.isBlank(clientName) || !StringUtils.containsIgnoreCase(clientName, queryClientName)) {
					continue;
				}
			}

			SessionType sessionType = scaSession.getSessionType();
			String poolDn = scaSession.getServerPoolDn();
			// The normalised DN is the form used as the key in the cache maps above.
			String poolDnNorm = Util.normaliseDN(poolDn);

			String ge = null;
			List gas = new ArrayList();
			// An application session collects every application entitlement tied to its pool, plus
			// one for each application in its history. The first application in the history gives
			// ge, which stays null when that application has no entry.
			if (sessionType == SessionType.APPLICATION) {
				if (poolDnNorm != null && poolDnToGaeMap.containsKey(poolDnNorm))
					gas.addAll((Collection) poolDnToGaeMap.get(poolDnNorm));

				String appHistory = scaSession.getAppIdHistory();
				List appNames = FarmImp.splitAppHistory(appHistory);
				if (!appNames.isEmpty()) {
					ge = (String) appNameToGaeMap.get(appNames.get(0));
					for (String appName : (List<String>) appNames) {
						String gae = (String) appNameToGaeMap.get(appName);
						// Adds each entitlement only once, so an entitlement reached both through
						// the pool and through an application appears a single time.
						if (StringUtils.isNotBlank(gae) && !gas.contains(gae))
							gas.add(gae);
					}
				}
			} else {
				// A desktop session maps to at most one global entitlement, through its pool DN.
				if (poolDnNorm != null)
					ge = (String) poolDnToGaMap.get(poolDnNorm);
			}

			// if a query was specified for an entitlement the sessions that we have will
			// only be returned when that
			// entitlement matches.

			// If the entitlement query parameter is specified then filter on that.
			if (StringUtils.isNotBlank(queryEntitlementId)) {
				// Application sessions match if the ID is anywhere in their list, using exact
				// equality. Desktop sessions compare their single entitlement without regard to
				// case.
				if (SessionType.APPLICATION == sessionType) {
					if (!gas.contains(queryEntitlementId)) {
						continue;
					}
				} else {
					if (!queryEntitlementId.equalsIgnoreCase(ge)) {
						continue;
					}
				}
			}

			if (ge == null && gas.isEmpty() && !isLocalPodQuery) {
				// Sessions that do not belong to any global entitlement are only
				// returned by queries that are local to this Pod.
				continue;
			}

			// Edits below go to this new map, which is what is returned or counted.
			Map session = new HashMap(scaSession.toMap());
			if (includeBrokeringCounts) {

				// Sessions are counted under the pod that owns their brokering endpoint. For
				// example, two sessions brokered through endpoints of pod P give {P=2}. Sessions
				// without an endpoint, or whose endpoint yields no pod ID, are not counted.
				String endpointId = (String) session.get("BROKERINGENDPOINTID");
				if (endpointId != null) {
					String podId = PodEndpoint.getPodIdFromEndpointId(endpointId);
					if (podId != null) {
						int count = 1;
						if (brokeringPodSessions.containsKey(podId)) {
							count += (int) brokeringPodSessions.get(podId);
						}
						brokeringPodSessions.put(podId, count);
					}
				}

				// The updater sees each session that passed every filter.
				if (sessionCountersUpdater != null)
					sessionCountersUpdater.updateFromSession(session);
			} else {
				boolean isForeverSession = scaSession.isForeverSession();
				if (includeDetails) {
					// Trimmed to the allowed fields before the pod, site and entitlement fields
					// are added, so the added keys are kept.
					session.keySet().retainAll(QuerySessionsVipaRequest.wantedFields);
					// add the Pod name and ID
					session.put("PODID", localPod.getId());
					session.put("PODNAME", localPod.getFriendlyName());

					// The brokering endpoint ID is replaced by the pod ID and friendly name. The
					// endpoint key is removed even when the pod is not in the topology.
					String endpointId = (String) session.get("BROKERINGENDPOINTID");
					if (endpointId != null) {
						String podId = PodEndpoint.getPodIdFromEndpointId(endpointId);
						Pod pod = topologyManager.getPod(podId);
						if (pod != null) {
							session.put("BROKERINGPODID", pod.getId());
							session.put("BROKERINGPODNAME", pod.getFriendlyName());
						}

						session.remove("BROKERINGENDPOINTID");
					}

					if (localSite != null) {
						session.put("SITEID", localSite.getId());
						session.put("SITENAME", localSite.getDisplayName());
					}
					// Entitlement, application and pool fields are added only when the session has
					// a pool DN.
					if (poolDnNorm != null) {
						if (ge != null) {
							session.put("ENTITLEMENTID", ge);
							GlobalEntitlement globalEntitlement = entitlementManager.getGlobalEntitlement(ge);
							if (globalEntitlement != null)
								session.put("ENTITLEMENTNAME", globalEntitlement.getFriendlyName());
						}
						String appName = Util.nameFromDn(poolDnNorm);

						if (appName != null)
							session.put("APPLICATIONNAME", appName);

						// Desktop name and pool type come from the tracker's pool information,
						// keyed by the normalised DN.
						PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(poolDnNorm);
						if (poolInfo != null) {
							session.put("DESKTOPNAME", poolInfo.getDisplayName());
							session.put("POOLTYPE", poolInfo.getPoolType().toString());
						}
					}

					session.put("SESSIONTYPE", sessionType.toString());
					session.put("UNAUTHENTICATEDACCESS", Boolean.toString(scaSession.isUnauthenticatedAccess()));
					// Only application sessions carry their list of application entitlements.
					if (SessionType.APPLICATION == sessionType)
						session.put("GLOBALAPPLICATIONENTITLEMENTS", gas);
					session.put("FOREVERSESSION", isForeverSession);
				}
				rtn.add(session);
			}

		}
		// Closes the counting begun before the loop, under the same condition.
		if (sessionCountersUpdater != null && includeBrokeringCounts)
			sessionCountersUpdater.finalizeCCUCount();
		// Added as the single element that collectSessions reads back as element 0.
		if (includeBrokeringCounts)
			rtn.add(brokeringPodSessions);

		if (reply.getCrumbs().isEnabled()) {
			if (includeBrokeringCounts)
				reply.getCrumbs().add("Added brokering pod information of " + brokeringPodSessions.size()
						+ " pods for global sessions found on pod: " + localPod.getId());
			else
				reply.getCrumbs().add("Found " + rtn.size() + " matching sessions from a total of " + sessions.size()
						+ " sessions on pod " + localPod.getId());
		}
		return rtn;
	}

	/**
	 * Given a list of groups belonging to a user and a user SID (for cross checking
	 * purposes), decide whether
	 * that user is entitled to any Global Entitlements.
	 *
	 * @param userSid the user's SID
	 * @param sids    the SIDs of the user's groups
	 */
	public boolean isUserEntitledForGEs(String userSid, Set sids) {
		// Always false when linked mode is off. Otherwise the group SIDs are copied into a new
		// HashSet before being handed to the auth helper.
		if (!isLMVEnabled())
			return false;
		LinkedModeAuthUtils lmvAuthUtils = new LinkedModeAuthUtils(topologyManager, entitlementManager);
		return lmvAuthUtils.hasBrokerableEntitlement(userSid, new HashSet(sids));
	}

	/**
	 * Given a list of Entitlement IDs belonging to a user, decide whether that user
	 * is entitled to a
	 * local desktop entitlement within any Global Entitlement with the given desktop
	 * ID.
	 *
	 * @param geIds     the user's entitlement IDs
	 * @param desktopId the desktop ID to look for
	 */
	public boolean isUserEntitled(List geIds, String desktopId) {
		if (!isLMVEnabled())
			return false;
		// A null entitlement list means not entitled. Desktop IDs match without regard to case
		// against each entitlement's local desktops.
		List ges = entitlementManager.getGlobalEntitlementsForUser(geIds);
		if (ges == null)
			return false;
		for (GlobalEntitlement ge : (List<GlobalEntitlement>) ges) {
			List desktops = ge.getLocalDesktops();
			if (desktops == null || desktops.isEmpty())
				continue;
			for (String desktop : (List<String>) desktops) {
				if (desktop.equalsIgnoreCase(desktopId))
					return true;
			}
		}
		return false;
	}

	// Checks whether any application DN of the icon belongs to one of the user's
	// global entitlements
	public boolean isUserEntitled(List geIds, Icon icon) {
		if (!isLMVEnabled())
			return false;
		// Application DNs are lowercased and then compared exactly with the entitlement DNs as
		// returned, so a match needs the entitlement DN stored in lowercase.
		List listApps = icon.getApplicationDNs();
		List ges = entitlementManager.getGlobalEntitlementsForUser(geIds);
		ArrayList gesDN = new ArrayList();
		for (GlobalEntitlement tempGE : (List<GlobalEntitlement>) ges) {
			gesDN.add(tempGE.getDn());
		}
		for (String app : (List<String>) listApps) {
			if (gesDN.contains(app.toLowerCase()))
				return true;
		}
		return false;
	}

	/**
	 * Is Linked Mode enabled for this server?
	 */
	public boolean isLMVEnabled() {
		// Both the common and the server-level linked-mode flags must be on.
		LmvConfiguration lmvConfig = LmvConfiguration.getLmvConfiguration();
		if (lmvConfig.isCommonEnabled() && lmvConfig.isServerEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * The user's groups are looked up in the directory first. If that lookup fails, resolution
	 * goes ahead with an empty group list.
	 */
	public List resolveAllHomeSites(String userSid, String homeSiteId) {
		HomeSiteManager homeSiteMgr = new HomeSiteManager();
		List userGroups = getEntitlementGroups(userSid);
		return homeSiteMgr.resolveAllHomeSitesByHomeSiteId(userSid, userGroups, homeSiteId);
	}

	public List resolveAllHomeSitesByObjectGUID(String userSid, String homeSiteObjectGUID) {
		HomeSiteManager homeSiteMgr = new HomeSiteManager();
		List userGroups = getEntitlementGroups(userSid);
		return homeSiteMgr.resolveAllHomeSitesByHomeSiteGUID(userSid, userGroups, homeSiteObjectGUID);
	}

	/**
	 * Returns the ID of the effective home-site mapping, or null when none resolves.
	 */
	public String resolveEffectiveHomeSite(String userSid, String homeSiteId) {
		HomeSiteManager homeSiteMgr = new HomeSiteManager();
		List userGroups = getEntitlementGroups(userSid);
		HomeSiteMapping hm = homeSiteMgr.resolveEffectiveHomeSite(userSid, userGroups, homeSiteId);
		if (hm != null)
			return hm.getId();
		return null;
	}

	/**
	 * try-with-resources closes the directory context on both paths. Any failure is logged at
	 * error, with the full stack at debug, and yields an empty list instead of an exception.
	 */
	private static List getEntitlementGroups(String userSid) {
		List groups = Collections.emptyList();
		try (VDIContext context = VDIContext.getDefaultContext()) {
			DirectoryQueryManager dqm = DirectoryQueryManager.Factory.getInstance();
			groups = dqm.getBelongsToList(userSid, true, context);
		} catch (Exception e) {
			logger.error("LMV: Failed to get entitlement groups: " + e);
			if (logger.isDebugEnabled())
				logger.debug("LMV: Exception", e);
			return Collections.emptyList();
		}
		return groups;
	}

	/**
	 * Gets the health state of each endpoint of the given pod.
	 */
	public Map getEndpointHealth(String LocalPodId) {

		// Each tracker object ID in LmvHealth is treated as an endpoint ID. Only objects whose pod
		// attribute matches the given pod, ignoring case, are included.
		Map<String, EndpointState> exceptionEPHealth = new HashMap<String, EndpointState>();

		TrackerManager tm = TrackerManager.getInstance();
		String trackerName = "LmvHealth";
		TrackerInstance ti = tm.getTrackerInstance(trackerName);
		List objects = ti.getTrackerObjectIds();

		// build current pod endPoint Map
		for (Object tOid : objects) {

			String epId = (String) tOid;
			TrackerObject tobject = ti.getTrackerObject(epId);
			if (tobject != null) {
				String podId = tobject.getString(TrackerAttributes.ATTR_POD_ID.toString());
				if (LocalPodId.equalsIgnoreCase(podId)) {
					String stateName = tobject.getString(TrackerAttributes.ATTR_ENDPOINT_STATE.toString());
					try {
						// A state name that is not an enum constant, or a missing one, is recorded
						// as UNCHECKED instead of dropping the endpoint. For example, a stored
						// state of "BOGUS" gives UNCHECKED.
						EndpointState state = EndpointState.valueOf(stateName);
						exceptionEPHealth.put(epId, state);
					} catch (Exception e) {
						exceptionEPHealth.put(epId, EndpointState.UNCHECKED);
						if (logger.isDebugEnabled())
							logger.debug("LMV: Invalid endpoint state: " + stateName);
					}
				}
			}

		}
		return exceptionEPHealth;
	}

	@Override
	public boolean isPodOnline(final String podId) {

		String LocalPodId = LinkedModeDataUtil.CommonConfigUtil.getLocalPodId();

		// The local pod is always reported online, without consulting the tracker.
		if (LocalPodId.equalsIgnoreCase(podId)) {
			return true;
		}

		TrackerManager tm = TrackerManager.getInstance();
		String trackerName = "LmvHealth";
		TrackerInstance ti = tm.getTrackerInstance(trackerName);
		List objects = ti.getTrackerObjectIds();

		for (Object tOid : objects) {

			String epId = (String) tOid;
			TrackerObject tobject = ti.getTrackerObject(epId);
			if (tobject != null) {
				String peerpodId = tobject.getString(TrackerAttributes.ATTR_POD_ID.toString());
				// A peer pod is online if at least one of its endpoints is ONLINE. Unreadable
				// states are skipped, and a pod with no tracker entries is offline.
				if (podId.equalsIgnoreCase(peerpodId)) {
					String stateName = tobject.getString(TrackerAttributes.ATTR_ENDPOINT_STATE.toString());
					try {
						EndpointState state = EndpointState.valueOf(stateName);
						if (EndpointState.ONLINE == state) {
							// if any state is online for same Id., return true
							return true;
						}
					} catch (Exception e) {
						if (logger.isDebugEnabled())
							logger.debug("LMV: Invalid endpoint state: " + stateName);
					}
				}
			}

		}
		return false;
	}

	/**
	 * Kill the session cross pods/Linked Mode.
	 *
	 * @param podId
	 * @param sessionId
	 * @return
	 */
	@SneakyThrows
	public boolean killSession(String podId, String sessionId, boolean preserveServices) {
		logger.debug("LMV: killSession requested for pod " + podId + " and session " + sessionId);

		// Blank session IDs and unknown pod IDs throw before any work is done; an unknown pod is
		// reported as NoSuchSessionException.
		validateNotBlank(sessionId);
		validatePodId(podId);
		Pod localPod = topologyManager.getCurrentPod();

		KillSessionVipaReply reply = new KillSessionVipaReply(localPod.isBreadcrumbsEnabled());
		try {
			if (localPod.getId().equalsIgnoreCase(podId)) {
				RemoteSession session = findSessionById(sessionId);
				// With preserveServices the session is killed after its user SID has been filled
				// in. Without it, the session is logged out instead.
				if (preserveServices) {
					Utils.setUserSidIfMissing(session);
					session.killSession();
				} else {
					session.logoutSession();
				}
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs().add("Found session on local pod " + localPod.getId()
							+ ", issued kill session request");
				return true;

			} else {
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs().add("killSession: Sending remote kill session request to pod " + podId);
				VipaClient client = new VipaClient();
				// Before forwarding, the user SID is looked up through the farm by the same
				// session ID, and the call throws if no SID can be found.
				return client.killSession(null, sessionId, preserveServices, podId, getUserSidFromSession(sessionId),
						reply);
			}

		} catch (NoSuchSessionException e) {
			if (logger.isDebugEnabled())
				logger.debug("LMV: Unable to locate session to kill. Session: " + sessionId);
			throw e;
		} catch (Exception e) {
			if (reply.getCrumbs().isEnabled())
				reply.getCrumbs().add("Couldn't kill session on pod " + podId);
			throw e;
		} finally {
			// Runs on every path, including the early returns.
			reply.getCrumbs().log();
		}
	}

	/**
	 * Disconnect the session with the given session ID on the given pod.
	 *
	 * @param podId
	 * @param sessionId
	 * @param disconnectReason
	 * @return
	 */
	@SneakyThrows
	public boolean disconnectSessionBySessionId(String podId, String sessionId,
			RemoteSession.SessionDisconnectReason disconnectReason) {
		logger.debug("LMV: Session disconnect requested for pod " + podId + " and session " + sessionId);

		validateNotBlank(sessionId);
		validatePodId(podId);
		Pod localPod = topologyManager.getCurrentPod();

		DisconnectSessionVipaReply reply = new DisconnectSessionVipaReply(localPod.isBreadcrumbsEnabled());
		Breadcrumbs breadcrumbs = reply.getCrumbs();
		try {
			if (podId.equalsIgnoreCase(localPod.getId())) {
				RemoteSession session = findSessionById(sessionId);

				// The user SID is filled in on the session before the disconnect is issued.
				Utils.setUserSidIfMissing(session);
				session.disconnectSession(disconnectReason);
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs().add("Found session on local pod " + localPod.getId()
							+ ", issued disconnectSessionBySessionId request");
				return true;
			} else {
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs()
							.add("disconnectSessionBySessionId: Sending remote disconnect session request to pod "
									+ podId);
				VipaClient client = new VipaClient();
				// The remote pod receives the disconnect reason unchanged, along with the user SID
				// found through the farm.
				return client.disconnectSessionBySessionId(null, sessionId, podId, getUserSidFromSession(sessionId),
						disconnectReason, reply);
			}
		} catch (NoSuchSessionException e) {
			if (logger.isDebugEnabled())
				logger.debug(
						"LMV: disconnectSessionBySessionId : Unable to locate session to disconnect. Session: "
								+ sessionId);
			throw e;
		} catch (Exception e) {
			// The crumb is added and the original exception is rethrown.
			reply.getCrumbs().add("Couldn't disconnect session on pod " + podId);
			throw e;
		} finally {
			breadcrumbs.log();
		}
	}

	@SneakyThrows
	public boolean sessionOperation(String podId, String sessionId, DesktopOperationType operation) {
		logger.debug("LMV: Session " + operation + " operation requested for pod " + podId + " and session "
				+ sessionId);

		validateNotBlank(sessionId);
		validatePodId(podId);
		Pod localPod = topologyManager.getCurrentPod();

		ResetSessionVipaReply reply = new ResetSessionVipaReply(localPod.isBreadcrumbsEnabled());
		try {
			if (podId.equalsIgnoreCase(localPod.getId())) {
				RemoteSession session = findSessionById(sessionId);
				// The operation targets the session's machine by its DN rather than the session
				// itself. The local path falls through to the final return true.
				DesktopOperationUtil.executeOperation(operation, session.getServerDn());
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs().add("Found session on local pod " + localPod.getId() + ", issued " + operation
							+ " session request");
			} else {
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs().add("sessionOperation: Sending remote " + operation
							+ " session request to pod " + podId);
				VipaClient client = new VipaClient();
				// Returns the remote pod's result directly.
				return client.sessionOperation(null, sessionId, podId, null, getUserSidFromSession(sessionId), operation,
						reply);
			}
		} catch (NoSuchSessionException e) {
			if (reply.getCrumbs().isEnabled())
				reply.getCrumbs().add("Couldn't find session " + sessionId);
			if (logger.isDebugEnabled())
				logger.debug("LMV: sessionOperation : Unable to locate session for operation. Session: " + sessionId);
			throw e;
		} catch (Exception e) {
			if (reply.getCrumbs().isEnabled())
				reply.getCrumbs().add("Couldn't " + operation + " session on pod " + podId);
			throw e;
		} finally {
			reply.getCrumbs().log();
		}
		return true;
	}

	@SneakyThrows
	public boolean sendMessage(String podId, String sessionId, String message, IconType type) {

		logger.debug("LMV: Send message requested for pod " + podId + " and session " + sessionId);

		validateNotBlank(sessionId);
		validatePodId(podId);
		validateNotBlank(message);

		// A null icon type defaults to the informational icon, so callers may omit it.
		if (type == null)
			type = IconType.ICON_INFO;
		Pod localPod = topologyManager.getCurrentPod();

		SendMessageVipaReply reply = new SendMessageVipaReply(localPod.isBreadcrumbsEnabled());
		try {
			if (podId.equalsIgnoreCase(localPod.getId())) {
				RemoteSession session = findSessionById(sessionId);
				// The icon type is passed by its name.
				session.sendMessage(message, type.getName());
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs().add("Found session on local pod " + localPod.getId()
							+ ", issued send message request");
				return true;
			} else {
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs().add("sendMessage: Sending remote send message request to pod " + podId);
				VipaClient client = new VipaClient();
				return client.sendMessage(sessionId, podId, getUserSidFromSession(sessionId), message, type, reply);
			}
		} catch (NoSuchSessionException e) {
			if (logger.isDebugEnabled())
				logger.debug("LMV: Unable to locate session to send message to. Session: " + sessionId);
			throw e;
		} catch (Exception e) {
			reply.getCrumbs().add("Couldn't send message to session on pod " + podId);
			throw e;
		} finally {
			reply.getCrumbs().log();
		}
	}

	/**
	 * Throws a plain checked Exception through sneakyThrow, so callers see a checked exception
	 * even though none is declared.
	 */
	private static void validateNotBlank(String value) {
		if (StringUtils.isBlank(value)) {
			String message = "LMV: Invalid parameter: " + value;
			logger.debug(message);
			throw sneakyThrow(new Exception(message));
		}
	}

	@SneakyThrows
	private void validatePodId(String podId) {
		validateNotBlank(podId);
		Pod pod = topologyManager.getPod(podId);
		if (pod == null) {
			logger.debug("LMV: Unknown pod ID: " + podId);
			throw new NoSuchSessionException();
		}
	}

	/**
	 * Locks the user's session.
	 *
	 * @param connectionId The connection id of the browser making the request
	 * @param endpointId   The brokering endpoint to which the lock request needs to
	 *                     be sent
	 */
	public boolean lockSession(String connectionId, String endpointId) {
		// Returns false, without throwing, when the current endpoint or pod cannot be determined,
		// the target endpoint is unknown, or the remote call fails.
		PodEndpoint currentEndpoint = null;
		try {
			currentEndpoint = topologyManager.getCurrentPodEndpoint();
		} catch (Exception e) {
			logger.warn("LMV: Unable to determine current endpoint: " + e);
			return false;
		}
		// A request aimed at this endpoint is handled by the local lock handler with no remote
		// call.
		if (currentEndpoint.getId().equalsIgnoreCase(endpointId))
			return DesktopLockHandler.getInstance().applyLock(connectionId);

		PodEndpoint ep = topologyManager.getPodEndpoint(endpointId);
		if (ep == null) {
			logger.warn("LMV: Invalid brokering endpoint ID: " + endpointId);
			return false;
		}

		Pod localPod;
		try {
			localPod = topologyManager.getCurrentPod();
		} catch (Exception e) {
			return false;
		}

		LockSessionVipaReply reply = new LockSessionVipaReply(localPod.isBreadcrumbsEnabled());
		boolean bool = false;
		try {

			if (reply.getCrumbs().isEnabled())
				reply.getCrumbs().add("Initiating session lock for connection ID " + Redact.renderID(connectionId)
						+ " on endpoint " + endpointId);
			VipaClient client = new VipaClient();
			bool = client.lockSession(connectionId, endpointId, reply);
		} catch (Exception e) {
			logger.error("LMV: Unable to lock session:" + e.getMessage());
			return false;
		} finally {
			reply.getCrumbs().log();
		}
		return bool;
	}

	public int disconnectSessionsAcrossPods(String capId, String sessionKey, LinkedModeAuthenticationContext context,
			boolean disconnectImmediately) {
		// Returns the number of sessions disconnected. If a failure comes before the client call
		// completes, the count stays 0 and the error is only logged.
		int disconnectedCount = 0;
		// Starts as null so the finally block can tell whether a failure happened before the reply
		// existed.
		Breadcrumbs breadcrumbs = null;
		try {
			Pod localPod = topologyManager.getCurrentPod();
			DisconnectSessionVipaReply reply = new DisconnectSessionVipaReply(localPod.isBreadcrumbsEnabled());
			breadcrumbs = reply.getCrumbs();
			if (breadcrumbs.isEnabled()) {
				breadcrumbs.add("Initiated session lock across pods for capId : " + Redact.renderID(capId));
			}
			GlobalEntitlementCache globalEntitlementCache = GlobalEntitlementCache.getInstance();
			// Only pods on which the cache links the user's SIDs to entitlements are asked. The
			// local pod is skipped.
			Set<Pod> podsToBeDisconnected = globalEntitlementCache.getPodsbyUserSIDs(context.getUsersSIDs());

			for (Pod pod : podsToBeDisconnected) {
				String podId = pod.getId();
				if (!podId.equals(topologyManager.getCurrentPod().getId()))
					reply.addRequest(new DisconnectSessionVipaRequest(context, null, capId, sessionKey,
							RemoteSession.SessionDisconnectReason.DISCONNECT_GENERIC, reply.getCrumbs().isEnabled(),
							Target.POD, podId, disconnectImmediately));
			}

			if (reply.hasOutstandingRequests()) {
				VipaClient client = new VipaClient();
				disconnectedCount = client.disconnectSessionsByCapId(reply);
			}
			if (breadcrumbs.isEnabled()) {
				breadcrumbs.add("Successfully disconnected [" + disconnectedCount + "] session(s) for capId : "
						+ Redact.renderID(capId));
			}
		} catch (Exception e) {
			logger.error("LMV: Failed to disconnect sessions across pods after disconnecting [" + disconnectedCount
					+ "] session(s) for capId : " + Redact.renderID(capId) + ". Error :" + e.getMessage());
		} finally {
			if (breadcrumbs != null) {
				breadcrumbs.log();
			}
		}
		return disconnectedCount;
	}

	/**
	 * Given a session ID, obtain the user SID for that session.
	 *
	 * @param sessionId The session ID to use for the search
	 * @return The user's SID or throws an exception.
	 */
	private static String getUserSidFromSession(String sessionId) throws NoSuchSessionException {
		// The user SID is the session's UID in upper case. A missing session or a blank UID
		// throws.
		RemoteSession session = findSessionById(sessionId);
		String userSid = null;
		if (session != null && !StringUtils.isBlank(session.getUid()))
			userSid = session.getUid().toUpperCase();
		if (StringUtils.isBlank(userSid)) {
			if (logger.isDebugEnabled())
				logger.debug("LMV: Unable to get user SID from session ID " + sessionId);
			throw sneakyThrow(new Exception("Unable to determine user SID from session ID"));
		}
		return userSid;
	}

	@SneakyThrows
	public Map helpdeskOperation(String podId, String sessionId, HelpdeskOperationCode operation, HashMap operationData,
			int timeOutSeconds) {
		logger.debug("LMV: Helpdesk operation " + operation + " requested for pod " + podId + " and session "
				+ sessionId);
		validateNotBlank(sessionId);
		validatePodId(podId);
		// A null operation is rejected after the session and pod checks pass.
		if (operation == null) {
			logger.debug("LMV: Invalid helpdesk operation");
			throw sneakyThrow(new Exception("Invalid helpdesk operation"));
		}

		Pod localPod = topologyManager.getCurrentPod();
		HelpdeskOperationVipaReply reply = new HelpdeskOperationVipaReply(localPod.isBreadcrumbsEnabled());
		try {
			if (localPod.getId().equalsIgnoreCase(podId)) {
				RemoteSession session = findSessionById(sessionId);
				Map helpdeskOperationMap = session.helpdeskOperation(operation, operationData, timeOutSeconds);
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs().add("Found session on local pod " + localPod.getId()
							+ ", issued helpdeskOperation request");
				// User display name, DN and SID are added to the local result, so callers get the
				// same user fields whichever pod answered.
				addSessionUserInfo(helpdeskOperationMap, session);
				return helpdeskOperationMap;
			} else {
				if (reply.getCrumbs().isEnabled())
					reply.getCrumbs().add("helpdeskOperation: Sending remote helpdeskOperation request to pod " + podId);
				VipaClient client = new VipaClient();
				// Forwards with the user SID found through the farm. Every failure, local or
				// remote, adds the same crumb and is rethrown.
				return client.helpdeskOperation(sessionId, podId, getUserSidFromSession(sessionId), operation,
						operationData, timeOutSeconds, reply);
			}
		} catch (Exception e) {
			if (reply.getCrumbs().isEnabled())
				reply.getCrumbs().add("helpdeskOperation: Couldn't find session on pod " + podId);
			throw e;
		} finally {
			reply.getCrumbs().log();
		}
	}

	@SneakyThrows
	public static RemoteSession findSessionById(String sessionId) throws NoSuchSessionException {
		// A blank ID throws a plain checked exception, not NoSuchSessionException.
		if (StringUtils.isBlank(sessionId)) {
			throw sneakyThrow(new Exception("Missing session ID"));
		}
		Farm farm = FarmImp.getFarm(null);
		RemoteSession session = null;
		try {
			// Any farm failure is turned into NoSuchSessionException. A null returned by the farm
			// passes through as null.
			session = farm.getSessionById(sessionId, null);
		} catch (Exception e) {
			// Treat any exception as a real no-such-session exception.
			throw new NoSuchSessionException();
		}
		return session;
	}

	public static void addSessionUserInfo(Map map, RemoteSession session) {
		String endUserDisplayName = null;
		String userName = session.getUserName();
		String userDomainName = session.getUserDomainName();
		if (!StringUtils.isBlank(userName) && !StringUtils.isBlank(userDomainName)) {
			endUserDisplayName = userDomainName + "\\" + userName;
		}
		map.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name(), endUserDisplayName);
		map.put(EventAttribute.PROP_USER_DN.name(), session.getUserDn());
		map.put(EventAttribute.PROP_USER_SID.name(), session.getUserSid());
	}

	@Override
	public List querySessionsForMonitoring(SessionCountersUpdater sessionCountersUpdater) {
		Pod localPod = topologyManager.getCurrentPod();

		QuerySessionsVipaReply reply = new QuerySessionsVipaReply(localPod.isBreadcrumbsEnabled());
		Breadcrumbs breadcrumbs = reply.getCrumbs();
		// Every filter is null, so the query covers all sessions. A local-pod query keeps sessions
		// without a global entitlement, and brokering counts make each pod return a
		// per-brokering-pod map.
		String authUserSid = null;
		String queryEntitlementId = null;
		String queryUserSid = null;
		String queryPodId = null;
		String queryBrokeringPodId = null;
		String queryClientName = null;
		String querySessionId = null;
		boolean includeDetails = false;
		boolean isLocalPodQuery = true;
		boolean includeBrokeringCounts = true;
		try {
			Map localPodSessionCount = new HashMap();
			// ANY with no filters fans out to all sites. The local site's pods are answered
			// through SITE scope, and their counts are written to the tracker as they are
			// collected.
			Map localPodMap = collectSessions(authUserSid, Scope.ANY, queryEntitlementId, queryUserSid, queryPodId,
					queryBrokeringPodId, queryClientName, querySessionId, includeDetails, isLocalPodQuery,
					includeBrokeringCounts, reply, sessionCountersUpdater);
			// The local pod's brokering-count map is recorded alongside those that remote pods
			// return.
			reply.addBrokeringPodToSessionCountMap(localPodMap);
			int podSessionCount = 0;
			// This pod's hosted count is the sum of its brokering map. For example, {P1=3, P2=2}
			// gives 5 hosted sessions.
			for (Object ep : ((Map) localPodMap.get(localPod.getId())).keySet())
				podSessionCount += (int) ((Map) localPodMap.get(localPod.getId())).get(ep);
			localPodSessionCount.put(localPod.getId(), podSessionCount);

			reply.addSessionCounts(localPodSessionCount);

			if (reply.hasOutstandingRequests()) {
				VipaClient client = new VipaClient();
				client.querySessions(reply);
			}

		} finally {
			breadcrumbs.log();
		}

		Map podBrokeringCount = reply.getBrokeringPodToSessionCountMap();
		Map aggregateBrokeringCount = null;
		int totalEnablesPodCount = topologyManager.getAllPods().size();

		// If the brokering counts received from all pods or not
		if (podBrokeringCount.keySet().size() == totalEnablesPodCount) {
			aggregateBrokeringCount = new HashMap();
			for (Object key : podBrokeringCount.keySet()) {
				Map countMap = (Map) podBrokeringCount.get(key);
				for (Object brokeringkey : countMap.keySet()) {

					int sessionCount = (int) countMap.get(brokeringkey);
					if (aggregateBrokeringCount.containsKey(brokeringkey)) {
						sessionCount += (int) aggregateBrokeringCount.get(brokeringkey);
					}

					aggregateBrokeringCount.put(brokeringkey, sessionCount);
				}
			}
		}

		Map localPodSessionCount = reply.getSessionCounts();
		List podViews = new ArrayList();
		// One view per topology pod. The brokered count defaults to 0 when aggregation ran without
		// an entry for the pod, and the hosted count is set only when that pod reported one.
		for (Pod pod : topologyManager.getAllPods()) {
			String podId = pod.getId();
			LinkedModeBrokeringService.PodMonitorView view = new LinkedModeBrokeringService.PodMonitorView();
			view.setPodId(podId);
			view.setPodName(pod.getFriendlyName());
			if (podId.equals(localPod.getId()))
				view.setLocalPod(true);
			// Brokered counts are only known when every pod reported them
			if (aggregateBrokeringCount != null)
				view.setBrokeredSessionCount(aggregateBrokeringCount.get(podId) == null ? 0
						: (int) aggregateBrokeringCount.get(podId));
			if (localPodSessionCount.get(podId) != null)
				view.setHostedSessionCount((Integer) localPodSessionCount.get(podId));
			podViews.add(view);
		}
		return podViews;
	}

	@SneakyThrows
	public Map resolveArtifactAndGetAttributes(String artifact, Map attributes, String podId) {
		Pod localPod = topologyManager.getCurrentPod();
		VipaClient client = new VipaClient();
		// A single request aimed at the given pod is queued on a new reply, and the client returns
		// the attribute map resolved from the artifact.
		WorkSpaceOneLaunchCheckVipaRequest wsoReq = new WorkSpaceOneLaunchCheckVipaRequest(true, Target.POD, podId,
				artifact, attributes);

		WorkSpaceOneLaunchCheckVipaReply reply = new WorkSpaceOneLaunchCheckVipaReply(localPod.isBreadcrumbsEnabled());
		reply.addRequest(wsoReq);
		return client.getAttributesFromArtifact(reply);
	}

	/**
	 * Writes each pod's brokering-count map to its LmvHealth tracker object, with the values
	 * stored as strings. For example, {P2=4} is stored as {"P2"="4"}. Pods with no map, or an
	 * empty one, are skipped.
	 */
	private void updatePodSessionCounts(List<Pod> pods, Map sessionInfoMap) {
		String trackerName = "LmvHealth";
		TrackerInstance instance = TrackerManager.getInstance().getTrackerInstance(trackerName);
		for (Pod pod : pods) {
			boolean addTrackerObject = false;
			TrackerObject trackerObject = null;
			String oid = pod.getId();
			Map brokeringPodSessionMap = (Map) sessionInfoMap.get(oid);
			if (brokeringPodSessionMap == null || brokeringPodSessionMap.isEmpty())
				continue;
			Map strMap = new HashMap();
			brokeringPodSessionMap.forEach((k, v) -> {
				strMap.put(k, v.toString());
			});
			// A tracker object is created when the pod has none yet. It is updated first and added
			// to the instance afterwards.
			if ((trackerObject = instance.getTrackerObject(oid)) == null) {
				addTrackerObject = true;
				trackerObject = new TrackerObject(oid);
			}

			TrackerObject.Updater updater = trackerObject.getUpdater();
			updater.setMap(TrackerAttributes.ATTR_BROKERING_POD_SESSION_COUNT_MAP.toString(), strMap);

			// Tries the push up to 10 times, sleeping 0, 10, 20 and so on up to 90 ms between
			// tries. After the last failure it moves on silently.
			for (int retryCount = 0; retryCount < 10; retryCount++) {
				try {
					trackerObject.pushUpdates(updater);
					break;
				} catch (UpdateException e) {
					logger.error("LMV: Unable to update tracker object {} : {}", new Object[] { oid, e.getMessage() });
					logger.debug("LMV: Unable to update tracker object {} ", new Object[] { oid, e });

					try {
						Thread.sleep(retryCount * 10);
					} catch (Exception ingored) {
					}
				}
			}

			if (addTrackerObject) {
				saveTrackerObjectWithRetry(trackerObject, instance);
			}
		}
	}

	/**
	 * Adds the object with up to 10 tries and the same growing back-off as the update loop. A
	 * final failure is only logged.
	 */
	private static void saveTrackerObjectWithRetry(TrackerObject trackerObject, TrackerInstance instance) {
		String id = trackerObject.getId();
		for (int retryCount = 0; retryCount < 10; retryCount++) {
			try {
				logger.debug("LMV: Adding new tracker entry for {}", new Object[] { id });
				instance.addTrackerObject(trackerObject, false);
				break;
			} catch (AddException e) {
				logger.error("LMV: Unable to add tracker object {} : {}", new Object[] { id, e.getMessage() });
				logger.debug("LMV: Unable to add tracker object {} ", new Object[] { id, e });
				try {
					Thread.sleep(retryCount * 10);
				} catch (Exception ingnored) {
				}
			}
		}
	}

	/**
	 * Reads back what updatePodSessionCounts stored, turning the string values into Integers. Pods
	 * with no object or an empty map are left out, so a result smaller than the pod list tells the
	 * SITE case that some pods must still be queried.
	 */
	private static Map readPodSessionCounts(List<Pod> pods) {
		String trackerName = "LmvHealth";
		TrackerInstance instance = TrackerManager.getInstance().getTrackerInstance(trackerName);
		Map<String, Map<String, Integer>> podSessionCountMap = new HashMap();
		for (Pod pod : pods) {
			TrackerObject trackerObject = null;
			String oid = pod.getId();

			if ((trackerObject = instance.getTrackerObject(oid)) != null) {
				Map<String, Integer> countMap = new HashMap<>();
				Map coutMap = trackerObject
						.getMap(TrackerAttributes.ATTR_BROKERING_POD_SESSION_COUNT_MAP.toString());
				if (coutMap == null || coutMap.isEmpty())
					continue;
				coutMap.forEach((key, value) -> {
					countMap.put((String) key, Integer.valueOf((String) value));
				});
				podSessionCountMap.put(pod.getId(), countMap);
			}
		}
		return podSessionCountMap;
	}

	/**
	 * When linked mode is on, the tracker is named after the local pod's ID. Otherwise the fixed
	 * LmvHealth name is used.
	 */
	public String getSystemHealthTrackerName() {
		String trackrerName = "LmvHealth"; // single tracker on local pod
		if (isLMVEnabled()) {
			Pod localPod = topologyManager.getCurrentPod();
			trackrerName = localPod.getId();
		}
		return trackrerName;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
