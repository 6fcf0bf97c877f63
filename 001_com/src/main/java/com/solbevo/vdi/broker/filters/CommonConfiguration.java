package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.adamwrapper.ad.DomainChangeListener;
import com.solbevo.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.solbevo.vdi.common.winauth.DomainConfigListener;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Holds the common configuration settings.
 */
public class CommonConfiguration {

    private String brokerGUID;
    private String adminSharedEntityId;
    private List clientAuthPrefixList;
    private static final Logger logger = Logger.getLogger(CommonConfiguration.class);
    // Should we disable Broker UI?
    private boolean disableBrokerUI;
    // Should we bypass securityGateway or not? false:dont bypass, true:bypass
    private Boolean bypassTunnel;
    private String brokerClusterName;

    /**
     * Private so the instance behind getCommonConfiguration is the only one; every setter changes
     * configuration seen by all callers.
     */
    private CommonConfiguration() {
    }

    public String getBrokerGUID() {
        return brokerGUID;
    }

    public String getBrokerClusterName() {
        return brokerClusterName;
    }

    public void setBrokerGUID(String string) {
        this.brokerGUID = string;
    }

    public String getAdminSharedEntityId() {
        return adminSharedEntityId;
    }

    public void setAdminSharedEntityId(String adminSharedEntityId) {
        this.adminSharedEntityId = adminSharedEntityId;
    }

    public void setBrokerClusterName(String string) {
        this.brokerClusterName = string;
    }

    private Map clientRestrictionPolicyMap;
    private String clientRestrictionMessage;
    private List additionalClientTypes;
    private String clientRestrictionWarningMessage;
    /**
     * The cast selects the String constructor overload; this selector stays in use until
     * setGatewaySelector replaces it.
     */
    private GatewaySelector gatewaySelector = new GatewaySelector((String) null);
    private Map gatewayCertificatesMap;
    // Timeout to expire SSO credential cached by connection server.
    private int ssoCredentialCacheTimeout = 15;
    // Timeout to expire SSO credential cached by view agent but stored by connection server.
    private int ssoCredentialTimeout = -1;
    // Timeout to expire SSO credential cached by connection server for application pools.
    private int applicationSsoCredentialCacheTimeout = -1;
    // Timeout to disconnect idle users
    private int userIdleTimeout = -1;
    // Maximum time any session can be active
    private int maxSessionTime = 36000;
    // Maximum delay for logon failure
    private int maxDelayForLogonFailure = 60000;
    // incremental delay
    private int incrementalDelay = 4000;
    // Server Session timeout value.
    private int sessionTimeout = 72000;
    // Timeout to expire client cached credential.
    private int clientCredentialCacheTimeout = 0;
    /**
     * Disconnect warning time.
     */
    private int disconnectWarningTime = 0;
    private String disconnectWarningMessage;
    private String disconnectMessage;
    private String passwordPolicyErrorMessage;
    // Maximum number of messages allowed in XML requests.
    private int maxMessagesInXMLRequest = 1000;
    // Values for client configuration 
    private Map clientConfig = new HashMap();
    private List clientSSLCipherSuites;
    private List serverSSLCipherSuites;
    private List clientSSLSecureProtocols;
    private List serverSSLSecureProtocols;
    private String certificateSignatureAlgorithm;
    private List thumbprintAlgorithms;
    private String preferredThumbprintAlgorithm;
    private List sslClientSignatureSchemes;
    private List serverSignatureSchemes;
    private List namedGroups;
    private Boolean serverSSLHonorClientOrder;

    private int ssoCredsDiscardConnectionType = 3;

    private int startSessionTimeOut = 60;
    private int certExpireWarning = 30;
    private boolean preferDNS = false;
    private boolean clientFoldersEnabled = true;
    private boolean disallowAutoReconnectNestedSession;

    /**
     * Starts as an empty list rather than null so the equals check in setPrioritizedClientDomains
     * works before the first set.
     */
    private List prioritizedClientDomains = Collections.emptyList();
    private DomainChangeListener domainChangeListener = null;
    // Entra SSO resource uri
    private String entraSSOResourceUri = "ms-device-service://vendor.example/00000000-0000-0000-0000-000000000000";
    //Horizon configuration change listener.
    private DomainConfigListener trustedDomainChangeListener = null;

    /**
     * Static and shared by every call to setClientRestrictionPolicyMap; the names are lowercased
     * when used as map keys.
     */
    private static final ClientPlatformList clientPlatforms = new ClientPlatformList();
    /**
     * Static and shared: setClientRestrictionPolicyMap works on a copy of it, so removals made
     * for one configuration do not carry over to later calls.
     */
    private static final DefaultWarnedVersionList defaultWarnedVersions = new DefaultWarnedVersionList();

    // Cluster key parameters
    private Map clusterKeyParams = null;
    private Map nvps;

    private boolean sendDomainList;
    private boolean replaceDummyDomainWithNull;
    private boolean enableMultiFactorReAuth;
    private boolean enforceCsrfProtection;
    private boolean enforceE2EEncryption;
    private boolean cloudManaged;

