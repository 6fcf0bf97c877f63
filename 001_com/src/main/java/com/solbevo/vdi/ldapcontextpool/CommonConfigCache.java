package com.solbevo.vdi.ldapcontextpool;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.util.StringUtils;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 *
 * global properties dn ou=global,ou=properties
 */
public class CommonConfigCache implements IReconfigureNotification {
   /**
    * LOG
    */
   private static final Logger LOG = Logger.getLogger(CommonConfigCache.class);

   /**
    * pae-NameValuePair.
    */
   public static final String ATTR_NVP = "pae-NameValuePair";
   /**
    * pae-EnforceE2EEncryption.
    */
   public static final String ATTR_EnforceE2EEncryption = "pae-EnforceE2EEncryption";
   /**
    * pae-DisallowObjectMessageReplies.
    */
   public static final String ATTR_DisallowObjectMessageReplies = "pae-DisallowObjectMessageReplies";
   /**
    * pae-CertAuthMappingControl.
    */
   private static final String CERT_AUTH_MAPPING_CONTROL = "pae-CertAuthMappingControl";
   /**
    * pae-SAMLKeySharingEnabled
    */
   private static final String SAML_KEY_SHARING_ENABLED = "pae-SAMLKeySharingEnabled";
   /**
    * pae-HealthCheckControl
    */
   private static final String HEALTH_CHECK_CONTROL = "pae-HealthCheckControl";
   /**
    * pae-HelpdeskAppPrivacy
    */
   private static final String HELPDESK_APP_PRIVACY = "pae-HelpdeskAppPrivacy";
   /**
    * pae-SharedAcsUrl
    */
   private static final String SHARED_ACS_URL = "pae-SharedAcsUrl";
   /**
    * pae-SharedEntityId
    */
   private static final String SHARED_ENTITY_ID = "pae-SharedEntityId";
   /**
    * pae-EntraSSOResourceUri
    */
   private static final String ENTRA_SSO_RESOURCE_URI = "pae-EntraSSOResourceUri";
   /**
    * pae-GUID
    */
   private static final String CLUSTER_GUID = "pae-GUID";

   /**
    * Gets DN in lowercase of common global properties
    *
    * @return Returns DN (relative-dn,dn) in lowercase of common global properties
    *         entry
    */
   public static String getDnCommonGlobalProperties() {
      // The DN comes back lowercased. onReconfigure still compares it case-insensitively against
      // the notification target.
      return LdapPartitionUtil.getInstance().getCommonGlobalDNWithDcInLowercase(false);
   }

   /**
    * static synchronization
    */
   private static volatile boolean isLDAPNotifyRegistered = false;
   /**
    * pae-EnforceE2EEncryption - true/false
    */
   private boolean enforceE2EEncryption;
   /**
    * pae-DisallowObjectMessageReplies - true/false
    */
   private boolean disallowObjectMessageReplies;
   /**
    * pae-CertAuthMappingControl
    */
   private int certAuthMappingControl;

   /**
    * pae-SamlUseInternalName - true/false
    */

   private boolean samlUseInternalName;

   /**
    * pae-SAMLKeySharingEnabled - bit mask
    */

   private int samlKeySharingEnabled;
   /**
    * pae-SharedAcsUrl, string
    */

   private String sharedAcsUrl;
   /**
    * pae-SharedEntityId, string
    */

   private String sharedEntityId;

   /**
    * HealthCheckControl, 0: health check disabled, 1: allow cycling, 2: quarantine
    * vm, 3: health check enabled
    */
   private int healthCheckControl = 3;
   /**
    * HelpdeskAppPrivacy, 0: show all app names to helpdesk, 1: hide app names
    **/
   private int helpdeskAppPrivacy;
   /**
    * EntraSSOResourceUri
    */
   private String entraSSOResourceUri = DEFAULT_ENTRA_SSO_RESOURCE_URI;
   /**
    * CSCluster Unique GUID
    */
   private String clusterGUID;
   /**
    *
    * @return CSCluster GUID in String Format
    */
   public String getClusterGUID() {
      return this.clusterGUID;
   }

