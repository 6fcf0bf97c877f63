/*
 * Declares the contract for one brokered remote session: identity, user, server, protocol and
 * licensing accessors, launch calls such as startSession and startShadowSession, and control calls
 * that message, disconnect, kill, log out, configure or run helpdesk operations on it. Nested
 * enums give the certificate trigger modes and the reasons passed to disconnectSession. Its only
 * setters cover the server session ID and the forever, nested-client and multi-session-for-proving
 * flags.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.certssoutil.CertSsoDefs;
import com.solbevo.vdi.commonobjects.AgentAddress;

import java.util.HashMap;
import java.util.Map;

public interface RemoteSession {

    /**
     * Each mode carries a short code string, which toString returns instead of the constant name.
     */
    public enum CertTriggerMode {
        DISABLED("0"),
        OPTIONAL("1"),
        ENABLED("2");
        private String value;

        private CertTriggerMode(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Matches by code, not by name: "1" gives OPTIONAL, while "OPTIONAL" throws. A null or
         * unknown code throws IllegalArgumentException rather than returning a default.
         */
        public static CertTriggerMode getCertTriggerModefromString(String modestr) {
            if (modestr != null) {
                for (CertTriggerMode b : CertTriggerMode.values()) {
                    if (b.toString().equals(modestr)) {
                        return b;
                    }
                }
            }
            throw new IllegalArgumentException("No such trigger mode: " + modestr);
        }
    }

    /**
     * This enumeration represents the various reasons that a session might disconnect.
     */
    public enum SessionDisconnectReason {
        /**
         * Generic disconnect.
         */
        DISCONNECT_GENERIC,
        /**
         * Disconnect because of session time-out
         */
        DISCONNECT_SESSION_EXPIRED,
        /**
         * Disconnect because of session expiry with manual logout
         */
        DISCONNECT_SESSION_EXPIRED_MANUAL_LOGOUT,
        /**
         * Disconnect because of administrator interaction with the session.
         */
        DISCONNECT_ADMIN_MANUAL,
        /**
         * Disconnect the session so a reconnect to it can be performed.
         */
        DISCONNECT_FOR_RECONNECT
    }

    public static final String SESSION_TYPE_KEY = "SESSIONTYPE";
    // property bag key for session type forever
    public static final String FOREVER_SESSION = "FOREVERSESSION";

    public SessionType getSessionType();

    public String getUid();

    public String getServerDn();

    public String getServerPoolDn();

    public String getCapId();

    public String getLocationId();

    public String getState();

    public String getSessionId();

    public String getSessionGuid();

    public String getStaticSessionGuid();

    /**
     * Unlike getSessionId, this is declared to throw SessionNotActiveException, so callers must
     * handle the inactive case.
     */
    public String getServerSessionId() throws SessionNotActiveException;

    public void setServerSessionId(String sessionId);

    public AgentAddress getServerAddress();

    public String getServerProtocol();

    public String getServerProtocolStatus();

    public int getServerPort();

    public AgentAddress getProtocolServerAddress();

    public String getProtocolServerToken();

    public String getUserDn();

    public String getUserSid();

    public String getUserName();

    public String getUserPassword();

    public String getWhfbSessionPin();

    public String getUserDomainName();

    public boolean isUnauthenticatedAccess();

    public Map<String, String> getAdditionalListeners();

    public boolean isUsbVirtualChannelEnabled();

    public long getSessionTimeToLive();

    public String getBrokeringEndpointId();

    public String getSecurityGatewayId();

    public String getFrameworkChannelTicket();

    public String getFrameworkSSLThumbprint();

    public String getFrameworkSSLThumbprintAlg();

    public RdsLicenseInfo getRdsLicenseInfo();

    public boolean isNewConnectionRequired();
    
    public String getStartTime();

    public String getStartTick();

    public String getLastConnectTick();

    public String getLastDisconnectTick();
    
    public String getMessageTimeDiff();

    /**
     * Returns a map of launch results; failures surface as the declared checked exceptions,
     * including the launch request timeout nested in NoServersAvailableException.
     */
    public Map<String, ?> startSession() throws NoSuchSessionException,
            AgentCodifiedException, ProtocolUnavailableException,
            ApplicationAntiAffinityException, NoServersAvailableException.LaunchSessionRequestTimeoutException;

    /**
     * Declared with a bare Exception, so callers must catch broadly.
     */
    public Map<String, Object> startShadowSession(Map<String, Object> properties) throws Exception;

    /**
     * Reports its outcome as a boolean rather than through exceptions.
     */
    public boolean unlockSession(Map<String, Object> smartcardMap);

    public void sendMessage(String serverName, String message) throws SessionNotActiveException;
    /**
     * The one-argument form declares only SessionNotActiveException; the two-argument form adds
     * fastDisconnect and may also throw OperationFailedException.
     */
    public void disconnectSession(SessionDisconnectReason reason) throws SessionNotActiveException;
    public void disconnectSession(SessionDisconnectReason reason, boolean fastDisconnect) throws SessionNotActiveException, OperationFailedException;
    public void killSession() throws SessionNotActiveException, OperationFailedException;
    public void logoutSession() throws SessionNotActiveException, OperationFailedException;
    public void configureSession(HashMap<String, Object> configuration) throws SessionNotActiveException, OperationFailedException;
    /**
     * Takes a HelpdeskOperationCode, a parameter map and a timeout, and returns a result map; both
     * failure modes are checked exceptions.
     */
    public Map<String, Object> helpdeskOperation(HelpdeskOperationCode operationCode, HashMap<String, Object> parameters, int timeoutMs) throws SessionNotActiveException, OperationFailedException;

    public CertSsoDefs.CertSsoAuthSource getCertSsoAuthenticatorSource();
    
    public boolean isSsoUsable();

    public boolean isFakeSession();

    public Map<String, String> getSupportedThumbprintsMap();

    public boolean preLaunchSession();
    
    public boolean isCollaborationEnabled();

    public String getHostPodId();

    public boolean isHtmlAccessEnabled();

    public boolean isMultiSessionLaunch();

    public boolean isIsolatedSessionLaunch();

    public boolean isForeverSession();

    public void setForeverSession(boolean foreverSession);

    public String getAvmAppToken();

    void setMultiSessionForProving(boolean multiSessionForProving);

    boolean isMultiSessionForProving();

    public boolean isNestedModeClient();

    public void setNestedModeClient(boolean nestedClientMode);

    public boolean isEntraAuthEnabled();
    
    public boolean isEntraSsoUsable();
    
    public String getEntraAuthData();
    
    public String getEntraUserOid();
    
}
