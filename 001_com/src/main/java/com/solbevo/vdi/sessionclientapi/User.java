/*
 * Holds one brokered user's identity, how the user authenticated, and the credentials a session
 * may sign in with. The fields are plain and are set and read one at a time, with no checks across
 * fields. Three setters turn null into a default so their getters never return null: the UPN set
 * becomes empty, the cert SSO source becomes Unknown, and the hybrid logon mode becomes an empty
 * string. isHybridLogonActive is worked out from the mode string. getFormattedString, which
 * toString uses, builds a log label from the domain, user name and DN only.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.certssoutil.CertSsoDefs;

import java.util.Collections;
import java.util.Set;

/**
 * The user a session is brokered for: who they are, how they authenticated, and the credentials
 * (encrypted password, smart card PIN) the session may sign in with.
 */
public class User {

    /**
     * Compared ignoring case, so "disabled" and "DISABLED" also count as off.
     */
    private static final String HYBRID_LOGON_DISABLED = "Disabled";

    private String dn;
    private String userName;
    private String domainName;
    private String userSid;
    private String locationId;
    private String securityGatewayId;
    private String brokeringEndpointId;
    private boolean certAuthenticated;
    private String smartCardReader;
    private String smartCardHintUpn;
    /**
     * Starts empty. A non-null set passed to setUpns is stored as given, not copied.
     */
    private Set<String> upns = Collections.emptySet();
    private String loginUpn;
    private String resolvedUpn;
    private String whfbSessionPin;
    /**
     * Starts at -1L; the setter stores any value without a range check.
     */
    private long brokerSessionTimeToLive = -1L;
    /**
     * Starts at Unknown, and the setter turns null back into Unknown, so the getter never returns
     * null.
     */
    private CertSsoDefs.CertSsoAuthSource certSsoAuthenticatorSource = CertSsoDefs.CertSsoAuthSource.Unknown;
    private boolean unauthenticatedAccess;
    /**
     * Starts empty rather than null, so isHybridLogonActive can call isEmpty without a null check.
     */
    private String hybridLogonModeString = "";
    private boolean ssoUsable;
    private boolean entraSsoUsable;
    private String entraUserOid;
    /**
     * Both credential fields are set without checks; null means the user has none.
     */
    private String encPassword;
    private String smartCardPIN;

    public String getDN() {
        return dn;
    }

    public void setDN(String dn) {
        this.dn = dn;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getUserSid() {
        return userSid;
    }

    public void setUserSid(String userSid) {
        this.userSid = userSid;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getSecurityGatewayId() {
        return securityGatewayId;
    }

    public void setSecurityGatewayId(String securityGatewayId) {
        this.securityGatewayId = securityGatewayId;
    }

    public String getBrokeringEndpointId() {
        return brokeringEndpointId;
    }

    public void setBrokeringEndpointId(String brokeringEndpointId) {
        this.brokeringEndpointId = brokeringEndpointId;
    }

    public boolean getCertAuthenticated() {
        return certAuthenticated;
    }

    public void setCertAuthenticated(boolean certAuthenticated) {
        this.certAuthenticated = certAuthenticated;
    }

    public String getSmartCardReader() {
        return smartCardReader;
    }

    public void setSmartCardReader(String smartCardReader) {
        this.smartCardReader = smartCardReader;
    }

    public String getSmartCardHintUpn() {
        return smartCardHintUpn;
    }

    public void setSmartCardHintUpn(String smartCardHintUpn) {
        this.smartCardHintUpn = smartCardHintUpn;
    }

    /**
     * Never null.
     */
    public Set<String> getUpns() {
        return upns;
    }

    public void setUpns(Set<String> upns) {
        // A non-null set is kept by reference, so later changes the caller makes to it show
        // through getUpns.
        this.upns = upns == null ? Collections.emptySet() : upns;
    }

    public String getLoginUpn() {
        return loginUpn;
    }

    public void setLoginUpn(String loginUpn) {
        this.loginUpn = loginUpn;
    }

    public String getResolvedUpn() {
        return resolvedUpn;
    }

    public void setResolvedUpn(String resolvedUpn) {
        this.resolvedUpn = resolvedUpn;
    }

    public String getWhfbSessionPin() {
        return whfbSessionPin;
    }

    public void setWhfbSessionPin(String whfbSessionPin) {
        this.whfbSessionPin = whfbSessionPin;
    }

    /**
     * -1 when the session may live as long as the broker session.
     */
    public long getBrokerSessionTimeToLive() {
        return brokerSessionTimeToLive;
    }

    public void setBrokerSessionTimeToLive(long brokerSessionTimeToLive) {
        this.brokerSessionTimeToLive = brokerSessionTimeToLive;
    }

    public CertSsoDefs.CertSsoAuthSource getCertSsoAuthenticatorSource() {
        return certSsoAuthenticatorSource;
    }

    public void setCertSsoAuthenticatorSource(CertSsoDefs.CertSsoAuthSource source) {
        // Null is replaced by Unknown, keeping the field non-null for callers that compare
        // sources.
        this.certSsoAuthenticatorSource = source == null ? CertSsoDefs.CertSsoAuthSource.Unknown : source;
    }

    public boolean isUnauthenticatedAccess() {
        return unauthenticatedAccess;
    }

    public void setUnauthenticatedAccess(boolean unauthenticatedAccess) {
        this.unauthenticatedAccess = unauthenticatedAccess;
    }

    /**
     * Empty when hybrid logon is not enabled.
     */
    public String getHybridLogonModeString() {
        return hybridLogonModeString;
    }

    public void setHybridLogonModeString(String hybridLogonModeString) {
        // Null becomes "", which keeps the invariant isHybridLogonActive relies on.
        this.hybridLogonModeString = hybridLogonModeString == null ? "" : hybridLogonModeString;
    }

    /**
     * True when a hybrid logon mode other than Disabled is set.
     */
    public boolean isHybridLogonActive() {
        // Examples: "" gives false, "Disabled" or "disabled" gives false, and "Enabled" gives
        // true. The value is not trimmed, so " Disabled" with a leading space also gives true.
        return !hybridLogonModeString.isEmpty() && !HYBRID_LOGON_DISABLED.equalsIgnoreCase(hybridLogonModeString);
    }

    public boolean isSsoUsable() {
        return ssoUsable;
    }

    public void setSsoUsable(boolean ssoUsable) {
        this.ssoUsable = ssoUsable;
    }

    public boolean isEntraSsoUsable() {
        return entraSsoUsable;
    }

    public void setEntraSsoUsable(boolean entraSsoUsable) {
        this.entraSsoUsable = entraSsoUsable;
    }

    public String getEntraUserOid() {
        return entraUserOid;
    }

    public void setEntraUserOid(String entraUserOid) {
        this.entraUserOid = entraUserOid;
    }

    /**
     * The password, encrypted for the session; null when there is none.
     */
    public String getEncPassword() {
        return encPassword;
    }

    public void setEncPassword(String encPassword) {
        this.encPassword = encPassword;
    }

    public String getSmartCardPIN() {
        return smartCardPIN;
    }

    public void setSmartCardPIN(String smartCardPIN) {
        this.smartCardPIN = smartCardPIN;
    }

    /**
     * "DOMAIN\\user (DN)", for logs; credentials are never part of it.
     */
    public String getFormattedString() {
        StringBuilder sb = new StringBuilder();
        if (domainName != null) {
            sb.append(domainName).append('\\');
        }
        sb.append(userName);
        if (dn != null) {
            sb.append(" (").append(dn).append(')');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Logging the object directly gives the same label as getFormattedString.
        return getFormattedString();
    }
}
