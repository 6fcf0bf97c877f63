/*
 * Listens to desktop tracker events and, for the six session event types mapped to script names,
 * runs the matching script on a thread pool so the caller of onEvent does not wait on a script.
 * onEvent only queues a SessionEventScriptRunner; the runner checks that the script is enabled,
 * fills a PropertyBag with the session fields that are set plus machine information, and calls the
 * script. onShutdown stops the pool, waiting at most five seconds.
 */
package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.commonutils.ThreadUtils;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.DesktopTrackerEventListener;
import com.solbevo.vdi.desktoptracker.EventData;
import com.solbevo.vdi.desktoptracker.SessionEventData;
import com.solbevo.vdi.logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import com.solbevo.vdi.desktopcontroller.ScriptingEventHandler;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.mfwj.PropertyBag;

public class SessionEventScriptHandler implements DesktopTrackerEventListener {
	private final ThreadPoolExecutor executor;
	final DesktopTracker desktopTracker;
	/**
	 * Event type to script name, made unmodifiable in the static block; its keys are also what
	 * getEventsHandled reports.
	 */
	static final Map eventScriptNames;
	static final Logger logger = Logger.getLogger(SessionEventScriptHandler.class);

	public SessionEventScriptHandler(DesktopTracker desktopTracker) {
		// When the pool cannot accept a task, execute throws RejectedExecutionException, which
		// onEvent handles.
		this.executor = ThreadUtils.namedThreadPoolExecutor("SessionEventScriptHandler",
				1800L, 10, 10000);
		this.desktopTracker = desktopTracker;
	}

	public Set getEventsHandled() {
		return eventScriptNames.keySet();
	}

	public void onEvent(EventData eventData) {
		// Events that are not SessionEventData, or whose type has no script name, are ignored.
		if (eventData instanceof SessionEventData && eventScriptNames.get(eventData.eventType) != null) {
			SessionEventScriptRunner runner = new SessionEventScriptRunner(this,
					(SessionEventData) eventData);

			try {
				this.executor.execute(runner);
			} catch (RejectedExecutionException e) {
				// A rejected event is logged and dropped without retry, so its script never runs.
				logger.warn("Unable to queue session event for script handling, queue is likely full: " + e);
			}

		}
	}

	public void onShutdown() {
		logger.trace("Shutting down the thread pool");
		this.executor.shutdown();

		try {
			// Tasks still running after five seconds are not waited for; the result of
			// awaitTermination is not checked.
			this.executor.awaitTermination(5L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.debug("Interrupted during shutdown", e);
		}

		logger.debug("Thread pool shutdown complete");
	}

	static {
		HashMap scriptNames = new HashMap();
		scriptNames.put("CONNECTED", "SessionConnected");
		scriptNames.put("DISCONNECTED", "SessionDisconnected");
		scriptNames.put("ENDED", "SessionEnded");
		scriptNames.put("PENDING", "SessionPending");
		scriptNames.put("PENDING_EXPIRED", "SessionPendingExpired");
		scriptNames.put("RECONNECTED", "SessionReconnected");
		eventScriptNames = Collections.unmodifiableMap(scriptNames);
	}

	/**
	 * Runs the script configured for one session event (e.g. CONNECTED runs SessionConnected)
	 * with the session and its machine described in the script environment. The run is not
	 * waited for.
	 */
	static final class SessionEventScriptRunner implements Runnable {
		private final SessionEventScriptHandler handler;
		private final SessionEventData data;

		SessionEventScriptRunner(SessionEventScriptHandler handler, SessionEventData data) {
			this.handler = handler;
			this.data = data;
		}

		@Override
		public void run() {
			// Whether the script is enabled is checked when the task runs, not when it was queued.
			String script = (String) eventScriptNames.get(data.eventType);
			if (script == null || !ScriptingEventHandler.isEventEnabled(script)) {
				return;
			}
			PropertyBag env = new PropertyBag();
			// Null session fields are left out of the environment rather than added empty.
			addIfSet(env, "SessionId", data.sessionId);
			addIfSet(env, "SessionGuid", data.sessionGuid);
			addIfSet(env, "ConnectionId", data.connectionId);
			addIfSet(env, "UserName", data.userName);
			addIfSet(env, "DomainName", data.domainName);
			addIfSet(env, "UserDn", data.userDn);
			addIfSet(env, "UserSid", data.userSid);
			addIfSet(env, "ClientName", data.clientName);
			addIfSet(env, "ClientAddress", data.clientAddress);
			addIfSet(env, "Protocol", data.protocol);
			addIfSet(env, "SessionType", data.sessionType == null ? null : data.sessionType.toString());
			// Machine information is looked up only when the event carries a server DN; otherwise
			// null is passed on.
			MachineInformation mi = data.serverDn == null ? null : handler.desktopTracker.getMachineInfoByDn(data.serverDn);
			ScriptingEventHandler.addMachineInfoToEnvironment(mi, env);
			// A false result is only logged; the event is not retried.
			if (!ScriptingEventHandler.callEvent(script, env, false)) {
				logger.warn("Script for session event " + data.eventType + " failed");
			}
		}

		private static void addIfSet(PropertyBag env, String name, String value) {
			if (value != null) {
				env.add(name, value);
			}
		}
	}
}
