/*
 * Converts the directory entry holding the global common configuration to and from a
 * CommonConfiguration object, and keeps one shared manager instance for that work. The class fills
 * in the hooks of AdamEntityManager: the object class, the base DN taken from the VDIContext, the
 * entry id, and the two converters. deserialize reads each pae- attribute and falls back to a
 * fixed default when the reader is given one, then passes everything to a single constructor.
 * serialize writes a subset of those attributes back. updateHaControlSupport is separate: it
 * replaces one attribute on the entry named "Common" and touches no other attribute.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration.EventSyslogConfigurationInfo;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration.PhoneHomeCompanySize;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration.PhoneHomeGeolocation;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration.PhoneHomeOptinState;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration.PhoneHomeVertical;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages the one common-configuration entry. Callers get it from Factory.getInstance(), because
 * the constructor is private.
 */
public class ADAMCommonConfigManager extends AdamEntityManager<CommonConfiguration> {
    private static final Logger log = Logger.getLogger(ADAMCommonConfigManager.class);

    /**
     * Attribute names are the LDAP attribute ids exactly as stored in the directory. The public
     * ones may be used by other code to read or write single attributes, so renaming one changes
     * the stored schema name and not just a Java identifier.
     */
    public static final String ATTR_PAE_ALLOW_USB = "pae-AllowUSBAccess";
    public static final String ATTR_PAE_BACKUPPROTECTION = "pae-BackupProtection";
    public static final String ATTR_PAE_BYPASS_TUNNEL = "pae-BypassTunnel";
    public static final String ATTR_PAE_MVDI_BYPASS_TUNNEL = "pae-mVDIOfflineBypassTunnel";
    public static final String ATTR_PAE_MVDI_USE_SSL = "pae-mVDIOfflineUseSSL";
    public static final String ATTR_PAE_MVDI_DISABLE_SSO = "pae-mVDIOfflineDisableSSO";

    public static final String ATTR_PAE_MAX_SESSION_TIME = "pae-MaxSessionTime";
    public static final String ATTR_PAE_USER_IDLE_TIMEOUT = "pae-UserIdleTimeout";
    public static final String ATTR_PAE_SESSION_TIMEOUT = "pae-SessionTimeout";
    public static final String ATTR_PAE_MVDI_UPDATE_FREQUENCY = "pae-mVDIOfflineUpdateFrequency";
    public static final String ATTR_PAE_MVDI_USE_COMPRESSION = "pae-mVDIOfflineUseCompression";
    public static final String ATTR_PAE_MAX_TRANSFERS_ESX = "pae-MaxTransfersForESX";
    public static final String ATTR_PAE_MAX_TRANSFERS_ESXI = "pae-MaxTransfersForESXi";
    public static final String ATTR_PAE_MSG_SEC_MODE = "pae-MsgSecMode";
    /**
     * Used by deserialize when pae-MsgSecMode gives no value.
     */
    public static final String DEFAULT_PAE_MSG_SEC_MODE = "OFF";
    public static final String ATTR_PAE_MSG_SEC_PUBLIC_KEY = "pae-MsgSecPublicKey";

    public static final String ATTR_PRELOGINMESSAGE = "pae-PreLoginMessage";
    public static final String ATTR_SHOWPRELOGINMESSAGE = "pae-ShowPreLoginMessage";

    public static final String ATTR_SHOW_FORCED_LOGOFF_MESSAGE = "pae-ShowForcedLogoffMessage";

    public static final String ATTR_FORCED_LOGOFF_TIMEOUT = "pae-ForcedLogoffTimeout";

    public static final String ATTR_FORCED_LOGOFF_MESSAGE = "pae-PreForcedLogoffMessage";

    public static final String ATTR_BROKER_GUID = "pae-GUID";

    public static final String ATTR_NEW_OVDI_KEY_CIPHER = "pae-OVDIKeyCipher";

    /**
     * Matches the fallback hard-coded in validateRequestedCipher, so a missing or unrecognised
     * cipher reads back as this value.
     */
    public static final String DEFAULT_NEW_OVDI_KEY_CIPHER = "AES-128";

    public static final String ATTR_PUBLISH_PACKAGE_USE_COMPRESSION = "pae-PublishPackageWithCompression";

    public static final String ATTR_PUBLISH_PACKAGE_SPLIT_LIMIT = "pae-PublishPackageSplitLimit";

    public static final String ATTR_IMAGE_REPO_ID = "pae-ImageRepositoryID";

    public static final String ATTR_IMAGE_REPO_TYPE = "pae-ImageRepositoryType";

    public static final String ATTR_IMAGE_REPO_PATH = "pae-ImageRepositoryPath";

    public static final String ATTR_IMAGE_REPO_USER_DOMAIN = "pae-ImageRepositoryUserDomain";