    /**
     * Server configured policies and their values.
     */
    private Map serverConfiguredPolicies = new HashMap();

    /**
     * Created when the class loads, so getCommonConfiguration never returns null.
     */
    private final static CommonConfiguration instance = new CommonConfiguration();

    /**
     * Get common configuration instance
     */
    public static CommonConfiguration getCommonConfiguration() {
        return instance;
    }

    /**
     * @return Map of nvp's
     */
    public Map getNVPs() {
        // Read-only view of the stored map; setNVPs must be called first, since
        // Collections.unmodifiableMap rejects null.
        return Collections.unmodifiableMap(nvps);
    }

    /**
     * Set NVP values
     *
     * @param _nvps Name Value Pairs
     */
    public void setNVPs(Map _nvps) {
        // Stored by reference, not copied; later changes to the caller's map show through getNVPs
        // and the NVP getters.
        nvps = _nvps;
    }

    /**
     * @param key String value
     * @return nvp string value
     */
    public final String getStringNvp(String key) {
        // Keys are lowercased before lookup, so the NVP map must hold lowercase keys; a null key
        // throws NullPointerException.
        return Util.getStringNVP(nvps, key.toLowerCase());
    }

    /**
     * @param key String value
     * @param defVal true or false value
     * @return boolean value
     */
    public final boolean getBoolNvp(String key, boolean defVal) {
        // Same lowercase key lookup as getStringNvp; defVal is passed through to Util.getBoolNVP.
        return Util.getBoolNVP(nvps, key.toLowerCase(), defVal);
    }

    /**
     * @param key String value
     * @param defVal int value
     * @return integer value
     */
    public final int getIntNvp(String key, int defVal) {
        // Same lowercase key lookup as getStringNvp; defVal is passed through to Util.getIntNVP.
        return Util.getIntNVP(nvps, key.toLowerCase(), defVal);
    }

    /**
     * Certificate expiry warning.
     */
    public int getCertExpireWarning() {
        return certExpireWarning;
    }

    public void setCertExpireWarning(int i) {
        certExpireWarning = i;
    }

    /**
     * Maximum time a user can hold a session.
     */
    public int getMaxSessionTime() {
        return maxSessionTime;
    }

    public void setMaxSessionTime(int i) {
        maxSessionTime = i;
    }

    public int getDisconnectWarningTime() {
        return disconnectWarningTime;
    }

    public void setDisconnectWarningTime(int i) {
        disconnectWarningTime = i;
    }

    public String getDisconnectWarningMessage() {
        return disconnectWarningMessage;
    }

    public void setDisconnectWarningMessage(String s) {
        disconnectWarningMessage = s;
    }

    public String getDisconnectMessage() {
        return disconnectMessage;
    }

    public void setDisconnectMessage(String s) {
        disconnectMessage = s;
    }

    public String getPasswordPolicyErrorMessage() {
        return passwordPolicyErrorMessage;
    }

    public void setPasswordPolicyErrorMessage(String s) {
        passwordPolicyErrorMessage = s;
    }

    /**
     * <p>
     * Get the SSO credential cache expiration timeout value
     * </p>
     *
     * @return SSO credential cache expiration timeout value
     */
    public int getSsoCredentialCacheTimeout() {
        return ssoCredentialCacheTimeout;
    }

    /**
     * Set the SSO credential cache expiration timeout value
     *
     * @param ssoCredentialCacheTimeout SSO credential cache expiration timeout value
     */
    public void setSsoCredentialCacheTimeout(int ssoCredentialCacheTimeout) {
        this.ssoCredentialCacheTimeout = ssoCredentialCacheTimeout;
    }

    /**
     * <p>
     * Get the SSO credential expiration timeout value stored by connection server
     * </p>
     *
     * @return SSO credential expiration timeout value
     */
    public int getSsoCredentialTimeout() {
        return ssoCredentialTimeout;
    }

    /**
     * Set the SSO credential expiration timeout value stored by connection server
     *
     * @param ssoCredentialTimeout SSO credential cache expiration timeout value
     */
    public void setSsoCredentialTimeout(int ssoCredentialTimeout) {
        this.ssoCredentialTimeout = ssoCredentialTimeout;
    }

    /**
     * <p>
     * Get the type of session to be disconnected on expiry of timeout
     * </p>
     *
     * @return type of session to be disconnected on expiry of timeout
     */
    public int getSsoCredsDiscardConnectionType() {
        return ssoCredsDiscardConnectionType;
    }

    /**
     * <p>
     * Set the type of session to be disconnected on expiry of timeout.
     * </p>
     *
     * @param ssoCredsDiscardConnectionType type of session to be disconnected
     */
    public void setSsoCredsDiscardConnectionType(int ssoCredsDiscardConnectionType) {
        this.ssoCredsDiscardConnectionType = ssoCredsDiscardConnectionType;
    }

