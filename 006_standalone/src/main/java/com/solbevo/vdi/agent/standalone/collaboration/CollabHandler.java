/*
 * Tracks one desktop's collaboration as a map of shadow sessions keyed by the invited user's SID.
 * Each session goes from PENDING on invitation, to a fresh vauth when the broker starts it, to
 * CONNECTED and DISCONNECTED as Blast reports its connection, and finally to removal. Invitations,
 * connects, disconnects and removals are mirrored onto the primary Session's shadow fields by
 * updatePrimarySession and reported to the broker through the notify agent. Each change is also
 * pushed to the UI as a Notify element over CollabIPCHandler. Map and flag changes happen under
 * the instance lock, and broker and Blast messages are sent after the lock is released.
 */
package com.solbevo.vdi.agent.standalone.collaboration;

import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.ShadowSession;
import com.solbevo.vdi.agent.common.message.LookupAccountInfoResponse;
import com.solbevo.vdi.agent.common.message.StartShadowSessionRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCRequestFactory;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Session collaboration of one desktop: the primary user invites others through the
 * collaboration UI, the broker starts a shadow session for each invited user, and each shadow
 * session gets its own Blast connection with its own vauth. The handler keeps the invited users'
 * shadow sessions, tells the broker of every change and keeps the UI up to date.
 */
public class CollabHandler {
    private static Logger log = Logger.getLogger(CollabHandler.class);
    /** Shadow connections of all desktops of this agent. */
    private static final AtomicLong totalShadowSessionCount = new AtomicLong(0);

    private final DesktopHandler desktopHandler;
    private final DesktopHandler.DesktopNotifyAgent notifyAgent;
    /**
     * Guarded by this. LinkedHashMap keeps invitation order, which is the order of the SID lists
     * on the primary session and of the users in the UI list.
     */
    private final Map<String, ShadowSession> shadowSessions = new LinkedHashMap<String, ShadowSession>();
    /**
     * Invitations and shadow-session starts are refused while this is false.
     */
    private boolean allowCollaboration = false;
    /**
     * One id shared by all shadow sessions of the current collaboration; created on the first
     * invitation and reset to null by endCollaboration.
     */
    private String shadowSessionId = null;

    /**
     * What the broker is told about.
     */
    public enum CollaborationEventType {
        COLLAB_LOOKUP_ACCOUNT_INFO,
        COLLAB_STATE_CHANGE,
        /**
         * Sent once per add request and carries only the last newly invited user, not one event
         * per user.
         */
        COLLAB_ADD_USER,
        /**
         * Carries the first ended shadow session, or null when none was left.
         */
        COLLAB_END
    }

    public CollabHandler(DesktopHandler desktopHandler, DesktopHandler.DesktopNotifyAgent notifyAgent) {
        this.desktopHandler = desktopHandler;
        this.notifyAgent = notifyAgent;
    }

    public long getDesktopId() {
        return desktopHandler.getDesktopId();
    }

    public Session getPrimarySession() {
        return desktopHandler.getCurrentSession();
    }

    public synchronized void setAllowCollaboration(boolean allow) {
        allowCollaboration = allow;
    }

    public synchronized boolean getAllowCollaboration() {
        return allowCollaboration;
    }

    public synchronized int getShadowSessionCount() {
        return shadowSessions.size();
    }

    public void clearTotalShadowSessionCount() {
        // Resets the count shared by every CollabHandler, not only this desktop's.
        totalShadowSessionCount.set(0);
    }

    public synchronized ShadowSession getShadowSessionByUserSid(String userSid) {
        // A null SID never matches, since invitations without a SID are skipped.
        return userSid == null ? null : shadowSessions.get(userSid);
    }

    private ShadowSession findByVauth(String vauth) {
        for (ShadowSession s : shadowSessions.values()) {
            // The previous token also matches, so a connection opened with the token from before
            // the latest startShadowSession is still recognised.
            if (vauth != null && (vauth.equals(s.getvAuthToken()) || vauth.equals(s.getOldvAuthToken()))) {
                return s;
            }
        }
        return null;
    }

