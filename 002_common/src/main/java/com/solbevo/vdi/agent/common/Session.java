package com.solbevo.vdi.agent.common;

import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * One user session on the agent. Times are whole seconds since the epoch, with 0 meaning not yet
 * set. A new session starts in CONNECT_PENDING, empty and not pre-launch.
 */
public class Session {
    private static Logger logger = Logger.getLogger(Session.class);

    /**
     * Shared by all sessions in the process, so IDs are unique for this JVM run and start at 1.
     * incrementAndGet keeps concurrent constructors from taking the same value. After
     * Integer.MAX_VALUE it wraps to negative numbers.
     */
    private static final AtomicInteger sessionIDGenerator = new AtomicInteger(0);
    private final List<String> appIdHistory = new ArrayList<>();

    String brokeringEndpointId;

    public String context;

    String userSID; // User SID, parsed from the cn of the user DN
    String userGuid; // User GUID
    String userDN;

    public String userName;
    public String password;
    public String smartCardPIN;
    public String smartCardReader;
    public String applicationExecutable;
    public String applicationId;
    public String applicationArguments; // convey launch arguments in human readable format while launching applications

    String domain;
    String loggedinAsUser;
    String loggedinAsDomain;
    String connectionID;
    String locationID;
    String guid;
    String previousGuid;
    String securityGatewayId;
    private String clientName;
    private String clientAddress;
    private String clientVersion;
    public String sessionID;
    
    public String hostPodId = null;

    long startTime;
    long connectTime;
    long firstConnectTime;
    long disconnectTime;
    long logoffTime;
    /**
     * -1 until setSessionTtl is called.
     */
    long sessionTtl = -1;

    Map<String, String> certData = null;

    private boolean isEmpty = true;
    private boolean isPreLaunch = false;

    String filePaths[];
    
    Protocol sessionProtocol;

    String shadowSessionId = null;
    String shadowSessionAllowedUserSids = null;
    String shadowSessionConnectedUserSids = null;
    String shadowSessionConnectedCount = null;

    public enum State {
        DISCONNECTED, CONNECTED, CONNECT_PENDING
    }

    State state = State.CONNECT_PENDING;

    SessionType sessionType;
    
    String sessionInfo;

    private Map<String, String> v2SessionCtx = null;

    /**
     * Create a desktop/empty machine session
     * 
     * @param context               The user context
     * @param userDN                User DN
     * @param userName              Username, e.g. joe
     * @param domain                Domain, e.g. VDI
     * @param connectionID          Connection ID, used to disconnect sessions
     * @param locationID            Location ID, for cross site redirecting
     * @param serverDn              Part of the "sessionInfo" used to define this
     *                              session
     * @param sessionProtocol       Session protocol, e.g. Blast
     * @param sessionType           Session type (one of desktop, application, empty machine, etc.)
     * @param protocolPort          protocol port used to connect to session
     * @param brokeringEndpointId   broker Endpoint Id
     * @param securityGatewayId     security gatewayId for this session
     * @param filePaths             file associations or arguments for shell launch
     * @param hostPodId             ID of the pod on which the session's underlying machine exists
     */
    public Session(final String context,
            final String userDN,
            final String userName,
            final String domain,
            final String connectionID,
            final String locationID,
            final String serverDn,
            final Protocol sessionProtocol,
            final SessionType sessionType,
            final int protocolPort,
            final String brokeringEndpointId,
            final String securityGatewayId,
            final String[] filePaths,
            final String hostPodId) {
        this.brokeringEndpointId = brokeringEndpointId;
        this.context = context;
        this.userDN = userDN;
        this.domain = domain;

        // keep original case for username
        this.userName = userName;
        // The logged-in user and domain start as the requested ones until their setters change
        // them.
        this.loggedinAsUser = userName;
        this.loggedinAsDomain = domain;

        this.connectionID = connectionID;
        this.locationID = locationID;
        this.securityGatewayId = securityGatewayId;

        this.sessionProtocol = sessionProtocol;
        this.sessionType = sessionType;
        this.filePaths = filePaths;
        this.hostPodId = hostPodId;

        // The DN is lowercased before matching, so the SID comes back in lower case. matches()
        // needs the whole DN to start with cn=, and the capture stops at the first comma, e.g.
        // "CN=S-1-5-21-9,OU=Users" gives "s-1-5-21-9". Any other shape, or a null DN, leaves
        // userSID null.
        if (userDN != null) {
            String lowerUserDN = userDN.toLowerCase();
            final Pattern pattern = Pattern.compile("cn=([^,]+).*");
            final Matcher matcher = pattern.matcher(lowerUserDN);
            if (matcher.matches()) {
                this.userSID = matcher.group(1);
            }
        }

        // Must be assigned before buildSessionInfo, which appends the session ID. Domain,
        // userName, userDN and sessionType are likewise set above it. sessionProtocol and
        // sessionType must be non-null here.
        sessionID = Integer.toString(sessionIDGenerator.incrementAndGet());

        buildSessionInfo(serverDn, sessionProtocol.toString(), protocolPort);

        guid = UUID.randomUUID().toString();
        // Truncated to seconds, e.g. 1700000000123 ms gives 1700000000.
        startTime = System.currentTimeMillis() / 1000; // convert to sec
        connectTime = 0; // 0 means not connected
        firstConnectTime = 0; // 0 means not connected
        disconnectTime = 0;
        logoffTime = 0;

        clientName = "";
        clientAddress = "";
        clientVersion = "";
    }