   public static final String ATTR_IMAGE_REPO_USER_NAME = "pae-ImageRepositoryUserName";

    public static final String ATTR_IMAGE_REPO_PASSWORD = "pae-ImageRepositoryPassword";

    public static final String ATTR_ENDPOINT_CVP_BROKER_LOCATION = "pae-EndpointCvpBrokerLocation";

    public static final String ATTR_ENDPOINT_AMT_BROKER_LOCATION = "pae-EndpointAmtBrokerLocation";

    public static final String ATTR_PAE_WIDGET_POLLING = "pae-WidgetPolling";
    public static final String ATTR_MVDI_LOGOUT_SESSION_ON_HOST_SUSPEND = "pae-mVDILogoutSessionOnHostSuspend";
    public static final String ATTR_MVDI_CID_VALIDATION_ENABLED = "pae-mVDIOfflineCIDValidationEnabled";
    public static final String ATTR_PAE_CONSOLE_SESSION_TIMEOUT = "pae-ConsoleSessionTimeout";
    public static final String ATTR_PAE_API_SESSION_TIMEOUT = "pae-APISessionTimeout";

    public static final String ATTR_CERT_EXPIRE_WARNING = "pae-CertExpireWarning";

    public static final String ATTR_DISABLE_SG_CERT_DOWN_STATUS = "pae-DisableSGCertDownStatus";

    public static final String ATTR_CEIP_ENABLED = "pae-ceipEnabled";

    public static final String ATTR_CEIP_GEOGRAPHY = "pae-ceipGeography";

    public static final String ATTR_CEIP_VERTICAL = "pae-ceipVertical";

    public static final String ATTR_CEIP_COMPANY_SIZE = "pae-ceipCompanySize";

    public static final String ATTR_SYSLOG_ENABLED = "pae-eventSyslogEnabled";
    public static final String ATTR_SYSLOG_PATH = "pae-eventSyslogRemoteDirPath";
    public static final String ATTR_SYSLOG_USERNAME = "pae-eventSyslogUsername";
    public static final String ATTR_SYSLOG_PASSWORD = "pae-eventSyslogPassword";
    public static final String ATTR_SYSLOG_DOMAIN = "pae-eventSyslogDomain";
    public static final String ATTR_SYSLOG_NETWORK_ADDRESSES = "pae-eventSyslogNetworkAddresses";

    public static final String ATTR_ROLLING_REFIT_DISABLED = "pae-DisableSVIRollingRefit";

    public static final String ATTR_SSO_CREDENTIAL_CACHE_TIMEOUT = "pae-SSOCredentialCacheTimeout";
    public static final String ATTR_APP_SSO_CREDENTIAL_CACHE_TIMEOUT = "pae-ApplicationSSOCredentialCacheTimeout";

    public static final String ATTR_REPLICATION_STATUS_DATA_EXPIRY_IN_MINS = "pae-ReplicationStatusDataExpiryInMins";

    public static final String ATTR_PAE_NAME_VALUE_PAIR = "pae-NameValuePair";

    public static final String ATTR_ENABLE_SERVER_IN_DESKTOP_MODE = "pae-EnableServerInDesktopMode";

    public static final String ATTR_PAE_CLIENT_CONFIG = "pae-ClientConfig";

    public static final String ATTR_MIRAGE_SERVER_URL = "pae-MirageServerURL";

    public static final String ATTR_CLUSTER_NAME = "pae-ClusterName";

    /**
     * These attribute names are private and used only inside this class.
     */
    private static final String ATTR_SEND_DOMAIN_LIST = "pae-SendDomainList";

    private static final String ATTR_DEPLOYMENT_TYPE = "pae-DeploymentType";

    private static final String ATTR_DEPLOYMENT_FEATURE_MAP = "pae-DeploymentFeatureMap";

    private static final String ATTR_ENABLE_DB_SSL = "pae-enableDbSSL";
    private static final String ATTR_DB_FORCE_STRICT_ENCRYPT = "pae-DbForceStrictEncrypt";
    private static final String ATTR_DB_SERVER_CERTIFICATE_PATH = "pae-DbServerCertificatePath";

    private ADAMCommonConfigManager() {
    }

    public static final String COMMON_GLOBAL_RDN = "cn=common,ou=global,ou=properties";

    /**
     * This attribute is not part of serialize or deserialize. It is written only through
     * updateHaControlSupport.
     */
    public static final String ATTR_HACONTROL_SUPPORT = "pae-HaControl";

    /**
     * Fallbacks for both delay attributes come from DefaultCommonConfigValues.maxAuthDelay and
     * incrementalDelay.
     */
    private static final String ATTR_MAX_DELAY = "pae-MaxDelayForLogonFailure";
    private static final String ATTR_INCREMENTAL_DELAY = "pae-IncrementalDelayForLogonFailure";