    /**
     * Get the SSO credential cache expiration timeout value for application pools
     * <p>
     *
     * @return SSO credential cache expiration timeout value for application pools
     */
    public int getApplicationSsoCredentialCacheTimeout() {
        return applicationSsoCredentialCacheTimeout;
    }

    /**
     * Set the SSO credential cache expiration timeout value for application pools
     *
     * @param applicationSsoCredentialCacheTimeout SSO credential cache expiration timeout value for application pools
     */
    public void setApplicationSsoCredentialCacheTimeout(int applicationSsoCredentialCacheTimeout) {
        this.applicationSsoCredentialCacheTimeout = applicationSsoCredentialCacheTimeout;
    }

    /**
     * <p>
     * Get the idle time interval after which user should be disconnected
     * </p>
     *
     * @return idle time interval after which user should be disconnected
     */
    public int getUserIdleTimeout() {
        return userIdleTimeout;
    }

    /**
     * <p>
     * Set the duration for user to be idle after which he should be disconnected
     * </p>
     *
     * @param userIdleTimeout idle time interval
     */
    public void setUserIdleTimeout(int userIdleTimeout) {
        this.userIdleTimeout = userIdleTimeout;
    }

    /**
     * <p>
     * Get the duration after which server session expires
     * </p>
     *
     * @return server session timeout value
     */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * <p>
     * Set the duration after which server session expires
     * </p>
     *
     * @param sessionTimeout session timeout value
     */
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * <p>
     * Get the duration after which client-cached credential expires
     * </p>
     *
     * @return client-cached credential expiration timeout value
     */
    public int getClientCredentialCacheTimeout() {
        return clientCredentialCacheTimeout;
    }

    /**
     * <p>
     * Set the duration after which client-cached credential expires
     * </p>
     *
     * @param clientCredentialCacheTimeout client-cached credential expiration timeout value
     */
    public void setClientCredentialCacheTimeout(int clientCredentialCacheTimeout) {
        this.clientCredentialCacheTimeout = clientCredentialCacheTimeout;
    }

    /**
     * By default, this has no value.
     */
    public Boolean getBypassTunnel() {
        // Null means not configured; unboxing the result without a null check throws
        // NullPointerException.
        return bypassTunnel;
    }

    /**
     * By default, this has no value.
     *
     * @param v the bypass tunnel flag
     */
    public void setBypassTunnel(Boolean v) {
        bypassTunnel = v;
    }

    /**
     * Set the client version prefix list.
     * A prefix of custom should always be added.
     *
     * @param aList client version prefix id list.
     */
    public void setClientAuthPrefixList(List aList) {
        // A fresh list on every call, so the previous prefixes are replaced, not extended.
        List list = new ArrayList();
        // "custom-" always comes first, even when aList is null or empty, so the list always has
        // at least one entry.
        list.add("custom-");
        if (aList != null) {
            Iterator iter = aList.iterator();
            while (iter.hasNext()) {
                String value = (String) iter.next();
                // Entries are lowercased; a null entry throws NullPointerException and a
                // non-String entry fails the cast.
                list.add(value.toLowerCase());
            }
        }
        clientAuthPrefixList = list;
    }

    /**
     * Get the client version prefix list.
     */
    public List getClientAuthPrefixList() {
        // The field starts null, so calling this before setClientAuthPrefixList throws
        // NullPointerException.
        return Collections.unmodifiableList(clientAuthPrefixList);
    }

    /**
     * @param key String value
     * @param defVal long value
     * @return long value
     */
    public final long getLongNvp(String key, long defVal) {
        // Uses the lowercase key lookup of getStringNvp; a missing key returns defVal unchanged.
        String s = getStringNvp(key);
        if (s != null) {
            try {
                // defVal is overwritten only when parsing succeeds, so the warning reports the
                // original default; a value such as "30s" logs and returns defVal.
                defVal = Long.parseLong(s);
            } catch (NumberFormatException e) {
                logger.warn("Invalid long NVP value in LDAP Common Configuration. Using default value. name=\"" + key
                        + "\", value=\"" + s + "\", default=" + defVal);
            }
        }
        return defVal;
    }

    /**
     * Set the client SSL cipher suites.
     *
     * @param clientCipherSuites
     */
    public void setClientSSLCipherSuites(List clientCipherSuites) {
        // Stored by reference; the getter wraps it in a read-only view, so later changes to this
        // list remain visible.
        this.clientSSLCipherSuites = clientCipherSuites;
    }

    public List getClientSSLCipherSuites() {
        // Null (never set) reads as an empty list, so callers need no null check; the other SSL,
        // thumbprint and signature list getters follow the same pattern.
        if (this.clientSSLCipherSuites == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(this.clientSSLCipherSuites);
        }
    }

    public void setServerSSLCipherSuites(List serverCipherSuites) {
        this.serverSSLCipherSuites = serverCipherSuites;
    }

    public List getServerSSLCipherSuites() {
        if (this.serverSSLCipherSuites == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(this.serverSSLCipherSuites);
        }
    }