    /**
     * Create an application session.
     *
     * @param context             The user context
     * @param userDN              User DN
     * @param userName            Username, e.g. joe
     * @param password            User password
     * @param PIN                 SmartCard PIN
     * @param reader              SmartCard Reader Id
     * @param domain              Domain, e.g. VDI
     * @param connectionID        Connection ID, used to disconnect sessions
     * @param locationID          Location ID, for cross site redirecting
     * @param serverDn            Part of the "sessionInfo" used to define this
     *                            session
     * @param sessionProtocol     Session protocol, e.g. Blast
     * @param sessionType         Session type (one of desktop, application, empty machine, etc.)
     * @param protocolPort        protocol port used to connect to session
     * @param brokeringEndpointId broker Endpoint Id
     * @param securityGatewayId   security gatewayId for this session
     * @param filePaths           file associations or arguments for shell launch
     * @param applicationId       application pool id/vdm instance id for vdm
     *                            application pool
     * @param applicationExecutable path to application to be launched
     * @param applicationArguments  arguments to the application in human readable format
     * @param hostPodId             ID of the pod on which the session's underlying machine exists
     * @param isPreLaunch         Indicates whether this session is being launched prior to an actual application launch
     */
    public Session(final String context,
            final String userDN,
            final String userName,
            final String password,
            final String PIN,
            final String reader,
            final String domain,
            final String connectionID,
            final String locationID,
            final String serverDn,
            final Protocol sessionProtocol,
            final SessionType sessionType,
            final int protocolPort,
            final String brokeringEndpointId,
            final String securityGatewayId,
            final String filePaths[],
            final String applicationId,
            final String applicationExecutable,
            final String applicationArguments,
            final String hostPodId,
            final boolean isPreLaunch) {
        // The base constructor builds sessionInfo before the credentials and application fields
        // are set; none of them are part of it.
        this(context, userDN, userName, domain, connectionID, locationID, serverDn,
             sessionProtocol, sessionType, protocolPort, brokeringEndpointId, securityGatewayId,
             filePaths, hostPodId);
        this.password = password;
        this.smartCardPIN = PIN;
        this.smartCardReader = reader;
        this.applicationId = applicationId;
        this.applicationExecutable = applicationExecutable;
        this.applicationArguments = applicationArguments;
        this.isPreLaunch = isPreLaunch;
    }