   /**
    * holder of pae-nvp entries - use nvpLists
    */
   private Map<String, String> nvpLists;

   /**
    * nvp key for retry on protocol err count.
    */
   private static final String NVP_CS_RETRY_ON_PROTOCOL_ERR_BUSY = "cs-retryOnProtocolErrBusy";

   /**
    * nvp key for enable/disable including pending session for entitled desktop
    */
   private static final String NVP_CS_INCLUDE_PENDING_SESSION = "cs-includePendingSession";
   /**
    * nvp key for syslog mtu size.
    */
   private static final String NVP_CS_SYSLOG_MTU_SIZE = "cs-syslogMtuSize";

   /**
    * pae-SamlUseInternalName - true/false
    */
   private static final String ATTR_SAML_USE_INTERNAL_NAME = "pae-SamlUseInternalName";

   /**
    * Indicates whether split brain check is enabled (True: enabled, False:
    * disabled).
    **/
   private static final String NVP_CS_SPLIT_BRAIN_CHECK_ENABLED = "cs-splitBrainCheckEnabled";

   // This flag shall indicate if ADAM should have logic to support JWT feature.
   private static final String NVP_CS_JWTAUTH_FEATURE_ATTRIBUTE = "cs-jwtAuthFeatureEnabled";

   // This flag shall indicate if AAU feature is enabled.
   private static final String AAU_ENABLED = "cs-AAUEnabled";

   // This flag shall indicate if MultiAAU feature is enabled.
   private static final String MULTI_AAU_ENABLED = "cs-MultiAAUEnabled";

   /**
    * Besides acting as a feature flag, this key is stripped from getFeaturesEnabledByKillSwitch
    * when its value is not true.
    */
   private static final String HORIZON_DELEGATE_ENABLED = "cs-horizonDelegateEnabled";

   private static final String DISPLAY_ALL_AVM_APP_SHORTCUTS = "cs-displayAllAvmAppShortcuts";

   // nvp keys for persistent disk.
   private static final String PERSISTENT_DISK_ENABLED = "cs-PDEnabled";

   private static final String DISABLE_RDS_HOST_FOR_MAINTENANCE_FEATURE_ENABLED = "cs-disableRdsHostForMaintenanceFeatureEnabled";

   private static final String AUTO_RECOVERY_DISABLED = "cs-autorecoverydisabled";

   private static final String ENHANCED_LOGOFF_HANDLING_DISABLED = "cs-enhancedLogoffHandlingDisabled";

   /**
    * Read by isCsrGenerationDisallowed; defaults to false, so CSR generation is allowed unless the
    * NVP sets it.
    */
   private static final String NVP_CS_DISALLOW_CSR = "cs-disallowcsr";
   /**
    * The value is in milliseconds and is raised to at least MIN_NETWORK_LABEL_UPDATE_INTERVAL when
    * read.
    */
   private static final String NETWORK_LABEL_UPDATE_INTERVAL = "cs-networklabelsynchinterval";

   // nvp key for max days to update license
   private static final String NVP_MAX_DAYS_TO_UPDATE_LICENSE = "cs-maxDaysToUpdateLicense";

   // nvp key for provider cache refresh interval (mins)
   private static final String NVP_PROVIDER_CACHE_REFRESH_INTERVAL = "cs-providerCacheRefreshIntervalMins";
   // nvp key for supported provider types mask
   private static final String NVP_CS_SUPPORTED_PROVIDER_TYPES = "cs-supportedProviderTypes";

   /**
    * The default mask has only bit 0 set. It is also used in place of any negative mask.
    */
   private static final int DEFAULT_SUPPORTED_PROVIDER_TYPES = 1;

   /** Default provider cache refresh interval in minutes. */
   private static final long DEFAULT_PROVIDER_CACHE_REFRESH_INTERVAL_MINS = 5;

