package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.logger.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One client's session with the XML API, kept in a slot of XmlApiSessionMgr and named by its
 * JSESSIONID cookie. FREE slots are unused; ALLOCATED ones belong to a client that has not
 * logged on yet; AUTHENTICATED ones carry the user and the credential handed to the desktop.
 * An authenticated session lasts the configured session timeout. The user counts as idle after
 * the user idle timeout without a request, and the client after the client session timeout.
 */
public class XmlApiSession {
    private static Logger log = Logger.getLogger(XmlApiSession.class);

    /**
     * The life of a slot.
     */
    public enum XmlApiSessionState {
        XMLAPI_SESSION_STATE_FREE, XMLAPI_SESSION_STATE_ALLOCATED, XMLAPI_SESSION_STATE_AUTHENTICATED
    }

    /**
     * A collaboration session whose owner shares it with a user.
     */
    public static class ShadowSessionInfo {
        public final String shadowSessionId;
        public final String sessionOwnerFullName;
        public final String sessionOwnerUserDn;
        public final String sessionOwnerConnectionId;

        public ShadowSessionInfo(String shadowSessionId, String sessionOwnerFullName, String sessionOwnerUserDn,
                String sessionOwnerConnectionId) {
            this.shadowSessionId = shadowSessionId;
            this.sessionOwnerFullName = sessionOwnerFullName;
            this.sessionOwnerUserDn = sessionOwnerUserDn;
            this.sessionOwnerConnectionId = sessionOwnerConnectionId;
        }
    }

    private int sessionId = -1;
    private XmlApiSessionState state = XmlApiSessionState.XMLAPI_SESSION_STATE_FREE;
    private String jSessionId;
    private Timestamp allocatedTime = new Timestamp(0);
    private XmlApiConfig config;
    private String csrfToken;

    private String userName;
    private String userDomain;
    private String userSid;
    private String userDn;
    private String userPwdEncrypted;
    private String userSmartCardPinEncrypted;
    private String host;
    private String locationId;
    private boolean ssoLocked = false;
    private long authenticatedTime;
    private long lastUserActivity;
    private long lastClientActivity;

    private List<String> shadowUserSids = new ArrayList<String>();
    private String shadowSessionId;
    private String shadowOwnerFullName;

    public synchronized void initialize(int sessionId, XmlApiSessionState state, String jSessionId,
            Timestamp allocatedTime, XmlApiConfig config) {
        clear();
        this.sessionId = sessionId;
        this.state = state;
        this.jSessionId = jSessionId;
        this.allocatedTime = allocatedTime;
        this.config = config;
        this.lastClientActivity = allocatedTime.getTime();
        this.lastUserActivity = allocatedTime.getTime();
    }

    /**
     * Returns the slot to FREE and forgets the user and the credential.
     */
    public synchronized void free() {
        clear();
        state = XmlApiSessionState.XMLAPI_SESSION_STATE_FREE;
    }

    private void clear() {
        jSessionId = null;
        csrfToken = null;
        userName = null;
        userDomain = null;
        userSid = null;
        userDn = null;
        userPwdEncrypted = null;
        userSmartCardPinEncrypted = null;
        host = null;
        locationId = null;
        ssoLocked = false;
        authenticatedTime = 0;
        shadowUserSids = new ArrayList<String>();
        shadowSessionId = null;
        shadowOwnerFullName = null;
    }

    /**
     * Marks the session as belonging to a logged on user.
     */
    public synchronized void authenticate(String userName, String userDomain, String userSid, String userDn,
            String userPwdEncrypted, String host, String locationId) {
        this.userName = userName;
        this.userDomain = userDomain;
        this.userSid = userSid;
        this.userDn = userDn;
        this.userPwdEncrypted = userPwdEncrypted;
        this.host = host;
        this.locationId = locationId;
        this.ssoLocked = false;
        this.authenticatedTime = System.currentTimeMillis();
        this.lastUserActivity = authenticatedTime;
        this.state = XmlApiSessionState.XMLAPI_SESSION_STATE_AUTHENTICATED;
    }