    public void setClientSSLSecureProtocols(List clientSSLSecureProtocols) {
        this.clientSSLSecureProtocols = clientSSLSecureProtocols;
    }

    public List getClientSSLSecureProtocols() {
        if (this.clientSSLSecureProtocols == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(this.clientSSLSecureProtocols);
        }
    }

    public void setServerSSLSecureProtocols(List serverSSLSecureProtocols) {
        this.serverSSLSecureProtocols = serverSSLSecureProtocols;
    }

    public List getServerSSLSecureProtocols() {
        if (this.serverSSLSecureProtocols == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(this.serverSSLSecureProtocols);
        }
    }

    public String getCertificateSignatureAlgorithm() {
        return certificateSignatureAlgorithm;
    }

    public void setCertificateSignatureAlgorithm(String certificateSignatureAlgorithm) {
        this.certificateSignatureAlgorithm = certificateSignatureAlgorithm;
    }

    /**
     * Use getPreferredThumbprintAlgorithm to get the certificate thumbprint algorithm id.
     *
     * @return list of certificate thumbprint algorithm names if configured or an empty list.
     */
    public List getThumbprintAlgorithms() {
        if (thumbprintAlgorithms == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(thumbprintAlgorithms);
        }
    }

    public void setThumbprintAlgorithms(List algorithms) {
        thumbprintAlgorithms = algorithms;
    }

    /**
     * @return the certificate thumbprint algorithm id.
     */
    public String getPreferredThumbprintAlgorithm() {
        return preferredThumbprintAlgorithm;
    }

    public void setPreferredThumbprintAlgorithm(String certificateThumbprintAlgorithm) {
        this.preferredThumbprintAlgorithm = certificateThumbprintAlgorithm;
    }

    public List getSSLClientSignatureSchemes() {
        if (this.sslClientSignatureSchemes == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(this.sslClientSignatureSchemes);
        }
    }

    public void setSSLClientSignatureSchemes(List signatureSchemes) {
        this.sslClientSignatureSchemes = signatureSchemes;
    }

    public List getServerSignatureSchemes() {
        if (this.serverSignatureSchemes == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(this.serverSignatureSchemes);
        }
    }

    public void setServerSignatureSchemes(List signatureSchemes) {
        this.serverSignatureSchemes = signatureSchemes;
    }

    public List getNamedGroups() {
        if(this.namedGroups == null) {
            return Collections.emptyList();
        }else {
            return Collections.unmodifiableList(this.namedGroups);
        }
    }

    public void setNamedGroups(List namedGroups) {
        this.namedGroups = namedGroups;
    }

    public void setServerSSLHonorClientOrder(Boolean v) {
        serverSSLHonorClientOrder = v;
    }

    /**
     * By default, this has no value.
     * The return value is Boolean instead of boolean so it can be null when no value is set.
     */
    public Boolean getServerSSLHonorClientOrder() {
        return serverSSLHonorClientOrder;
    }

    public void setClusterKeyParams(List params) {
        if (params != null) {
            // Replaced by a new map from Util.getMapFromNVPs; a null list leaves earlier
            // parameters in place.
            clusterKeyParams = Util.getMapFromNVPs(params);

            // Fewer map entries than input items means some items were dropped in conversion; they
            // are logged, not rejected.
            if (clusterKeyParams.size() < params.size()) {
                logger.warn("One or more cluster key parameters are invalid and have been ignored."
                        + " Using: " + clusterKeyParams);
            }
        }
    }

    public int getCmsGeneration() {
        // Generation defaults to 0 when "gen" is absent.
        return Util.getIntNVP(clusterKeyParams, "gen", 0);
    }

    public boolean getCmsLegacyFlag() {
        // Defaults to true when "legacy" is absent.
        return Util.getBoolNVP(clusterKeyParams, "legacy", true);
    }

    public boolean getDisableBrokerUI() {
        return disableBrokerUI;
    }

    /**
     * @param b the disableBrokerUI to set
     */
    public void setDisableBrokerUI(boolean b) {
        this.disableBrokerUI = b;
    }

    public boolean getPreferDNS() {
        return preferDNS;
    }

    public void setPreferDNS(boolean b) {
        this.preferDNS = b;
    }

    public Map getClientConfig() {
        // Returns the live map, so changes made by callers alter the shared configuration.
        return clientConfig;
    }

    public void setClientConfig(Map clientConfig) {
        this.clientConfig = clientConfig;
    }

    public boolean getSendDomainList() {
        return sendDomainList;
    }

    /**
     * @param sendDomainList The sendDomainList to set.
     */
    public void setSendDomainList(boolean sendDomainList) {
        this.sendDomainList = sendDomainList;
    }

    public boolean getReplaceDummyDomainWithNull() {
        return replaceDummyDomainWithNull;
    }

    /**
     * @param replace The replaceDummyDomainWithNull to set.
     */
    public void setReplaceDummyDomainWithNull(boolean replace) {
        this.replaceDummyDomainWithNull = replace;
    }

    public boolean getEnableMultiFactorReAuth() {
        return enableMultiFactorReAuth;
    }

