/*
 * Holds one read of the broker-wide settings as a value object: a single constructor takes every
 * setting at once and the getters hand each back, with no setters. Nested enums give the stored
 * form of the coded settings. Some carry a fixed number read back through fromInt or fromMode,
 * which fall back to a set constant for an unknown number, one uses its ordinal, and the rest
 * carry no number. The image repository and phone home settings arrive as small public-field
 * holders, whose outer getters answer null or a default when the holder is absent. Lists, maps and
 * holders are kept by reference, not copied.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.crypto.DestroyableString;

import java.util.List;
import java.util.Map;

/**
 * The broker-wide settings of the COMMON entry under the global configuration container
 * (pae-VDMProperties): session timeouts, messages shown to users, message security, image
 * repository, telemetry (phone home) and event syslog settings.
 */
public class CommonConfiguration {

    /**
     * Name of the entry holding the settings.
     */
    public static final String COMMON_CN = "Common";

    /**
     * Default transfer limits for the two host kinds; the constructor never falls back to them, so
     * a caller must pass them in itself when no value is stored.
     */
    public static final int DEFAULT_MVDI_MAX_TRANSFERS_ESX = 20;
    public static final int DEFAULT_MVDI_MAX_TRANSFERS_ESXI = 8;

    /**
     * Where published images are kept; stored as toInt().
     */
    public enum ImageRepoType {
        /**
         * toInt returns the ordinal, so the stored number follows declaration order: NOT_SPECIFIED
         * is 0, LOCAL 1, NETWORK 2. Inserting or reordering constants changes what each stored
         * number means.
         */
        NOT_SPECIFIED, LOCAL, NETWORK;

        public int toInt() {
            return ordinal();
        }
    }

    /**
     * The image repository settings as read.
     */
    public static class ImageRepositoryInfo {
        public String id;
        /**
         * Starts as NOT_SPECIFIED so a fresh holder never has a null type; getImageRepositoryType
         * still checks for null in case the field is set to null later.
         */
        public ImageRepoType type = ImageRepoType.NOT_SPECIFIED;
        public String path;
        public String userDomain;
        public String userName;
        public String userPassword;
    }

    /**
     * Whether the customer takes part in the experience improvement program (phone home).
     */
    public enum PhoneHomeOptinState {
        /**
         * Numbers are fixed per constant rather than taken from the ordinal, so NOT_SET can be -1
         * while OPTED_OUT and OPTED_IN stay 0 and 1, and reordering the constants does not change
         * them.
         */
        NOT_SET(-1), OPTED_OUT(0), OPTED_IN(1);

        private final int value;