    /**
     * Create a session object for a brokering user identified by guid.
     *
     * @param context             The user context
     * @param userDN              User DN
     * @param userName            Username, e.g. joe
     * @param password            User password
     * @param PIN                 SmartCard PIN
     * @param reader              SmartCard Reader Id
     * @param domain              Domain, e.g. VDI
     * @param connectionID        Connection ID, used to disconnect sessions
     * @param locationID          Location ID, for cross site redirecting
     * @param serverDn            Part of the "sessionInfo" used to define this
     *                            session
     * @param sessionProtocol     Session protocol, e.g. Blast
     * @param sessionType         Session type (one of desktop, application, empty machine, etc.)
     * @param protocolPort        protocol port used to connect to session
     * @param brokeringEndpointId broker Endpoint Id
     * @param securityGatewayId   security gatewayId for this session
     * @param filePaths           file associations or arguments for shell launch
     * @param userGuid            internal guid of the brokering user
     * @param hostPodId           ID of the pod on which the session's underlying machine exists
     */
    public Session(final String context,
            final String userDN,
            final String userName,
            final String password,
            final String PIN,
            final String reader,
            final String domain,
            final String connectionID,
            final String locationID,
            final String serverDn,
            final Protocol sessionProtocol,
            final SessionType sessionType,
            final int protocolPort,
            final String brokeringEndpointId,
            final String securityGatewayId,
            final String filePaths[],
            final String userGuid,
            final String hostPodId) {
        // Brokering sessions carry no application id, executable or arguments and are never
        // pre-launch.
        this(context, userDN, userName, password, PIN, reader, domain, connectionID, locationID, serverDn,
             sessionProtocol, sessionType, protocolPort, brokeringEndpointId, securityGatewayId,
             filePaths, null, null, null, hostPodId, false);
        this.userGuid = userGuid;
    }

    /**
     * Add an appID to the history of this session.
     *
     * @param appId appId to be added to the history
     */
    public void addAppIdToHistory(final String appId) {
        // Duplicates and nulls are kept in arrival order.
        appIdHistory.add(appId);
    }

    /**
     * Obtain history of appIds used to launch an application in this session as a string
     *
     * @return Comma separated string of appIDs used as a launch history for this session
     */
    public String getAppIdHistoryAsString() {
        // Comma-joined with no spaces, e.g. "a,b,a". An empty history gives an empty string, and a
        // null entry an empty item.
        return StringUtils.join(appIdHistory, ',');
    }

    /**
     * Reads the current field values, so later changes to userName or domain show only after it is
     * called again. For example, domain VDI, user joe, DN cn=x,dc=y, server srv, BLAST on port
     * 22443 and session ID 7 give VDI\joe(cn=x,dc=y)/0@srv:BLAST:22443:, then the sessionType
     * text, then :7.
     */
    public void buildSessionInfo(final String serverDn, final String protocolString, final int protocolPort) {
        sessionInfo = domain + "\\" +
                userName + "(" + userDN + ")/0@" + serverDn + ":" + protocolString + ":" + protocolPort + ":" + sessionType.toString() + ":" + sessionID;
    }

    /**
     * Prepare a session for reconnect to existing session
     *
     * @param connectionID  updated connection id
     * @param locationID    updated location id
     * @param serverDn      the host server of the session
     * @param protocolPort  protocol port used to connect to session
     */
    public void prepareToReconnectSession(final String connectionID, final String locationID, final String serverDn, final int protocolPort) {
        this.connectionID = connectionID;
        this.locationID = locationID;

        // Saved before the new guid is drawn. A non-null previousGuid is what makes
        // isReconnectingSession true.
        previousGuid = guid;

        // sessionID is kept, so the rebuilt sessionInfo ends with the same ID, and the protocol is
        // whatever sessionProtocol holds now. connectTime and firstConnectTime are left as they
        // were.
        buildSessionInfo(serverDn, sessionProtocol.toString(), protocolPort);

        guid = UUID.randomUUID().toString();
        startTime = System.currentTimeMillis() / 1000;

        // Set this to pending until the reconnect completes
        state = State.CONNECT_PENDING;
    }

