/*
 * Singleton desktop-tracker listener that logs off sessions marked for logoff on disconnect. On a
 * DISCONNECTED event, a session in the tracker's logoff-on-disconnect set is looked up on its
 * machine and killed, and it is removed from the set only if the kill succeeds. ENDED,
 * PENDING_EXPIRED and any other event type just remove the session from the set. The set is owned
 * by DesktopTracker and is shared with the code that adds sessions to it.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.DesktopTrackerEventListener;
import com.solbevo.vdi.desktoptracker.EventData;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.MachineState;
import com.solbevo.vdi.desktoptracker.SessionEventData;
import com.solbevo.vdi.desktoptracker.SessionEventData.SessionState;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.OperationFailedException;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SessionNotActiveException;

import java.util.Optional;
import java.util.Set;

public class SessionLogoffOnDisconnectHandler implements DesktopTrackerEventListener{

	/**
	 * Created eagerly; the private constructor leaves getInstance as the only way to get the
	 * listener.
	 */
	private static final SessionLogoffOnDisconnectHandler INSTANCE = new SessionLogoffOnDisconnectHandler();
	private static final Logger logger = Logger.getLogger(SessionLogoffOnDisconnectHandler.class);

	/**
	 * Immutable set of the event types this listener subscribes to.
	 */
	private static final Set handledEvents = Set.of(
			"DISCONNECTED", 
			"ENDED", 
			"PENDING_EXPIRED"
			);

	private SessionLogoffOnDisconnectHandler() {}

	@Override
	public Set getEventsHandled() {
		return handledEvents;
	}

	@Override
	public void onEvent(EventData eventInfo) {
		// Every branch casts the event to SessionEventData.
		switch(eventInfo.eventType) {
		case "DISCONNECTED":
		{
			SessionEventData sessionData = (SessionEventData) eventInfo;
			String sessionId = sessionData.sessionGuid;
			DesktopTracker desktopTracker = DesktopTracker.getInstance();
			Set logoffOnDisconnectSessions = desktopTracker.getSessionsLogoffOnDisconnect();
			// A null set, or a session that is not marked, makes this event a no-op.
			if (logoffOnDisconnectSessions != null && logoffOnDisconnectSessions.contains(sessionId)) {

				MachineInformation machineInfo = desktopTracker.getMachineInfoByDn(sessionData.serverDn);
				MachineState currentState = machineInfo.getCurrentState();
				
				Optional<SessionInformation> desiredSession = currentState.getSessions().stream()
						.filter(session -> {
                            // A match needs the same GUID and a state that is still
                            // TYPE_DISCONNECT, so a session that reconnected before the event was
                            // handled is not killed.
                            if (!session.getSessionGuid().equals(sessionId) || session.getState() != SessionState.TYPE_DISCONNECT) {
                                return false;
                            }
                            return true;
                        }).findFirst();
				if(desiredSession.isPresent()) {
					RemoteSession remoteSession = desiredSession.get().generateRemoteSession();
					try {
						logger.info("Forced logoff for session on disconnect.");
						remoteSession.killSession();
						// The session is removed from the set only after killSession returns
						// normally.
						Utils.removeSessionFromLogoffOnDisconnect(sessionId, logoffOnDisconnectSessions);
					} catch (SessionNotActiveException | OperationFailedException e) {
						// A failed kill is reported and the session stays in the set, so a later
						// disconnect event retries the logoff.
						logger.info("Forced session logoff on disconnect failed; session kept for retry.");
						logger.debug("Error during forced session logoff on disconnect", e);
					}
				}else {
					logger.trace("Session info not found for the session id.");
				}
			}
			break;
		}
		case "ENDED":
		case "PENDING_EXPIRED":
		// Unlisted event types fall through to the same cleanup as ENDED.
		default:
		{
			SessionEventData sessionData = (SessionEventData) eventInfo;
			String sessionId = sessionData.sessionGuid;
			DesktopTracker desktopTracker = DesktopTracker.getInstance();
			Set logoffOnDisconnectSessions = desktopTracker.getSessionsLogoffOnDisconnect();

			/* Remove the session from the logoff-on-disconnect set */
			Utils.removeSessionFromLogoffOnDisconnect(sessionId, logoffOnDisconnectSessions);
			break;
		}
		}
	}

	@Override
	public void onShutdown() {}

	public static SessionLogoffOnDisconnectHandler getInstance() {
		return INSTANCE;
	}

}