    /**
     * Notes a request of the client; userActivity says it was the user's doing, not a
     * background refresh.
     */
    public synchronized void touch(boolean userActivity) {
        long now = System.currentTimeMillis();
        lastClientActivity = now;
        if (userActivity) {
            lastUserActivity = now;
        }
    }

    public synchronized XmlApiSessionState getSessionState() {
        return state;
    }

    public synchronized String getJSessionID() {
        return jSessionId;
    }

    public synchronized Timestamp getSessionAllocatedTime() {
        return allocatedTime;
    }

    /**
     * Seconds left of an authenticated session; negative once it has expired, 0 when not
     * authenticated.
     */
    public synchronized int getTimeRemaining() {
        if (state != XmlApiSessionState.XMLAPI_SESSION_STATE_AUTHENTICATED || config == null) {
            return 0;
        }
        long left = authenticatedTime + config.getVadcSessionTimeout() * 1000L - System.currentTimeMillis();
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.floorDiv(left, 1000L)));
    }

    /**
     * True for a logged on, not yet locked user who made no request within the user idle
     * timeout (0 means never idle).
     */
    public synchronized boolean userIsIdle() {
        if (state != XmlApiSessionState.XMLAPI_SESSION_STATE_AUTHENTICATED || ssoLocked || config == null) {
            return false;
        }
        long timeout = config.getVadcUserIdleTimeout();
        return timeout > 0 && System.currentTimeMillis() - lastUserActivity > timeout * 1000L;
    }

    /**
     * True for a logged on session whose client sent nothing within the client session timeout
     * (0 means never idle).
     */
    public synchronized boolean clientIsIdle() {
        if (state != XmlApiSessionState.XMLAPI_SESSION_STATE_AUTHENTICATED || config == null) {
            return false;
        }
        long timeout = config.getVadcClientSessionTimeout();
        return timeout > 0 && System.currentTimeMillis() - lastClientActivity > timeout * 1000L;
    }

    public synchronized String getUserName() {
        return userName;
    }

    public synchronized String getUserDomain() {
        return userDomain;
    }

    public synchronized String getUserSID() {
        return userSid;
    }

    public synchronized String getUserDN() {
        return userDn;
    }

    public synchronized String getHost() {
        return host;
    }

    public synchronized String getLocationID() {
        return locationId;
    }

    public synchronized String getUserPwdEncrypted() {
        return userPwdEncrypted;
    }

    public synchronized void setUserPwdEncrypted(String userPwdEncrypted) {
        this.userPwdEncrypted = userPwdEncrypted;
    }

    public synchronized String getUserSmartCardPinEncrypted() {
        return userSmartCardPinEncrypted;
    }

    public synchronized boolean isSSOLocked() {
        return ssoLocked;
    }

    public synchronized void setSSOLocked(boolean locked) {
        this.ssoLocked = locked;
    }

    public synchronized String getCsrfToken() {
        return csrfToken;
    }

    public synchronized void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    /**
     * Records with whom the user of this session shares it, as the agent last reported.
     */
    public synchronized void setShadowSessionInfo(List<String> shadowUserSids, String shadowSessionId,
            String ownerFullName) {
        this.shadowUserSids = shadowUserSids == null ? new ArrayList<String>() : new ArrayList<String>(shadowUserSids);
        this.shadowSessionId = shadowSessionId;
        this.shadowOwnerFullName = ownerFullName;
    }

    /**
     * The collaboration of this session when it is shared with userSid and, if shadowSessionId is
     * given, has that id; else null.
     */
    public synchronized ShadowSessionInfo getShadowSessionsSharedWithUser(String shadowSessionId, String userSid) {
        if (state != XmlApiSessionState.XMLAPI_SESSION_STATE_AUTHENTICATED || StringUtils.isEmpty(this.shadowSessionId)
                || StringUtils.isEmpty(userSid) || !shadowUserSids.contains(userSid)) {
            return null;
        }
        if (shadowSessionId != null && !shadowSessionId.equals(this.shadowSessionId)) {
            return null;
        }
        return new ShadowSessionInfo(this.shadowSessionId, shadowOwnerFullName, userDn, String.valueOf(sessionId));
    }
}
