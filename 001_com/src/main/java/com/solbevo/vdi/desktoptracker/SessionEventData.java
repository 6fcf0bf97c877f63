/*
 * Turns one session event from a string-keyed map into typed, normalised fields for logging and
 * later handling. buildSessionEventData pulls each value by its upper-case key and passes it by
 * position to the long constructor. That constructor normalises strings through
 * SessionInformation.normaliseString, parses flags and counts, maps the state text onto
 * SessionState and turns the type text into a SessionType. Construction fails if userName,
 * serverPoolDn or serverDn is null after normalisation, or if the state is not recognised.
 * toString renders the fields as one semicolon-separated line.
 */
package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SessionType;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.math.NumberUtils;

public class SessionEventData extends EventData {


    private static final Logger log = Logger.getLogger(SessionEventData.class);

    /**
     * Sets only the event type; none of the session fields declared below are assigned here.
     */
    public SessionEventData(String type) {
        super();
        eventType = type;
    }

    /** Enumeration for session state.
     *
     */
    public enum SessionState {
        /**
         * Each constant holds the lower-case text that fromString matches against, and toString
         * returns that text rather than the constant name.
         */
        TYPE_PENDING("pending"),
        TYPE_CONNECT_PENDING("connectpending"),
        TYPE_PENDING_EXPIRED("pending_expired"),
        TYPE_CONNECT("connected"),
        TYPE_END("ended"),
        TYPE_RECONNECT("reconnected"),
        TYPE_DISCONNECT("disconnected"),
        TYPE_LOCKED("locked"),
        TYPE_UNLOCKED("unlocked"),
        TYPE_COLLABORATIONSTATECHANGE("collaborationstatechange");


         private String normalisedState;

        SessionState(final String normalisedState) {
            this.normalisedState = normalisedState;
        }

        @Override
        public String toString() {
            return normalisedState;
        }

        /**
         * Normalise the input string and compare it with each state's normalised value.
         * @param sessionState
         * @return The enum value if found.
         * @throws IllegalArgumentException if a unsupported type is input.
         */
        public static SessionState fromString(String sessionState) throws IllegalArgumentException {

            // Scans all ten constants in declaration order and compares the normalised input with
            // each stored string. For example, if normaliseId turns "Connected" into "connected",
            // it returns TYPE_CONNECT. When nothing matches it logs the raw input and throws, and
            // the constructor lets that exception propagate.
            final String normalisedString = DesktopTracker.normaliseId(sessionState);

            for (SessionState state : SessionState.values()) {
                if (state.normalisedState.equals(normalisedString)) {
                    return state;
                }
            }
            log.warn("Unexpected value for session type {} ", sessionState);
            throw new IllegalArgumentException("No such SessionState");
        }

    }

    /**
     * Public mutable fields filled by the long constructor. previousSessionGuid and
     * groupSidsString are not assigned there, so they stay null unless set afterwards.
     */
    public String clientAddress;
    public String clientName;
    public String connectionId;
    public String domainName;
    public String userName;
    public String loggedInAsUser;
    public String loggedInAsDomain;
    public String protocol;
    public String sessionId;
    public String userDn;
    public SessionState state;
    public String sessionGuid;
    public String previousSessionGuid;
    public String locationId;
    public String userSid;
    public String brokerUserSid;
    public String groupSidsString;
    public SessionType sessionType;
    public boolean remotableContent;
    public String brokeringEndpointId;
    public String lockId;
    public String appIdHistory;
    public boolean unauthenticatedAccess;
    public boolean preLaunch;
    public String shadowSessionId;
    public String sessionOwnerFullName;
    public List<String> shadowSessionAllowedUserSids;
    public int shadowSessionConnectedCount;
    public boolean multiSession;
    public boolean isolatedSession;
    public String staticSessionGuid;
    public boolean nestedModeClient;