   /**
    * 60 * 60 * 1000 = 3,600,000 ms, one hour.
    */
   private static final long DEFAULT_NETWORK_LABEL_UPDATE_INTERVAL = 60 * 60 * 1000; // in milliseconds

   /**
    * 10 * 60 * 1000 = 600,000 ms. Any smaller configured interval is raised to this.
    */
   private static final long MIN_NETWORK_LABEL_UPDATE_INTERVAL = 10 * 60 * 1000; // in milliseconds

   // Defines the time interval for which csadchecker search should be performed
   // for all the ADGroups configured.
   private static final String CS_AD_COMPUTER_UPDATE_INTERVAL_MINS = "cs-ad-computer-update-interval-mins";

   /**
    * Four hours is 240 minutes, or 14,400,000 ms after conversion in
    * getCsAdComputerUpdateIntervalMillis.
    */
   private static final long DEFAULT_CS_AD_COMPUTER_UPDATE_INTERVAL_MINS = TimeUnit.HOURS.toMinutes(4);

   // Minimum time interval for which csadchecker search should performed is 15
   // mins.
   private static final long MIN_CS_AD_COMPUTER_UPDATE_INTERVAL_MINS = 15;

   // This flag shall indicate if ADAM should enable helper-VM orphan replacement
   private static final String ORPHAN_REPLACEMENT_ENABLED = "cs-enableorphanreplacement";

   // EntraSSO Resource Uri
   public static final String DEFAULT_ENTRA_SSO_RESOURCE_URI = "ms-device-service://solbevo.com/7ca77652-da87-4868-b1f2-1e858d1653f1";

   /**
    * Lazy Initializer
    */
   private static class LazyInit {
      /**
       * Singleton instance
       */
      private static final CommonConfigCache instance = new CommonConfigCache();
   }

   /**
    * private constructor
    */
   private CommonConfigCache() {
      // The constructor reads LDAP, so the first getInstance or initialize call performs a
      // blocking directory read. If that read fails, every field keeps its initial value and
      // nvpLists stays null.
      fetchGlobalProperties();
   }

   public static void initialize() {
      // The flag keeps repeated initialize calls from registering the same instance for
      // notifications more than once.
      if (!isLDAPNotifyRegistered) {
         LOG.debug("Registering for LDAP notifications to update CommonConfigCache");
         // Touching LazyInit here creates the singleton, and its first LDAP read, if getInstance
         // has not already done so.
         TomcatWorkItem.AddClient(LazyInit.instance);
         isLDAPNotifyRegistered = true;
      }
   }

   public static CommonConfigCache getInstance() {
      // The holder class gives lazy, single creation through the JVM's class-initialisation
      // guarantee, without explicit locking.
      return LazyInit.instance;
   }

   @Override
   public void onReconfigure(final String eventName, final PropertyBag parameters) {
      // A missing Category becomes the empty string, which fails the check below, so such events
      // are ignored.
      final String category = parameters.get("Category", StringUtils.EMPTY);

      if (!"Properties".equalsIgnoreCase(category)) {
         return;
      }

      final String targetDn = Util.normaliseDN(parameters.get("Target", StringUtils.EMPTY));

      // Only a change to the common global properties entry causes a re-read. Changes to other
      // property entries are ignored.
      if (getDnCommonGlobalProperties().equalsIgnoreCase(targetDn)) {
         fetchGlobalProperties();
      }
   }

   /**
    *
    * @return the cert auth mapping control
    */
   public int getCertAuthMappingControl() {
      return certAuthMappingControl;
   }