    public void setEnableMultiFactorReAuth(boolean enableMultiFactorReAuth) {
        this.enableMultiFactorReAuth = enableMultiFactorReAuth;
    }

    public boolean getEnforceCsrfProtection() {
        return enforceCsrfProtection;
    }

    public void setEnforceCsrfProtection(boolean enforceCsrfProtection) {
        this.enforceCsrfProtection = enforceCsrfProtection;
    }

    public boolean getEnforceE2EEncryption() {
        return enforceE2EEncryption;
    }

    public void setEnforceE2EEncryption(boolean enforceE2EEncryption) {
        this.enforceE2EEncryption = enforceE2EEncryption;
    }

    public boolean getCloudManaged() {
        return cloudManaged;
    }

    public void setCloudManaged(boolean flag) {
        this.cloudManaged = flag;
    }
    
    /**
     * Get the client restriction policy map that contains map of supported clients and versions.
     *
     * @return the clientRestrictionPolicyMap
     */
    public Map getClientRestrictionPolicyMap() {
        return clientRestrictionPolicyMap;
    }

    /**
     * Set the client restriction policy map that contains map of supported clients and versions
     *
     * @param clientRestrictionPolicyMap the clientRestrictionPolicyMap to set
     */
    public void setClientRestrictionPolicyMap(Map clientRestrictionPolicyMap) {
        // Process inputs
        Map processedClientRestrictionPolicyMap = new HashMap();
        // Each value has the form "spec|url|checksum|type", where spec is a version such as
        // "5.2.0" or "block-" and "warn-" lists; the key "blockadditionalclients" holds a boolean
        // instead.
        Map inputclientRestrictionPolicyMap = clientRestrictionPolicyMap == null ? Collections.emptyMap() : clientRestrictionPolicyMap;
        List defaultWarnedVersions = new ArrayList(CommonConfiguration.defaultWarnedVersions);
        // Always prepare the maps with the default values only if there are values for warned versions defined
        if (!defaultWarnedVersions.isEmpty()) {
            // Check if the user has configured the values for any client platform and update default warned values.
            if (inputclientRestrictionPolicyMap != null && inputclientRestrictionPolicyMap.containsKey("clientDefaultWarned")) {
                String clientDefaultWarnedVersionsStr = (String) inputclientRestrictionPolicyMap.get("clientDefaultWarned");
                // Split on commas without trimming, so " 5.5.0" would not match the default
                // "5.5.0".
                List clientDefaultWarnedList = Arrays.asList(clientDefaultWarnedVersionsStr.split(","));
                // Removes from this call's copy of the defaults, so a removed default stays removed
                // only for the platforms filled in below.
                defaultWarnedVersions.removeAll(clientDefaultWarnedList);
            }
        }
        for (Iterator inputIter = inputclientRestrictionPolicyMap.entrySet().iterator(); inputIter.hasNext(); ) {
            RestrictedClientDataValue entry = new RestrictedClientDataValue();
            Map.Entry<String, String> e = (Map.Entry<String, String>) inputIter.next();

            // Lowercased only for this comparison; the entry is stored under the original key.
            String clientType = e.getKey().toLowerCase();
            String version = e.getValue();
            if (clientType.equals("blockadditionalclients")) {
                // Any value other than "true", ignoring case, gives false.
                entry.setBlockadditionalclients(Boolean.parseBoolean(version));
            } else {
                // The limit of -1 keeps trailing empty fields, so "5.2.0|||" still yields four
                // values.
                String[] values = version.split("\\|", -1);

                // set allowed version if the splitted value starts with digit
                String original = values[0];
                // Both flags are computed before the digit check so the warn- parsing below runs
                // for the version form as well as the block- form.
                boolean containsBlockSpecificChar = original.contains("block-");
                boolean containsWarnSpecificChar = original.contains("warn-");
                int warmSpecificOffetIndex = original.indexOf("warn-");
                int blockSpecificOffetIndex = original.indexOf("block-");
                // An empty spec throws StringIndexOutOfBoundsException here, so every value needs
                // a non-empty first field.
                boolean startsWithDigit = Character.isDigit(original.charAt(0));
                if (startsWithDigit) {
                    int commaIndex = original.indexOf(",");
                    // Only the text before the first comma is the version; "5.2.0,warn-5.1.0"
                    // gives version "5.2.0" and still yields the warn list "5.1.0".
                    String appVersion = commaIndex == -1 ? original : original.substring(0, commaIndex);
                    if (StringUtils.isNotBlank(appVersion)) {
                        entry.setVersion(appVersion);
                    }
                } else {
                    if (containsBlockSpecificChar) {
                        String beginWith = "block-";
                        // Runs from after "block-" to one character before "warn-", dropping the
                        // separator; "block-4.0,4.1,warn-5.0" gives substring(6, 13), which is
                        // "4.0,4.1".
                        String blockedVersText = original.substring(blockSpecificOffetIndex + beginWith.length(),
                                warmSpecificOffetIndex == -1 ? original.length() : warmSpecificOffetIndex - 1);
                        if (StringUtils.isNotBlank(blockedVersText)) {
                            // Entries are trimmed and collected into a set, so duplicates
                            // collapse.
                            entry.setBlockSpecificVersions(Stream.of(blockedVersText.split(",")).map(String::trim).collect(Collectors.toSet()));
                        }
                    }
                }

                // Warned versions of this entry plus the default warned versions
                Set warnedVersions = new HashSet();
                if (containsWarnSpecificChar) {
                    String beginWith = "warn-";
                    // Runs to the end of the spec, so the warn- list must come last;
                    // "block-4.0,warn-5.0" gives "5.0".
                    String warnedVersionsText = original.substring(warmSpecificOffetIndex + beginWith.length());
                    if (StringUtils.isNotBlank(warnedVersionsText)) {
                        warnedVersions.addAll(Stream.of(warnedVersionsText.split(",")).map(String::trim).collect(Collectors.toSet()));
                    }
                    if (!defaultWarnedVersions.isEmpty()) {
                        warnedVersions.addAll(defaultWarnedVersions);
                    }
                } else {
                    // With no warn- list, the entry still gets the remaining default warned
                    // versions.
                    warnedVersions.addAll(defaultWarnedVersions);
                }
                // Every non-boolean entry carries the default warned versions, whether or not it
                // lists its own.
                entry.setWarnSpecificVersions(warnedVersions);
                // Set allowed version if you have more than one download checksum values
                // i.e allowedVersion, download url, checksum value and type, in that case,
                // set values to RestrictedClientDataValue
                if (values.length >= 4) {
                    entry.setClientUpgradeURL(values[1]);
                    entry.setChecksum(values[2]);
                    entry.setChecksumType(values[3]);
                }
            }
            // Stored under the key as given, not lowercased.
            processedClientRestrictionPolicyMap.put((String) e.getKey(), entry);
        }
        // Add the default warned clients if it's not present already
        if (!defaultWarnedVersions.isEmpty()) {
            for (Iterator<String> iter = clientPlatforms.iterator(); iter.hasNext(); ) {
                String client = iter.next();
                // A platform is added under its lowercase name only when that exact key is absent;
                // an input key in another case does not prevent the addition.
                if (!processedClientRestrictionPolicyMap.containsKey(client.toLowerCase())) {
                    RestrictedClientDataValue dataValue = new RestrictedClientDataValue();
                    // Each platform gets its own copy, so later changes to the static defaults do
                    // not alter entries already built.
                    dataValue.setWarnSpecificVersions(new HashSet(defaultWarnedVersions));
                    processedClientRestrictionPolicyMap.put(client.toLowerCase(), dataValue);
                }
            }
        }
        // Assigned only after the whole map is built, so an exception partway leaves the previous
        // map in place.
        this.clientRestrictionPolicyMap = processedClientRestrictionPolicyMap;
    }

