/*
 * Carries launch parameters as a mutable bean whose only logic is getters and setters. Each setter
 * stores exactly the reference or value it is given and each getter hands it back, with no
 * copying, validation or cross-field checks. Callers may fill the fields in any order and leave
 * any of them unset. Unset primitive booleans read false, the two Boolean fields and every
 * reference read null, and the cert SSO source reads Unknown. Nothing here synchronizes access, so
 * a context filled on one thread and read on another relies on the caller for safe publication.
 */
package com.solbevo.vdi.linkedmode;

import com.solbevo.vdi.certssoutil.CertSsoDefs;
import com.solbevo.vdi.linkedmode.vipa.messages.AbstractLaunchVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.PodLoadInformation;
import com.solbevo.vdi.sessionclientapi.RdsLicenseInfo;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything a remote pod needs to launch a desktop or application session for a user: the
 * resource, the user and its sealed credentials, the client and its gateways. A launch request
 * carries it to the pod, where it is rebuilt from the request body, and the launch reply it
 * names collects the result.
 */
public class LinkedModeLaunchContext {

    /**
     * Identifiers such as this one are plain strings; the class neither parses nor checks their
     * format.
     */
    private String actionId;
    /**
     * Set independently of userSid, upns and distinguishedName below, so nothing keeps the SIDs
     * inside this context consistent with those fields; the code that fills the context must.
     */
    private LinkedModeAuthenticationContext authenticationContext;
    /**
     * Collections are kept by reference: if a caller later changes the set it passed, this context
     * returns the changed set. Null, meaning not set, stays distinct from an empty set.
     */
    private Set<String> authTypes;
    private String brokerUrl;
    private String brokeringEndpointId;
    /**
     * Independent of certSsoAuthenticatorSource; setting one does not touch the other, so a true
     * flag with source Unknown is possible unless both are set.
     */
    private boolean certAuthenticated;
    /**
     * Starts as Unknown rather than null, so readers get a value when it is never set; the setter
     * has no null check and would replace it with null.
     */
    private CertSsoDefs.CertSsoAuthSource certSsoAuthenticatorSource = CertSsoDefs.CertSsoAuthSource.Unknown;
    private Set<String> clientFeatures;
    private String clientLaunchRemainingTime;
    private String connectionId;
    private boolean disconnectAllSessions;
    private String distinguishedName;
    /**
     * Held and returned as the strings given; this class neither encrypts nor decrypts them.
     * Object's toString is not overridden, so printing the context shows only the class name and
     * hash, not these values.
     */
    private String encPassword;
    private String encSmartCardPIN;
    private String entitlementId;
    private String entraLoginId;
    private String entraUserOid;
    /**
     * This map and params below are stored by reference, not copied.
     */
    private Map<String, String> envInfo;
    private String gatewayHost;
    private String gatewayLocation;
    private String gatewayType;
    /**
     * Each gateway is an untyped map; the keys and value types are whatever the code filling the
     * context put there.
     */
    private List<Map<String, Object>> gateways;
    private String hybridLogonModeString;
    /**
     * A Boolean wrapper, so null can mean the launch did not say; unboxing it in a caller while it
     * is null throws NullPointerException.
     */
    private Boolean isMultiSessionLaunch;
    private RdsLicenseInfo licenseInfo;
    private String locale;
    private String locationId;
    /**
     * Kept apart from resolvedUpn and the upns set; no setter here fills one from another.
     */
    private String loginUpn;
    private String machineDnsName;
    private boolean maximized;
    private String objectGUID;
    private Map<String, String> params;
    /**
     * Not derived from encPassword: setting the password leaves this flag false unless
     * setPasswordAvailable(true) is also called.
     */
    private boolean passwordAvailable;
    /**
     * Stored by reference, so code reading it sees later additions made to the list that was
     * passed in.
     */
    private List<PodLoadInformation> podLoadInformationList;
    private String poolDn;
    /**
     * Like isMultiSessionLaunch, a wrapper that reads null until set; its getter is
     * preLaunchSession().
     */
    private Boolean preLaunchSession;
    private boolean prewarmSession;
    private String preferredProtocol;
    /**
     * Kept separate from preferredProtocol; nothing here checks that the preferred protocol is in
     * this list.
     */
    private List<String> protocolList;
    private String remoteAddr;
    /**
     * Typed as the abstract launch reply, so any concrete launch reply can be attached; it stays
     * null until setReply is called.
     */
    private AbstractLaunchVipaReply reply;
    private String resolvedUpn;
    private String reverseConnectionInfo;
    private String securityGatewayId;
    private String sessionId;
    private String smartCardDomain;
    private String smartCardReader;
    /**
     * The profiler instance is shared, not copied, so timings recorded through this context go to
     * the same object the caller holds.
     */
    private LaunchTimingProfiler timingProfiler;
    /**
     * Null until set; no default session type is chosen here.
     */
    private SessionType type;
    /**
     * Defaults to false; nothing here checks it against the presence of an authentication context.
     */
    private boolean unauthenticatedAccess;
    private Set<String> upns;
    private String userAgent;
    private String userSid;
    private String whfbSessionPin;