    /**
     * Checks run in body order: userName, then state, then serverPoolDn, then serverDn, so the
     * first failing check decides the exception. Validate.notNull throws NullPointerException with
     * the given message, while fromString throws IllegalArgumentException. serverPoolDn, serverDn
     * and serverAddress are not declared in this class and come from EventData.
     */
    public SessionEventData(String clientAddress, String clientName, String connectionId,
            String domainName, String userName, String loggedInAsUser,
            String loggedInAsDomain, String protocol, String sessionId,
            String userDn, String state, String sessionGuid, String locationId, String userSid, String brokerUserSid,
            String sessionType, String remotableContent,
            String serverPoolDn, String serverDn, 
            String appIdHistory, String unauthenticatedAccess, String prelaunch,
            String shadowSessionId, String sessionOwnerFullName, List<String> shadowSessionAllowedUserSids,
            String shadowSessionConnectedCount, String multiSession, String isolatedSession, String staticSessionGuid,
            AgentAddress serverAddress, String nestedModeUAG) {

        // Alias of this, so every assignment below writes directly into the object being built.
        SessionEventData result = this;

        result.clientAddress = SessionInformation.normaliseString(clientAddress);
        result.clientName = SessionInformation.normaliseString(clientName);
        result.connectionId = SessionInformation.normaliseString(connectionId);
        result.domainName = SessionInformation.normaliseString(domainName);
        final String normalisedUserName = SessionInformation.normaliseString(userName);
        // The check runs on the normalised value, so an input that normaliseString maps to null is
        // rejected just as a null argument is.
        Validate.notNull(normalisedUserName, "userName cannot be null");
        result.userName = normalisedUserName;
        result.loggedInAsUser = SessionInformation.normaliseString(loggedInAsUser);
        result.loggedInAsDomain = SessionInformation.normaliseString(loggedInAsDomain);

        result.protocol = SessionInformation.normaliseString(protocol);
        result.sessionId = SessionInformation.normaliseString(sessionId);

        final String normalisedUserDn = SessionInformation.normaliseString(userDn);

        // Convert the session state string to its enum value.
        final SessionState sessionState = SessionState.fromString(state);

        // Log if userDn is missing for a connected session.
        if (sessionState == SessionState.TYPE_CONNECT && normalisedUserDn == null){
            // A connected session without a user DN is only logged, not rejected. The raw
            // sessionGuid argument is redacted here because the field is not assigned until later.
            log.warn("UserDn is missing for session in connected state {} ", Redact.renderID(sessionGuid));
        }

        result.userDn = normalisedUserDn;
        result.state = sessionState;
        result.sessionGuid = SessionInformation.normaliseString(sessionGuid);
        result.locationId = SessionInformation.normaliseString(locationId);
        result.userSid = SessionInformation.normaliseString(userSid);
        result.brokerUserSid = SessionInformation.normaliseString(brokerUserSid);
        // The raw sessionType text goes to SessionType.stringToSessionType with no normaliseString
        // step first.
        result.sessionType = SessionType.stringToSessionType(sessionType);

        // BooleanUtils.toBoolean treats words such as "true" or "yes" in any case as true, and
        // treats null or any other text as false.
        result.remotableContent = BooleanUtils.toBoolean(remotableContent);

        final String normalisedServerPoolDn = SessionInformation.normaliseString(serverPoolDn);
        Validate.notNull(normalisedServerPoolDn, "serverPoolDn cannot be null");
        result.serverPoolDn = normalisedServerPoolDn;

        final String normalisedServerDn = SessionInformation.normaliseString(serverDn);
        Validate.notNull(normalisedServerDn, "serverDn cannot be null");
        result.serverDn = normalisedServerDn;

        result.appIdHistory = SessionInformation.normaliseString(appIdHistory);
        result.unauthenticatedAccess = BooleanUtils.toBoolean(unauthenticatedAccess);
        result.preLaunch = BooleanUtils.toBoolean(prelaunch);
        result.shadowSessionId = SessionInformation.normaliseString(shadowSessionId);
        result.sessionOwnerFullName = SessionInformation.normaliseString(sessionOwnerFullName);
        // The list reference is stored as passed, so later changes made through the caller's list
        // show up in this event.
        result.shadowSessionAllowedUserSids = shadowSessionAllowedUserSids;
        // NumberUtils.toInt falls back to 0 for null or non-numeric text: "3" gives 3, while
        // "three" and null both give 0.
        result.shadowSessionConnectedCount = NumberUtils.toInt(shadowSessionConnectedCount);
        result.multiSession = BooleanUtils.toBoolean(multiSession);
        result.isolatedSession = BooleanUtils.toBoolean(isolatedSession);
        result.staticSessionGuid = SessionInformation.normaliseString(staticSessionGuid);
        // Stored as passed. buildSessionEventData always supplies a new AgentAddress, even when
        // all three address values are null.
        result.serverAddress = serverAddress;
        // Boolean.parseBoolean is stricter than the BooleanUtils calls above: only "true" in any
        // case gives true, so "yes" gives false here.
        result.nestedModeClient = Boolean.parseBoolean(nestedModeUAG);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Writes Key:value pairs after the event type. Null fields print as the text null, and
        // only connectionId and sessionGuid pass through Redact.renderID.
        result.append(eventType).append(" - ");

        result.append("UserName:").append(userName);
        result.append(";DomainName:").append(domainName);
        result.append(";UserDn:").append(userDn);
        result.append(";UserSid:").append(userSid);
        result.append(";GroupSids:").append(groupSidsString);
        result.append(";BrokerUserSid:").append(brokerUserSid);
        result.append(";ConnectionId:").append(Redact.renderID(connectionId));
        result.append(";Protocol:").append(protocol);
        result.append(";ClientName:").append(clientName);
        result.append(";ClientAddress:").append(clientAddress);
        result.append(";ServerDn:").append(serverDn);
        result.append(";ServerPoolDn:").append(serverPoolDn);
        result.append(";ServerAddress:").append(serverAddress);
        result.append(";ManagedObjectId:").append(moid);
        result.append(";Id:").append(eventId);
        result.append(";State:").append(state);
        result.append(";SessionGuid:").append(Redact.renderID(sessionGuid));
        result.append(";PreviousSessionGuid:").append(previousSessionGuid);
        result.append(";LoggedInAsDomain:").append(loggedInAsDomain);
        result.append(";LoggedInAsUser:").append(loggedInAsUser);
        result.append(";SessionType:").append(sessionType);
        result.append(";RemotableContent:").append(remotableContent);
        result.append(";AppIdHistory:").append(appIdHistory);
        result.append(";UnauthenticatedAccess:").append(unauthenticatedAccess);
        result.append(";Prelaunch:").append(preLaunch);
        result.append(";ShadowSessionId:").append(shadowSessionId);
        result.append(";SessionOwnerFullName:").append(sessionOwnerFullName);
        result.append(";ShadowSessionAllowedUserSids:").append(shadowSessionAllowedUserSids);
        result.append(";ShadowSessionConnectedCount:").append(shadowSessionConnectedCount);
        result.append(";multiSession:").append(multiSession);
        result.append(";isolatedSession:").append(isolatedSession);
        result.append(";staticSessionGuid:").append(staticSessionGuid);
        result.append(";nestedModeClient:").append(nestedModeClient);

        return result.toString();
    }