   /**
    * Fetch the global Properties from LDAP.
    */
   private void fetchGlobalProperties() {
      // If the LDAP read throws, no field is touched and the previous values stay in effect. If
      // parsing fails partway, the fields assigned before the failure are already updated.
      try {
         final Attributes attrsConfig = getLocalDBAttributes("cn=common,ou=global,ou=properties",
               new String[] { ATTR_NVP, ATTR_EnforceE2EEncryption, ATTR_DisallowObjectMessageReplies,
                     CERT_AUTH_MAPPING_CONTROL, ATTR_SAML_USE_INTERNAL_NAME, SAML_KEY_SHARING_ENABLED,
                     HEALTH_CHECK_CONTROL, HELPDESK_APP_PRIVACY, SHARED_ACS_URL, SHARED_ENTITY_ID,
                     ENTRA_SSO_RESOURCE_URI, CLUSTER_GUID });

         // Parse the NameValuePairs and store them in the nvpList Map
         nvpLists = Util.processNameValuePairAttr(attrsConfig, "cn=common,ou=global,ou=properties", ATTR_NVP, true);

         // Parse and store other attributes
         enforceE2EEncryption = Util.parseBooleanAttr(attrsConfig, null, ATTR_EnforceE2EEncryption, false, false);
         disallowObjectMessageReplies = Util.parseBooleanAttr(attrsConfig, null, ATTR_DisallowObjectMessageReplies,
               false, false);
         certAuthMappingControl = Util.parseIntAttr(attrsConfig, CERT_AUTH_MAPPING_CONTROL, 0);
         samlUseInternalName = Util.parseBooleanAttr(attrsConfig, null, ATTR_SAML_USE_INTERNAL_NAME, false, false);
         samlKeySharingEnabled = Util.parseIntAttr(attrsConfig, SAML_KEY_SHARING_ENABLED, 0);
         sharedAcsUrl = Util.parseStringAttr(attrsConfig, SHARED_ACS_URL, "");
         sharedEntityId = Util.parseStringAttr(attrsConfig, SHARED_ENTITY_ID, "");
         // When the attribute is absent, the default is 3, which the field comment lists as
         // "health check enabled". The other integer attributes default to 0.
         healthCheckControl = Util.parseIntAttr(attrsConfig, HEALTH_CHECK_CONTROL, 3);
         helpdeskAppPrivacy = Util.parseIntAttr(attrsConfig, HELPDESK_APP_PRIVACY, 0);
         // An absent attribute falls back to the built-in URI, matching the field initialiser, so
         // the getter never returns a value that was merely unset.
         entraSSOResourceUri = Util.parseStringAttr(attrsConfig, ENTRA_SSO_RESOURCE_URI,
               DEFAULT_ENTRA_SSO_RESOURCE_URI);
         clusterGUID = Util.parseStringAttr(attrsConfig, CLUSTER_GUID, "");
      } catch (final Exception e) {
         LOG.warn("Problem reading/updating common configuration.", e);
      }
   }

   /**
    * Stop listening to LDAP notifications for local DB changes. This is to be
    * called during server shutdown.
    */
   public static void stop() {
      // The flag guards against a getInstance call here creating the singleton, and its LDAP read,
      // during shutdown when initialize was never run.
      if (isLDAPNotifyRegistered) {
         LOG.debug("Stopping listener for CommonConfigCache");
         TomcatWorkItem.RemoveClient(getInstance());
         isLDAPNotifyRegistered = false;
      } else {
         LOG.debug("CommonConfigCache not initialized to stop().");
      }
   }

   /**
    *
    * @return number of retry on protocol err.
    */
   public int retryOnProtocolErrBusyCount() {
      // The default of 10 applies when the NVP is absent from the global entry.
      return Util.getIntNVP(nvpLists, NVP_CS_RETRY_ON_PROTOCOL_ERR_BUSY, 10);
   }

   /**
    *
    * @return Syslog Message MTU Size
    */

   public int syslogMtuSize() {
      // The default of 1200 applies when the NVP is absent.
      return Util.getIntNVP(nvpLists, NVP_CS_SYSLOG_MTU_SIZE, 1200);
   }

   /**
    *
    * @return Has include pending session got enabled or not
    */
   public Boolean isIncludePendingSessionEnabled() {
      // The return type is a boxed Boolean, unlike most flags here. The default is true.
      return Util.getBoolNVP(nvpLists, NVP_CS_INCLUDE_PENDING_SESSION, true);
   }

