/*
 * Runs as a looping federated task that, on each pass, checks whether linked mode is active,
 * refreshes the check interval and clock-skew limit from global properties, and pushes session
 * counters to the tracker. When linked mode is on, looperContents asks the other pods for health
 * over VIPA and writes pod and endpoint state into the shared static LmvHealth tracker. It then
 * pings endpoints that came back ONLINE after being OFFLINE, deletes tracker entries whose ids no
 * longer appear in the topology, and records session counts per pod. Endpoint state changes and
 * pod clock drift become events, but endpoint events start only after the first full linked-mode
 * pass has set initialized. Between passes the loop waits for the configured interval.
 */
package com.solbevo.vdi.broker.util;

import lombok.SneakyThrows;
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.common.taskframework.VarListener;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor;
import com.solbevo.vdi.coreadmin.monitor.PodMonitor;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.SessionCountersImpl;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils;
import com.solbevo.vdi.linkedmode.LinkedModeBrokeringService;
import com.solbevo.vdi.linkedmode.data.ITopologyManager;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.PodEndpoint;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.linkedmode.vipa.VipaClient;
import com.solbevo.vdi.linkedmode.vipa.VipaServer;
import com.solbevo.vdi.linkedmode.vipa.messages.GetPodHealthVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.GetPodHealthVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.PingEndpointVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.PingEndpointVipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.RemoveException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.UpdateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Monitors the health of linked mode pods and their endpoints and pushes the results to the tracker.
 *
 */
public class SystemHealthMonitorTask extends SimpleLooperFederatedTask implements VarListener {
	/**
	 * Shared by every instance and keyed by id, holding one entry per pod id and one per endpoint
	 * id; getTrackerName returns the same name when linked mode is off.
	 */
	private static final TrackerInstance healthTracker = TrackerManager.getInstance().getTrackerInstance("LmvHealth"); //$NON-NLS-1$
	private static final Logger logger = Logger.getLogger(SystemHealthMonitorTask.class);
	private final EventLogger eventLogger = new EventLogger();
	/**
	 * Returned by getTaskName and used in the startup and teardown log lines.
	 */
	private static String taskName = "LinkedModeViewHealthMonitorTask";
	
	/**
	 * Registers and starts the health monitor task.
	 */
	public static void startTask() {
		// Each call hands a new instance, with every field below at its default, to the inherited
		// registerAndStart.
		registerAndStart(new SystemHealthMonitorTask());
	}

	/**
	 * Seconds between passes; looperWait receives it times 1000, so the default 120 gives a 120000
	 * ms wait. Reset to 120 on any pass where linked mode is off.
	 */
	private int healthCheckInterval = 120; // in seconds
	/**
	 * Linked-mode state from the previous pass; looperContents compares it to detect a change, and
	 * getTrackerName and querySessionsBase read it.
	 */
	private boolean lmvEnabled = false;
	/**
	 * Largest clock difference in seconds, either direction, before a pod counts as out of sync;
	 * 180 unless global properties give another value while linked mode is on.
	 */
	private int maxPodTimeDifference = 180;
	private final ITopologyManager topologyManager = new TopologyManager();
	/**
	 * Set after the first complete linked-mode pass; until then notifyEndpointStateChange sends no
	 * events, so states found on the first sweep raise none.
	 */
	private boolean initialized = false;
	/**
	 * Last reported globalSslConfigEnabled per pod id, used by recordPodSslConfig to warn only on
	 * changes; entries for ids dropped from the tracker are removed each pass.
	 */
	private final Map podSslConfigEnabled = new HashMap();