    /**
     * Get the client restriction message.
     *
     * @return the clientRestrictionMessage
     */
    public String getClientRestrictionMessage() {
        return clientRestrictionMessage;
    }

    /**
     * Set the client restriction message.
     *
     * @param clientRestrictionMessage the clientRestrictionMessage to set
     */
    public void setClientRestrictionMessage(String clientRestrictionMessage) {
        this.clientRestrictionMessage = clientRestrictionMessage;
    }

    /**
     * @return the additional client types
     */
    public List getAdditionalClientTypes() {
        return additionalClientTypes;
    }

    /**
     * @param clientTypes the additional client types to set
     */
    public void setAdditionalClientTypes(List clientTypes) {
        this.additionalClientTypes = clientTypes;
    }

    /**
     * Get the client restriction warning message.
     *
     * @return the clientRestrictionWarningMessage
     */
    public String getClientRestrictionWarningMessage() {
        return clientRestrictionWarningMessage;
    }

    /**
     * Sets the client restriction warning message
     *
     * @param clientRestrictionWarningMessage the clientRestrictionWarningMessage to set
     */
    public void setClientRestrictionWarningMessage(String clientRestrictionWarningMessage) {
        this.clientRestrictionWarningMessage = clientRestrictionWarningMessage;
    }

    /**
     * @return Returns the startSessionTimeOut.
     */
    public int getStartSessionTimeOut() {
        return startSessionTimeOut;
    }

    /**
     * @param startSessionTimeOut The startSessionTimeOut to set.
     */
    public void setStartSessionTimeOut(int startSessionTimeOut) {
        // The threshold is read from NVP "cs-startsessionminimumthreshold" (default 3) at call
        // time, so setNVPs must come first for a configured threshold to apply.
        int minThreshold = getStartSessionRequestMinThreshold();
        // Values below the threshold are raised to it, not rejected; with the default, 1 is stored
        // as 3.
        if (startSessionTimeOut < minThreshold) {
            this.startSessionTimeOut = minThreshold;
        } else {
            this.startSessionTimeOut = startSessionTimeOut;
        }
    }

