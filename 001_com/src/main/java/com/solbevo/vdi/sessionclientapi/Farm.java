/*
 * Contract for a server farm that creates and looks up remote sessions. It launches or reuses a
 * session for an application request, builds blank sessions, finds sessions by GUID, kills a
 * user's sessions on a server and sends lock acknowledgements. It also defines the policy holder
 * and the protocol-status and agent-capability string constants shared with session code.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.sessionclientapi.launchcontext.SessionLaunchContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Farm is an abstraction for the logical grouping of servers.
 */
public interface Farm {

    /**
     * Start a new session or modify an existing session
     *
     * @return new or modified session
     */
    RemoteSession getSessionForApplication(User user, Map params, Farm.PolicyInfo policy, Map sessionId, Map<String, List<String>> settings, String clientAddress, boolean multipleSessionRequired, boolean isolatedSessionRequired, Map<String, Object> clientInfo, Map<String, Object> serverInfo, Set<String> upns, SessionLaunchContext launchContext, boolean preWarm, RdsLicenseInfo rdsLicenseInfo, boolean forceNewConnection, ClientLaunchTimer clientLaunchTimer) throws NoServersAvailableException, Exception;

    /**
     * Generate a session
     */
    RemoteSession generateSession(Map user, Map unathenticatedAccess);

    /**
     * Returns a ModifiableSession of the given type, unlike the map-based overload, which returns
     * a plain RemoteSession.
     */
    ModifiableSession generateSession(SessionType sessionType);

    void killSessionsOnServer(String server, String user);

    void sendLockAcknowledgement(String user, String userDomain, String destination, String exchange, String topic);

    /**
     * get remote session given session GUID
     */
    RemoteSession getSessionById(String sessionGUID, String protocol) throws NoSuchSessionException, Exception;

    /**
     * Same lookup by GUID and protocol, with the launch timer for the request passed along.
     */
    RemoteSession getSessionById(String sessionGUID, String protocol, ClientLaunchTimer clientLaunchTimer) throws NoSuchSessionException, Exception;

    /**
     * Set the SID of the user
     *
     * @param session
     */
    void setUserSid(RemoteSession session,String strSessionKey);



    class PolicyInfo {

        private final Map<String, String> policies;

        /**
         * The map is kept by reference, not copied, so later changes made by the caller show
         * through getPolicies.
         */
        public PolicyInfo(Map<String, String> policies) {
            this.policies = policies;
        }

        public Map<String, String> getPolicies() {
            return policies;
        }
    }

    final public static String PROTOCOL_READY = "ready";
    final public static String PROTOCOL_UNAVAILABLE = "unavailable";
    final public static String PROTOCOL_NEGOTIATE = "negotiate";
    /**
     * Property name for agent capabilities; the CAPABILITY_ constants that follow name individual
     * capabilities.
     */
    final public static String PROPERTY_AGENT_CAPABILITIES = "AGENT_CAPABILITIES";
    final public static String CAPABILITY_HIERARCHICAL_TOPICS = "HIERARCHICAL_TOPICS";
    final public static String CAPABILITY_ASYNC_SESSION_REPORTING = "ASYNC_SR";
    final public static String CAPABILITY_SECURE_PAIRING = "SECURE_PAIRING";
}