        PhoneHomeOptinState(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * @return the state stored as the number; NOT_SET for an unknown number
         */
        public static PhoneHomeOptinState fromInt(int value) {
            // Linear search over the constants: fromInt(1) gives OPTED_IN, while fromInt(2)
            // matches nothing and falls through to NOT_SET, so an out-of-range number reads the
            // same as one never set.
            for (PhoneHomeOptinState s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            return NOT_SET;
        }
    }

    /**
     * Region of the customer, stored by name.
     */
    public enum PhoneHomeGeolocation {
        /**
         * Unlike the enums with numbers, this one and PhoneHomeVertical carry no value of their
         * own, so a constant is identified only by its name and renaming one changes that
         * identity.
         */
        NOT_SET, AFRICA, ASIA_PACIFIC, EUROPE, LATIN_AMERICA, MIDDLE_EAST, NORTH_AMERICA
    }

    /**
     * Industry of the customer, stored by name.
     */
    public enum PhoneHomeVertical {
        NOT_SET, BUSINESS_SERVICES, EDUCATION, FINANCE, GOVERNMENT, HEALTHCARE, MANUFACTURING, RETAIL, TECHNOLOGY,
        TELECOMMUNICATIONS, OTHER
    }

    /**
     * Number of employees of the customer, stored as toInt().
     */
    public enum PhoneHomeCompanySize {
        /**
         * Values are fixed per constant: NOT_SET is -1 and the sizes run 0 to 3, so
         * SIZE_100_TO_999 is 1.
         */
        NOT_SET(-1), SIZE_1_TO_99(0), SIZE_100_TO_999(1), SIZE_1000_TO_9999(2), SIZE_10000_OR_MORE(3);

        private final int value;

        PhoneHomeCompanySize(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * @return the size stored as the number; NOT_SET for an unknown number
         */
        public static PhoneHomeCompanySize fromInt(int value) {
            // fromInt(3) gives SIZE_10000_OR_MORE; fromInt(4) or fromInt(-2) match nothing and
            // give NOT_SET.
            for (PhoneHomeCompanySize s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            return NOT_SET;
        }
    }

    /**
     * The phone home settings as read.
     */
    public static class PhoneHomeInfo {
        /**
         * Every field starts as NOT_SET, so a holder built without assignments reports each
         * setting as not set rather than null.
         */
        public PhoneHomeOptinState optInState = PhoneHomeOptinState.NOT_SET;
        public PhoneHomeGeolocation geoLocation = PhoneHomeGeolocation.NOT_SET;
        public PhoneHomeVertical vertical = PhoneHomeVertical.NOT_SET;
        public PhoneHomeCompanySize companySize = PhoneHomeCompanySize.NOT_SET;
    }

    /**
     * When events are also written to files; stored as mode().
     */
    public enum FileEnabledMode {
        /**
         * Fixed modes 0 to 2; note that fromMode maps an unknown number to ON_ERROR, not to
         * DISABLED.
         */
        DISABLED(0), ON_ERROR(1), ALWAYS(2);

        private final int mode;

        FileEnabledMode(int mode) {
            this.mode = mode;
        }

        public int mode() {
            return mode;
        }

        /**
         * @return the mode stored as the number; ON_ERROR for an unknown number
         */
        public static FileEnabledMode fromMode(int mode) {
            // fromMode(2) gives ALWAYS; fromMode(5) finds no match and returns ON_ERROR instead of
            // failing.
            for (FileEnabledMode m : values()) {
                if (m.mode == mode) {
                    return m;
                }
            }
            return ON_ERROR;
        }
    }

    /**
     * Where events are sent besides the database: a file share and syslog servers.
     */
    public static class EventSyslogConfigurationInfo {
        private final FileEnabledMode fileEnabledMode;
        private final String path;
        private final String username;
        private final DestroyableString password;
        private final String domain;
        private final List<String> networkAddresses;

        public EventSyslogConfigurationInfo(int fileEnabledMode, String path, String username,
                DestroyableString password, String domain, List<String> networkAddresses) {
            // The number is converted here, so an unknown number is not kept: built with 5,
            // getFileEnabledMode gives ON_ERROR and toLdap then returns 1, not 5.
            this.fileEnabledMode = FileEnabledMode.fromMode(fileEnabledMode);
            this.path = path;
            this.username = username;
            this.password = password;
            this.domain = domain;
            // The list is kept as passed, so later changes the caller makes to it show through
            // getNetworkAddresses.
            this.networkAddresses = networkAddresses;
        }

        public FileEnabledMode getFileEnabledMode() {
            return fileEnabledMode;
        }

        /**
         * @return the file mode as stored
         */
        public int toLdap() {
            // Inverse of fromMode: for a constructor number of 0, 1 or 2 it returns that same
            // number.
            return fileEnabledMode.mode();
        }

        public String getPath() {
            return path;
        }

        public String getUsername() {
            return username;
        }

        public DestroyableString getPassword() {
            // Returns the object passed to the constructor, not a copy, so anything a caller does
            // to it is seen by every other holder of this info.
            return password;
        }

        public String getDomain() {
            return domain;
        }

        public List<String> getNetworkAddresses() {
            return networkAddresses;
        }
    }

    /**
     * Kept as a String exactly as given, with no parsing; getMaxSessionTime and
     * getSessionTimeoutMaximum both return it.
     */
    private final String maxSessionTime;
    private final String userIdleTimeout;
    private final String sessionTimeout;
    private final boolean bypassTunnel;
    private final boolean mvdiBypassTunnel;
    private final boolean mvdiUseSSL;
    private final boolean mvdiDisableSSO;
    private final String preLoginMessage;
    private final boolean showPreLoginMessage;
    private final String mvdiUpdateFrequency;
    private final boolean showForcedLogoffMessage;
    private final int forcedLogoffTimeout;
    private final String forcedLogoffMessage;
    private final String msgSecMode;
    private final String msgSecPublicKey;
    private final boolean mvdiUseCompression;
    private final int maxTransfersESX;
    private final int maxTransfersESXi;
    private final String brokerGUID;
    private final String newOVDIKeyCipher;
    /**
     * May be null; each image repository getter below tests for that before reading a field of the
     * holder.
     */
    private final ImageRepositoryInfo imageRepositoryInfo;
    private final boolean publishWithCompression;
    private final long publishPkgSplitLimit;
    private final List<String> brokerURLs;
    private final List<String> amtURLs;
    private final int widgetPolling;
    private final boolean mvdiLogoutSessionOnHostSuspend;
    private final boolean mvdiCIDValidationEnabled;
    private final int adminConsoleSessionTimeout;
    private final int apiSessionTimeout;
    private final String backupProtection;
    private final int certExpireWarning;
    private final boolean disableSGCertDownStatus;
    /**
     * May be null; unlike the image repository type, the phone home getters then return null
     * rather than NOT_SET.
     */
    private final PhoneHomeInfo phoneHomeInfo;
    private final EventSyslogConfigurationInfo eventSyslogConfigurationInfo;
    private final boolean rollingRefitDisabled;
    private final int ssoCredentialCacheTimeout;
    private final int appSsoCredentialCacheTimeout;
    private final List<String> nvpList;
    private final boolean enableServerInDesktopMode;
    private final String mirageServerURL;
    private final int replicationStatusDataExpiryInMins;
    private final boolean sendDomainList;
    private final Map<String, String> clientConfig;
    private final String clusterName;
    private final String deploymentType;
    private final Map<String, String> deploymentFeatureMap;
    private final boolean enableDbSsl;
    private final int maxDelayForLogonFailure;
    private final int incrementalDelay;
    private final boolean dbForceStrictEncrypt;
    private final String dbServerCertificatePath;

    /**
     * Assigns each argument to its field and does nothing else: no argument is checked, converted,
     * defaulted or copied, so nulls and any numbers are stored exactly as given.
     */
    public CommonConfiguration(String maxSessionTime,
            String userIdleTimeout,
            String sessionTimeout,
            boolean bypassTunnel,
            boolean mvdiBypassTunnel,
            boolean mvdiUseSSL,
            boolean mvdiDisableSSO,
            String preLoginMessage,
            boolean showPreLoginMessage,
            String mvdiUpdateFrequency,
            boolean showForcedLogoffMessage,
            int forcedLogoffTimeout,
            String forcedLogoffMessage,
            String msgSecMode,
            String msgSecPublicKey,
            boolean mvdiUseCompression,
            int maxTransfersESX,
            int maxTransfersESXi,
            String brokerGUID,
            String newOVDIKeyCipher,
            ImageRepositoryInfo imageRepositoryInfo,
            boolean publishWithCompression,
            long publishPkgSplitLimit,
            List<String> brokerURLs,
            List<String> amtURLs,
            int widgetPolling,
            boolean mvdiLogoutSessionOnHostSuspend,
            boolean mvdiCIDValidationEnabled,
            int adminConsoleSessionTimeout,
            int apiSessionTimeout,
            String backupProtection,
            int certExpireWarning,
            boolean disableSGCertDownStatus,
            PhoneHomeInfo phoneHomeInfo,
            EventSyslogConfigurationInfo eventSyslogConfigurationInfo,
            boolean rollingRefitDisabled,
            int ssoCredentialCacheTimeout,
            int appSsoCredentialCacheTimeout,
            List<String> nvpList,
            boolean enableServerInDesktopMode,
            String mirageServerURL,
            int replicationStatusDataExpiryInMins,
            boolean sendDomainList,
            Map<String, String> clientConfig,
            String clusterName,
            String deploymentType,
            Map<String, String> deploymentFeatureMap,
            boolean enableDbSsl,
            int maxDelayForLogonFailure,
            int incrementalDelay,
            boolean dbForceStrictEncrypt,
            String dbServerCertificatePath) {
        this.maxSessionTime = maxSessionTime;
        this.userIdleTimeout = userIdleTimeout;
        this.sessionTimeout = sessionTimeout;
        this.bypassTunnel = bypassTunnel;
        this.mvdiBypassTunnel = mvdiBypassTunnel;
        this.mvdiUseSSL = mvdiUseSSL;
        this.mvdiDisableSSO = mvdiDisableSSO;
        this.preLoginMessage = preLoginMessage;
        this.showPreLoginMessage = showPreLoginMessage;
        this.mvdiUpdateFrequency = mvdiUpdateFrequency;
        this.showForcedLogoffMessage = showForcedLogoffMessage;
        this.forcedLogoffTimeout = forcedLogoffTimeout;
        this.forcedLogoffMessage = forcedLogoffMessage;
        this.msgSecMode = msgSecMode;
        this.msgSecPublicKey = msgSecPublicKey;
        this.mvdiUseCompression = mvdiUseCompression;
        this.maxTransfersESX = maxTransfersESX;
        this.maxTransfersESXi = maxTransfersESXi;
        this.brokerGUID = brokerGUID;
        this.newOVDIKeyCipher = newOVDIKeyCipher;
        // Keeps the caller's holder itself; since its fields are public and mutable, later changes
        // to it change what the image repository getters return.
        this.imageRepositoryInfo = imageRepositoryInfo;
        this.publishWithCompression = publishWithCompression;
        this.publishPkgSplitLimit = publishPkgSplitLimit;
        this.brokerURLs = brokerURLs;
        this.amtURLs = amtURLs;
        this.widgetPolling = widgetPolling;
        this.mvdiLogoutSessionOnHostSuspend = mvdiLogoutSessionOnHostSuspend;
        this.mvdiCIDValidationEnabled = mvdiCIDValidationEnabled;
        this.adminConsoleSessionTimeout = adminConsoleSessionTimeout;
        this.apiSessionTimeout = apiSessionTimeout;
        this.backupProtection = backupProtection;
        this.certExpireWarning = certExpireWarning;
        this.disableSGCertDownStatus = disableSGCertDownStatus;
        this.phoneHomeInfo = phoneHomeInfo;
        this.eventSyslogConfigurationInfo = eventSyslogConfigurationInfo;
        this.rollingRefitDisabled = rollingRefitDisabled;
        this.ssoCredentialCacheTimeout = ssoCredentialCacheTimeout;
        this.appSsoCredentialCacheTimeout = appSsoCredentialCacheTimeout;
        this.nvpList = nvpList;
        this.enableServerInDesktopMode = enableServerInDesktopMode;
        this.mirageServerURL = mirageServerURL;
        this.replicationStatusDataExpiryInMins = replicationStatusDataExpiryInMins;
        this.sendDomainList = sendDomainList;
        this.clientConfig = clientConfig;
        this.clusterName = clusterName;
        this.deploymentType = deploymentType;
        this.deploymentFeatureMap = deploymentFeatureMap;
        this.enableDbSsl = enableDbSsl;
        this.maxDelayForLogonFailure = maxDelayForLogonFailure;
        this.incrementalDelay = incrementalDelay;
        this.dbForceStrictEncrypt = dbForceStrictEncrypt;
        this.dbServerCertificatePath = dbServerCertificatePath;
    }

    /**
     * @return the name of the entry; the settings live in a single entry
     */
    public String getCN() {
        // Returns the class constant whatever the instance holds, so every instance reports the
        // same name.
        return COMMON_CN;
    }

    /**
     * A session is ended at the latest after the maximum session time.
     */
    public String getSessionTimeoutMaximum() {
        // Returns the same field as getMaxSessionTime.
        return maxSessionTime;
    }

    public String getImageRepositoryID() {
        return imageRepositoryInfo == null ? null : imageRepositoryInfo.id;
    }

    /**
     * Falls back to NOT_SPECIFIED both when no holder was given and when its type field is null,
     * so this getter never returns null; a holder with type LOCAL gives LOCAL.
     */
    public ImageRepoType getImageRepositoryType() {
        return imageRepositoryInfo == null || imageRepositoryInfo.type == null ? ImageRepoType.NOT_SPECIFIED
                : imageRepositoryInfo.type;
    }

    public String getImageRepositoryPath() {
        return imageRepositoryInfo == null ? null : imageRepositoryInfo.path;
    }

    public String getImageRepositoryUserDomain() {
        return imageRepositoryInfo == null ? null : imageRepositoryInfo.userDomain;
    }

    public String getImageRepositoryUserName() {
        return imageRepositoryInfo == null ? null : imageRepositoryInfo.userName;
    }

    public String getImageRepositoryPassword() {
        return imageRepositoryInfo == null ? null : imageRepositoryInfo.userPassword;
    }

    /**
     * Returns null, not NOT_SET, when no phone home holder was given, so a caller comparing
     * against NOT_SET must check for null first; the other three phone home getters behave the
     * same.
     */
    public PhoneHomeOptinState getPhoneHomeOptInState() {
        return phoneHomeInfo == null ? null : phoneHomeInfo.optInState;
    }

    public PhoneHomeGeolocation getPhoneHomeGeolocation() {
        return phoneHomeInfo == null ? null : phoneHomeInfo.geoLocation;
    }

    public PhoneHomeVertical getPhoneHomeVertical() {
        return phoneHomeInfo == null ? null : phoneHomeInfo.vertical;
    }

    public PhoneHomeCompanySize getPhoneHomeCompanySize() {
        return phoneHomeInfo == null ? null : phoneHomeInfo.companySize;
    }

    public String getMaxSessionTime() {
        return maxSessionTime;
    }

    public String getUserIdleTimeout() {
        return userIdleTimeout;
    }

    public String getSessionTimeout() {
        return sessionTimeout;
    }

    public boolean allowBypassTunnel() {
        return bypassTunnel;
    }

    public boolean allowMvdiBypassTunnel() {
        return mvdiBypassTunnel;
    }

    public boolean allowMvdiUseSSL() {
        return mvdiUseSSL;
    }

    public boolean disableMvdiSSO() {
        return mvdiDisableSSO;
    }

    public String getPreLoginMessage() {
        return preLoginMessage;
    }

    public boolean isShowPreLoginMessage() {
        return showPreLoginMessage;
    }

    public String getMvdiUpdateFrequency() {
        return mvdiUpdateFrequency;
    }

    public boolean isShowForcedLogoffMessage() {
        return showForcedLogoffMessage;
    }

    public int getForcedLogoffTimeout() {
        return forcedLogoffTimeout;
    }

    public String getForcedLogoffMessage() {
        return forcedLogoffMessage;
    }

    public String getMsgSecMode() {
        return msgSecMode;
    }

    public String getMsgSecPublicKey() {
        return msgSecPublicKey;
    }

    public boolean useMvdiCompression() {
        return mvdiUseCompression;
    }

    public int getMaxTransfersForESX() {
        return maxTransfersESX;
    }

    public int getMaxTransfersForESXi() {
        return maxTransfersESXi;
    }

    public String getBrokerGUID() {
        return brokerGUID;
    }

    public String getNewOVDIKeyCipher() {
        return newOVDIKeyCipher;
    }

    public boolean isPublishWithCompression() {
        return publishWithCompression;
    }

    public long getPublishPkgSplitLimit() {
        return publishPkgSplitLimit;
    }

    /**
     * Returns the caller's list itself, which is null if null was passed to the constructor.
     */
    public List<String> getBrokerURLs() {
        return brokerURLs;
    }

    public List<String> getAmtURLs() {
        return amtURLs;
    }

    public int getWidgetPolling() {
        return widgetPolling;
    }

    public boolean getMvdiLogoutSessionOnHostSuspend() {
        return mvdiLogoutSessionOnHostSuspend;
    }

    public boolean getMvdiCIDValidationEnabled() {
        return mvdiCIDValidationEnabled;
    }

    public int getAdminConsoleSessionTimeout() {
        return adminConsoleSessionTimeout;
    }

    public int getAPISessionTimeout() {
        return apiSessionTimeout;
    }

    public String getBackupProtection() {
        return backupProtection;
    }

    public int getCertExpireWarning() {
        return certExpireWarning;
    }

    public boolean isDisableSGCertDownStatus() {
        return disableSGCertDownStatus;
    }

    /**
     * Null when the constructor was given null; no default holder is made.
     */
    public EventSyslogConfigurationInfo getEventSyslogConfigurationInfo() {
        return eventSyslogConfigurationInfo;
    }

    public boolean getRollingRefitDisabled() {
        return rollingRefitDisabled;
    }

    public int getSsoCredentialCacheTimeout() {
        return ssoCredentialCacheTimeout;
    }

    public int getAppSsoCredentialCacheTimeout() {
        return appSsoCredentialCacheTimeout;
    }

    /**
     * The list passed to the constructor, not a copy.
     */
    public List<String> getNvpList() {
        return nvpList;
    }

    public boolean isEnableServerInDesktopMode() {
        return enableServerInDesktopMode;
    }

    public String getMirageServerURL() {
        return mirageServerURL;
    }

    public int getReplicationStatusDataExpiryInMins() {
        return replicationStatusDataExpiryInMins;
    }

    public boolean isSendDomainList() {
        return sendDomainList;
    }

    /**
     * The map passed to the constructor, not a copy; changes made through it are visible to every
     * reader of this configuration.
     */
    public Map<String, String> getClientConfig() {
        return clientConfig;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    /**
     * Like getClientConfig, hands back the constructor's map itself, which may be null.
     */
    public Map<String, String> getDeploymentFeatureMap() {
        return deploymentFeatureMap;
    }

    public boolean isEnableDbSsl() {
        return enableDbSsl;
    }

    public int getMaxDelayForLogonFailure() {
        return maxDelayForLogonFailure;
    }

    public int getIncrementalDelay() {
        return incrementalDelay;
    }

    public boolean isDbForceStrictEncrypt() {
        return dbForceStrictEncrypt;
    }

    public String getDbServerCertificatePath() {
        return dbServerCertificatePath;
    }
}