    public String getBrokeringEndpointId() {
        return brokeringEndpointId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    public Map<String, String> getV2SessionCtx() {
        return this.v2SessionCtx;
    }

    public void setV2SessionCtx(final Map<String, String> sessionCtx) {
        this.v2SessionCtx = sessionCtx;
    }

    public String getPreviousGuid() {
        return previousGuid;
    }

    public String getUserSID() {
        return userSID;
    }

    /**
     * Replaces the SID parsed from the user DN, e.g. with the one the broker sent.
     */
    public void setUserSID(String userSID) {
        this.userSID = userSID;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(final String userGuid) {
        this.userGuid = userGuid;
    }

    public String getConnectionID() {
        return connectionID;
    }

    public String getLocationID() {
        return locationID;
    }

    public String getSecurityGatewayId() {
        return securityGatewayId;
    }

    public String getClientName() {
        return this.clientName;
    }

    public String getClientAddress() {
        return this.clientAddress;
    }

    public String getClientVersion() {
        return this.clientVersion;
    }

    public void setClientInfo(final String clientName, final String clientAddress, final String clientVersion) {
        // Null becomes an empty string, so the client getters never return null. The constructor
        // also starts all three as empty.
        this.clientName = clientName == null ? "" : clientName;
        this.clientAddress = clientAddress == null ? "" : clientAddress;
        this.clientVersion = clientVersion == null ? "" : clientVersion;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getSessionInfo() {
        return sessionInfo;
    }

    public String getSessionProtocol() {
        // Returns the protocol name such as "BLAST", not the display name.
        return sessionProtocol.toString();
    }

    public void setSessionProtocol(final Protocol sessionProtocol) {
        this.sessionProtocol = sessionProtocol;
    }

    public SessionType getSessionType() {
        return this.sessionType;
    }


    public long getStartTime() {
        return startTime;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(final long connectTime) {
        this.connectTime = connectTime;
    }

    public long getFirstConnectTime() {
        return firstConnectTime;
    }

    public void setFirstConnectTime(final long firstConnectTime) {
        this.firstConnectTime = firstConnectTime;
    }

    public long getDisconnectTime() {
        return disconnectTime;
    }

    public void setDisconnectTime(final long disconnectTime) {
        this.disconnectTime = disconnectTime;
    }

    public long getLogoffTime() {
        return logoffTime;
    }

    public void setLogoffTime() {
        this.logoffTime = System.currentTimeMillis() / 1000;
    }

    /**
     * Maps each state to the text reported outward. The default branch only fires if a State
     * constant is added without a case here.
     */
    public String getState() {
        switch (state) {
        case DISCONNECTED:
            return "Disconnected";

        case CONNECTED:
            return "Connected";

        case CONNECT_PENDING:
            return "ConnectPending";

        default:
            throw new RuntimeException("Unsupported state: " + state);
        }
    }

    /**
     * Also restamps startTime, as prepareToReconnectSession does.
     */
    public void setStatePending() {
        state = State.CONNECT_PENDING;
        startTime = System.currentTimeMillis() / 1000;
    }

    public boolean isPreLaunchSession() {
        return isPreLaunch;
    }

    public void setPreLaunchSession(final boolean isPreLaunch) {
        this.isPreLaunch = isPreLaunch;
    }

    public boolean isSessionEmpty() {
        return isEmpty;
    }
    
    public void setStateEmpty(final boolean isEmpty) {
        this.isEmpty = isEmpty;
    }

    public void setPreviousGuid(final String previousGuid) {
        this.previousGuid = previousGuid;
    }

    public String getUserDN() {
        return userDN;
    }

    public String getUsername() {
        return userName;
    }

    public void setUsername(final String userName) {
        this.userName = userName;
    }

    public String getDomainName() {
        return domain;
    }

    public String getLoggedinAsUser() {
        return loggedinAsUser;
    }

    public void setLoggedinAsUser(final String loggedinAsUser) {
        this.loggedinAsUser = loggedinAsUser;
    }

    public String getLoggedinAsDomain() {
        return loggedinAsDomain;
    }

    public void setLoggedinAsDomain(final String loggedinAsDomain) {
        this.loggedinAsDomain = loggedinAsDomain;
    }

    public long getSessionTtl() {
        return sessionTtl;
    }

    public void setDomainName(final String domain) {
        this.domain = domain;
    }

    /**
     * True once a reconnect has been prepared or setPreviousGuid was given a non-null value.
     */
    public boolean isReconnectingSession() {
        return previousGuid != null;
    }

    public boolean isSessionConnected() {
        return state == State.CONNECTED;
    }
    
    public boolean isSessionDisconnected() {
        return state == State.DISCONNECTED;
    }
    
    public boolean isSessionPending() {
        return state == State.CONNECT_PENDING;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    /**
     * Only connectTime is stamped; firstConnectTime changes only through setFirstConnectTime.
     */
    public void setStateConnected() {
        state = State.CONNECTED;
        setConnectTime(System.currentTimeMillis() / 1000);
    }

    /**
     * Stamps disconnectTime; connectTime keeps its last value.
     */
    public void setStateDisconnected() {
        state = State.DISCONNECTED;
        setDisconnectTime(System.currentTimeMillis() / 1000);
    }

    public boolean isAppSession() {
        return sessionType == SessionType.APPLICATION;
    }

    /**
     * Add session time to live (TTL) information to the session object
     *
     * @param sessionTtl Session TTL
     */
    public void setSessionTtl(final long sessionTtl) {
        this.sessionTtl = sessionTtl;
    }

    public Map<String, String> getCertData() {
        return certData;
    }

    public void setCertData(final Map<String, String> certData) {
        this.certData = certData;
    }

    public String getHostPodId() {
        return this.hostPodId;
    }

    public String getShadowSessionId() {
        return this.shadowSessionId;
    }

    public void setShadowSessionId(final String shadowSessionId) {
        this.shadowSessionId = shadowSessionId;
    }

    public String getShadowSessionAllowedUserSids() {
        return this.shadowSessionAllowedUserSids;
    }

    public void setShadowSessionAllowedUserSids(final String shadowSessionAllowedUserSids) {
        this.shadowSessionAllowedUserSids = shadowSessionAllowedUserSids;
    }

    public String getShadowSessionConnectedUserSids() {
        return this.shadowSessionConnectedUserSids;
    }

    public void setShadowSessionConnectedUserSids(final String shadowSessionConnectedUserSids) {
        this.shadowSessionConnectedUserSids = shadowSessionConnectedUserSids;
    }

    public String getShadowSessionConnectedCount() {
        return this.shadowSessionConnectedCount;
    }

    public void setShadowSessionConnectedCount(final String shadowSessionConnectedCount) {
        this.shadowSessionConnectedCount = shadowSessionConnectedCount;
    }

    public void clearShadowSessionInfo() {
        this.shadowSessionId = null;
        this.shadowSessionAllowedUserSids = null;
        this.shadowSessionConnectedUserSids = null;
        this.shadowSessionConnectedCount = null;
    }

    /**
     * Create a loggable view of the session data.
     */
    @Override
    public String toString() {
        // Password, smart card PIN and reader, and certificate data are not included. The user DN
        // appears only inside sessionInfo.
        final StringBuilder sb = new StringBuilder();
        sb.append("Session[");
        sb.append("userName=");
        sb.append(this.userName);
        sb.append("|domain=");
        sb.append(this.domain);
        sb.append("|startTime=");
        sb.append(this.startTime);
        sb.append("|connectionID=");
        sb.append(this.connectionID);
        sb.append("|locationID=");
        sb.append(this.locationID);
        sb.append("|sessionId=");
        sb.append(this.sessionID);
        sb.append("|protocol=");
        sb.append(this.sessionProtocol);
        sb.append("|context=");
        sb.append(this.context);
        sb.append("|sessionInfo=");
        sb.append(this.sessionInfo);
        sb.append("|brokeringEndpointId=");
        sb.append(this.brokeringEndpointId);
        sb.append("|securityGatewayId=");
        sb.append(this.securityGatewayId);
        sb.append("|filePaths=");
        sb.append(Arrays.toString(this.filePaths));
        sb.append("|isEmpty=");
        sb.append(this.isEmpty);
        sb.append("|isPreLaunch=");
        sb.append(this.isPreLaunch);
        sb.append("|hostPodId=");
        sb.append(this.hostPodId);
        sb.append("]");
        return sb.toString();
    }


}