    /**
     * @return the identity of the user the launch is for
     */
    public LinkedModeAuthenticationContext getAuthenticationContext() {
        return authenticationContext;
    }

    /**
     * Accepts null, after which the getter returns null as well.
     */
    public void setAuthenticationContext(LinkedModeAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public Set<String> getAuthTypes() {
        return authTypes;
    }

    public void setAuthTypes(Set<String> authTypes) {
        this.authTypes = authTypes;
    }

    public String getBrokerUrl() {
        return brokerUrl;
    }

    public void setBrokerUrl(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    public String getBrokeringEndpointId() {
        return brokeringEndpointId;
    }

    public void setBrokeringEndpointId(String brokeringEndpointId) {
        this.brokeringEndpointId = brokeringEndpointId;
    }

    /**
     * A boolean getter with a get prefix; returns false when never set.
     */
    public boolean getCertAuthenticated() {
        return certAuthenticated;
    }

    public void setCertAuthenticated(boolean certAuthenticated) {
        this.certAuthenticated = certAuthenticated;
    }

    public CertSsoDefs.CertSsoAuthSource getCertSsoAuthenticatorSource() {
        return certSsoAuthenticatorSource;
    }

    public void setCertSsoAuthenticatorSource(CertSsoDefs.CertSsoAuthSource certSsoAuthenticatorSource) {
        this.certSsoAuthenticatorSource = certSsoAuthenticatorSource;
    }

    public Set<String> getClientFeatures() {
        return clientFeatures;
    }

    public void setClientFeatures(Set<String> clientFeatures) {
        this.clientFeatures = clientFeatures;
    }

    public String getClientLaunchRemainingTime() {
        return clientLaunchRemainingTime;
    }

    public void setClientLaunchRemainingTime(String clientLaunchRemainingTime) {
        this.clientLaunchRemainingTime = clientLaunchRemainingTime;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public boolean isDisconnectAllSessions() {
        return disconnectAllSessions;
    }

    public void setDisconnectAllSessions(boolean disconnectAllSessions) {
        this.disconnectAllSessions = disconnectAllSessions;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getEncPassword() {
        return encPassword;
    }

    public void setEncPassword(String encPassword) {
        this.encPassword = encPassword;
    }

    public String getEncSmartCardPIN() {
        return encSmartCardPIN;
    }

    public void setEncSmartCardPIN(String encSmartCardPIN) {
        this.encSmartCardPIN = encSmartCardPIN;
    }

    public String getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(String entitlementId) {
        this.entitlementId = entitlementId;
    }

    public String getEntraLoginId() {
        return entraLoginId;
    }

    public void setEntraLoginId(String entraLoginId) {
        this.entraLoginId = entraLoginId;
    }

    public String getEntraUserOid() {
        return entraUserOid;
    }

    public void setEntraUserOid(String entraUserOid) {
        this.entraUserOid = entraUserOid;
    }

    public Map<String, String> getEnvInfo() {
        return envInfo;
    }

    public void setEnvInfo(Map<String, String> envInfo) {
        this.envInfo = envInfo;
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    public void setGatewayHost(String gatewayHost) {
        this.gatewayHost = gatewayHost;
    }

    public String getGatewayLocation() {
        return gatewayLocation;
    }

    public void setGatewayLocation(String gatewayLocation) {
        this.gatewayLocation = gatewayLocation;
    }

    public String getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(String gatewayType) {
        this.gatewayType = gatewayType;
    }

    public List<Map<String, Object>> getGateways() {
        return gateways;
    }

    public void setGateways(List<Map<String, Object>> gateways) {
        this.gateways = gateways;
    }

    public String getHybridLogonModeString() {
        return hybridLogonModeString;
    }

    public void setHybridLogonModeString(String hybridLogonModeString) {
        this.hybridLogonModeString = hybridLogonModeString;
    }

    /**
     * Returns the wrapper unchanged, so Boolean.TRUE, Boolean.FALSE and null are the three
     * possible answers.
     */
    public Boolean getIsMultiSessionLaunch() {
        return isMultiSessionLaunch;
    }

    public void setIsMultiSessionLaunch(Boolean isMultiSessionLaunch) {
        this.isMultiSessionLaunch = isMultiSessionLaunch;
    }

    public RdsLicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(RdsLicenseInfo licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getLoginUpn() {
        return loginUpn;
    }

    public void setLoginUpn(String loginUpn) {
        this.loginUpn = loginUpn;
    }

    public String getMachineDnsName() {
        return machineDnsName;
    }

    public void setMachineDnsName(String machineDnsName) {
        this.machineDnsName = machineDnsName;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }

    public String getObjectGUID() {
        return objectGUID;
    }

    public void setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
    }

    /**
     * Returns the live map, so changes made through it are seen by every holder of the context.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public boolean isPasswordAvailable() {
        return passwordAvailable;
    }

    public void setPasswordAvailable(boolean passwordAvailable) {
        this.passwordAvailable = passwordAvailable;
    }

    public List<PodLoadInformation> getPodLoadInformationList() {
        return podLoadInformationList;
    }

    public void setPodLoadInformationList(List<PodLoadInformation> podLoadInformationList) {
        this.podLoadInformationList = podLoadInformationList;
    }

    public String getPoolDn() {
        return poolDn;
    }

    public void setPoolDn(String poolDn) {
        this.poolDn = poolDn;
    }

    /**
     * Returns the stored wrapper, which is null until setPreLaunchSession is called.
     */
    public Boolean preLaunchSession() {
        return preLaunchSession;
    }

    public void setPreLaunchSession(Boolean preLaunchSession) {
        this.preLaunchSession = preLaunchSession;
    }

    public boolean isPrewarmSession() {
        return prewarmSession;
    }

    /**
     * Writes the field that isPrewarmSession reads.
     */
    public void setPreWarmSession(boolean prewarmSession) {
        this.prewarmSession = prewarmSession;
    }

    public String getPreferredProtocol() {
        return preferredProtocol;
    }

    public void setPreferredProtocol(String preferredProtocol) {
        this.preferredProtocol = preferredProtocol;
    }

    public List<String> getProtocolList() {
        return protocolList;
    }

    public void setProtocolList(List<String> protocolList) {
        this.protocolList = protocolList;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    /**
     * Returns the reply object itself, so a result added to it through one holder is visible to
     * every other holder of this context.
     */
    public AbstractLaunchVipaReply getReply() {
        return reply;
    }

    public void setReply(AbstractLaunchVipaReply reply) {
        this.reply = reply;
    }

    public String getResolvedUpn() {
        return resolvedUpn;
    }

    public void setResolvedUpn(String resolvedUpn) {
        this.resolvedUpn = resolvedUpn;
    }

    public String getReverseConnectionInfo() {
        return reverseConnectionInfo;
    }

    public void setReverseConnectionInfo(String reverseConnectionInfo) {
        this.reverseConnectionInfo = reverseConnectionInfo;
    }

    public String getSecurityGatewayId() {
        return securityGatewayId;
    }

    public void setSecurityGatewayId(String securityGatewayId) {
        this.securityGatewayId = securityGatewayId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSmartCardDomain() {
        return smartCardDomain;
    }

    public void setSmartCardDomain(String smartCardDomain) {
        this.smartCardDomain = smartCardDomain;
    }

    public String getSmartCardReader() {
        return smartCardReader;
    }

    public void setSmartCardReader(String smartCardReader) {
        this.smartCardReader = smartCardReader;
    }

    public LaunchTimingProfiler getTimingProfiler() {
        return timingProfiler;
    }

    public void setTimingProfiler(LaunchTimingProfiler timingProfiler) {
        this.timingProfiler = timingProfiler;
    }

    public SessionType getType() {
        return type;
    }

    public void setType(SessionType type) {
        this.type = type;
    }

    public boolean isUnauthenticatedAccess() {
        return unauthenticatedAccess;
    }

    public void setUnauthenticatedAccess(boolean unauthenticatedAccess) {
        this.unauthenticatedAccess = unauthenticatedAccess;
    }

    /**
     * The same set instance given to setUpns, or null.
     */
    public Set<String> getUpns() {
        return upns;
    }

    public void setUpns(Set<String> upns) {
        this.upns = upns;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserSid() {
        return userSid;
    }

    public void setUserSid(String userSid) {
        this.userSid = userSid;
    }

    public String getWhfbSessionPin() {
        return whfbSessionPin;
    }

    /**
     * Stored as given; like encPassword, it is never transformed here.
     */
    public void setWhfbSessionPin(String whfbSessionPin) {
        this.whfbSessionPin = whfbSessionPin;
    }
}