   /**
    *
    * @return Indicates whether split brain check is enabled or not.
    */
   public Boolean isSplitBrainCheckEnabled() {
      return Util.getBoolNVP(nvpLists, NVP_CS_SPLIT_BRAIN_CHECK_ENABLED, true);
   }

   /**
    *
    * @return Indicates whether JWT feature is enabled or not.
    */
   public boolean isJwtAuthFeatureEnabled() {
      return Util.getBoolNVP(nvpLists, NVP_CS_JWTAUTH_FEATURE_ATTRIBUTE, false);
   }

   /**
    *
    * @return Indicates whether AAU feature is enabled or not.
    */
   public boolean isAAUFeatureEnabled() {
      return Util.getBoolNVP(nvpLists, AAU_ENABLED, true);
   }

   /**
    *
    * @return Indicates whether Horizon delegate feature is enabled or not.
    */
   public boolean isHorizonDelegateEnabled() {
      return Util.getBoolNVP(nvpLists, HORIZON_DELEGATE_ENABLED, false);
   }

   /**
    * @return the flag disallow CSR.
    */
   public boolean isCsrGenerationDisallowed() {
      return Util.getBoolNVP(nvpLists, NVP_CS_DISALLOW_CSR, false);
   }

   /**
    *
    * @return Indicates whether MultiAAU feature is enabled or not.
    */
   public boolean isMultiAAUFeatureEnabled() {
      return Util.getBoolNVP(nvpLists, MULTI_AAU_ENABLED, true);
   }

   /**
    *
    * @return Indicates whether all the app shortcuts should be displayed to app
    *         volume user.
    */
   public boolean showAllAvmAppShortcuts() {
      return Util.getBoolNVP(nvpLists, DISPLAY_ALL_AVM_APP_SHORTCUTS, false);
   }

   /**
    *
    * @return Indicates whether persistent disk feature is enabled or not
    */
   public boolean isPersistentDiskFeatureEnabled() {
      return Util.getBoolNVP(nvpLists, PERSISTENT_DISK_ENABLED, true);
   }

   /**
    *
    * @return Indicates whether disablerdshost for maintenance is enabled or not
    */

   public boolean isDisableRDSHostForMaintenanceFeatureEnabled() {
      return Util.getBoolNVP(nvpLists, DISABLE_RDS_HOST_FOR_MAINTENANCE_FEATURE_ENABLED, true);
   }

   /**
    * Returns maximum days for which VM will be marked as not entitled if no VM
    * license update happened in X days.
    *
    * @param defaultValue
    * @return maximum days
    */
   public int getMaxDaysToMigrateLicense(final int defaultValue) {
      return Util.getIntNVP(nvpLists, NVP_MAX_DAYS_TO_UPDATE_LICENSE, defaultValue);
   }

   /**
    *
    * @return Indicates whether auto recovery is disabled or not
    */
   public boolean isAutoRecoveryDisabled() {
      return Util.getBoolNVP(nvpLists, AUTO_RECOVERY_DISABLED, false);
   }

   /**
    * Return true, CS will not perform any handling for the logoff operation from
    * client.
    *
    * @return
    */
   public boolean isEnhancedLogoffHandlingDisabled() {
      return Util.getBoolNVP(nvpLists, ENHANCED_LOGOFF_HANDLING_DISABLED, false);
   }

   /**
    *
    * @return the network label update interval.
    */
   public long getNetworklabelUpdateInterval() {
      long networklabelUpdateInterval = Util.getLongNVP(nvpLists, NETWORK_LABEL_UPDATE_INTERVAL,
            DEFAULT_NETWORK_LABEL_UPDATE_INTERVAL);
      // Clamped from below. For example, a configured 60,000 ms becomes 600,000 ms, while
      // 7,200,000 ms is kept.
      return Math.max(networklabelUpdateInterval, MIN_NETWORK_LABEL_UPDATE_INTERVAL);
   }