	// TODO: Really, a tracker object update method is needed that safely updates
	// an object if it exists, and does nothing otherwise.
	private static boolean addToTracker(TrackerObject trackerObject) {
		final String id = trackerObject.getId();

		try {
			if (logger.isDebugEnabled()) logger.debug("LMV: Adding new tracker entry for " + id);  //$NON-NLS-1$
			// Called only for objects built by the update methods after their attributes were
			// pushed; an AddException is logged and turned into a false result instead of
			// propagating.
			healthTracker.addTrackerObject(trackerObject, false);
		} catch (AddException e) {
			logger.error("LMV: Unable to add tracker object " + id + ": " + e.getMessage());  //$NON-NLS-1$ //$NON-NLS-2$
			logger.debug("LMV: Unable to add tracker object " + id, e);  //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * Lets checked exceptions from the VIPA call leave without a throws clause; looperContents
	 * catches them with its Exception handler and skips the rest of the pass.
	 */
	@SneakyThrows
	private Map getPodHealth() {
		// The current pod is fetched first so it can be left out of the requests and its
		// breadcrumbs flag passed to the reply.
		final Pod currentPod = topologyManager.getCurrentPod();

		GetPodHealthVipaReply reply = new GetPodHealthVipaReply(currentPod.isBreadcrumbsEnabled());
		for (Pod pod : topologyManager.getAllPods()) {
			// Don't test self.
			if (!pod.equals(currentPod)) {
				// One request per remote pod, all gathered in the same reply object that
				// VipaClient then uses.
				reply.addRequest(new GetPodHealthVipaRequest(true, VipaRequest.Target.POD, pod.getId()));
			}
		}
		
		final VipaClient client = new VipaClient();
		// looperContents reads the returned map by pod id, expecting a PodHealthInfo per pod that
		// answered; a pod absent from it is treated as unreachable.
		Map status = client.getPodHealth(reply);
		// Crumbs are logged after the call so they cover the whole exchange.
		reply.getCrumbs().log();
		return status;
	}

	/**
	 * Fixed load of one unit reported to the task framework.
	 */
	public int getTaskLoad() {
		return 1;
	}

	private boolean isLmvEnabled() {
		// Linked mode counts as enabled exactly when the local VIPA server has started; no global
		// property is consulted.
		return VipaServer.getInstance().isServerStarted();
	}

	private List querySessionsBase(SessionCountersImpl counters) throws Exception {
		// Checks the field set at the start of looperContents rather than a fresh server check.
		if (!lmvEnabled) {
			logger.warn("Unable to query sessions because LMV is not enabled");
			throw new Exception("LMV is not enabled");
		}
		// The returned list holds LinkedModeBrokeringService.PodMonitorView items, which
		// looperContents turns into per-pod session-count entries.
		return VipaServer.getInstance().getUtils().querySessionsForMonitoring(counters);
	}

	protected void looperContents() {
		// Defaults used when linked mode is off, so turning it off restores a 120 s interval and a
		// 180 s skew limit.
		int newHealthCheckInterval = 120;
		int newMaxPodTimeDifference = 180;
		final boolean newLmvEnabled = isLmvEnabled();
		if (newLmvEnabled) {
			newHealthCheckInterval = LinkedModeDataUtil.GlobalPropertiesUtil.getHealthCheckInterval();
			newMaxPodTimeDifference = LinkedModeDataUtil.GlobalPropertiesUtil.getMaxPodTimeDifference();
		}

		// A change of enabled state reinitialises the session counters updater so it targets the
		// tracker for the new mode.
		if (lmvEnabled != newLmvEnabled) {
			if (logger.isDebugEnabled()) logger.debug("LMV: Enabled state has changed: " + lmvEnabled + " -> " + newLmvEnabled); //$NON-NLS-1$ //$NON-NLS-2$
			// Must be assigned before the init call below, since getTrackerName reads this field:
			// off gives LmvHealth, on gives the current pod id.
			lmvEnabled = newLmvEnabled;

			// Switch to the correct tracker.
			DesktopTracker.getInstance().getSessionCountersUpdater().init(true, getTrackerName());
		}
		if (healthCheckInterval != newHealthCheckInterval) {
			if (logger.isDebugEnabled()) logger.debug("LMV: Value for pae-HealthCheckInterval has changed: " + healthCheckInterval + " -> " + newHealthCheckInterval); //$NON-NLS-1$ //$NON-NLS-2$
			healthCheckInterval = newHealthCheckInterval;
		}
		if (maxPodTimeDifference != newMaxPodTimeDifference) {
			if (logger.isDebugEnabled()) logger.debug("LMV: Value for pae-MaxPodTimeDifference has changed: " + maxPodTimeDifference + " -> " + newMaxPodTimeDifference); //$NON-NLS-1$ //$NON-NLS-2$
			maxPodTimeDifference = newMaxPodTimeDifference;
		}

		// Stays null unless the linked-mode branch gets through querySessionsBase; only that
		// branch iterates it.
		List sessionCountDetails = null;
		final SessionCountersImpl counters = new SessionCountersImpl();
		final SessionCountersUpdater trackerCounters = DesktopTracker.getInstance().getSessionCountersUpdater();
		// Local-only branch: counters come from this broker's own desktop tracker and no pod or
		// endpoint entries are touched.
		if (!isLmvEnabled()) {
			// Change back to local only counts.
			DesktopTracker.getInstance().populateSessionCounters(counters);
			trackerCounters.updateAndPushToTracker(counters);
		} else {
			// Gather pod health and session data for all pods.
			Map pi;
			Pod currentPod;
			try {
				// The three calls share one try, so a failure in any of them skips the whole
				// health update, counter pushing included, until the next pass.
				pi = getPodHealth();
				sessionCountDetails = querySessionsBase(counters);
				currentPod = topologyManager.getCurrentPod();
			} catch (final Exception e) {
				logger.error("LMV: Unable to update health: " + e.getMessage());  //$NON-NLS-1$

				// This wait is needed because the early return skips the wait at the end of the
				// method.
				looperWait(healthCheckInterval * 1000);
				return;
			}

			// Counters are recalculated only after the remote query succeeded, and pushed before
			// any health entries are written.
			DesktopTracker.getInstance().recalculateSessionCounters(counters);
			trackerCounters.updateAndPushToTracker(counters);

			// Starts as every id now in the tracker; each pod and endpoint id found in the
			// topology is struck off, and whatever remains is deleted after the loop.
			List trackerStaleIds = healthTracker.getTrackerObjectIds();
			List unknownEndpoints = new ArrayList();
			for (Pod pod : topologyManager.getAllPods()) {
				final String podId = pod.getId();

				trackerStaleIds.remove(podId);

				// For the local pod only its own SSL config is recorded.
				if (currentPod.getId().equalsIgnoreCase(podId)) {
					// The local pod's SSL setting comes from global properties rather than a VIPA
					// reply, and neither it nor its endpoints get health entries, since
					// getPodHealth never queried it.
					recordPodSslConfig(podId, pod.getFriendlyNameOrId(), LinkedModeDataUtil.GlobalPropertiesUtil.isGlobalSslConfigEnabled());
					continue;
				}

				// Keys are pod ids; the cast expects each value to be a PodHealthInfo.
				GetPodHealthVipaReply.PodHealthInfo podHealth = (GetPodHealthVipaReply.PodHealthInfo) pi.get(podId);
				if (podHealth != null) {
					// Update system time diff.
					TrackerObject trackerObject = healthTracker.getTrackerObject(podId);
					// The skew event needs an existing entry whose out-of-sync flag is still
					// false, so it fires once per transition: with a limit of 180, a 200000 ms
					// difference gives 200 s and raises it, then updatePodTracker stores true and
					// later passes stay quiet. A pod seen for the first time has no entry and
					// raises no event.
					if (null != trackerObject) {
						String outOfSync = trackerObject.getString(PodMonitor.TrackerAttributes.ATTR_POD_OUT_OF_SYNC.toString());
						// The reported difference is in milliseconds; dividing by 1000 gives
						// seconds to compare with maxPodTimeDifference.
						int tzDiff = (int) podHealth.getTimeDiff() / 1000; // in seconds
						if ("false".equalsIgnoreCase(outOfSync) && Math.abs(tzDiff) > maxPodTimeDifference) {
							logger.warn("LMV: Difference in system time between this pod and pod {} is {} seconds", pod.getFriendlyNameOrId(), tzDiff);
							Event event = eventLogger.create(EventType.BROKER_LMV_POD_TIME_OUT_OF_SYNC);
							event.put(EventAttribute.PROP_POD_NAME, pod.getFriendlyNameOrId());
							event.put(EventAttribute.PROP_POD_TIME_DIFFERENCE, tzDiff);
							eventLogger.send(event);
						}
					}
					// Written after the skew check, so the check above reads the flag stored on
					// the previous pass.
					updatePodTracker(podId, podHealth);
					// A reply that does not carry the SSL flag leaves the pod's last recorded
					// value unchanged.
					if (podHealth.isGlobalSslConfigEnabledReported()) {
						recordPodSslConfig(podId, pod.getFriendlyNameOrId(), podHealth.isGlobalSslConfigEnabled());
					}
				} else {
					// Not a single endpoint for this pod reported.
					logger.debug("LMV: No response received for pod {}. Assumed OFFLINE.", podId);  //$NON-NLS-1$
					// An empty PodHealthInfo still creates or refreshes the pod entry, using its
					// default values.
					podHealth = new GetPodHealthVipaReply.PodHealthInfo();
					updatePodTracker(podId, podHealth);
				}

				// Update status for any endpoints in this pod.
				final List endpoints = pod.getEndpoints();
				// Endpoints of the local pod never reach this loop because of the continue above.
				for (Iterator it2 = endpoints.iterator(); it2.hasNext(); ) {
					final PodEndpoint endpoint = (PodEndpoint) it2.next();
					final String endpointId = endpoint.getId();

					trackerStaleIds.remove(endpointId);

					ILinkedModeUtils.EndpointState currentState;
					final ILinkedModeUtils.EndpointState endpointState = podHealth.getEndpointHealth().get(endpointId);
					// Previous state from this endpoint's tracker entry, OFFLINE when there is no
					// entry or the stored value cannot be parsed.
					final ILinkedModeUtils.EndpointState oldState = getEndpointOldState(endpoint);
					if (endpointState != null) {
						currentState = endpointState;
						// A reported ONLINE right after OFFLINE is downgraded to UNCHECKED, which
						// suppresses the event here and queues a direct ping that later writes
						// ONLINE or OFFLINE. A brand-new endpoint has old state OFFLINE, so its
						// first ONLINE report also goes through the ping.
						if (currentState == ILinkedModeUtils.EndpointState.ONLINE && ILinkedModeUtils.EndpointState.OFFLINE.equals(oldState)) {
							currentState = ILinkedModeUtils.EndpointState.UNCHECKED;
						}
					} else {
						// Assume offline if not reported. This handles the case where the endpoint disappears for some reason.
						logger.debug("LMV: No response received for endpoint {}. Assumed offline.", endpointId); //$NON-NLS-1$
						currentState = ILinkedModeUtils.EndpointState.OFFLINE;
					}

					// Enum constants compare by identity; an UNCHECKED result still reaches
					// notifyEndpointStateChange, which drops it.
					if (oldState != currentState) {
						// Update event log
						notifyEndpointStateChange(endpoint, oldState, currentState);
					}

					// Update tracker.
					updateEndpointTracker(podId, endpoint.getId(), currentState, podHealth.getGlobalSchemaMasterEndPoint(),
							podHealth.getPartitionMigrationCount(endpoint.getId()));
					// UNCHECKED endpoints are collected so they are all pinged in one batch once
					// every pod is processed.
					if (currentState == ILinkedModeUtils.EndpointState.UNCHECKED) {
						unknownEndpoints.add(endpoint);
					}
				}
			}

			if (!unknownEndpoints.isEmpty()) {
				// Ping each UNCHECKED endpoint to see if it responds.
				pingEndpoints(unknownEndpoints, currentPod);
			}

			// Ids still in the list belong to pods or endpoints no longer in the topology, so
			// their entries are deleted; a failed removal is only logged.
			for (Iterator it2 = trackerStaleIds.iterator(); it2.hasNext(); ) {
				final String id = (String) it2.next();
				removeFromTracker(id);
			}

			// Also drops SSL records for those ids, so a pod that returns counts as newly observed
			// and warns again if disabled.
			podSslConfigEnabled.keySet().removeAll(trackerStaleIds);

			// Session counts are written last, on entries keyed by pod id, so they land on the
			// same objects as pod health; a failure for one pod is logged at debug and the others
			// still run.
			for (Iterator it4 = sessionCountDetails.iterator(); it4.hasNext(); ) {
				LinkedModeBrokeringService.PodMonitorView pmv = (LinkedModeBrokeringService.PodMonitorView) it4.next();
				try {
					updateSessionCountTracker(pmv);
				} catch (final Exception ex) {
					logger.debug("LMV: Cannot push pod counters to tracker: {}", ex.getMessage());
				}
			}

			// Set only after a complete linked-mode pass; pings in that same pass run before this,
			// so their events are skipped on the first pass too.
			initialized = true;
		}

		// An interval read on this pass takes effect for this wait.
		looperWait(healthCheckInterval * 1000);
	}
	/*
	 * This is the name of the current task, used mainly for logging.
	 */
	@Override
	protected String getTaskName() {
		return taskName;
	}
	
	/**
	 * This does any initialization necessary before looping continuously.
	 */
	protected void looperStartup() {
		logger.debug("Starting {}", getTaskName());
		// lmvEnabled is still false at startup, so the updater starts on LmvHealth until a pass
		// detects linked mode and switches it.
		DesktopTracker.getInstance().getSessionCountersUpdater().init(true, getTrackerName());
	}

	/**
	 * This method is called when it is time for the looping task to stop/exit.
	 */
	protected void looperTeardown() {
		logger.debug("Stopping {}", getTaskName()); 
		DesktopTracker.getInstance().getSessionCountersUpdater().shutDown();
	}

	private String getTrackerName() {
		if (!lmvEnabled) {
			return "LmvHealth";
		}
		// With linked mode on, counters go to a tracker named after the current pod's id.
		return topologyManager.getCurrentPod().getId();
	}


	// TODO: Really, a tracker object update method is needed that safely updates
	// an object if it exists, and does nothing otherwise.
	private boolean updateEndpointTracker(String podId, String endpointId,
			ILinkedModeUtils.EndpointState state, String globalSchemaMasterEndPoint, Integer partitionMigrationEndPoint) {
		// Creates the entry when absent; attributes are pushed into the new object first and only
		// then is it added, so it enters the tracker already filled. Returns false if either step
		// fails.
		boolean isNew = false;

		TrackerObject trackerObject = healthTracker.getTrackerObject(endpointId);
		if (trackerObject == null) {
			trackerObject = new TrackerObject(endpointId);
			isNew = true;
		}

		TrackerObject.Updater updater = trackerObject.getUpdater();
		updater.setString(PodMonitor.TrackerAttributes.ATTR_POD_ID.toString(), podId);
		updater.setString(PodMonitor.TrackerAttributes.ATTR_ID.toString(), endpointId);
		updater.setString(PodMonitor.TrackerAttributes.ATTR_ENDPOINT_STATE.toString(), state.toString());
		// A literal attribute name, unlike the enum-based names around it; pingEndpoints writes
		// the same key.
		updater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());
		// pingEndpoints passes null here only for an endpoint with no tracker entry yet.
		if (endpointId.equals(globalSchemaMasterEndPoint)) {
			// FIXME: Use an enum instead of "true\false" strings
			updater.setString(PodMonitor.TrackerAttributes.ATTR_GLOBAL_SCHEMA_MASTER.toString(), "true");
			logger.debug("LMV: globalSchemaMaster {}", endpointId);
		} else {
			updater.setString(PodMonitor.TrackerAttributes.ATTR_GLOBAL_SCHEMA_MASTER.toString(), "false");
		}
		// pingEndpoints passes 0 here when it has to create a new entry.
		updater.setInteger(CBMonitor.TrackerAttributes.ATTR_BROKER_PARTITION_MIGRATION_DATA.toString(), partitionMigrationEndPoint);
		logger.trace("LMV: partitionMigrationData {}", partitionMigrationEndPoint);

		try {
			trackerObject.pushUpdates(updater);
		} catch (UpdateException e) {
			logger.error("LMV: Unable to update tracker object " + endpointId + ": " + e.getMessage());  //$NON-NLS-1$ //$NON-NLS-2$
			logger.debug("LMV: Unable to update tracker object " + endpointId, e);  //$NON-NLS-1$
			return false;
		}

		if (isNew) {
			return addToTracker(trackerObject);
		}
		return true;
	}

	// TODO: Really, a tracker object update method is needed that safely updates
	// an object if it exists, and does nothing otherwise.
	private boolean updatePodTracker(String podId, GetPodHealthVipaReply.PodHealthInfo podHealth) {
		// Same create, push, then add order as updateEndpointTracker, keyed by pod id.
		boolean isNew = false;

		TrackerObject trackerObject = healthTracker.getTrackerObject(podId);
		if (trackerObject == null) {
			trackerObject = new TrackerObject(podId);
			isNew = true;
		}

		TrackerObject.Updater updater = trackerObject.getUpdater();
		// Long division truncates toward zero, so -1999 ms becomes -1 s.
		long timeDiff = podHealth.getTimeDiff() / 1000; // in seconds
		updater.setLong(PodMonitor.TrackerAttributes.ATTR_POD_TIME_DIFF.toString(), timeDiff);
		// Recomputed every pass, so it returns to false once drift is back within the limit;
		// looperContents reads it before this write to decide on the skew event.
		updater.setString(PodMonitor.TrackerAttributes.ATTR_POD_OUT_OF_SYNC.toString(), Math.abs(timeDiff) > maxPodTimeDifference ? "true" : "false");
		updater.setLong(PodMonitor.TrackerAttributes.ATTR_POD_ROUND_TRIP_TIME.toString(), podHealth.getRoundTripTime());
		updater.setString(PodMonitor.TrackerAttributes.ATTR_POD_RESPONDING_ENDPOINT.toString(), podHealth.getEndpointId());

		try {
			trackerObject.pushUpdates(updater);
		} catch (UpdateException e) {
			logger.error("LMV: Unable to update tracker object " + podId + ": " + e.getMessage());  //$NON-NLS-1$ //$NON-NLS-2$
			logger.debug("LMV: Unable to update tracker object " + podId, e);  //$NON-NLS-1$
			return false;
		}

		if (isNew) {
			return addToTracker(trackerObject);
		}
		return true;
	}

	private void updateSessionCountTracker(LinkedModeBrokeringService.PodMonitorView pmv) {
		// Entries are keyed by pod id, so for a pod already tracked this adds session counts to
		// its health entry.
		boolean isNew = false;

		final String podId = pmv.getPodId();
		TrackerObject trackerObject = healthTracker.getTrackerObject(podId);
		if (trackerObject == null) {
			trackerObject = new TrackerObject(podId);
			isNew = true;
		}

		TrackerObject.Updater updater = trackerObject.getUpdater();
		updater.setInteger(PodMonitor.TrackerAttributes.ATTR_BROKERED_SESSION_COUNT.toString(), pmv.getBrokeredSessionCount());
		updater.setInteger(PodMonitor.TrackerAttributes.ATTR_HOSTED_SESSION_COUNT.toString(), pmv.getHostedSessionCount());

		// Up to ten push attempts; after failed attempt i (counting from 0) it sleeps i*10 ms, so
		// waiting totals at most 0+10+…+90 = 450 ms. A new entry is still added afterwards even if
		// every attempt failed.
		int i = 0;
		while (i < 10) {
			try {
				trackerObject.pushUpdates(updater);
				break;
			} catch (UpdateException e) {
				logger.error("LMV: Unable to update tracker object {} : {}", podId, e.getMessage()); //$NON-NLS-1$
				logger.debug("LMV: Unable to update tracker object {} ", podId, e); //$NON-NLS-1$
			}
			try {
				// An interrupted sleep is ignored and the retries go on.
				Thread.sleep(i * 10);
			} catch (Exception e) {
			}
			i++;
		}

		if (isNew) {
			addToTracker(trackerObject);
		}
	}

	// TODO: Really, a tracker object update method is needed that safely updates
	// an object if it exists, and does nothing otherwise.
	private static boolean removeFromTracker(String id) {
		// Failures are logged and returned as false; looperContents ignores the result and keeps
		// removing the remaining ids.
		if (logger.isDebugEnabled()) logger.debug("LMV: Removing tracker entry for " + id);  //$NON-NLS-1$

		try {
			healthTracker.removeTrackerObject(id);
		} catch (RemoveException e) {
			logger.error("LMV: Unable to remove tracker object " + id + ": " + e.getMessage());  //$NON-NLS-1$ //$NON-NLS-2$
			logger.debug("LMV: Unable to remove tracker object " + id, e);  //$NON-NLS-1$
			return false;
		}
		return true;
	}

	private static ILinkedModeUtils.EndpointState getEndpointOldState(PodEndpoint endpoint) {
		TrackerObject trackerObject = healthTracker.getTrackerObject(endpoint.getId());
		if (trackerObject == null) {
			// No tracker entry yet, so assume the endpoint was offline.
			return ILinkedModeUtils.EndpointState.OFFLINE;
		}

		// We have a tracker object, so we should have a corresponding state.
		String oldState = trackerObject.getString(PodMonitor.TrackerAttributes.ATTR_ENDPOINT_STATE.toString());
		try {
			// valueOf throws on null and on unknown names, and both cases fall back to OFFLINE
			// below.
			return ILinkedModeUtils.EndpointState.valueOf(oldState);
		} catch (Exception e) {
			logger.warn("Not able to get the endpoint old state from the tracker");
			// We are not able to get the endpoint old state from tracker
			return ILinkedModeUtils.EndpointState.OFFLINE;
		}
	}

	private void recordPodSslConfig(String podId, String podName, boolean globalSslConfigEnabled) {
		// Emit the warning on the transition (or initial observation) of a disabled pod, not on every
		// health cycle.
		Boolean previousValue = (Boolean) podSslConfigEnabled.put(podId, globalSslConfigEnabled);
		// Warns when the pod reports disabled and the previous value was not false, meaning a
		// first sighting (null) or a flip from true. Calls with false, false, true, false warn on
		// the first and fourth only.
		if (!globalSslConfigEnabled && !Boolean.valueOf(globalSslConfigEnabled).equals(previousValue)) {
			logger.warn("LMV: Pod {} does not have the federation-wide VIPA TLS config (globalSslConfigEnabled) enabled; VIPA connections with it use local SslUtils defaults", podName);
		}
	}

	private void pingEndpoints(List endpoints, Pod currentPod) {
		// Every endpoint goes into one reply so a single VIPA call checks them all.
		final PingEndpointVipaReply reply = new PingEndpointVipaReply(currentPod.isBreadcrumbsEnabled());
		for (Iterator it = endpoints.iterator(); it.hasNext(); ) {
			final PodEndpoint endpoint = (PodEndpoint) it.next();
			final PingEndpointVipaRequest request = new PingEndpointVipaRequest(true, VipaRequest.Target.ENDPOINT, endpoint.getId());
			try {
				// A failed addRequest is only logged; the endpoint is still handled below and
				// stays OFFLINE unless the status map holds its id.
				reply.addRequest(request);
			} catch (Exception e) {
				logger.error("LMV: Unable to check health for endpoint " + endpoint.getId() + ":" + e.getMessage());  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		final VipaClient vipaClient = new VipaClient();
		// Any id present as a key in the returned map counts as a response, whatever its value.
		final Map status = vipaClient.pingEndpoint(reply);
		reply.getCrumbs().log();
		for (Iterator it2 = endpoints.iterator(); it2.hasNext(); ) {
			final PodEndpoint endpoint = (PodEndpoint) it2.next();
			final String endpointId = endpoint.getId();
			ILinkedModeUtils.EndpointState endpointState = ILinkedModeUtils.EndpointState.OFFLINE; // pessimistic by default
			if (status.containsKey(endpointId)) {
				endpointState = ILinkedModeUtils.EndpointState.ONLINE;
			}

			// Only the state and update time are written, keeping the schema-master flag and
			// migration count the main loop just wrote.
			final TrackerObject trackerObject = healthTracker.getTrackerObject(endpointId);
			// The main loop has usually just written an UNCHECKED entry, so this branch runs only
			// when none exists, for example after a failed add, and builds a full entry with no
			// schema master and a count of 0.
			if (trackerObject == null) {
				updateEndpointTracker(endpoint.getPodId(), endpointId, endpointState, null, 0);
			} else {
				final TrackerObject.Updater updater = trackerObject.getUpdater();
				updater.setString(PodMonitor.TrackerAttributes.ATTR_ENDPOINT_STATE.toString(), endpointState.toString());
				updater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());
				try {
					trackerObject.pushUpdates(updater);
				} catch (UpdateException e) {
					logger.error("LMV: Unable to update tracker object " + endpointId + ": " + e.getMessage());  //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// Pinged endpoints were OFFLINE before this cycle, so only a change to ONLINE raises an
			// event.
			if (endpointState == ILinkedModeUtils.EndpointState.ONLINE) {
				// OFFLINE results are written but raise no event, since the old state passed here
				// is also OFFLINE.
				notifyEndpointStateChange(endpoint, ILinkedModeUtils.EndpointState.OFFLINE, endpointState);
			}
		}
	}

	private void notifyEndpointStateChange(final PodEndpoint endpoint, final ILinkedModeUtils.EndpointState oldState, final ILinkedModeUtils.EndpointState newState) {
		if (logger.isDebugEnabled()) logger.debug("LMV: Changing state for endpoint " + endpoint.getId() + ": " + oldState + " -> " + newState);  //$NON-NLS-1$
		if (!initialized) {
			// Skip events from before the first health cycle.
			return;
		} else if (newState == ILinkedModeUtils.EndpointState.UNCHECKED) {
			// Skip events to UNCHECKED state.
			return;
		}

		// Only the endpoint's cn and the new state go into the event; the old state appears only
		// in the debug log above.
		final Event event = eventLogger.create(EventType.BROKER_LMV_POD_ENDPOINT_STATE_CHANGED);
		event.put(EventAttribute.PROP_POD_ENDPOINT_NAME, endpoint.getCn());
		event.put(EventAttribute.PROP_POD_ENDPOINT_NEW_STATE, newState.toString());
		eventLogger.send(event);
	}

	public void varChanged(String name, String value)
	{
		try 
		{
			// A resetType change resets the counters with the given value and then removes the
			// public variable through the inherited manager.
			if ("resetType".equals(name)) {
				DesktopTracker.getInstance().getSessionCountersUpdater().resetCounters(value);											
				manager.removePublicVar(name);
				return;
			}
			logger.debug("Ignoring unrelated varChanged event: {}={}", name, value);
		} 
		catch (Exception e) 
		{
			// Any error, including one from resetCounters, is logged at debug and never reaches
			// the caller.
			logger.debug("Error handling resetType change", e);
		}
		return;		
		
	}

	/**
	 * Removal notifications need no handling.
	 */
	public void varRemoved(String name) {
		
	}
}
