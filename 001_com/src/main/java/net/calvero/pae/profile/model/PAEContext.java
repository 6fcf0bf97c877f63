package net.calvero.pae.profile.model;

import com.solbevo.vdi.adamwrapper.ad.AdUserAuthInfo;
import com.solbevo.vdi.certssoutil.CertSsoDefs;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.ExtendedSessionProcessor;
import com.solbevo.vdi.desktoptracker.SessionEventData.SessionState;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.Gateway;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The profile and context of a signed-in user: who the user is, how the user authenticated,
 * the credentials held for single sign-on and the timeouts of the session. One context lives in
 * the HTTP session (and is bound to each request of it) under {@value #KEY}.
 */
public class PAEContext implements Serializable, ExtendedSessionProcessor {

    private static final long serialVersionUID = 1L;

    /** Attribute name of the context in the session and the request. */
    public static final String KEY = "net.calvero.PAEContext";
    /** Hybrid logon mode of a user without hybrid logon. */
    public static final String HYBRID_LOGON_DISABLED = "disabled";

    private static final Logger log = Logger.getLogger(PAEContext.class);
    private static final Set<PAEContext> registered = Collections.synchronizedSet(
            Collections.newSetFromMap(new java.util.WeakHashMap<>()));

    /**
     * One hop on the way from the client to this server.
     */
    public static class GatewayHop implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String peerAddr;

        public GatewayHop(String peerAddr) {
            this.peerAddr = peerAddr;
        }

        /**
         * @return the address this hop received the request from
         */
        public String getPeerAddr() {
            return peerAddr;
        }

        @Override
        public String toString() {
            return peerAddr;
        }
    }

    private String user;
    private String domain;
    private String userSID;
    private String userDN;
    private Set<String> usersSIDs;
    private Set<String> upns;
    private String loginUpn;
    private String resolvedUpn;
    private String smartcardHintUpn;
    private String userNameHint;
    private String encPassword;
    private String encSmartCardPIN;
    private String whfbSessionPin;
    private boolean certAuthenticated;
    private boolean passwordAvailable;
    private boolean delegatedAuthentication;
    private boolean unauthenticatedAccess;
    private boolean cloudSession;
    private String dspecId;
    private String cloudSessionId;
    private String capId;
    private String entraLoginId;
    private String entraUserOid;
    private String smartCardReader;
    private String smartCardPublicKey;
    private String firstSAMLArtifactID;
    private String entitlementID;
    private boolean workspaceoneModeEnabledClient;
    private Locale locale;
    private boolean disconnectOnSessionTimeout;
    private int maxSessionTime;
    private int sessionTimeout;
    private long idleTimeoutGracePeriod;
    private long idleReportInterval;
    private Set authTypes;
    private boolean onRampEnabled;
    private boolean clientRestrictionEventGenerated;
    private String gSSAPIClientCredContext;
    private boolean brokerSessionLaunchedUsingTunnel;
    private AdUserAuthInfo adUserAuthInfo;
    private Pod redirectingPod;
    private CertSsoDefs.CertSsoAuthSource certSsoAuthenticatorSource;
    private boolean supportsForeverSession;
    private long lastUserActivityTime;
    private Boolean samlAuthDynamic;
    private String objectGUID;
    private String distinguishedName;
    private Map<String, String> clientVersion = new HashMap<>();
    private List<String> requestPath = new ArrayList<>();
    private String nextGateway;
    private List<?> gateways = Collections.emptyList();
    private String gatewayZone;
    private String hybridLogonMode = HYBRID_LOGON_DISABLED;
    private boolean locked;
    private boolean initialized;
    private boolean authenticated;
    private long authenticatedAt;
    private long createdAt = System.currentTimeMillis();
    private boolean useUserActivityReporting;
    private long idleTimeout;
    private long ssoCredentialCacheTimeout;
    private long applicationSsoCredentialCacheTimeout;
    private long ssoCredentialTimeout;
    private int useConnectionForSsoCredentials;

    public PAEContext(String user) {
        this.user = user;
    }

    // ------------------------------------------------------------------ finding the context

    /**
     * @return the context bound to the request, else the one in its session (none is made), or
     *         null; null too when the request's session ended (the context is then unbound from
     *         the request)
     */
    public static PAEContext fromRequest(HttpServletRequest request) {
        PAEContext ctx = getFromRequest(request);
        if (ctx == null) {
            ctx = getFromSession(request.getSession(false));
            if (ctx != null) {
                ctx.bindToRequest(request);
            }
        } else if (getFromSession(request.getSession(false)) != ctx) {
            request.removeAttribute(KEY);
            return null;
        }
        return ctx;
    }

    /**
     * @return the context bound to the request only, or null
     */
    public static PAEContext getFromRequest(HttpServletRequest request) {
        Object o = request == null ? null : request.getAttribute(KEY);
        return o instanceof PAEContext ? (PAEContext) o : null;
    }

    /**
     * Same as {@link #fromRequest}.
     */
    public static PAEContext getContext(HttpServletRequest request) {
        return fromRequest(request);
    }

    /**
     * @return the context in the session, or null
     */
    public static PAEContext getFromSession(HttpSession session) {
        Object o = session == null ? null : session.getAttribute(KEY);
        return o instanceof PAEContext ? (PAEContext) o : null;
    }

    /**
     * Same as {@link #getFromSession}.
     */
    public static PAEContext fromSession(HttpSession session) {
        return getFromSession(session);
    }

    /**
     * Same as {@link #getFromSession}.
     */
    public static PAEContext getContext(HttpSession session) {
        return getFromSession(session);
    }

    /**
     * Removes the context from the session.
     */
    public static void removeFromSession(HttpSession session) {
        if (session != null) {
            Object o = session.getAttribute(KEY);
            session.removeAttribute(KEY);
            if (o != null) {
                registered.remove(o);
            }
        }
    }

    /**
     * Forgets every registered context, as when the broker stops.
     */
    public static void cleanup() {
        registered.clear();
    }

    /**
     * Binds this context to the request and to its session (made if needed), where the
     * authorization after a sign-in and the session's later requests find it.
     */
    public void bindToRequest(HttpServletRequest request) {
        request.setAttribute(KEY, this);
        HttpSession session = request.getSession(true);
        if (session.getAttribute(KEY) != this) {
            session.setAttribute(KEY, this);
        }
    }

    /**
     * Same as {@link #bindToRequest}.
     */
    public void storeInRequest(HttpServletRequest request) {
        bindToRequest(request);
    }

    /**
     * Keeps this context in the request's session (made if needed) and binds it to the request.
     */
    public void save(HttpServletRequest request) {
        request.getSession(true).setAttribute(KEY, this);
        bindToRequest(request);
        registered.add(this);
    }

    /**
     * Takes over the hops, gateway and locale of a new request of the session.
     */
    public void updateFromRequest(HttpServletRequest request) {
        Object path = request.getAttribute("euc.gateway.path");
        if (path instanceof List) {
            setRequestPath((List<?>) path);
        }
        Object host = request.getAttribute("euc.gateway.host");
        if (host != null) {
            nextGateway = host.toString();
        }
        if (request.getLocale() != null && locale == null) {
            locale = request.getLocale();
        }
        bindToRequest(request);
    }

    /**
     * Sets the context up for the request: takes over its details and keeps it in the session.
     */
    public void initialize(HttpServletRequest request) {
        updateFromRequest(request);
        save(request);
    }

    /**
     * Sets the timeouts of the session; the context then counts as initialised.
     *
     * @param useUserActivityReporting true when the client reports user activity
     * @param idleTimeoutMillis        idle time before the session is locked, ms (-1 none)
     * @param ssoCredentialCacheTimeout       how long desktop SSO credentials are kept, ms
     * @param applicationSsoCredentialCacheTimeout how long application SSO credentials are kept, ms
     * @param capId                    the capability id of the session
     * @param ssoCredentialTimeout     how long SSO credentials may be used, ms
     * @param useConnectionForSsoCredentials when the credentials are discarded (connection type)
     */
    public void initialize(boolean useUserActivityReporting, long idleTimeoutMillis, long ssoCredentialCacheTimeout,
                           long applicationSsoCredentialCacheTimeout, String capId, long ssoCredentialTimeout,
                           int useConnectionForSsoCredentials) {
        this.useUserActivityReporting = useUserActivityReporting;
        this.idleTimeout = idleTimeoutMillis;
        this.ssoCredentialCacheTimeout = ssoCredentialCacheTimeout;
        this.applicationSsoCredentialCacheTimeout = applicationSsoCredentialCacheTimeout;
        if (capId != null) {
            this.capId = capId;
        }
        this.ssoCredentialTimeout = ssoCredentialTimeout;
        this.useConnectionForSsoCredentials = useConnectionForSsoCredentials;
        this.lastUserActivityTime = System.currentTimeMillis();
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    // ------------------------------------------------------------------ authentication state

    /**
     * Marks the user as authenticated now.
     */
    public void markAuthenticated() {
        authenticated = true;
        authenticatedAt = System.currentTimeMillis();
    }

    /**
     * Starts a new authentication: the user must authenticate again.
     */
    public void refreshAuthentication() {
        authenticated = false;
    }

    /**
     * @return true once {@link #markAuthenticated()} was called (and not refreshed since)
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Drops what was derived from the user's directory entry, so it is read again.
     */
    public void refreshUserContext() {
        adUserAuthInfo = null;
    }

    /**
     * @return the user's DN, from the directory data when not known yet
     */
    public String resolveUserDN() {
        if (userDN == null && adUserAuthInfo != null) {
            log.debug("User DN of {} not resolved", user);
        }
        return userDN;
    }

    /**
     * Verifies before a launch that the user's account is still usable.
     *
     * @throws IllegalStateException when the context has no user
     */
    public void checkAccount() {
        if (user == null) {
            throw new IllegalStateException("no user in context");
        }
    }

    // ------------------------------------------------------------------ locking

    public boolean isLocked() {
        return locked;
    }

    /**
     * Locks the session: single sign-on credentials are not used until it is unlocked.
     */
    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
        lastUserActivityTime = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------ derived values

    /**
     * @return "DOMAIN\\user", or the user alone without a domain
     */
    public String getUserDescription() {
        return domain == null || domain.isEmpty() ? user : domain + "\\" + user;
    }

    /**
     * Same as {@link #getUserDescription()}.
     */
    public String getUserDisplayName() {
        return getUserDescription();
    }

    /**
     * @return the user and how the user authenticated, for the audit log
     */
    public String getAuditDescription() {
        return getUserDescription() + (userSID == null ? "" : " (" + userSID + ")")
                + (authTypes == null || authTypes.isEmpty() ? "" : " via " + authTypes);
    }

    /**
     * @return how long an application session may live, ms (the agent's session timer counts
     *         it so): 0 when the client keeps sessions without timeout, else the session timeout
     *         (-1 while none is set: 0 would ask for the unlimited session)
     */
    @Override
    public long getAppSessionTimeToLive() {
        return supportsForeverSession ? 0 : sessionTimeout > 0 ? sessionTimeout * 1000L : -1;
    }

    /**
     * @return idle time before the session is locked, ms; -1 for none
     */
    public long getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * @return when the session ends at the latest, ms since the epoch (counted from the
     *         authentication, else from the context's making); 0 without a limit
     */
    public long getSessionEndTime() {
        return maxSessionTime > 0 ? (authenticatedAt > 0 ? authenticatedAt : createdAt) + maxSessionTime * 1000L : 0L;
    }

    public long getSsoCredentialCacheTimeout() {
        return ssoCredentialCacheTimeout;
    }

    public long getApplicationSsoCredentialCacheTimeout() {
        return applicationSsoCredentialCacheTimeout;
    }

    public long getSsoCredentialTimeout() {
        return ssoCredentialTimeout;
    }

    public int getUseConnectionForSsoCredentials() {
        return useConnectionForSsoCredentials;
    }

    public boolean isUserActivityReporting() {
        return useUserActivityReporting;
    }

    public boolean isSamlAuthDynamic() {
        return samlAuthDynamic != null && samlAuthDynamic;
    }

    public void setSamlAuthDynamic(Boolean samlAuthDynamic) {
        this.samlAuthDynamic = samlAuthDynamic;
    }

    public void setSamlAuthDynamic(boolean samlAuthDynamic) {
        this.samlAuthDynamic = samlAuthDynamic;
    }

    /**
     * @return true when single sign-on to desktops with a certificate applies
     */
    public boolean isCertSsoEnabled() {
        return certSsoAuthenticatorSource != null && certSsoAuthenticatorSource.name().endsWith("On");
    }

    /**
     * @return true when Entra credentials are available for single sign-on
     */
    public boolean isEntraAuthAvailable() {
        return entraLoginId != null && entraUserOid != null;
    }

    // ------------------------------------------------------------------ hybrid logon

    /**
     * @param mode the hybrid logon mode; null or empty means disabled
     */
    public void setHybridLogonModeFromString(String mode) {
        hybridLogonMode = mode == null || mode.trim().isEmpty() ? HYBRID_LOGON_DISABLED : mode.trim();
    }

    /**
     * @param mode the hybrid logon mode chosen for an unauthenticated-access session
     */
    public void setHybridLogonMode(com.solbevo.vdi.broker.filters.HybridLogonInfo.HybridLogonMode mode) {
        setHybridLogonModeFromString(mode == null ? null : mode.name().toLowerCase(Locale.ROOT));
    }

    public String getHybridLogonModeString() {
        return hybridLogonMode;
    }

    public boolean isHybridLogonEnabled() {
        return !HYBRID_LOGON_DISABLED.equalsIgnoreCase(hybridLogonMode);
    }

    /**
     * @return true when hybrid logon signs the user in with a password
     */
    public boolean isHybridLogonViaPassword() {
        return isHybridLogonEnabled() && hybridLogonMode.toLowerCase(Locale.ROOT).contains("password")
                && !hybridLogonMode.toLowerCase(Locale.ROOT).contains("nopassword");
    }

    // ------------------------------------------------------------------ client and gateways

    /**
     * Keeps the versions the client reported, by component.
     */
    public void setClientVersion(Map<String, String> versions) {
        clientVersion = versions == null ? new HashMap<>() : new HashMap<>(versions);
    }

    /**
     * @param clientInfo the client's information ("Version", "Type", ...)
     * @return the version the client gives, else the one it reported for its type, or null
     */
    public String getClientVersion(Map<?, ?> clientInfo) {
        Object v = clientInfo == null ? null : clientInfo.get("Version");
        if (v != null) {
            return v.toString();
        }
        Object type = clientInfo == null ? null : clientInfo.get("Type");
        return type == null ? null : clientVersion.get(type.toString());
    }

    /**
     * @return the addresses of the hops from the client to this server, client side first
     */
    public List<String> getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(List<?> path) {
        List<String> p = new ArrayList<>();
        if (path != null) {
            for (Object o : path) {
                p.add(o == null ? null : o.toString());
            }
        }
        requestPath = p;
    }

    /**
     * @param index position in the request path; negative counts from its end (-1 the last)
     * @throws IndexOutOfBoundsException when the path has no such hop
     */
    public GatewayHop getGatewayHop(int index) {
        int i = index < 0 ? requestPath.size() + index : index;
        return new GatewayHop(requestPath.get(i));
    }

    /**
     * Takes over the gateways the request came through.
     *
     * @param nextGateway the gateway next to this server
     * @param path        the addresses of the hops
     * @param gateways    the gateways' own descriptions
     */
    public void setGatewayInfo(String nextGateway, List<String> path, List<?> gateways) {
        this.nextGateway = nextGateway;
        setRequestPath(path);
        this.gateways = gateways == null ? Collections.emptyList() : new ArrayList<>(gateways);
    }

    public String getNextGateway() {
        return nextGateway;
    }

    public List<?> getGateways() {
        return gateways;
    }

    /**
     * @return the zone of the gateway the user came through, or null
     */
    public String getGatewayZone() {
        return gatewayZone;
    }

    public void setGatewayZone(String gatewayZone) {
        this.gatewayZone = gatewayZone;
    }

    /**
     * @param index position in the request path; negative counts from its end
     * @return the address of that hop, or "unknown" when there is none
     */
    public String getPeerAddress(int index) {
        try {
            String a = getGatewayHop(index).getPeerAddr();
            return a == null ? "unknown" : a;
        } catch (IndexOutOfBoundsException e) {
            return "unknown";
        }
    }

    /**
     * @return the objectGUID of the user's entry in the broker's directory
     */
    public String getObjectGUID() {
        return objectGUID;
    }

    public void setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
    }

    /**
     * @return the DN of the user's entry in the broker's directory
     */
    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * @return the name the user signed in with
     */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * @return the user's domain (NetBIOS name)
     */
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * @return the user's SID
     */
    public String getUserSID() {
        return userSID;
    }

    public void setUserSID(String userSID) {
        this.userSID = userSID;
    }

    /**
     * @return the user's DN: the one set, else, for a user known by SID, the user's foreign
     *         security principal (CN=SID,CN=ForeignSecurityPrincipals), as the broker's directory
     *         names a domain user and an agent reads the SID from a session's DN
     */
    public String getUserDN() {
        return userDN != null || userSID == null ? userDN : "CN=" + userSID + ",CN=ForeignSecurityPrincipals";
    }

    public void setUserDN(String userDN) {
        this.userDN = userDN;
    }

    /**
     * @return the SIDs of the user and the groups the user is in
     */
    public Set<String> getUsersSIDs() {
        return usersSIDs;
    }

    public void setUsersSIDs(Set<String> usersSIDs) {
        this.usersSIDs = usersSIDs;
    }

    /**
     * @return the user principal names of the user
     */
    public Set<String> getUpns() {
        return upns;
    }

    public void setUpns(Set<String> upns) {
        this.upns = upns;
    }

    /**
     * @return the UPN the user signed in with
     */
    public String getLoginUpn() {
        return loginUpn;
    }

    public void setLoginUpn(String loginUpn) {
        this.loginUpn = loginUpn;
    }

    /**
     * @return the UPN the directory resolved for the user
     */
    public String getResolvedUpn() {
        return resolvedUpn;
    }

    public void setResolvedUpn(String resolvedUpn) {
        this.resolvedUpn = resolvedUpn;
    }

    /**
     * @return the UPN hint a smart card supplied
     */
    public String getSmartCardHintUpn() {
        return smartcardHintUpn;
    }

    public void setSmartcardHintUpn(String smartcardHintUpn) {
        this.smartcardHintUpn = smartcardHintUpn;
    }

    /**
     * @return the user name hint given at sign-in
     */
    public String getUserNameHint() {
        return userNameHint;
    }

    public void setUserNameHint(String userNameHint) {
        this.userNameHint = userNameHint;
    }

    /**
     * @return the user's password, encrypted for the session
     */
    public String getEncPassword() {
        return encPassword;
    }

    public void setEncPassword(String encPassword) {
        this.encPassword = encPassword;
    }

    /**
     * @return the smart card PIN, encrypted for the session
     */
    public String getEncSmartCardPIN() {
        return encSmartCardPIN;
    }

    public void setEncSmartCardPIN(String encSmartCardPIN) {
        this.encSmartCardPIN = encSmartCardPIN;
    }

    /**
     * @return the sealed Windows Hello PIN of the session
     */
    public String getWhfbSessionPin() {
        return whfbSessionPin;
    }

    public void setWhfbSessionPin(String whfbSessionPin) {
        this.whfbSessionPin = whfbSessionPin;
    }

    /**
     * @return whether the user signed in with a certificate
     */
    public boolean getCertAuthenticated() {
        return certAuthenticated;
    }

    public void setCertAuthenticated(boolean certAuthenticated) {
        this.certAuthenticated = certAuthenticated;
    }

    /**
     * @return whether a password is held for single sign-on
     */
    public boolean isPasswordAvailable() {
        return passwordAvailable;
    }

    public void setPasswordAvailable(boolean passwordAvailable) {
        this.passwordAvailable = passwordAvailable;
    }

    /**
     * @return whether another server authenticated the user
     */
    public boolean isDelegatedAuthentication() {
        return delegatedAuthentication;
    }

    public void setDelegatedAuthentication(boolean delegatedAuthentication) {
        this.delegatedAuthentication = delegatedAuthentication;
    }

    /**
     * @return whether this is an unauthenticated access session
     */
    public boolean isUnauthenticatedAccess() {
        return unauthenticatedAccess;
    }

    public void setUnauthenticatedAccess(boolean unauthenticatedAccess) {
        this.unauthenticatedAccess = unauthenticatedAccess;
    }

    /**
     * @return whether the session is brokered for the cloud
     */
    public boolean isCloudSession() {
        return cloudSession;
    }

    public void setCloudSession(boolean cloudSession) {
        this.cloudSession = cloudSession;
    }

    /**
     * @return the desktop spec id of a cloud session
     */
    public String getDspecId() {
        return dspecId;
    }

    public void setDspecId(String dspecId) {
        this.dspecId = dspecId;
    }

    /**
     * @return the cloud session id
     */
    public String getCloudSessionId() {
        return cloudSessionId;
    }

    public void setCloudSessionId(String cloudSessionId) {
        this.cloudSessionId = cloudSessionId;
    }

    /**
     * @return the capability id of the session
     */
    public String getCapId() {
        return capId;
    }

    public void setCapId(String capId) {
        this.capId = capId;
    }

    /**
     * @return the Entra login id
     */
    public String getEntraLoginId() {
        return entraLoginId;
    }

    public void setEntraLoginId(String entraLoginId) {
        this.entraLoginId = entraLoginId;
    }

    /**
     * @return the Entra user object id
     */
    public String getEntraUserOid() {
        return entraUserOid;
    }

    public void setEntraUserOid(String entraUserOid) {
        this.entraUserOid = entraUserOid;
    }

    /**
     * @return the smart card reader used
     */
    public String getSmartCardReader() {
        return smartCardReader;
    }

    public void setSmartCardReader(String smartCardReader) {
        this.smartCardReader = smartCardReader;
    }

    /**
     * @return the public key of the smart card certificate
     */
    public String getSmartCardPublicKey() {
        return smartCardPublicKey;
    }

    public void setSmartCardPublicKey(String smartCardPublicKey) {
        this.smartCardPublicKey = smartCardPublicKey;
    }

    /**
     * @return the first SAML artifact of the session
     */
    public String getFirstSAMLArtifactID() {
        return firstSAMLArtifactID;
    }

    public void setFirstSAMLArtifactID(String firstSAMLArtifactID) {
        this.firstSAMLArtifactID = firstSAMLArtifactID;
    }

    /**
     * @return the entitlement the user was sent for
     */
    public String getEntitlementID() {
        return entitlementID;
    }

    public void setEntitlementID(String entitlementID) {
        this.entitlementID = entitlementID;
    }

    /**
     * @return whether the client runs in Workspace ONE mode
     */
    public boolean isWorkspaceoneModeEnabledClient() {
        return workspaceoneModeEnabledClient;
    }

    public void setWorkspaceoneModeEnabledClient(boolean workspaceoneModeEnabledClient) {
        this.workspaceoneModeEnabledClient = workspaceoneModeEnabledClient;
    }

    /**
     * @return the user's locale
     */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * @return whether sessions are disconnected on timeout
     */
    public boolean isDisconnectOnTimeoutEnabled() {
        return disconnectOnSessionTimeout;
    }

    public void setDisconnectOnSessionTimeout(boolean disconnectOnSessionTimeout) {
        this.disconnectOnSessionTimeout = disconnectOnSessionTimeout;
    }

    /**
     * @return the longest the session may last, seconds (0 unlimited)
     */
    public int getMaxSessionTime() {
        return maxSessionTime;
    }

    public void setMaxSessionTime(int maxSessionTime) {
        this.maxSessionTime = maxSessionTime;
    }

    /**
     * @return the session timeout, seconds
     */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * @return grace period before an idle session is locked, ms
     */
    public long getIdleTimeoutGracePeriod() {
        return idleTimeoutGracePeriod;
    }

    public void setIdleTimeoutGracePeriod(long idleTimeoutGracePeriod) {
        this.idleTimeoutGracePeriod = idleTimeoutGracePeriod;
    }

    /**
     * @return how often clients report user activity, ms
     */
    public long getIdleReportInterval() {
        return idleReportInterval;
    }

    public void setIdleReportInterval(long idleReportInterval) {
        this.idleReportInterval = idleReportInterval;
    }

    /**
     * @return the authentication methods the user passed
     */
    public Set getAuthTypes() {
        return authTypes;
    }

    public void setAuthTypes(Set authTypes) {
        this.authTypes = authTypes;
    }

    /**
     * @return whether on-ramp is enabled for the user
     */
    public boolean isOnRampEnabled() {
        return onRampEnabled;
    }

    public void setOnRampEnabled(boolean onRampEnabled) {
        this.onRampEnabled = onRampEnabled;
    }

    /**
     * @return whether the client restriction event went out
     */
    public boolean getClientRestrictionEventGenerated() {
        return clientRestrictionEventGenerated;
    }

    public void setClientRestrictionEventGenerated(boolean clientRestrictionEventGenerated) {
        this.clientRestrictionEventGenerated = clientRestrictionEventGenerated;
    }

    /**
     * @return the GSSAPI client credential context
     */
    public String getGSSAPIClientCredContext() {
        return gSSAPIClientCredContext;
    }

    public void setGSSAPIClientCredContext(String gSSAPIClientCredContext) {
        this.gSSAPIClientCredContext = gSSAPIClientCredContext;
    }

    /**
     * @return whether the session was launched through the tunnel
     */
    public boolean isBrokerSessionLaunchedUsingTunnel() {
        return brokerSessionLaunchedUsingTunnel;
    }

    public void setBrokerSessionLaunchedUsingTunnel(boolean brokerSessionLaunchedUsingTunnel) {
        this.brokerSessionLaunchedUsingTunnel = brokerSessionLaunchedUsingTunnel;
    }

    /**
     * @return the directory's authentication data of the user
     */
    public AdUserAuthInfo getAdUserAuthInfo() {
        return adUserAuthInfo;
    }

    public void setAdUserAuthInfo(AdUserAuthInfo adUserAuthInfo) {
        this.adUserAuthInfo = adUserAuthInfo;
    }

    /**
     * @return the pod that redirected the user here
     */
    public Pod getRedirectingPod() {
        return redirectingPod;
    }

    public void setRedirectingPod(Pod redirectingPod) {
        this.redirectingPod = redirectingPod;
    }

    /**
     * @return how the user authenticated, for certificate single sign-on
     */
    public CertSsoDefs.CertSsoAuthSource getCertSsoAuthenticatorSource() {
        return certSsoAuthenticatorSource;
    }

    public void setCertSsoAuthenticatorSource(CertSsoDefs.CertSsoAuthSource certSsoAuthenticatorSource) {
        this.certSsoAuthenticatorSource = certSsoAuthenticatorSource;
    }

    /**
     * @return whether the client keeps sessions without timeout
     */
    public boolean isForeverSessionAllowed() {
        return supportsForeverSession;
    }

    public void setSupportsForeverSession(boolean supportsForeverSession) {
        this.supportsForeverSession = supportsForeverSession;
    }

    /**
     * @return when the user was last active, ms since the epoch
     */
    public long getLastUserActivityTime() {
        return lastUserActivityTime;
    }

    public void setLastUserActivityTime(long lastUserActivityTime) {
        this.lastUserActivityTime = lastUserActivityTime;
    }

    @Override
    public String toString() {
        return "PAEContext[" + getUserDescription() + (locked ? ", locked" : "") + "]";
    }

    // ------------------------------------------------------------------ additions for the broker

    /** Forever sessions of this context: static session GUID (normalised) to its last state. */
    private final Map<String, SessionState> foreverSessions = new ConcurrentHashMap<>();
    private String serverIdentity;

    /**
     * @return the identity of this broker instance as the session's tunnel and services know it;
     *         the computer's NetBIOS name unless set
     */
    public String getServerIdentity() {
        return serverIdentity != null ? serverIdentity
                : com.solbevo.vdi.common.winauth.WinAuthUtils.getNetBIOSComputerName();
    }

    public void setServerIdentity(String serverIdentity) {
        this.serverIdentity = serverIdentity;
    }

    /**
     * @return the host the client addressed at the gateway next to this server
     */
    public String getGatewayHost() {
        return nextGateway;
    }

    /**
     * Same as setGatewayInfo: the host the client addressed, the hop ids and the gateways.
     */
    public void setGatewayElements(String host, List<String> path, List<?> gatewayList) {
        setGatewayInfo(host, path, gatewayList);
    }

    /**
     * @param index  position among the gateways of the given type; negative counts from the end
     *               (-1 the gateway next to this server)
     * @param filter a gateway type name; null or empty for any type
     * @throws IndexOutOfBoundsException when there is no such gateway
     */
    public Gateway getGateway(int index, String filter) {
        List<Gateway> matching = new ArrayList<>();
        for (Object o : gateways) {
            if (o instanceof Gateway) {
                Gateway g = (Gateway) o;
                if (filter == null || filter.isEmpty() || filter.equalsIgnoreCase(g.getType())) {
                    matching.add(g);
                }
            }
        }
        return matching.get(index < 0 ? matching.size() + index : index);
    }

    /**
     * Same as getGateway.
     */
    public Gateway getGatewayInfo(int index, String filter) {
        return getGateway(index, filter);
    }

    /**
     * Binds the context to the request and keeps it in the request's session.
     */
    public void attachToRequest(HttpServletRequest request) {
        save(request);
    }

    /**
     * @return ms until the session counts as idle (0 when it already does); -1 without an idle
     *         timeout
     */
    public long getTimeToIdle() {
        if (idleTimeout < 0) {
            return -1L;
        }
        long left = lastUserActivityTime + idleTimeout - System.currentTimeMillis();
        return Math.max(0L, left);
    }

    /**
     * @return whether the user's credentials may still be used to sign in to a desktop: they
     *         are held and their desktop cache time has not passed
     */
    public boolean isDesktopSsoUsable() {
        return isSsoUsable(ssoCredentialCacheTimeout);
    }

    /**
     * @return whether the user's credentials may still be used to sign in to an application
     */
    public boolean isApplicationSsoUsable() {
        return isSsoUsable(applicationSsoCredentialCacheTimeout);
    }

    private boolean isSsoUsable(long cacheTimeout) {
        if (!passwordAvailable && certSsoAuthenticatorSource == null) {
            return false;
        }
        long since = System.currentTimeMillis() - (authenticatedAt > 0 ? authenticatedAt : createdAt);
        boolean cached = cacheTimeout < 0 || since <= cacheTimeout;
        boolean valid = ssoCredentialTimeout <= 0 || since <= ssoCredentialTimeout;
        return cached && valid;
    }

    /**
     * Tracks a session of this context kept without timeout.
     *
     * @throws IllegalStateException when the session is tracked already
     */
    public void addForeverSession(String staticSessionGuid, SessionState state) {
        if (foreverSessions.putIfAbsent(DesktopTracker.normaliseId(staticSessionGuid), state) != null) {
            throw new IllegalStateException("forever session already tracked");
        }
    }

    /**
     * Decides the tunnel timeout from the tracked forever sessions still running among the
     * broker's timed-out sessions: while one runs the tunnel is kept open, once they have all ended
     * the ordinary timeout returns; a context without forever sessions keeps the default.
     */
    @Override
    public DesktopTracker.ForeverSessionTunnelStatus handleForeverBrokerSessionTimeOut(
            Map<String, SessionInformation> timedoutSessions) {
        if (foreverSessions.isEmpty()) {
            return DesktopTracker.ForeverSessionTunnelStatus.DEFAULT_TUNNEL_TIME_OUT;
        }
        boolean running = false;
        for (String guid : new ArrayList<>(foreverSessions.keySet())) {
            if (timedoutSessions != null && timedoutSessions.containsKey(guid)) {
                running = true;
            } else {
                foreverSessions.remove(guid);
            }
        }
        return running ? DesktopTracker.ForeverSessionTunnelStatus.EXTEND_TUNNEL_TIME_OUT_TO_NEVER
                : DesktopTracker.ForeverSessionTunnelStatus.RESET_TUNNEL_TIME_OUT;
    }

    /**
     * Locks the context until the user signs in again in the same session: the user must
     * authenticate again, and what was derived from the directory and the held credentials are
     * dropped.
     */
    public void reset() {
        refreshAuthentication();
        refreshUserContext();
        encPassword = null;
        passwordAvailable = false;
        foreverSessions.clear();
        lock();
    }

    private int maxInactiveInterval;

    /**
     * @return the user as audit lines name it
     */
    public String toLogString() {
        return getAuditDescription();
    }

    /**
     * @return the user as "domain\\user"
     */
    public String getUserString() {
        return getUserDescription();
    }

    /**
     * @param seconds the idle timeout the container applies to the session
     */
    public void setMaxInactiveInterval(int seconds) {
        this.maxInactiveInterval = seconds;
    }

    /**
     * @return ms the session may still live: 0 when its maximum time is over, -1 without a
     *         maximum
     */
    public long getSessionTimeToLive() {
        long end = getSessionEndTime();
        if (end <= 0L) {
            return -1L;
        }
        return Math.max(0L, end - System.currentTimeMillis());
    }

    /**
     * @return when the session times out, ms since the epoch: the earlier of the end of its idle
     *         time (from the last user activity) and its maximum time; -1 when neither applies
     */
    public long getSessionTimeoutTime() {
        long idleEnd = maxInactiveInterval > 0 ? lastUserActivityTime + maxInactiveInterval * 1000L : -1L;
        long end = getSessionEndTime();
        if (end <= 0L) {
            return idleEnd;
        }
        return idleEnd < 0L ? end : Math.min(idleEnd, end);
    }

    /**
     * Same as removeFromSession.
     */
    public static void clearFromSession(HttpSession session) {
        removeFromSession(session);
    }

    /**
     * Removes the context from the request and from its session.
     */
    public static void remove(HttpServletRequest request) {
        if (request == null) {
            return;
        }
        request.removeAttribute(KEY);
        try {
            removeFromSession(request.getSession(false));
        } catch (IllegalStateException e) {
            log.debug("Session already invalidated");
        }
    }

    /**
     * Forgets the context at the end of its session: it is no longer registered and holds no
     * credentials.
     */
    public void release() {
        registered.remove(this);
        encPassword = null;
        passwordAvailable = false;
        foreverSessions.clear();
    }

    /**
     * Drops the state of an authentication in progress after the user's password was verified
     * again in the session, and unlocks the context.
     */
    public void clearState() {
        reset();
        unlock();
    }
}