    /**
     * Keys are the upper-case field names. A missing key yields null for that argument, and a
     * value of another type fails its cast with ClassCastException. The List cast is unchecked, so
     * element types are not verified here. Arguments are positional and nearly all Strings, so a
     * reordered list still compiles but fills the wrong fields. Keep this list in step with the
     * constructor signature.
     */
    public static SessionEventData buildSessionEventData(Map<String, Object> session) {
        return new SessionEventData(
                (String) session.get("CLIENTADDRESS"),
                (String) session.get("CLIENTNAME"),
                (String) session.get("CONNECTIONID"),
                (String) session.get("DOMAINNAME"),
                (String) session.get("USERNAME"),
                (String) session.get("LOGGEDINASUSER"),
                (String) session.get("LOGGEDINASDOMAIN"),
                (String) session.get("PROTOCOL"),
                (String) session.get("SESSIONID"),
                (String) session.get("USERDN"),
                (String) session.get("STATE"),
                (String) session.get("SESSIONGUID"),
                (String) session.get("LOCATIONID"),
                (String) session.get("USERSID"),
                (String) session.get("BROKERUSERSID"),
                (String) session.get("SESSIONTYPE"),
                (String) session.get("REMOTABLECONTENT"),
                (String) session.get("SERVERPOOLDN"),
                (String) session.get("SERVERDN"),
                (String) session.get("APPIDHISTORY"),
                (String) session.get("UNAUTHENTICATEDACCESS"),
                (String) session.get("PRELAUNCH"),
                (String) session.get("SHADOWSESSIONID"),
                (String) session.get("SESSIONOWNERFULLNAME"),
                (List<String>) session.get("SHADOWSESSIONALLOWEDUSERSIDS"),
                (String) session.get("SHADOWSESSIONCONNECTEDCOUNT"),
                (String) session.get("MULTISESSION"),
                (String) session.get("ISOLATEDSESSION"),
                (String) session.get("STATICSESSIONGUID"),
                new AgentAddress((String) session.get("SERVERDNSNAME"), (String) session.get("IPV4ADDRESS"), (String) session.get("IPV6ADDRESS")),
                (String) session.get("NESTEDMODECLIENT")
        );
    }

}
