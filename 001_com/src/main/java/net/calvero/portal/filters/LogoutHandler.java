package net.calvero.portal.filters;

import com.solbevo.vdi.broker.DesktopLockHandler;
import com.solbevo.vdi.broker.LinkedModeUtils;
import com.solbevo.vdi.broker.StaleSessionTracker;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.FilterUtils;
import com.solbevo.vdi.broker.util.SessionUtil;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.sessionclientapi.RemoteSession;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.Serializable;
import java.util.Date;

import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;
import net.calvero.pae.profile.model.PAEContext;

/**
 * Ensures that user is logged out of RDP sessions after browser killed etc
 */
public class LogoutHandler implements HttpSessionBindingListener,
        Serializable {

    /**
     * Serialization Version UID
     */
    private static final long serialVersionUID = -1541492533210357647L;

    /**
     * Logging
     */
    private static final Logger logger = Logger.getLogger(LogoutHandler.class);

    /**
     * PAEContext
     */
    private final PAEContext paeCtx;

    /**
     * CAP ID
     */
    String capId;

    /**
     * Sent as the "Server" property of the logout JMS message.
     */
    private final String server;

    /**
     * Flag to indicate that the user has manually logged off
     */
    private boolean userManualLogout = false;

    /**
     * Flag to indicate that connectors in other brokers need to be notified that user has logged out
     */
    private boolean broadcastManualLogout = false;

    /**
     * Flag to control if sessions are disconnected when user manually logs off
     */
    private boolean disconnectSessionsOnManualLogout = true;

    /**
     * Flag to control if sessions are disconnected when user session times out naturally
     */
    private boolean disconnectSessionsOnTimeout = false;

    /**
     * Disconnect Session Reason
     */
    private RemoteSession.SessionDisconnectReason sessionDisconnectReason = RemoteSession.SessionDisconnectReason.DISCONNECT_SESSION_EXPIRED;

    /**
     * ID of tracked session
     */
    private String sessionId;

    /**
     * LogoutHandler instance to monitor session HTTPSession instances are fairly transient so keep a reference to the details we need for session termination
     *
     * @param ictx PAEContext
     * @param iid  CAP ID
     * @param ssrv server name
     */
    public LogoutHandler(final PAEContext ictx, final String iid,
                         final String ssrv) {
        // Copies the details needed at unbind time, because the HTTP session may already be
        // unusable when valueUnbound runs.
        this.paeCtx = ictx;
        this.capId = iid;
        this.server = ssrv;

    }

    /**
     * Mark the session as manually logged out so that unbinding broadcasts the logout.
     *
     * @param session HTTP session
     */
    public static void markManualLogout(final HttpSession session) {
        LogoutHandler handler = null;
        // Like the other static helpers, this does nothing if the session is null or has no
        // handler bound under "paeCtx.logouthandler".
        if (null != (handler = LogoutHandler.fromSession(session))) {
            handler.broadcastManualLogout = true;
            handler.userManualLogout = true;
            // The disconnect reason passed to SessionUtil changes only for a manual logout.
            handler.sessionDisconnectReason = RemoteSession.SessionDisconnectReason.DISCONNECT_SESSION_EXPIRED_MANUAL_LOGOUT;
        }
    }

    /**
     * Configure how disconnects are handled/
     *
     * @param session                      HTTP session
     * @param disconnectSessionsOnTimeout  disconnect protocol sessions on automatic timeout
     * @param disconnectSessionsOnLogoff   disconnect protocol sessions when user manual logs off
     */
    public static void configureDisconnects(final HttpSession session,
                                            final boolean disconnectSessionsOnTimeout,
                                            final boolean disconnectSessionsOnLogoff) {
        LogoutHandler handler = null;
        if (null != (handler = LogoutHandler.fromSession(session))) {
            handler.disconnectSessionsOnTimeout = disconnectSessionsOnTimeout;
            handler.disconnectSessionsOnManualLogout =
                disconnectSessionsOnLogoff;
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("Protocol sessions will %s disconnected on manual logout and will %s disconnected on timeout.",
                    disconnectSessionsOnLogoff ? "be" : "not be",
                    disconnectSessionsOnTimeout ? "be" : "not be"));
            }
        }
    }

    /**
     * Sets the disconnects the session's tunnel calls for (configureDisconnects): a cap-less
     * tunnel ends with the broker session, so its protocol sessions are disconnected on timeout; a
     * tunnel that is not multi-aware has them disconnected on logoff.
     */
    public static void setDisconnectTunnels(final HttpSession session, final boolean disconnectOnTimeout,
                                            final boolean disconnectOnLogoff) {
        configureDisconnects(session, disconnectOnTimeout, disconnectOnLogoff);
    }

    /**
     * Clear the manual logout broadcast and timeout disconnect flags.
     *
     * @param session HTTP session
     */
    public static void clearDisconnectFlags(final HttpSession session) {
        LogoutHandler handler = null;
        if (null != (handler = LogoutHandler.fromSession(session))) {
            // userManualLogout and disconnectSessionsOnManualLogout are left as they were. A later
            // unbind after a manual logout still follows the manual-logout disconnect setting.
            handler.broadcastManualLogout = false;
            handler.disconnectSessionsOnTimeout = false;
        }
    }

    /**
     * Get the LogoutHandler bound to the given session instance.
     *
     * @param session the session to consider.
     * @return the bound LogoutHandler instance, or null if none could be found
     */
    public static LogoutHandler fromSession(final HttpSession session) {
        if (null != session) {
            final LogoutHandler handler = (LogoutHandler) session
                    .getAttribute("paeCtx.logouthandler");
            return handler;
        }

        return null;
    }

    /**
     * Change the capId assigned to this logout handler.
     *
     * @param newCapId The new capId assigned to this logout handler
     */
    public final void changeCapId(final String newCapId) {
        final String oldCapId = this.capId;
        this.capId = newCapId;

        // capId must be non-null before this call. The lock handler is told only when the ID
        // actually changes.
        if (!oldCapId.equals(newCapId)) {
            DesktopLockHandler.getInstance().onConnectionIpChanged(newCapId,
                    oldCapId);
        }
    }

    /**
     * Called when the LogoutHandler is bound. Records the session ID and tracks the connection.
     */
    public void valueBound(final HttpSessionBindingEvent event) {

        // get the session here.
        final HttpSession session = event.getSession();
        // generate the Public Id for the session here.
        this.sessionId = FilterUtils.getOrCreatePublicId(session);
        /**
         * Add this connection to the desktop lock tracker.
         */
        DesktopLockHandler.getInstance().trackConnection(this.capId, session);

        // sessionId and lock tracking are set up when the handler is bound, so unbinding can log
        // and untrack by the same IDs.
        if (logger.isTraceEnabled()) {
            // Log current end time
            final long sessionEndTime = this.paeCtx.getSessionEndTime();
            logger.trace("Successfully bound LogoutHandler, userId="
                    + this.paeCtx.getUserSID() + ", sessionEndTime="
                    + (sessionEndTime < 0
                ? "indefinite"
                : new Date(sessionEndTime)) + ", sessionId="
                    + Redact.renderID(this.sessionId));
        }
    }

    /**
     * Called when the LogoutHandler is unbound. Here is where the session disconnects happen
     */
    public void valueUnbound(final HttpSessionBindingEvent event) {
        if (logger.isTraceEnabled()) {
            logger.trace("Unbinding LogoutHandler, sessionId="
                    + Redact.renderID(this.sessionId));
        }

        // Assume that we want to send session disconnects
        boolean sendDisconnects = this.disconnectSessionsOnTimeout;

        boolean sessionTimedOut = false;
        boolean sessionExpired = false;
        final long sessionTimeoutTime = this.paeCtx.getSessionTimeoutTime();

        // Use time out minus one second for small margin, we don't want to send session disconnects when ending broker session normally
        if (sessionTimeoutTime >= 0) {
            // One second of margin: with a timeout at T, an unbind at T-500 ms already counts as
            // timed out. A negative timeout time means no timeout.
            sessionTimedOut = System.currentTimeMillis() > (sessionTimeoutTime - 1000);
        }

        // Get the current end time for the session
        final long sessionEndTime = this.paeCtx.getSessionEndTime();

        // Check if current session has expired yet
        if (sessionEndTime >= 0) {
            sessionExpired = System.currentTimeMillis() > sessionEndTime;
        }

        // If this is not a timeout, then assume it's a normal broker session
        // finished and don't need session disconnects
        boolean brokerSessionEnding = false;
        // A plain broker session end sends no disconnects but still sets brokerSessionEnding, so
        // the BrokerSessionEnded message below is published.
        if (!(sessionTimedOut || sessionExpired || this.userManualLogout)) {
            if (logger.isTraceEnabled()) {
                logger.trace("Broker session ending, not sending session disconnects.");
            }
            sendDisconnects = false;
            brokerSessionEnding = true;
        }

        // If we are timing out, we might still not send disconnects if this is
        // disabled
        if (sessionTimedOut) {
            // The per-session setting can veto disconnects even when the timeout flag was
            // configured on.
            if (!this.paeCtx.isDisconnectOnTimeoutEnabled()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Broker session timed out for "
                            + this.paeCtx.getUser()
                            + " with session ID "
                            + Redact.renderID(this.sessionId)
                            + " (sending of disconnects is disabled for this session).");
                }
                sendDisconnects = false;
            }
            // If only sessionExpired is true, brokerSessionEnding stays false and sendDisconnects
            // keeps its configured value. No JMS message is sent then unless a manual logout was
            // broadcast.
            brokerSessionEnding = true;
        }

        // If the user logged off manually, we might not send disconnects if
        // this is disabled
        if (this.userManualLogout) {
            // Applied last, so a manual logout overrides every earlier decision, including
            // timeout.
            sendDisconnects = this.disconnectSessionsOnManualLogout;
        }

        final HttpSession session = event.getSession();
        // The session is recorded as stale whether or not disconnects are sent.
        StaleSessionTracker.getStaleSessionTrackerInstance().recordSession(session.getId(), this.paeCtx.getMaxSessionTime());

        // Send session disconnect messages to kill off any RDP/iSSEL sessions
        // connected to this CAP
        if (sendDisconnects) {

            if (logger.isTraceEnabled()) {
                logger.trace("Disconnecting protocol sessions for "
                        + this.paeCtx.getUser() + " with session ID "
                        + Redact.renderID(this.sessionId));
            }

            try {
                // Disconnect the user's protocol sessions on this pod.
                final DisconnectCallback dc = new DisconnectCallback(this);
                // Defaults to true when unset. The same flag is passed to both the local and the
                // cross-pod disconnect.
                boolean isDisconnectDesktopSessionsEnabled = CommonConfiguration.getCommonConfiguration().getBoolNvp("cs-lmvIncludeDesktopSessions", true);
                int localSessionCount = SessionUtil.disconnectSessions(paeCtx, this.sessionDisconnectReason, dc, isDisconnectDesktopSessionsEnabled);

                // Other pods are only contacted when desktop sessions are included and linked mode
                // is enabled.
                if (isDisconnectDesktopSessionsEnabled && LinkedModeUtils.getInstance().isLMVEnabled()) {
                    //Disconnect the desktop sessions on the Pods other than the current Pod
                    LinkedModeAuthenticationContext lmAuthenticationContext = new LinkedModeAuthenticationContext(paeCtx.getUser(), paeCtx.getDomain(), paeCtx.getUsersSIDs());
                    int totalSessionCount = localSessionCount + LinkedModeUtils.getInstance().disconnectSessionsAcrossPods(capId, paeCtx.getUserSID(), lmAuthenticationContext, isDisconnectDesktopSessionsEnabled);

                    logger.debug("Sent {} session disconnects for user: "
                                    + "{}  with CAP ID: {} and session ID: {}"
                            , new Object[]{Integer.valueOf(totalSessionCount), paeCtx.getUserSID(), Redact.renderID(capId), Redact.renderID(sessionId)});
                } else {
                    logger.debug("Sent {} session disconnects for user: "
                                    + "{}  with CAP ID: {} and session ID: {}"
                            , new Object[]{Integer.valueOf(localSessionCount), paeCtx.getUserSID(), Redact.renderID(capId), Redact.renderID(sessionId)});
                }
            } catch (final Exception ex) {
                // Disconnect failures are logged only. The JMS broadcast, tracker cleanup and
                // release below still run.
                logger.error("Error sending session disconnects: " + ex);
                logger.debug("Error sending session disconnects", ex);
            }

        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("Not disconnecting protocol sessions for "
                        + this.paeCtx.getUser() + " with session ID "
                        + Redact.renderID(this.sessionId));
            }
        }

        if (this.broadcastManualLogout || brokerSessionEnding) {

            try {
                // When both flags are set, "Logout" takes precedence over "BrokerSessionEnded".
                final boolean sendManualLogout = this.broadcastManualLogout;

                // Get connection to JMS broker:
                final JMSCluster jms = JMSCluster.getInstance();
                TopicConfig tc = jms
                        .getTopicConfig("topic/IceTunnelTopic");

                TopicSession ts = null;
                TopicPublisher tp = null;
                try {
                    try {
                        // The cached connection is tried first. On failure the cached config is
                        // invalidated and the session is created once more; a second failure goes
                        // to the outer catch.
                        ts = tc.connection.createTopicSession(false,
                                Session.AUTO_ACKNOWLEDGE);
                    } catch (final Exception e) {
                        // jms connection may need to be refreshed
                        logger.debug("Cached jms connection invalid");
                        jms.invalTopicConfig(tc);
                        tc = jms.getTopicConfig("topic/IceTunnelTopic");
                        logger.debug("Created new cached jms connection");
                        ts = tc.connection.createTopicSession(false,
                                Session.AUTO_ACKNOWLEDGE);
                    }
                    tp = ts.createPublisher(tc.topic);

                    final MapMessage mm = ts.createMapMessage();
                    if (sendManualLogout) {
                        mm.setStringProperty("Type", "Logout");
                    } else {
                        mm.setStringProperty("Type", "BrokerSessionEnded");
                    }
                    mm.setStringProperty("capID", this.capId);
                    mm.setStringProperty("Server", this.server);
                    mm.setString("userID", this.paeCtx.getUser());
                    mm.setString("userDN", this.paeCtx.getUserDN());

                    // Signing comes after all properties and fields are set, and before publish.
                    JMSMessageSecurity
                            .signWithDefaultHandler(mm);

                    tp.publish(mm);
                } catch (final Exception ex) {
                    // Any failure also invalidates the cached topic config, so the next publish
                    // starts from a new one. The exception is rethrown to be logged by the outer
                    // handler.
                    if (jms != null && tc != null) {
                        try {
                            jms.invalTopicConfig(tc);
                        } catch (final Exception e) {
                            // ignore
                        }
                    }
                    throw ex;
                } finally {
                    // The publisher is closed before its session, and each close error is ignored
                    // so the other close still runs.
                    if (tp != null) {
                        try {
                            tp.close();
                        } catch (final Exception e) {
                            // ignore
                        }
                    }
                    if (ts != null) {
                        try {
                            ts.close();
                        } catch (final Exception e) {
                            // ignore
                        }
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Sent "
                            + (this.broadcastManualLogout ? "manual logout"
                            : "broker session ended")
                            + " JMS for "
                            + this.paeCtx.getUser()
                            + " with session ID "
                            + Redact.renderID(sessionId));
                }

            } catch (final Exception ex) {
                logger.error("Error sending message to secure gateway: " + ex);
                if (logger.isDebugEnabled()) {
                    logger.debug("Error sending message to secure gateway", ex);
                }
            }
        }

        // Updating DesktopTracker to remove from forever context Map.
        try {
            // Only IllegalArgumentException is caught here. Any other exception would skip the
            // untracking and release below.
            DesktopTracker.getInstance().removeFromForeverContextMap(this.capId);
        } catch (IllegalArgumentException cause) {
            logger.error("Error while removing capId {} from the foreverContextMap", new Object[]{Redact.renderID(this.capId)});
        }

        /**
         * We are in the process of untracking the session. Remove this connection from the desktop lock tracker
         */
        DesktopLockHandler.getInstance().untrackConnection(this.capId);

        // Released last because every earlier step reads paeCtx. The trace below uses only local
        // flags and IDs.
        this.paeCtx.release();

        if (logger.isTraceEnabled()) {
            logger.trace("Unbound LogoutHandler. sessionTimedOut="
                    + sessionTimedOut + ", sessionExpired=" + sessionExpired
                    + ", userManualLogout=" + this.userManualLogout
                    + ", sessionId=" + Redact.renderID(this.sessionId));
        }
    }

}
