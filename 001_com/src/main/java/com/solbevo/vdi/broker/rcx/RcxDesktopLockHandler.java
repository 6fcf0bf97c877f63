/*
 * Forwards desktop LOCKED session events from the desktop tracker to the RCX server, and
 * acknowledges each lock to the farm only after the server accepts it. onEvent drops events with a
 * blank lockId, a blank connectionId or a brokering endpoint other than one fixed id. For each
 * remaining event it starts a daemon LockEventThread, so the dispatch and the acknowledgement run
 * off the caller's thread. One shared instance is exposed through getInstance.
 */
package com.solbevo.vdi.broker.rcx;

import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.desktoptracker.DesktopTrackerEventListener;
import com.solbevo.vdi.desktoptracker.EventData;
import com.solbevo.vdi.desktoptracker.SessionEventData;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.FarmImp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RcxDesktopLockHandler implements DesktopTrackerEventListener {
    private static final Logger logger;
    private static final Set handledEvents;
    private static final RcxDesktopLockHandler INSTANCE;

    static {
        logger = Logger.getLogger(RcxDesktopLockHandler.class);
        // The set is immutable and holds only LOCKED, so the tracker delivers nothing else here.
        handledEvents = Collections.singleton("LOCKED");
        INSTANCE = new RcxDesktopLockHandler();
    }

    public static RcxDesktopLockHandler getInstance() {
        return INSTANCE;
    }

    private RcxDesktopLockHandler() {
    }

    public Set getEventsHandled() {
        return handledEvents;
    }

    public void onEvent(EventData data) {
        if ("LOCKED".equals(data.eventType)) {
            // The cast assumes every LOCKED event is a SessionEventData; any other subtype would
            // throw ClassCastException here.
            SessionEventData sessionData = (SessionEventData) data;
            String lockId = sessionData.lockId;
            if (StringUtils.isBlank(lockId)) {
                logger.warn("Received LOCKED event with blank lockId");
            } else {
                String connectionId = sessionData.connectionId;
                if (StringUtils.isBlank(connectionId)) {
                    logger.warn("Received LOCKED event with a blank connectionId. lockId={}", lockId);
                } else if ("7716A3E7-4B6A-4E33-AF7D-74836005F66C".equals(sessionData.brokeringEndpointId)) {
                    // The connectionId is logged only through Redact.renderID, while the lockId is
                    // logged as is.
                    logger.debug("Received LOCKED event with lockId={}, connectionId={}", lockId, Redact.renderID(connectionId));
                    // One thread is started per accepted event, and it is named after the lock,
                    // for example lockId "L1" gives "RCXDesktopLockHandler-L1".
                    String threadName = "RCXDesktopLockHandler-" + lockId;
                    (new LockEventThread(this, threadName, sessionData)).start();
                }
            }
        }
    }

    public void onShutdown() {
    }

    /**
     * Copies seven session fields into a HashMap under upper-case keys, keeping any null values,
     * and uses the event's own type as the RCX event type, which is LOCKED on this path.
     */
    static ViewRcxEvent buildLockEvent(SessionEventData data) {
        Map attributes = new HashMap();
        attributes.put("LOCKID", data.lockId);
        attributes.put("CONNECTIONID", data.connectionId);
        attributes.put("USERDN", data.userDn);
        attributes.put("USERSID", data.userSid);
        attributes.put("BROKERUSERSID", data.brokerUserSid);
        attributes.put("SERVERPOOLDN", data.serverPoolDn);
        attributes.put("SERVERDN", data.serverDn);
        return new ViewRcxEvent(data.eventType, attributes);
    }

    static void sendLockAcknowledgement3(SessionEventData data) {
        // The farm comes from FarmImp.getFarm(null), and the lock is identified to it by pool DN,
        // server DN, user DN, broker user SID and lockId.
        FarmImp.getFarm(null).sendLockAcknowledgement(data.serverPoolDn,
                data.serverDn, data.userDn, data.brokerUserSid,
                data.lockId);
    }

    /**
     * Hands one LOCKED event to the RCX server and, once it took it, acknowledges the lock to the
     * agent.
     */
    private static final class LockEventThread extends Thread {
        private final RcxDesktopLockHandler handler;
        private final SessionEventData data;

        LockEventThread(RcxDesktopLockHandler handler, String name, SessionEventData data) {
            super(name);
            // As a daemon thread, it does not keep the JVM running if a dispatch is still pending
            // at shutdown.
            setDaemon(true);
            this.handler = handler;
            this.data = data;
        }

        @Override
        public void run() {
            // The acknowledgement is sent only when dispatchEvent returns true; a refused event is
            // logged at debug level and is not retried.
            if (ViewRcxServer.getInstance().dispatchEvent(buildLockEvent(data))) {
                sendLockAcknowledgement3(data);
            } else {
                logger.debug("RCX server did not take lock event {}", data.lockId);
            }
        }
    }
}