    /*
     * @return Returns the minimum threshold for the start session request timeout.
     */
    public int getStartSessionRequestMinThreshold() {
        return getIntNvp("cs-startsessionminimumthreshold", 3);
    }

    /**
     * Set the gateway selector to use for selecting gateway connection.
     *
     * @param gatewaySelector The gateway selector to set
     */
    public void setGatewaySelector(GatewaySelector gatewaySelector) {
        this.gatewaySelector = gatewaySelector;
    }

    /**
     * Get the gateway selector in use for selecting gateway connection.
     *
     * @return The gateway selector
     */
    public GatewaySelector getGatewaySelector() {
        return gatewaySelector;
    }

    /**
     * Return the gateway certificates map.
     *
     * @return the gatewayCertificatesMap
     */
    public Map getGatewayCertificatesMap() {
        return gatewayCertificatesMap;
    }

    /**
     * Set the gateway certificates map.
     *
     * @param gatewayCertificatesMap the gatewayCertificatesMap to set
     */
    public void setGatewayCertificatesMap(Map gatewayCertificatesMap) {
        this.gatewayCertificatesMap = gatewayCertificatesMap;
    }

    /**
     * <p>
     * Get maximum number of messages allowed in a single XML request.
     * </p>
     *
     * @return number of messages allowed
     */
    public int getMaxMessagesInXMLRequest() {
        return maxMessagesInXMLRequest;
    }

    /**
     * <p>
     * Set maximum number of messages allowed in a single XML request
     * </p>
     *
     * @param maxMessagesInXMLRequest number of messages allowed
     */
    public void setMaxMessagesInXMLRequest(int maxMessagesInXMLRequest) {
        this.maxMessagesInXMLRequest = maxMessagesInXMLRequest;
    }

    /**
     * <p>
     * Get the maximum delay for logon failure
     * </p>
     *
     * @return maximum delay for logon failure
     */

    public int getMaxDelayForLogonFailure() {
        return maxDelayForLogonFailure;
    }

    /**
     * <p>
     * Set the maximum delay for logon failure
     * </p>
     *
     * @param maxDelayForLogonFailure
     */
    public void setMaxDelayForLogonFailure(int maxDelayForLogonFailure) {
        this.maxDelayForLogonFailure = maxDelayForLogonFailure;
    }

    /**
     * <p>
     * Get the incremental delay
     * </p>
     *
     * @return incremental delay
     */
    public int getIncrementalDelay() {
        return incrementalDelay;
    }

    /**
     * <p>
     * Set the incremental delay
     * </p>
     *
     * @param incrementalDelay
     */
    public void setIncrementalDelay(int incrementalDelay) {
        this.incrementalDelay = incrementalDelay;
    }

    /**
     * Returns overridden default server properties.
     *
     * @return the serverConfiguredProperties
     */
    public Map getServerConfiguredPolicies() {
        // Read-only view; a non-null setServerConfiguredPolicies reuses the same map, so the view
        // shows the new entries.
        return Collections.unmodifiableMap(this.serverConfiguredPolicies);
    }

    /**
     * Set overridden server configure properties.
     *
     * @param serverConfiguredPolicies properties that are changed from default value.
     */
    public void setServerConfiguredPolicies(Map serverConfiguredPolicies) {
        if (serverConfiguredPolicies != null) {
            // Entries are copied into the existing map, so later changes to the argument do not
            // show here.
            this.serverConfiguredPolicies.clear();
            this.serverConfiguredPolicies.putAll(serverConfiguredPolicies);
        } else {
            // Null resets to a new empty map, so views returned earlier keep showing the old
            // entries.
            this.serverConfiguredPolicies = new HashMap();
        }
    }

    private int certMappingControl;

    /**
     * Set CERT_MAPPING_CONTROL.
     *
     * @param certMappingControl CERT_MAPPING_CONTROL value
     */
    public void setCertMappingControl(int certMappingControl) {
        this.certMappingControl = certMappingControl;
    }

    /**
     * Get CERT_MAPPING_CONTROL.
     *
     * @return GET CERT_MAPPING_CONTROL
     */
    public int getCertMappingControl() {
        return certMappingControl;
    }

    /**
     * Set if client folders are enabled
     *
     * @param clientFoldersEnabled true if client folders are enabled, otherwise false
     */
    public void setClientFoldersEnabled(boolean clientFoldersEnabled) {
        this.clientFoldersEnabled = clientFoldersEnabled;
    }

    /**
     * Returns true if client folders are enabled, false otherwise
     *
     * @return clientFoldersEnabled.
     */
    public boolean isClientFoldersEnabled() {
        return clientFoldersEnabled;
    }

    /**
     * By default this option is disabled.
     * <p>
     * This attribute is used to control whether during persistent auto reconnect, a nested session
     * must be started or not.
     *
     * @return the disallowAutoReconnectNestedSession
     */
    public boolean isDisallowAutoReconnectNestedSession() {
        return disallowAutoReconnectNestedSession;
    }