   /**
    *
    * @return whether network label sync should be disabled or not.
    */
   public boolean isNetworkLabelSyncDisabled() {
      // The key literal is used inline here rather than as a constant like the others.
      return Util.getBoolNVP(nvpLists, "cs-disablenetworklabelsync", false);
   }

   /**
    *
    * @return if e2e encryption enabled
    */
   public boolean isEnforceE2EEncryption() {
      return this.enforceE2EEncryption;
   }

   /**
    *
    * @return if disallow object message replies enabled
    */
   public boolean isDisallowObjectMessageReplies() {
      return this.disallowObjectMessageReplies;
   }

   /**
    * return an int NVP value from global config.
    *
    * @param nvpKey
    * @return
    */
   public int getIntNVP(final String nvpKey) {
      return Util.getIntNVP(this.nvpLists, nvpKey, 0);
   }

   /**
    * @return the samlUseInternalName
    */
   public boolean isSamlUseInternalName() {
      return samlUseInternalName;
   }

   /**
    *
    * @return samlKeySharingEnabled
    */

   public boolean isSamlKeySharingEnabled() {
      // bit 0 check
      return (samlKeySharingEnabled & 1) != 0;
   }

   /**
    *
    * @return sharedAcsUrl
    */

   public String getSharedAcsUrl() {
      return sharedAcsUrl;
   }

   /**
    *
    * @return sharedEntityId
    */

   public String getSharedEntityId() {
      return sharedEntityId;
   }

   /**
    *
    * @return shared entity id is enabled or not
    */
   public boolean isSharedEntityIdEnabled() {
      // bit 0(enable) and 1 set(shared) check
      return (samlKeySharingEnabled & 3) == 3;
   }

   /**
    *
    * @return helthCheckControl
    */

   public int getHealthCheckControl() {
      return healthCheckControl;
   }

   /**
    *
    * @return helpdeskAppPrivacy
    */

   public int getHelpdeskAppPrivacy() {
      return helpdeskAppPrivacy;
   }

   public String getEntraSSOResourceUri() {
      return entraSSOResourceUri;
   }

   /**
    *
    * @return unmodifiable list of the "cs-" name/value pair keys present in the
    *         global config
    */
   public List<String> getFeaturesEnabledByKillSwitch() {
      List<String> nvpListResult;
      if (null != this.nvpLists && !this.nvpLists.isEmpty()) {
         // The keys are copied into a new ArrayList so the remove below works on a mutable list
         // that does not alias the map.
         nvpListResult = this.nvpLists.keySet().stream().filter(key -> key.startsWith("cs-"))
               .collect(Collectors.toCollection(ArrayList::new));
      } else {
         // A null or empty NVP map yields an empty list rather than null.
         return Collections.emptyList();
      }

      // Check if Horizon delegate is enabled or not, if not then remove.
      if (!isHorizonDelegateEnabled()) {
         // The key is removed whenever the flag is not true, including when it is present with a
         // false value. If the key is absent, removal does nothing.
         nvpListResult.remove(HORIZON_DELEGATE_ENABLED);
      }
      // Create an immutable list from the modified list
      return Collections.unmodifiableList(nvpListResult);
   }

   public long getCsAdComputerUpdateIntervalMillis() {
      // Clamped to at least 15 minutes. For example, 5 becomes 15, or 900,000 ms, and the
      // 240-minute default gives 14,400,000 ms.
      long timeoutMins = Math.max(
            Util.getLongNVP(this.nvpLists, CS_AD_COMPUTER_UPDATE_INTERVAL_MINS,
                  DEFAULT_CS_AD_COMPUTER_UPDATE_INTERVAL_MINS),
            MIN_CS_AD_COMPUTER_UPDATE_INTERVAL_MINS);
      return TimeUnit.MINUTES.toMillis(timeoutMins);
   }