    /**
     * Each constant is paired with the integer stored in pae-HaControl, so the numbers, not the
     * constant names or order, are the persisted form.
     */
    public enum HAControlSupport {
        DISABLED(-1),
        NOT_SET(0),
        SUPPORTED(1);

        private final int value;

        private HAControlSupport(int newValue) {
            value = newValue;
        }

        public Integer getValue() {
            return value;
        }

        /**
         * Does a linear search by stored number. A null argument or a number with no matching
         * constant gives NOT_SET rather than an exception. For example, get(1) gives SUPPORTED,
         * get(-1) gives DISABLED and get(7) gives NOT_SET. The comparison unboxes val only after
         * the null check, so it cannot throw.
         */
        public static HAControlSupport get(Integer val) {
            if (val != null) {
                for (HAControlSupport i : values()) {
                    if (i.value == val) {
                        return i;
                    }
                }
            }
            return NOT_SET;
        }
    }

    /**
     * Fallback values passed to the attribute readers in deserialize. The fields can be static
     * inside this inner class only because each one is a compile-time constant.
     */
    private class DefaultCommonConfigValues {
        public static final boolean confForceLogoffEnabled = true;
        public static final int confForceLogoffTimeout = 5; //in minutes
        /**
         * The text promises five minutes, which matches confForceLogoffTimeout above. Changing one
         * of them without the other makes the default message disagree with the default timeout.
         */
        public static final String confForceLogoffMessage = "Your desktop is scheduled for an important update and will shut down in 5 minutes. Please save any unsaved work now";
        public static final int confWidgetPolling = 0;
        public static final int confAdminConsoleSessionTimeout = 30;
        public static final int confAPISessionTimeout = 10;
        public static final int certExpireWarning = 30;
        public static final boolean disableSGCertDownStatus = false;
        /**
         * Both CEIP defaults are -1 and are turned into enum values by PhoneHomeOptinState.fromInt
         * and PhoneHomeCompanySize.fromInt in deserialize.
         */
        public static final int ceipEnabled = -1;
        public static final int ceipCompanySize = -1;
        public static final int replicationStatusDataExpiryInMins = 15;
        public static final int maxAuthDelay = 60000;
        public static final int incrementalDelay = 4000;
    }