    /**
     * @param disallowAutoReconnectNestedSession set to true to disallow nested session on persistent auto reconnect, otherwise
     *                                           set to false.
     */
    public void setDisallowAutoReconnectNestedSession(boolean disallowAutoReconnectNestedSession) {
        this.disallowAutoReconnectNestedSession = disallowAutoReconnectNestedSession;
    }

    private int duplicateRequestCheckMode;

    /**
     * Set the duplicate request check mode.
     *
     * @param duplicateRequestCheckMode mode for duplicate request check.
     */
    public void setDuplicateRequestCheckMode(int duplicateRequestCheckMode) {
        this.duplicateRequestCheckMode = duplicateRequestCheckMode;
    }

    /**
     * Get the duplicate request check mode.
     *
     * @return duplicate request check mode
     */
    public int getDuplicateRequestCheckMode() {
        return duplicateRequestCheckMode;
    }

    private int sessionCleanupDuration;

    /**
     * Set the session cleanup duration.
     *
     * @param duration the duration value to set
     */
    public void setSessionCleanupDuration(int duration) {
        this.sessionCleanupDuration = duration;
    }

    /**
     * Get the session cleanup duration.
     *
     * @return cleanup duration
     */
    public int getSessionCleanupDuration() {
        return sessionCleanupDuration;
    }

    private boolean enforceAccessPathRestriction;

    /**
     * Get enforceAccessPathRestriction
     *
     * @return enforceAccessPathRestriction
     */
    public final boolean getEnforceAccessPathRestriction() {
        return enforceAccessPathRestriction;
    }

    /**
     * Set enforceAccessPathRestriction
     *
     * @param bool true or false to enable restriction.
     */
    public void setEnforceAccessPathRestriction(boolean bool) {
        this.enforceAccessPathRestriction = bool;
    }

    private boolean remoteAppInfoDisabled;

    /**
     * Get remoteAppInfoDisabled
     *
     * @return true if RemoteAppInfo call is disabled on CS
     */
    public boolean isRemoteAppInfoDisabled() {
        return remoteAppInfoDisabled;
    }

    /**
     * Set remoteAppInfoDisabled
     *
     * @param flag true to disable RemoteAppInfo call on CS.
     */
    public void setRemoteAppInfoDisabled(boolean flag) {
        this.remoteAppInfoDisabled = flag;
    }

    private boolean enforceStrongAuth;

    /**
     * Check whether Strong auth should be enforced
     *
     * @return enforceStrongAuth
     */
    public final boolean getEnforceStrongAuth() {
        return enforceStrongAuth;
    }

    /**
     * Set whether Strong auth should be enforced
     *
     * @param enforceStrongAuth
     */
    public void setEnforceStrongAuth(boolean enforceStrongAuth) {
        this.enforceStrongAuth = enforceStrongAuth;
    }

    private Set strongAuthTypes;

    /**
     * Set types of auth type needs strong authentication
     *
     * @param authTypes
     */
    public void setStrongAuthTypes(Set authTypes) {
        this.strongAuthTypes = authTypes;
    }

    /**
     * Get types of auth type needs strong authentication
     *
     * @return auth types that need strong authentication
     */
    public Set getStrongAuthTypes() {
        return this.strongAuthTypes;
    }


    /**
     * Returns the client domain list supplied in this property (could be empty if none is provided)
     *
     * @return the client domain list supplied.
     */
    public List getPrioritizedClientDomains() {
        return prioritizedClientDomains;
    }

    /**
     * Set prioritized client domain list.
     *
     * @param clientDomains List of prioritized domains.
     */
    public void setPrioritizedClientDomains(List clientDomains) {
        // Only a change by List.equals notifies listeners, so setting an equal list again does
        // nothing.
        if (!prioritizedClientDomains.equals(clientDomains)) {
            // Assigned before notifying so listeners that read getPrioritizedClientDomains see the
            // new list.
            prioritizedClientDomains = clientDomains;
            // The AD service listener takes precedence; if the feature is off or that listener is
            // unset, the trusted-domain listener is notified instead, and nothing happens when
            // neither is set.
            if (HorizonAdServiceClient.getInstance().isFeatureEnabled() && domainChangeListener != null) {
                domainChangeListener.domainChanged();
            } else {
                if (this.trustedDomainChangeListener != null) {
                    trustedDomainChangeListener.trustedDomainListChanged();
                }
            }
        }
    }

    /**
     * Get Entra SSO resource uri
     */
    public String getEntraSSOResourceUri() {
        return entraSSOResourceUri;
    }

    /**
     * Set Entra SSO resource uri
     */
    public void setEntraSSOResourceUri(String entraSSOResourceUri) {
        this.entraSSOResourceUri = entraSSOResourceUri;
    }

    /**
     * Set domain change listener
     * @param listener
     */
    public void setDomainChangeListener(DomainChangeListener listener) {
        domainChangeListener = listener;
    }

    public void setTrustedDomainChangeListener(DomainConfigListener trustedDomainChangeListener) {
        this.trustedDomainChangeListener = trustedDomainChangeListener;
    }

}