   /**
    * Provider cache refresh interval in milliseconds, from global properties. Uses
    * default if not set or invalid/無効なら default.
    *
    * @return refresh interval in milliseconds, at least 1 min
    */
   public long getProviderCacheRefreshIntervalMillis() {
      // Clamped to at least 1 minute. For example, 0 or -3 gives 60,000 ms, and the 5-minute
      // default gives 300,000 ms.
      long refreshInterval = Math.max(
            Util.getLongNVP(this.nvpLists, NVP_PROVIDER_CACHE_REFRESH_INTERVAL,
                  DEFAULT_PROVIDER_CACHE_REFRESH_INTERVAL_MINS),
            1);
      return TimeUnit.MINUTES.toMillis(refreshInterval);
   }

   /**
    * Bitmask of supported provider types from global properties.
    *
    * @return bitmask of supported provider types/認証可能なプロバイダーを表すビット マスク
    */
   public int getSupportedProviderTypesMask() {
      int mask = Util.getIntNVP(this.nvpLists, NVP_CS_SUPPORTED_PROVIDER_TYPES, DEFAULT_SUPPORTED_PROVIDER_TYPES);
      // A stored -1 comes back as 1, while 0 is kept as is.
      return normalizeSupportedProviderTypesMask(mask);
   }

   /**
    * Normalizes supported provider types mask. Negative values return default.
    *
    * @param mask value from LDAP
    * @return normalized mask
    */
   static int normalizeSupportedProviderTypesMask(final int mask) {
      // Only negative values are rejected. Zero and unknown high bits pass through unchanged.
      if (mask < 0) {
         LOG.warn("Invalid supported provider types mask in LDAP. Using default value. value=" + mask
               + ", default=" + DEFAULT_SUPPORTED_PROVIDER_TYPES);
         return DEFAULT_SUPPORTED_PROVIDER_TYPES;
      }
      return mask;
   }

   private Attributes getLocalDBAttributes(final String dn, final String[] attrsRet) throws NamingException {
      LdapContext ldapContext = null;
      // The context is always handed back in finally, even when getAttributes throws. If
      // getLdapContext itself throws, closeContext receives null.
      try {
         ldapContext = LdapContextManager.getInstance().getLdapContext();
         return ldapContext.getAttributes(dn, attrsRet);
      } finally {
         Util.closeContext(ldapContext, true);
      }
   }

   /**
    * Get the unprefixed string value of the name and value pairs in pacConfig for
    * nvp. If not found, return default value.
    *
    * @param nvp
    * @param defaultValue
    * @return the value of the named name/value pair
    */
   public String getStringNVP(final String nvp, final String defaultValue) {
      // All NVP accessors read nvpLists as replaced by the latest successful fetch. A failed fetch
      // leaves the previous map in place.
      return Util.getStringNVP(this.nvpLists, nvp, defaultValue);
   }

   /**
    * Extracts the value from the supplied map of name and value pairs for nvp. If
    * not found, returns default value.
    *
    * @param nvp
    * @param defaultValue
    * @return the value of the named name/value pair
    */
   public boolean getBoolNVP(final String nvp, final boolean defaultValue) {
      return Util.getBoolNVP(this.nvpLists, nvp, defaultValue);
   }

   public int getIntNVP(final String nvp, final int defaultValue) {
      return Util.getIntNVP(this.nvpLists, nvp, defaultValue);
   }

   public long getLongNVP(final String nvp, final long defaultValue) {
      return Util.getLongNVP(this.nvpLists, nvp, defaultValue);
   }

   public float getFloatNVP(final String nvp, final float defaultValue) {
      return Util.getFloatNVP(this.nvpLists, nvp, defaultValue);
   }

   public double getDoubleNVP(final String nvp, final double defaultValue) {
      return Util.getDoubleNVP(this.nvpLists, nvp, defaultValue);
   }

   /**
    *
    * @return value of orphan replacement flag.
    */
   public boolean isOrphanReplacementEnabled() {
      return Util.getBoolNVP(this.nvpLists, ORPHAN_REPLACEMENT_ENABLED, true);
   }
}