    /**
     * Object class given for entries this manager creates or searches.
     */
    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-VDMProperties");
    }

    /**
     * Entries are placed under the global configuration base DN of the given context.
     */
    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getGlobalConfigurationBaseDN();
    }

    @Override
    protected String getEntityId(CommonConfiguration gc) {
        return gc.getCN();
    }

    /**
     * Reads every setting from the LDAP attributes in a fixed sequence. Where a default is passed,
     * that value is used as the fallback. The enum-like settings (repository type, CEIP values,
     * syslog mode) are mapped in place so that an unrecognised stored value becomes a NOT_SET or
     * NOT_SPECIFIED constant instead of failing the whole read.
     */
    @Override
    protected CommonConfiguration deserialize(Attributes attributes) throws ADAMServerException {
        String timeout = getAttribute(attributes, ATTR_PAE_MAX_SESSION_TIME);
        String userIdleTimeout = getAttribute(attributes, ATTR_PAE_USER_IDLE_TIMEOUT);
        String sessionTimeout = getAttribute(attributes, ATTR_PAE_SESSION_TIMEOUT);
        boolean bypassTunnel = getBoolAttr(attributes, ATTR_PAE_BYPASS_TUNNEL);
        boolean mvdiBypassTunnel = getBoolAttr(attributes, ATTR_PAE_MVDI_BYPASS_TUNNEL);
        boolean mvdiUseSSL = getBoolAttr(attributes, ATTR_PAE_MVDI_USE_SSL);
        boolean mvdiDisableSSO = getBoolAttr(attributes, ATTR_PAE_MVDI_DISABLE_SSO);
        String mvdiUpdateFrequency = getAttribute(attributes, ATTR_PAE_MVDI_UPDATE_FREQUENCY);
        // Unlike most string settings here, the message-security mode has a fallback ("OFF").
        String msgSecMode = getAttribute(attributes, ATTR_PAE_MSG_SEC_MODE, DEFAULT_PAE_MSG_SEC_MODE);
        String msgSecPublicKey = getAttribute(attributes, ATTR_PAE_MSG_SEC_PUBLIC_KEY);
        boolean mvdiUseCompression = getBoolAttr(attributes, ATTR_PAE_MVDI_USE_COMPRESSION);
        int maxTransfersESX = getIntAttr(attributes, ATTR_PAE_MAX_TRANSFERS_ESX,
                CommonConfiguration.DEFAULT_MVDI_MAX_TRANSFERS_ESX);
        int maxTransfersESXi = getIntAttr(attributes, ATTR_PAE_MAX_TRANSFERS_ESXI,
                CommonConfiguration.DEFAULT_MVDI_MAX_TRANSFERS_ESXI);
        String preLoginMessage = getAttribute(attributes, ATTR_PRELOGINMESSAGE);
        boolean showPreLoginMessage = getBoolAttr(attributes, ATTR_SHOWPRELOGINMESSAGE, false);
        String forcedLogoffMessage = getAttribute(attributes, ATTR_FORCED_LOGOFF_MESSAGE,
                DefaultCommonConfigValues.confForceLogoffMessage);
        boolean showForcedLogoffMessage = getBoolAttr(attributes, ATTR_SHOW_FORCED_LOGOFF_MESSAGE,
                DefaultCommonConfigValues.confForceLogoffEnabled);
        int forcedLogoffTimeout = getIntAttr(attributes, ATTR_FORCED_LOGOFF_TIMEOUT,
                DefaultCommonConfigValues.confForceLogoffTimeout);
        String brokerGUID = getAttribute(attributes, ATTR_BROKER_GUID);
        // The stored cipher is accepted only if it is one of the three AES names. Anything else
        // becomes "AES-128", so callers never see an unsupported cipher name.
        String newOVDIKeyCipher = validateRequestedCipher(getAttribute(attributes, ATTR_NEW_OVDI_KEY_CIPHER));
        boolean publishWithCompression = getBoolAttr(attributes, ATTR_PUBLISH_PACKAGE_USE_COMPRESSION);
        long publishSplitLimit = getLongAttr(attributes, ATTR_PUBLISH_PACKAGE_SPLIT_LIMIT);
        CommonConfiguration.ImageRepositoryInfo repoInfo = new CommonConfiguration.ImageRepositoryInfo();
        repoInfo.id = getAttribute(attributes, ATTR_IMAGE_REPO_ID);
        // A missing repository type defaults to NOT_SPECIFIED's integer.
        int repoTypeVal = getIntAttr(attributes, ATTR_IMAGE_REPO_TYPE,
                CommonConfiguration.ImageRepoType.NOT_SPECIFIED.toInt());
        // Each integer is compared against each constant's toInt(). Any number that matches
        // neither LOCAL nor NETWORK, including one written by a newer schema, falls through to
        // NOT_SPECIFIED.
        if (repoTypeVal == CommonConfiguration.ImageRepoType.LOCAL.toInt()) {
            repoInfo.type = CommonConfiguration.ImageRepoType.LOCAL;
        } else if (repoTypeVal == CommonConfiguration.ImageRepoType.NETWORK.toInt()) {
            repoInfo.type = CommonConfiguration.ImageRepoType.NETWORK;
        } else {
            repoInfo.type = CommonConfiguration.ImageRepoType.NOT_SPECIFIED;
        }
        repoInfo.path = getAttribute(attributes, ATTR_IMAGE_REPO_PATH);
        repoInfo.userDomain = getAttribute(attributes, ATTR_IMAGE_REPO_USER_DOMAIN);
        repoInfo.userName = getAttribute(attributes, ATTR_IMAGE_REPO_USER_NAME);
        repoInfo.userPassword = getAttribute(attributes, ATTR_IMAGE_REPO_PASSWORD);
        List<String> brokerURLs = getListAttr(attributes, ATTR_ENDPOINT_CVP_BROKER_LOCATION);
        List<String> amtURLs = getListAttr(attributes, ATTR_ENDPOINT_AMT_BROKER_LOCATION);
        int widgetPolling = getIntAttr(attributes, ATTR_PAE_WIDGET_POLLING,
                DefaultCommonConfigValues.confWidgetPolling);
        boolean logoutSessionOnHostSuspend = getBoolAttr(attributes, ATTR_MVDI_LOGOUT_SESSION_ON_HOST_SUSPEND, true);
        boolean mvdiCIDValidationEnabled = getBoolAttr(attributes, ATTR_MVDI_CID_VALIDATION_ENABLED, true);
        int adminConsoleSessionTimeout = getIntAttr(attributes, ATTR_PAE_CONSOLE_SESSION_TIMEOUT,
                DefaultCommonConfigValues.confAdminConsoleSessionTimeout);
        int apiSessionTimeout = getIntAttr(attributes, ATTR_PAE_API_SESSION_TIMEOUT,
                DefaultCommonConfigValues.confAPISessionTimeout);
        String backupProtection = getAttribute(attributes, ATTR_PAE_BACKUPPROTECTION);
        int certExpireWarning = getIntAttr(attributes, ATTR_CERT_EXPIRE_WARNING,
                DefaultCommonConfigValues.certExpireWarning);
        boolean disableSGCertDownStatus = getBoolAttr(attributes, ATTR_DISABLE_SG_CERT_DOWN_STATUS,
                DefaultCommonConfigValues.disableSGCertDownStatus);
        CommonConfiguration.PhoneHomeInfo phoneHomeInfo = new CommonConfiguration.PhoneHomeInfo();
        int phoneHomeEnabled = getIntAttr(attributes, ATTR_CEIP_ENABLED,
                DefaultCommonConfigValues.ceipEnabled);
        // The opt-in state is stored as an integer and mapped by fromInt. A missing attribute
        // feeds -1 from DefaultCommonConfigValues into it.
        phoneHomeInfo.optInState = CommonConfiguration.PhoneHomeOptinState.fromInt(phoneHomeEnabled);
        String phoneHomeGeoLocation = getAttribute(attributes, ATTR_CEIP_GEOGRAPHY);
        CommonConfiguration.PhoneHomeGeolocation geoLocation = null;
        // The geography is stored as an enum constant name. An empty or absent value means NOT_SET
        // without any parse attempt.
        if (StringUtils.isEmpty(phoneHomeGeoLocation)) {
            geoLocation = CommonConfiguration.PhoneHomeGeolocation.NOT_SET;
        } else {
            // Enum.valueOf is case-sensitive and needs an exact constant name. A mismatch throws
            // IllegalArgumentException, which is logged here, and geoLocation then stays null.
            try {
                geoLocation = CommonConfiguration.PhoneHomeGeolocation.valueOf(phoneHomeGeoLocation);
            } catch (Exception e) {
                log.error("Unrecognized Phone Home Geolocation string from ADAM: " + phoneHomeGeoLocation
                        + ".  Returning default value: " + CommonConfiguration.PhoneHomeGeolocation.NOT_SET.name());
            }
            // This catches the failed-parse case above, so the field is always a non-null
            // constant.
            if (geoLocation == null) {
                geoLocation = CommonConfiguration.PhoneHomeGeolocation.NOT_SET;
            }
        }
        phoneHomeInfo.geoLocation = geoLocation;
        String phoneHomeVertical = getAttribute(attributes, ATTR_CEIP_VERTICAL);
        CommonConfiguration.PhoneHomeVertical vertical = null;
        // Same handling as the geography: an empty value gives NOT_SET, an unknown name is logged
        // and then becomes NOT_SET.
        if (StringUtils.isEmpty(phoneHomeVertical)) {
            vertical = CommonConfiguration.PhoneHomeVertical.NOT_SET;
        } else {
            try {
                vertical = CommonConfiguration.PhoneHomeVertical.valueOf(phoneHomeVertical);
            } catch (Exception e) {
                log.error("Unrecognized Phone Home Vertical string from ADAM: " + phoneHomeVertical
                        + ".  Returning default value: " + CommonConfiguration.PhoneHomeVertical.NOT_SET.name());
            }
            if (vertical == null) {
                vertical = CommonConfiguration.PhoneHomeVertical.NOT_SET;
            }
        }
        phoneHomeInfo.vertical = vertical;
        int phoneHomeCompanySize = getIntAttr(attributes, ATTR_CEIP_COMPANY_SIZE,
                DefaultCommonConfigValues.ceipCompanySize);
        // Company size is read as an integer, because serialize writes it as the decimal string of
        // toInt(), not as a name.
        CommonConfiguration.PhoneHomeCompanySize companySize = CommonConfiguration.PhoneHomeCompanySize.fromInt(phoneHomeCompanySize);
        phoneHomeInfo.companySize = companySize;
        // When the attribute is missing, the syslog mode falls back to the
        // FileEnabledMode.ON_ERROR mode number.
        int eventSyslogEnabledInt = getIntAttr(attributes, ATTR_SYSLOG_ENABLED, CommonConfiguration.FileEnabledMode.ON_ERROR.mode());
        String eventSyslogPath = getAttribute(attributes, ATTR_SYSLOG_PATH);
        String eventSyslogUsername = getAttribute(attributes, ATTR_SYSLOG_USERNAME);
        String eventSyslogDomain = getAttribute(attributes, ATTR_SYSLOG_DOMAIN);
        String syslogPassword = getAttribute(attributes, ATTR_SYSLOG_PASSWORD);
        // The password is stored as a cipher string and wrapped without decrypting here. A missing
        // attribute gives DestroyableString.empty(), so the syslog info never holds a null
        // password from this path.
        DestroyableString eventSyslogPassword = syslogPassword == null ? DestroyableString.empty() : DestroyableString.fromCipherString(syslogPassword, true);
        List<String> eventSyslogNetworkAddresses = getListAttr(attributes, ATTR_SYSLOG_NETWORK_ADDRESSES);
        // The syslog values are grouped into one object here. serialize later takes them back
        // apart through its getters and toLdap().
        CommonConfiguration.EventSyslogConfigurationInfo syslogConfigurationInfo = new CommonConfiguration.EventSyslogConfigurationInfo(eventSyslogEnabledInt, eventSyslogPath, eventSyslogUsername, eventSyslogPassword, eventSyslogDomain, eventSyslogNetworkAddresses);
        boolean rollingRefitDisabled = getBoolAttr(attributes, ATTR_ROLLING_REFIT_DISABLED, false);
        int ssoCredentialCacheTimeout = getIntAttr(attributes, ATTR_SSO_CREDENTIAL_CACHE_TIMEOUT);
        int appSsoCredentialCacheTimeout = getIntAttr(attributes, ATTR_APP_SSO_CREDENTIAL_CACHE_TIMEOUT);
        List<String> nvpList = getListAttr(attributes, ATTR_PAE_NAME_VALUE_PAIR);
        boolean enableServerInDesktopMode = getBoolAttr(attributes, ATTR_ENABLE_SERVER_IN_DESKTOP_MODE, false);
        String mirageServerURL = getAttribute(attributes, ATTR_MIRAGE_SERVER_URL);
        int replicationStatusDataExpiryInMins = getIntAttr(attributes, ATTR_REPLICATION_STATUS_DATA_EXPIRY_IN_MINS,
                DefaultCommonConfigValues.replicationStatusDataExpiryInMins);
        boolean sendDomainList = getBoolAttr(attributes, ATTR_SEND_DOMAIN_LIST, false);
        String deploymentType = getAttribute(attributes, ATTR_DEPLOYMENT_TYPE);
        Map<String, String> clientConfig = getNvpAttr(attributes, ATTR_PAE_CLIENT_CONFIG);
        String clusterName = getAttribute(attributes, ATTR_CLUSTER_NAME);
        Map<String, String> deploymentFeatureMap = getNvpAttr(attributes, ATTR_DEPLOYMENT_FEATURE_MAP);
        boolean enableDbSsl = getBoolAttr(attributes, ATTR_ENABLE_DB_SSL, false);
        int maxAuthDelay = getIntAttr(attributes, ATTR_MAX_DELAY, DefaultCommonConfigValues.maxAuthDelay);
        int incrementalDelay = getIntAttr(attributes, ATTR_INCREMENTAL_DELAY, DefaultCommonConfigValues.incrementalDelay);
        boolean dbForceStrictEncrypt = getBoolAttr(attributes, ATTR_DB_FORCE_STRICT_ENCRYPT, false);
        String dbServerCertificatePath = getAttribute(attributes, ATTR_DB_SERVER_CERTIFICATE_PATH);
        // The constructor is positional, with many adjacent boolean, int and String parameters.
        // Swapping two arguments of the same type still compiles, so the order here must be kept
        // in step with CommonConfiguration's constructor by hand.
        return new CommonConfiguration(timeout, userIdleTimeout, sessionTimeout, bypassTunnel, mvdiBypassTunnel,
                mvdiUseSSL, mvdiDisableSSO, preLoginMessage, showPreLoginMessage, mvdiUpdateFrequency,
                showForcedLogoffMessage, forcedLogoffTimeout, forcedLogoffMessage, msgSecMode, msgSecPublicKey,
                mvdiUseCompression, maxTransfersESX, maxTransfersESXi, brokerGUID, newOVDIKeyCipher, repoInfo,
                publishWithCompression, publishSplitLimit, brokerURLs, amtURLs, widgetPolling,
                logoutSessionOnHostSuspend, mvdiCIDValidationEnabled, adminConsoleSessionTimeout, apiSessionTimeout,
                backupProtection, certExpireWarning, disableSGCertDownStatus, phoneHomeInfo, syslogConfigurationInfo,
                rollingRefitDisabled, ssoCredentialCacheTimeout, appSsoCredentialCacheTimeout, nvpList,
                enableServerInDesktopMode, mirageServerURL, replicationStatusDataExpiryInMins, sendDomainList,
                clientConfig, clusterName, deploymentType, deploymentFeatureMap, enableDbSsl,
                maxAuthDelay, incrementalDelay, dbForceStrictEncrypt, dbServerCertificatePath);
    }

    @Override
    protected Attributes serialize(CommonConfiguration gc) {
        // The true argument makes attribute ids case-insensitive within this set, so names
        // differing only in case refer to the same attribute.
        Attributes attributes = new BasicAttributes(true);
        // Each setting is added under the same attribute name deserialize reads. A setting added
        // here needs a matching read in deserialize to survive a round trip.
        addAttribute(attributes, ATTR_PAE_MAX_SESSION_TIME, gc.getMaxSessionTime());
        addAttribute(attributes, ATTR_PAE_USER_IDLE_TIMEOUT, gc.getUserIdleTimeout());
        addAttribute(attributes, ATTR_PAE_SESSION_TIMEOUT, gc.getSessionTimeout());
        addAttribute(attributes, ATTR_PAE_BYPASS_TUNNEL, gc.allowBypassTunnel());
        addAttribute(attributes, ATTR_PAE_MVDI_BYPASS_TUNNEL, gc.allowMvdiBypassTunnel());
        addAttribute(attributes, ATTR_PAE_MVDI_USE_SSL, gc.allowMvdiUseSSL());
        addAttribute(attributes, ATTR_PAE_MVDI_DISABLE_SSO, gc.disableMvdiSSO());
        addAttribute(attributes, ATTR_PRELOGINMESSAGE, gc.getPreLoginMessage());
        addAttribute(attributes, ATTR_SHOWPRELOGINMESSAGE, gc.isShowPreLoginMessage());
        addAttribute(attributes, ATTR_FORCED_LOGOFF_MESSAGE, gc.getForcedLogoffMessage());
        addAttribute(attributes, ATTR_FORCED_LOGOFF_TIMEOUT, gc.getForcedLogoffTimeout());
        addAttribute(attributes, ATTR_SHOW_FORCED_LOGOFF_MESSAGE, gc.isShowForcedLogoffMessage());
        addAttribute(attributes, ATTR_SHOWPRELOGINMESSAGE, gc.isShowPreLoginMessage());
        addAttribute(attributes, ATTR_PAE_MSG_SEC_MODE, gc.getMsgSecMode());
        addAttribute(attributes, ATTR_PAE_MVDI_USE_COMPRESSION, gc.useMvdiCompression());
        addAttribute(attributes, ATTR_PAE_MAX_TRANSFERS_ESX, gc.getMaxTransfersForESX());
        addAttribute(attributes, ATTR_PAE_MAX_TRANSFERS_ESXI, gc.getMaxTransfersForESXi());
        addAttribute(attributes, ATTR_IMAGE_REPO_ID, gc.getImageRepositoryID());
        // The repository type is written as the enum's ordinal(), while deserialize compares the
        // stored number with toInt().
        addAttribute(attributes, ATTR_IMAGE_REPO_TYPE, gc.getImageRepositoryType().ordinal());
        addAttribute(attributes, ATTR_IMAGE_REPO_PATH, gc.getImageRepositoryPath());
        addAttribute(attributes, ATTR_IMAGE_REPO_USER_DOMAIN, gc.getImageRepositoryUserDomain());
        addAttribute(attributes, ATTR_IMAGE_REPO_USER_NAME, gc.getImageRepositoryUserName());
        addAttribute(attributes, ATTR_PUBLISH_PACKAGE_SPLIT_LIMIT, gc.getPublishPkgSplitLimit());
        // The image repository password is written as returned by the getter. The syslog password
        // below is explicitly converted to its cipher string first.
        addAttribute(attributes, ATTR_IMAGE_REPO_PASSWORD, gc.getImageRepositoryPassword());
        addAttribute(attributes, ATTR_ENDPOINT_CVP_BROKER_LOCATION, gc.getBrokerURLs());
        addAttribute(attributes, ATTR_ENDPOINT_AMT_BROKER_LOCATION, gc.getAmtURLs());
        addAttribute(attributes, ATTR_PAE_WIDGET_POLLING, gc.getWidgetPolling());
        addAttribute(attributes, ATTR_MVDI_LOGOUT_SESSION_ON_HOST_SUSPEND, gc.getMvdiLogoutSessionOnHostSuspend());
        addAttribute(attributes, ATTR_MVDI_CID_VALIDATION_ENABLED, gc.getMvdiCIDValidationEnabled());
        addAttribute(attributes, ATTR_PAE_CONSOLE_SESSION_TIMEOUT, gc.getAdminConsoleSessionTimeout());
        addAttribute(attributes, ATTR_PAE_API_SESSION_TIMEOUT, gc.getAPISessionTimeout());
        addAttribute(attributes, ATTR_SSO_CREDENTIAL_CACHE_TIMEOUT, gc.getSsoCredentialCacheTimeout());
        addAttribute(attributes, ATTR_APP_SSO_CREDENTIAL_CACHE_TIMEOUT, gc.getAppSsoCredentialCacheTimeout());
        addAttribute(attributes, ATTR_PAE_BACKUPPROTECTION, gc.getBackupProtection());
        addAttribute(attributes, ATTR_ROLLING_REFIT_DISABLED, gc.getRollingRefitDisabled());

        // An opt-in state that is null or NOT_SET is not written at all. The attribute is simply
        // left out, not written as a value.
        PhoneHomeOptinState optInState = gc.getPhoneHomeOptInState();
        if (optInState != null && optInState != PhoneHomeOptinState.NOT_SET) {
            addAttribute(attributes, ATTR_CEIP_ENABLED, optInState.toInt());
        }

        // A null geography skips the attribute. NOT_SET is passed to addAttribute with a null
        // value instead of its name, and deserialize reads an empty value back as NOT_SET.
        PhoneHomeGeolocation geoLocation = gc.getPhoneHomeGeolocation();
        if (geoLocation != null) {
            String name = null;
            if (geoLocation != PhoneHomeGeolocation.NOT_SET) {
                name = geoLocation.name();
            }
            addAttribute(attributes, ATTR_CEIP_GEOGRAPHY, name);
        }

        // Handled the same way as the geography: the constant name is written, or a null value for
        // NOT_SET.
        PhoneHomeVertical vertical = gc.getPhoneHomeVertical();
        if (vertical != null) {
            String name = null;
            if (vertical != PhoneHomeVertical.NOT_SET) {
                name = vertical.name();
            }
            addAttribute(attributes, ATTR_CEIP_VERTICAL, name);
        }

        // Company size is written as the decimal string of toInt(), matching the integer read in
        // deserialize. NOT_SET becomes a null value.
        PhoneHomeCompanySize companySize = gc.getPhoneHomeCompanySize();
        if (companySize != null) {
            String name = null;
            if (companySize != PhoneHomeCompanySize.NOT_SET) {
                name = String.valueOf(companySize.toInt());
            }
            addAttribute(attributes, ATTR_CEIP_COMPANY_SIZE, name);
        }

        // getEventSyslogConfigurationInfo() is dereferenced without a null check, so the
        // configuration must always carry a syslog object. deserialize always supplies one.
        EventSyslogConfigurationInfo syslogConfig = gc.getEventSyslogConfigurationInfo();
        // The mode is written through toLdap(), and deserialize reads it back as an integer.
        addAttribute(attributes, ATTR_SYSLOG_ENABLED, syslogConfig.toLdap());
        addAttribute(attributes, ATTR_SYSLOG_PATH, syslogConfig.getPath());
        addAttribute(attributes, ATTR_SYSLOG_USERNAME, syslogConfig.getUsername());
        addAttribute(attributes, ATTR_SYSLOG_DOMAIN, syslogConfig.getDomain());
        // Only the cipher string is stored, never the plain password. A null password is passed as
        // a null value.
        DestroyableString password = syslogConfig.getPassword();
        addAttribute(attributes, ATTR_SYSLOG_PASSWORD, password != null ? password.getCipherString() : null);
        addAttribute(attributes, ATTR_SYSLOG_NETWORK_ADDRESSES, syslogConfig.getNetworkAddresses());

        addAttribute(attributes, ATTR_ENABLE_SERVER_IN_DESKTOP_MODE, gc.isEnableServerInDesktopMode());
        addAttribute(attributes, ATTR_SEND_DOMAIN_LIST, gc.isSendDomainList());
        addAttribute(attributes, ATTR_PAE_CLIENT_CONFIG, gc.getClientConfig());
        addAttribute(attributes, ATTR_DEPLOYMENT_TYPE, gc.getDeploymentType());
        addAttribute(attributes, ATTR_MIRAGE_SERVER_URL, gc.getMirageServerURL());
        addAttribute(attributes, ATTR_MAX_DELAY, gc.getMaxDelayForLogonFailure());
        addAttribute(attributes, ATTR_INCREMENTAL_DELAY, gc.getIncrementalDelay());

        return attributes;
    }

    /**
     * Writes only pae-HaControl on the entry identified as "Common", storing the constant's number
     * as text. For example, SUPPORTED is stored as "1" and DISABLED as "-1". It returns true
     * whenever replace returns normally; a failure comes out as ADAMServerException instead of
     * false.
     */
    public boolean updateHaControlSupport(VDIContext ctx, HAControlSupport haJmsSupport) throws ADAMServerException {
        replace(ctx, "Common", ATTR_HACONTROL_SUPPORT, haJmsSupport.getValue().toString());
        return true;
    }

    /**
     * Lazily creates the shared manager. The nested class can call the private constructor.
     */
    public static class Factory {
        /**
         * volatile makes a fully constructed instance visible to threads that pass the
         * unsynchronised null check.
         */
        private static volatile ADAMCommonConfigManager instance = null;

        /**
         * Double-checked locking: the outer check avoids taking the lock once the instance exists.
         * The inner check, under a lock on ADAMCommonConfigManager.class, stops two threads that
         * both saw null from each creating an instance.
         */
        public static ADAMCommonConfigManager getInstance() {
            if (instance == null) {
                synchronized (ADAMCommonConfigManager.class) {
                    if (instance == null) {
                        instance = new ADAMCommonConfigManager();
                    }
                }
            }

            return instance;
        }
    }

    /**
     * Returns the input unchanged when Utility.compare reports it equal to "AES-128", "AES-192" or
     * "AES-256". Any other input gives "AES-128". For example, a stored "AES-256" is kept, while
     * "DES" becomes "AES-128".
     */
    private String validateRequestedCipher(String cipher) {
        if (0 == Utility.compare(cipher, "AES-128", false)
                || 0 == Utility.compare(cipher, "AES-192", false)
                || 0 == Utility.compare(cipher, "AES-256", false)) {
            return cipher;
        } else {
            return "AES-128";
        }
    }
}
