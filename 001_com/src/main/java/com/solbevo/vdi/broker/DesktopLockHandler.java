/*
 * Maps desktop connection IDs to HTTP sessions and applies LOCKED and UNLOCKED events from the
 * desktop tracker to the PAEContext stored in each session. One shared instance owns the map.
 * trackConnection must register a connection before events for it have any effect, and
 * untrackConnection or a garbage-collected session removes it. A LOCKED event with no brokering
 * endpoint is applied on the calling thread. With an endpoint, only the broker whose agent-connect
 * name matches the event's active broker applies it, on a new daemon thread. A lock that is
 * applied is acknowledged to the farm; unlocks are not acknowledged.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.DesktopTrackerEventListener;
import com.solbevo.vdi.desktoptracker.EventData;
import com.solbevo.vdi.desktoptracker.SessionEventData;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.Farm;
import com.solbevo.vdi.sessionclientapi.FarmImp;

import jakarta.servlet.http.HttpSession;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.calvero.pae.profile.model.PAEContext;

import org.apache.commons.lang3.StringUtils;

public class DesktopLockHandler implements DesktopTrackerEventListener {

	private static final Logger logger = Logger.getLogger(DesktopLockHandler.class);

	private static final DesktopLockHandler instance = new DesktopLockHandler();

	/**
	 * Returned as is by getEventsHandled; the wrapper stops callers from changing which events
	 * this listener takes.
	 */
	private static final Set<String> eventTypes;

	static {
		Set<String> et = new HashSet<String>();
		et.add("LOCKED");
		et.add("UNLOCKED");

		eventTypes = Collections.<String> unmodifiableSet(et);
	}

	/**
	 * Keys are always normalised IDs. Weak references let a discarded session be collected while
	 * its key is still here. The map is concurrent because DesktopLockThread instances read and
	 * prune it alongside the event and tracking calls.
	 */
	private final Map<String, WeakReference<HttpSession>> sessionsByConnectionId;

	/**
	 * Private, so getInstance is the only way to reach the map.
	 */
	private DesktopLockHandler() {
		sessionsByConnectionId = new ConcurrentHashMap<String, WeakReference<HttpSession>>();
	}

	public static DesktopLockHandler getInstance() {
		return instance;
	}

	public void onShutdown() {
	}

	public Set<String> getEventsHandled() {
		return eventTypes;
	}

	/**
	 * Other event types fall through untouched. Both handled types are cast to SessionEventData,
	 * so a different EventData subclass would throw ClassCastException.
	 */
	public void onEvent(EventData eventData) {
		if ("LOCKED".equals(eventData.eventType)) {
			SessionEventData data = (SessionEventData) eventData;

			String sessionLockId = data.lockId;
			// A blank lock ID stops handling before any session lookup, because the
			// acknowledgement and the thread name both need it.
			if (StringUtils.isBlank(sessionLockId)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Received LOCKED event with blank lock ID");
				}
				return;
			}

			String capId = data.connectionId;
			if (StringUtils.isBlank(capId)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Received a LOCKED event with a blank connection id. Lock ID = " + sessionLockId);
				}
				return;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Received LOCKED event with id = " + sessionLockId + " and connection id " + Redact.renderID(capId));
			}

			String agentConnectionBroker = data.brokeringEndpointId;
			if (StringUtils.isBlank(agentConnectionBroker)) {
				//no brokering endpoint given, so apply the lock immediately.
				boolean ok = applyLock(capId);
				if (ok) {
					sendLockAcknowledgement2(data);
				}
			} else {
				String activeConnectionBroker = ServerConfiguration.getServerConfiguration().getAgentConnectToFQHN();
				if (activeConnectionBroker == null) {
					logger.error("This broker's 'agent connect to' attribute is invalid");
				}
				// A null local name is logged but still treated as a match, so the lock is applied
				// rather than dropped. The comparison ignores case: "BROKER-A" matches "broker-a".
				if (activeConnectionBroker == null || activeConnectionBroker.equalsIgnoreCase(data.activeConnectionBroker)) {
					//this broker is the active connection broker for the agent that generated the lock
					String taskId = "LMVDesktopLockHandler-" + sessionLockId;

					if (logger.isDebugEnabled()) {
						logger.debug("Agent's active broker actioning session lock on thread " + taskId);
					}
					// Each event gets its own thread, so the listener returns without waiting for
					// the lock or the acknowledgement.
					new DesktopLockThread(this, taskId, capId, data).start();
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Leaving session lock to agent's active broker " + eventData.activeConnectionBroker);
					}
				}
			}
		} else if ("UNLOCKED".equals(eventData.eventType)) {
			SessionEventData data = (SessionEventData) eventData;
			String capId = data.connectionId;
			if (StringUtils.isBlank(capId)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Received an UNLOCKED event with a blank connection id");
				}
				return;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Received UNLOCKED event with connection id {}", Redact.renderID(capId));
			}
			// Normalised here because getSession does not normalise its key.
			capId = DesktopTracker.normaliseId(capId);
			HttpSession session = getSession(capId);
			if (session != null) {
				try {
					PAEContext userContext = PAEContext.getFromSession(session);
					if (userContext != null) {
						userContext.unlock();
					} else {
						logger.error("No user context found for {}", Redact.renderID(capId));
					}
				} catch (IllegalStateException e) {
					logger.warn("Session {} has been invalidated", Redact.renderID(capId));
					untrackConnection(capId);
				}
			}
		}
	}

	/**
	 * Forwards the pool, server and user DNs, the broker user SID and the lock ID from the event
	 * to the farm.
	 */
	private static void sendLockAcknowledgement2(SessionEventData eventData) {
		Farm farm = FarmImp.getFarm(null);
		farm.sendLockAcknowledgement(eventData.serverPoolDn, eventData.serverDn, eventData.userDn, eventData.brokerUserSid, eventData.lockId);
	}

	/**
	 * Returns true only when a live session with a user context is found and lock() completes without
	 * IllegalStateException. Unknown, expired or invalidated sessions give false.
	 */
	public final boolean applyLock(String id) {
		// Lets callers pass raw IDs, since the map holds only normalised keys.
		id = DesktopTracker.normaliseId(id);
		HttpSession session = getSession(id);
		if (session != null) {
			try {
				PAEContext userContext = PAEContext.getFromSession(session);
				if (userContext == null) {
					logger.error("No user context found for " + Redact.renderID(id));
					return false;
				}

				userContext.lock();

				return true;
			} catch (IllegalStateException e) {
				logger.warn("Session " + Redact.renderID(id) + " has been invalidated");
				untrackConnection(id);
			}
		}
		return false;
	}

	/**
	 * Blank IDs are ignored. Tracking the same normalised ID again replaces the earlier session.
	 */
	public final void trackConnection(String connectionId, HttpSession session) {
		if (StringUtils.isNotBlank(connectionId)) {
			connectionId = DesktopTracker.normaliseId(connectionId);
			sessionsByConnectionId.put(connectionId, new WeakReference<HttpSession>(session));
			if (logger.isTraceEnabled()) {
				logger.trace("Tracking CAP ID " + Redact.renderID(connectionId));
			}
		}
	}

	public final void untrackConnection(String connectionId) {
		if (StringUtils.isNotBlank(connectionId)) {
			connectionId = DesktopTracker.normaliseId(connectionId);
			sessionsByConnectionId.remove(connectionId);
			if (logger.isTraceEnabled()) {
				logger.trace("No longer tracking CAP ID " + Redact.renderID(connectionId));
			}
		}
	}

	/**
	 * Moves the mapping to the new key only when both values are non-blank and the old key still
	 * has a live session. Untracking before tracking keeps the entry when both values normalise to
	 * the same key.
	 */
	public final void onConnectionIpChanged(String newIp, String oldIp) {
		if (!StringUtils.isBlank(newIp) && !StringUtils.isBlank(oldIp)) {
			newIp = DesktopTracker.normaliseId(newIp);
			oldIp = DesktopTracker.normaliseId(oldIp);
			HttpSession session = getSession(oldIp);
			if (session != null) {
				untrackConnection(oldIp);
				trackConnection(newIp, session);
				if (logger.isTraceEnabled()) {
					logger.trace("CAP IP changed from " + Redact.renderID(oldIp) + " to " + Redact.renderID(newIp));
				}
			}
		}
	}

	/**
	 * Expects an already normalised ID. The two-argument remove clears only this cleared
	 * reference, so a session tracked under the same key in the meantime is kept.
	 */
	public final HttpSession getSession(String capId) {
		WeakReference<HttpSession> ref = sessionsByConnectionId.get(capId);
		if (ref != null) {
			HttpSession session = ref.get();
			if (session != null) {
				return session;
			} else {
				sessionsByConnectionId.remove(capId, ref);
			}
		}

		return null;
	}

	/**
	 * Applies a lock for which this broker is the agent's active broker, off the event thread,
	 * and acknowledges it to the agent once applied.
	 */
	private static final class DesktopLockThread extends Thread {
		private final DesktopLockHandler handler;
		private final String capId;
		private final SessionEventData data;

		DesktopLockThread(DesktopLockHandler handler, String taskId, String capId, SessionEventData data) {
			super(taskId);
			// As a daemon, a pending lock thread does not keep the JVM from exiting.
			setDaemon(true);
			this.handler = handler;
			this.capId = capId;
			this.data = data;
		}

		@Override
		public void run() {
			try {
				if (handler.applyLock(capId)) {
					sendLockAcknowledgement2(data);
				} else if (logger.isDebugEnabled()) {
					logger.debug("No session to lock for lock ID " + data.lockId);
				}
			} catch (RuntimeException e) {
				logger.warn("Failed to apply session lock " + data.lockId + ": " + e.getMessage());
			}
		}
	}
}