    private long connectedCount() {
        long n = 0;
        for (ShadowSession s : shadowSessions.values()) {
            if (s.getState() == ShadowSession.State.CONNECTED) {
                n++;
            }
        }
        return n;
    }

    /**
     * Records the invited users, publishes them on the primary session and tells the broker,
     * which may then start their shadow sessions. Users already invited are kept as they are.
     */
    public void handleUIAddCollaborators(CollabIPCEvent event) {
        ShadowSession last = null;
        synchronized (this) {
            Session primary = getPrimarySession();
            // Refused when collaboration is off or the desktop has no current session; the UI is
            // told "false".
            if (!allowCollaboration || primary == null) {
                log.warn(Utils.logFormat(getDesktopId(), "Collaboration is not allowed now"));
                sendToUI("AddCollaborativeUsers", "false");
                return;
            }
            if (shadowSessionId == null) {
                // Reused by later invitations, so all invited users share one shadow session id.
                shadowSessionId = UUID.randomUUID().toString();
            }
            for (CollabIPCEvent.Collaborator c : event.getCollaborators()) {
                // Users without a SID are skipped; users already invited keep their state and
                // tokens.
                if (c.sid == null || shadowSessions.containsKey(c.sid)) {
                    continue;
                }
                last = new ShadowSession(primary, shadowSessionId, c.sid, c.name, c.account, c.email,
                        ShadowSession.State.PENDING, null, null);
                shadowSessions.put(c.sid, last);
            }
            // Called under the lock because it iterates shadowSessions.
            updatePrimarySession();
        }
        // The broker is told only when someone new was added: inviting new users A then B sends
        // one COLLAB_ADD_USER carrying B, along with the whole event.
        if (last != null) {
            notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_ADD_USER, event, this, last);
        }
        // The UI gets the user list even when nobody new was added.
        sendUserList();
    }

    /**
     * Prepares the Blast connection of an invited user's shadow session. False when the user was
     * not invited or collaboration is off.
     */
    public boolean startShadowSession(StartShadowSessionRequest request, long requestId) {
        String vauth;
        synchronized (this) {
            ShadowSession s = shadowSessions.get(request.brokerUserSid);
            if (!allowCollaboration || s == null) {
                log.error(Utils.logFormat(getDesktopId(), "No invitation for user " + request.brokerUserSid));
                return false;
            }
            // The previous token is kept so a connection still using it is matched by findByVauth;
            // any token older than that is forgotten.
            if (s.getvAuthToken() != null) {
                s.setOldvAuthToken(s.getvAuthToken());
            }
            // Each start makes a new random token of BLAST_VAUTH_TOKEN_LENGTH characters.
            vauth = Utils.generateRandomString(DesktopHandler.BLAST_VAUTH_TOKEN_LENGTH);
            s.setvAuthToken(vauth);
            s.setSessionId(request.sessionGuid);
        }
        // Sent outside the lock, with the new vauth of this user's shadow session.
        BlastIPCHandler.sendStartShadowSessionRequest(requestId, getDesktopId(), vauth, null, null);
        return true;
    }

    public void shadowSessionConnected(long connectionId, String vauth) {
        ShadowSession s;
        synchronized (this) {
            s = findByVauth(vauth);
            if (s == null) {
                log.warn(Utils.logFormat(getDesktopId(), "Unknown shadow connection " + connectionId));
                return;
            }
            s.setConnectionId(connectionId);
            s.setState(ShadowSession.State.CONNECTED);
            // Counted after setting CONNECTED, so this session is included: with one other user
            // connected the value is 2.
            s.setConnectCnt(connectedCount());
            // Incremented on every connect, including a reconnect by the same user.
            totalShadowSessionCount.incrementAndGet();
            updatePrimarySession();
        }
        notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_STATE_CHANGE, null, this, s);
        sendUserList();
    }

    public void shadowSessionDisconnected(long connectionId, String vauth) {
        ShadowSession s;
        synchronized (this) {
            s = findByVauth(vauth);
            // Ignores a report for a connection that has been replaced, e.g. a stale disconnect
            // for connection 5 after the user reconnected as 7.
            if (s == null || s.getConnectionId() != connectionId) {
                return;
            }
            s.setState(ShadowSession.State.DISCONNECTED);
            s.setConnectionId(-1L);
            s.setConnectCnt(connectedCount());
            // Checked so the shared count does not drop below zero, e.g. after
            // clearTotalShadowSessionCount.
            if (totalShadowSessionCount.get() > 0) {
                totalShadowSessionCount.decrementAndGet();
            }
            updatePrimarySession();
        }
        notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_STATE_CHANGE, null, this, s);
        sendUserList();
    }

    public void handleUIAllowInput(String userSid, boolean allowInput) {
        String vauth;
        synchronized (this) {
            ShadowSession s = shadowSessions.get(userSid);
            if (s == null) {
                return;
            }
            s.setAllowInput(allowInput);
            vauth = s.getvAuthToken();
        }
        // Without a token there is nothing to send to Blast; the flag is still stored on the
        // session and shown in the user list.
        if (vauth != null) {
            BlastIPCHandler.sendAllowInputRequest(0, getDesktopId(), vauth, allowInput);
        }
        sendUserList();
    }

    /**
     * Uninvites a user: the user's connection is ended and its vauth revoked.
     */
    public void handleUIRemoveUser(CollabIPCEvent event) {
        ShadowSession s;
        boolean empty;
        synchronized (this) {
            s = shadowSessions.remove(event.getUserSid());
            if (s == null) {
                return;
            }
            // Emptiness is captured under the lock, before another invitation could change it.
            empty = shadowSessions.isEmpty();
            updatePrimarySession();
        }
        closeShadowSession(s);
        // Removing the last user ends the whole collaboration; since the removed session was
        // already closed, COLLAB_END then carries null.
        if (empty) {
            endCollaboration();
        } else {
            notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_STATE_CHANGE, event, this, s);
            sendUserList();
        }
    }

    private void closeShadowSession(ShadowSession s) {
        // Only a connected session with a real connection id is terminated, and only that lowers
        // the shared count; a pending or disconnected one only has its token revoked.
        if (s.getState() == ShadowSession.State.CONNECTED && s.getConnectionId() >= 0) {
            BlastIPCHandler.sendTerminatetSessionRequest(0, getDesktopId(), s.getConnectionId(),
                    BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_SHADOW_SESSION_ENDED);
            if (totalShadowSessionCount.get() > 0) {
                totalShadowSessionCount.decrementAndGet();
            }
        }
        if (s.getvAuthToken() != null) {
            BlastIPCHandler.sendRevokeVAuthRequest(0, getDesktopId(), s.getvAuthToken());
        }
    }

    /**
     * Ends every shadow session and the collaboration itself. Nothing happens when none runs.
     */
    public void endCollaboration() {
        List<ShadowSession> ended;
        synchronized (this) {
            // Nothing to do when no collaboration was started or it has already ended.
            if (shadowSessionId == null && shadowSessions.isEmpty()) {
                return;
            }
            // Snapshot taken under the lock, so the Blast requests in closeShadowSession are sent
            // after the lock is released.
            ended = new ArrayList<ShadowSession>(shadowSessions.values());
            shadowSessions.clear();
            shadowSessionId = null;
            Session primary = getPrimarySession();
            if (primary != null) {
                // The primary session's shadow fields are cleared here, because
                // updatePrimarySession is not called on this path.
                primary.clearShadowSessionInfo();
            }
        }
        for (ShadowSession s : ended) {
            closeShadowSession(s);
        }
        log.info(Utils.logFormat(getDesktopId(), "Collaboration ended"));
        notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_END, null, this,
                ended.isEmpty() ? null : ended.get(0));
        sendToUI("CollaborationEnded", null);
    }

    /**
     * Tells the UI whether the primary user has the input (true) or handed it to a shadow user.
     */
    public void primarySessionRegainControl(boolean regain) {
        sendToUI("PrimaryControl", String.valueOf(regain));
    }

    public void handleUIClientInfo() {
        Element msg = message("ClientInfo");
        Session primary = getPrimarySession();
        // A null client map leaves out the Info element, and a null user name is written as
        // "null".
        Map<String, String> info = desktopHandler.getClientInfo();
        if (primary != null) {
            msg.addElement("UserName").setText(String.valueOf(primary.getUsername()));
        }
        if (info != null) {
            Element ci = msg.addElement("Info");
            for (Map.Entry<String, String> e : info.entrySet()) {
                ci.addElement("Entry").addAttribute("name", e.getKey()).setText(String.valueOf(e.getValue()));
            }
        }
        CollabIPCHandler.send(getDesktopId(), msg);
    }

    public void handleUILookupAccount(CollabIPCEvent event) {
        // No shadow session is involved, so the event is passed on with null.
        notifyAgent.notifyAgentCollabEvent(CollaborationEventType.COLLAB_LOOKUP_ACCOUNT_INFO, event, this, null);
    }

    public void handleLookupAccountResponse(LookupAccountInfoResponse response) {
        Element msg = message("LookupAccount");
        // String.valueOf writes absent response fields as the text "null".
        msg.addElement("MsgId").setText(String.valueOf(response.messageId));
        msg.addElement("Account").setText(String.valueOf(response.account));
        msg.addElement("Name").setText(String.valueOf(response.name));
        msg.addElement("Email").setText(String.valueOf(response.email));
        msg.addElement("UserSid").setText(String.valueOf(response.sid));
        CollabIPCHandler.send(getDesktopId(), msg);
    }

    /**
     * Callers hold the lock, since this iterates shadowSessions.
     */
    private void updatePrimarySession() {
        Session primary = getPrimarySession();
        if (primary == null) {
            return;
        }
        StringBuilder allowed = new StringBuilder();
        StringBuilder connected = new StringBuilder();
        for (ShadowSession s : shadowSessions.values()) {
            // Builds ';'-separated lists: with A pending and B connected, allowed is "A;B",
            // connected is "B" and the count is "1".
            allowed.append(allowed.length() > 0 ? ";" : "").append(s.getUserSid());
            if (s.getState() == ShadowSession.State.CONNECTED) {
                connected.append(connected.length() > 0 ? ";" : "").append(s.getUserSid());
            }
        }
        primary.setShadowSessionId(shadowSessionId);
        primary.setShadowSessionAllowedUserSids(allowed.toString());
        primary.setShadowSessionConnectedUserSids(connected.toString());
        primary.setShadowSessionConnectedCount(Long.toString(connectedCount()));
    }

    private void sendUserList() {
        Element msg = message("UserList");
        // The element is filled under the lock and sent after it is released.
        synchronized (this) {
            for (ShadowSession s : shadowSessions.values()) {
                msg.addElement("User").addAttribute("sid", s.getUserSid()).addAttribute("name", s.getUserName())
                        .addAttribute("state", s.getState().name())
                        .addAttribute("allowInput", String.valueOf(s.getAllowInput()));
            }
        }
        CollabIPCHandler.send(getDesktopId(), msg);
    }

    private void sendToUI(String name, String value) {
        Element msg = message(name);
        if (value != null) {
            // When value is null the message has no value attribute.
            msg.addAttribute("value", value);
        }
        CollabIPCHandler.send(getDesktopId(), msg);
    }

    private static Element message(String name) {
        // Every UI message is a Notify element whose name attribute tells which notice it is.
        Element e = DocumentHelper.createElement("Notify");
        e.addAttribute("name", name);
        return e;
    }
}
