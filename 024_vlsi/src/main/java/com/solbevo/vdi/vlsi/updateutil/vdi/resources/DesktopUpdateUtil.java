/*
 * Builds a set of pending field changes for a desktop record, stored as dotted key paths in one
 * Map that every nested util object shares. Each util holds a prefix and a reference to that map;
 * its setters put prefix plus a field name, and its lazy child getters build a child util whose
 * prefix is extended by the field name and a dot. For example, a DesktopInfoUpdateUtil with prefix
 * "" leads through getDesktopSettingsUpdateUtil() and getLogoffSettingsUpdateUtil() to a child
 * where setPowerPolicy(v) stores "desktopSettings.logoffSettings.powerPolicy" -> v. Whole-object
 * setters store the same branch under the shorter key without a trailing dot, and nothing here
 * removes the dotted entries a child already wrote. List and Set overloads turn their input into
 * an array, or into null when it is empty, before storing it. Within this file,
 * DesktopInfoUpdateUtil.getUpdateMap is the only method that reads the collected map back out,
 * handing it to UpdateUtil.getUpdates.
 */
package com.solbevo.vdi.vlsi.updateutil.vdi.resources;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.CustomizationSpecId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastorePathId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.NetworkInterfaceCardId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.NetworkLabelId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ResourcePoolId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Desktop.*;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.updateutil.UpdateUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder for the nested util classes; it keeps no state, and every nested class is static, so each
 * util can be created without an outer instance.
 */
public class DesktopUpdateUtil {
   
    /**
     * Collects changes to the base block; both root utils reach it with the prefix "base.", so
     * setDisplayName("x") stores "base.displayName" -> "x".
     */
    public static class DesktopBaseUpdateUtil {
        /**
         * Dotted path put in front of every key this object writes; after construction it is never
         * null, though it may be "".
         */
        private String prefix;
        /**
         * Map shared by reference with the parent that created this object and with all of its
         * siblings; a write made here is visible to every holder of the same map.
         */
        private Map<String, Object> updates;
        
        public DesktopBaseUpdateUtil(String prefix, Map<String, Object> updates) {
            // A null prefix becomes "", because string concatenation with null would otherwise
            // produce keys such as "nulldisplayName".
            this.prefix = (prefix == null) ? "" : prefix;
            // A null map is replaced by a fresh HashMap; entries written to it can then be read
            // only by code that holds this same object's map, and no method of this class returns
            // it.
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Map.put replaces any earlier value under the same key, so the last call wins; a null
         * name is put as a null value rather than being skipped.
         */
        public void setDisplayName(java.lang.String displayName) {
            this.updates.put(prefix + "displayName", displayName);
        }
        /**
         * Stores the AccessGroupId reference itself under "accessGroup"; no lookup or validation
         * of the id takes place here.
         */
        public void setAccessGroup(AccessGroupId accessGroup) {
            this.updates.put(prefix + "accessGroup", accessGroup);
        }
        public void setDescription(java.lang.String description) {
            this.updates.put(prefix + "description", description);
        }
    }

    /**
     * Collects logoff and session-timeout changes; from a DesktopInfoUpdateUtil root it carries
     * the prefix "desktopSettings.logoffSettings.", so setPowerPolicy(p) writes
     * "desktopSettings.logoffSettings.powerPolicy".
     */
    public static class LogoffSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * Same null rules as every util here: a null prefix becomes "" and a null map becomes a
         * private HashMap.
         */
        public LogoffSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Policy values are plain strings and are stored unchecked, so a misspelled policy name
         * reaches the map unchanged.
         */
        public void setPowerPolicy(java.lang.String powerPolicy) {
            this.updates.put(prefix + "powerPolicy", powerPolicy);
        }
        public void setAutomaticLogoffPolicy(java.lang.String automaticLogoffPolicy) {
            this.updates.put(prefix + "automaticLogoffPolicy", automaticLogoffPolicy);
        }
        /**
         * Takes an Integer, so null can be recorded for the minutes; no lower or upper bound is
         * applied, and -5 is stored as -5.
         */
        public void setAutomaticLogoffMinutes(java.lang.Integer automaticLogoffMinutes) {
            this.updates.put(prefix + "automaticLogoffMinutes", automaticLogoffMinutes);
        }
        /**
         * The primitive boolean is autoboxed before put, so this key always holds Boolean.TRUE or
         * Boolean.FALSE and can never be set to null through this method.
         */
        public void setAllowUsersToResetMachines(boolean allowUsersToResetMachines) {
            this.updates.put(prefix + "allowUsersToResetMachines", allowUsersToResetMachines);
        }
        /**
         * Writes under this util's prefix, giving
         * "desktopSettings.logoffSettings.allowMultipleSessionsPerUser", a different key from the
         * Boolean setter of the same name in DesktopSettingsUpdateUtil.
         */
        public void setAllowMultipleSessionsPerUser(boolean allowMultipleSessionsPerUser) {
            this.updates.put(prefix + "allowMultipleSessionsPerUser", allowMultipleSessionsPerUser);
        }
        public void setDeleteOrRefreshMachineAfterLogoff(java.lang.String deleteOrRefreshMachineAfterLogoff) {
            this.updates.put(prefix + "deleteOrRefreshMachineAfterLogoff", deleteOrRefreshMachineAfterLogoff);
        }
        public void setRefreshOsDiskAfterLogoff(java.lang.String refreshOsDiskAfterLogoff) {
            this.updates.put(prefix + "refreshOsDiskAfterLogoff", refreshOsDiskAfterLogoff);
        }
        /**
         * Day count is kept as given; zero or negative values are not rejected here.
         */
        public void setRefreshPeriodDaysForReplicaOsDisk(java.lang.Integer refreshPeriodDaysForReplicaOsDisk) {
            this.updates.put(prefix + "refreshPeriodDaysForReplicaOsDisk", refreshPeriodDaysForReplicaOsDisk);
        }
        /**
         * Threshold is stored without range checking, so 150 is accepted as readily as 50.
         */
        public void setRefreshThresholdPercentageForReplicaOsDisk(java.lang.Integer refreshThresholdPercentageForReplicaOsDisk) {
            this.updates.put(prefix + "refreshThresholdPercentageForReplicaOsDisk", refreshThresholdPercentageForReplicaOsDisk);
        }
        public void setEmptySessionTimeoutPolicy(java.lang.String emptySessionTimeoutPolicy) {
            this.updates.put(prefix + "emptySessionTimeoutPolicy", emptySessionTimeoutPolicy);
        }
        /**
         * Integer wrapper lets a caller record null minutes; the matching policy string is a
         * separate key and is not checked against this value.
         */
        public void setEmptySessionTimeoutMinutes(java.lang.Integer emptySessionTimeoutMinutes) {
            this.updates.put(prefix + "emptySessionTimeoutMinutes", emptySessionTimeoutMinutes);
        }
        /**
         * Boolean wrapper, so three states can be stored: true, false or null.
         */
        public void setLogoffAfterTimeout(java.lang.Boolean logoffAfterTimeout) {
            this.updates.put(prefix + "logoffAfterTimeout", logoffAfterTimeout);
        }
        public void setPreLaunchSessionTimeoutPolicy(java.lang.String preLaunchSessionTimeoutPolicy) {
            this.updates.put(prefix + "preLaunchSessionTimeoutPolicy", preLaunchSessionTimeoutPolicy);
        }
        /**
         * Minutes value is independent of preLaunchSessionTimeoutPolicy; setting one does not
         * touch the other's key.
         */
        public void setPreLaunchSessionTimeoutMinutes(java.lang.Integer preLaunchSessionTimeoutMinutes) {
            this.updates.put(prefix + "preLaunchSessionTimeoutMinutes", preLaunchSessionTimeoutMinutes);
        }
        public void setSessionTimeoutPolicy(java.lang.String sessionTimeoutPolicy) {
            this.updates.put(prefix + "sessionTimeoutPolicy", sessionTimeoutPolicy);
        }
        /**
         * Last setter of this util; like the others it only adds or replaces one entry and returns
         * nothing.
         */
        public void setUsedVMPolicy(java.lang.String usedVMPolicy) {
            this.updates.put(prefix + "usedVMPolicy", usedVMPolicy);
        }
    }

    /**
     * Collects display settings for one protocol; reached only through
     * DisplayProtocolSettingsUpdateUtil, so under a DesktopInfoUpdateUtil root every key starts
     * with "desktopSettings.displayProtocolSettings.pcoipDisplaySettings.".
     */
    public static class PCoIPDisplaySettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * Prefix and map normally come from the parent's lazy getter, so this object writes into
         * the parent's map rather than a new one.
         */
        public PCoIPDisplaySettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setRenderer3D(java.lang.String renderer3D) {
            this.updates.put(prefix + "renderer3D", renderer3D);
        }
        /**
         * Size value goes into the map as given; no unit conversion or bound check is done here.
         */
        public void setVRamSizeMB(java.lang.Integer vRamSizeMB) {
            this.updates.put(prefix + "vRamSizeMB", vRamSizeMB);
        }
        /**
         * Monitor count is an Integer, so null is storable; zero or negative counts are not
         * rejected.
         */
        public void setMaxNumberOfMonitors(java.lang.Integer maxNumberOfMonitors) {
            this.updates.put(prefix + "maxNumberOfMonitors", maxNumberOfMonitors);
        }
        /**
         * Resolution is a free-form string, stored without parsing.
         */
        public void setMaxResolutionOfAnyOneMonitor(java.lang.String maxResolutionOfAnyOneMonitor) {
            this.updates.put(prefix + "maxResolutionOfAnyOneMonitor", maxResolutionOfAnyOneMonitor);
        }
    }

    /**
     * Collects protocol choices and owns one lazily built child for per-protocol display settings;
     * from a DesktopInfoUpdateUtil root its prefix is "desktopSettings.displayProtocolSettings.".
     */
    public static class DisplayProtocolSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cache for the child util; stays null until the first getter call, after which the same
         * instance is returned each time.
         */
        private PCoIPDisplaySettingsUpdateUtil pcoipDisplaySettingsUpdateUtil = null;
        
        public DisplayProtocolSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Protocol name stored as a string, unchecked against allowUsersToChooseProtocol or any
         * list of protocols.
         */
        public void setDefaultDisplayProtocol(java.lang.String defaultDisplayProtocol) {
            this.updates.put(prefix + "defaultDisplayProtocol", defaultDisplayProtocol);
        }
        /**
         * Primitive parameter, so the stored value is always a non-null Boolean after autoboxing.
         */
        public void setAllowUsersToChooseProtocol(boolean allowUsersToChooseProtocol) {
            this.updates.put(prefix + "allowUsersToChooseProtocol", allowUsersToChooseProtocol);
        }
        /**
         * Lazily builds the child with this prefix plus "pcoipDisplaySettings." and this same map,
         * so child setters land in the parent's map; for example
         * "desktopSettings.displayProtocolSettings." becomes
         * "desktopSettings.displayProtocolSettings.pcoipDisplaySettings.".
         */
        public PCoIPDisplaySettingsUpdateUtil getPcoipDisplaySettingsUpdateUtil() {
            if (pcoipDisplaySettingsUpdateUtil == null) {
                // The extended prefix is fixed when the child is built; a prefix cannot change
                // later, so the cached child keeps writing under that path.
                pcoipDisplaySettingsUpdateUtil = new PCoIPDisplaySettingsUpdateUtil(prefix + "pcoipDisplaySettings.", updates);
            }
            return pcoipDisplaySettingsUpdateUtil;
        }
        /**
         * Stores the whole object under the key without a trailing dot; entries already written
         * through the child stay in the map, so both "...pcoipDisplaySettings" and
         * "...pcoipDisplaySettings.renderer3D" can be present.
         */
        public void setPcoipDisplaySettings(PCoIPDisplaySettings pcoipDisplaySettings) {
            this.updates.put(prefix + "pcoipDisplaySettings", pcoipDisplaySettings);
        }
        @Deprecated
        public void setEnableHTMLAccess(java.lang.Boolean enableHTMLAccess) {
            this.updates.put(prefix + "enableHTMLAccess", enableHTMLAccess);
        }
        /**
         * Boolean wrapper; a null value is recorded as null rather than treated as false.
         */
        public void setEnableCollaboration(java.lang.Boolean enableCollaboration) {
            this.updates.put(prefix + "enableCollaboration", enableCollaboration);
        }
        public void setEnablePcoipUltraProtocol(java.lang.Boolean enablePcoipUltraProtocol) {
            this.updates.put(prefix + "enablePcoipUltraProtocol", enablePcoipUltraProtocol);
        }
    }

    /**
     * Deprecated util for two string settings; DesktopSettingsUpdateUtil builds it under the key
     * "flashSettings.", not under the class name.
     */
    @Deprecated
    public static class AdobeFlashSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * Constructor follows the shared pattern: the prefix defaults to "" and the map defaults
         * to a new HashMap.
         */
        public AdobeFlashSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Quality is a plain string and is stored unchecked.
         */
        public void setQuality(java.lang.String quality) {
            this.updates.put(prefix + "quality", quality);
        }
        public void setThrottling(java.lang.String throttling) {
            this.updates.put(prefix + "throttling", throttling);
        }
    }

    /**
     * Collects override settings for one configuration block; DesktopSettingsUpdateUtil builds it
     * with its own prefix plus "mirageConfigurationOverrides.".
     */
    public static class MirageConfigurationOverridesUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public MirageConfigurationOverridesUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Primitive boolean, always stored as a non-null Boolean, whereas setEnabled below takes a
         * wrapper that may be null.
         */
        public void setOverrideGlobalSetting(boolean overrideGlobalSetting) {
            this.updates.put(prefix + "overrideGlobalSetting", overrideGlobalSetting);
        }
        public void setEnabled(java.lang.Boolean enabled) {
            this.updates.put(prefix + "enabled", enabled);
        }
        /**
         * URL is stored as a raw string; no parsing or format check happens here.
         */
        public void setUrl(java.lang.String url) {
            this.updates.put(prefix + "url", url);
        }
    }

    /**
     * Central settings util reached with the prefix "desktopSettings." from both
     * DesktopInfoUpdateUtil and DesktopSpecUpdateUtil; it holds scalar setters, list-to-array
     * setters and four lazily built children that share its map.
     */
    public static class DesktopSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached logoff child; null until getLogoffSettingsUpdateUtil is first called.
         */
        private LogoffSettingsUpdateUtil logoffSettingsUpdateUtil = null;
        /**
         * Cached display-protocol child, created once and reused on later getter calls.
         */
        private DisplayProtocolSettingsUpdateUtil displayProtocolSettingsUpdateUtil = null;
        /**
         * Field name differs from its key: the getter builds this child under "flashSettings.".
         */
        private AdobeFlashSettingsUpdateUtil flashSettingsUpdateUtil = null;
        /**
         * Cached child for the override settings; same lazy pattern as the other three fields.
         */
        private MirageConfigurationOverridesUpdateUtil mirageConfigurationOverridesUpdateUtil = null;
        
        public DesktopSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Autoboxed primitive; writes "desktopSettings.enabled" under a root-level prefix of "".
         */
        public void setEnabled(boolean enabled) {
            this.updates.put(prefix + "enabled", enabled);
        }
        /**
         * Turns the list into a String[] in iteration order, then stores it through the array
         * overload; a null or empty list both end up as null, never as a zero-length array.
         * Example: ["a","b"] becomes a String[2] of {"a","b"}.
         */
        public void setConnectionServerRestrictions(java.util.List<java.lang.String> connectionServerRestrictions) {
            
            java.lang.String[] tmpVal = null;
            if (connectionServerRestrictions != null && connectionServerRestrictions.size() != 0) {
                // Array length comes from size() taken before iterating, so the loop fills exactly
                // that many slots.
                tmpVal = new java.lang.String[connectionServerRestrictions.size()];
                int index = 0;
                // Raw Iterator; index rises in the loop update, so element n goes into slot n.
                for (java.util.Iterator it = connectionServerRestrictions.iterator(); it.hasNext(); ++index){
                    // The cast runs on each element; a non-String element slipped past generics
                    // would throw ClassCastException here, before anything is stored.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Delegating keeps the list and array forms writing the same key with the same rules.
            setConnectionServerRestrictions(tmpVal);
        }
        public void setConnectionServerRestrictions(java.lang.String[] connectionServerRestrictions) {
            // Stores the array reference itself, so later changes to the caller's array are seen
            // by whoever reads the map.
            this.updates.put(prefix + "connectionServerRestrictions", connectionServerRestrictions);
        }
        /**
         * Lazily builds the logoff child with prefix + "logoffSettings."; under a root prefix of
         * "" the child writes keys such as "desktopSettings.logoffSettings.powerPolicy".
         */
        public LogoffSettingsUpdateUtil getLogoffSettingsUpdateUtil() {
            if (logoffSettingsUpdateUtil == null) {
                logoffSettingsUpdateUtil = new LogoffSettingsUpdateUtil(prefix + "logoffSettings.", updates);
            }
            return logoffSettingsUpdateUtil;
        }
        /**
         * Whole-object form; it does not remove keys the logoff child already wrote under
         * "desktopSettings.logoffSettings.".
         */
        public void setLogoffSettings(LogoffSettings logoffSettings) {
            this.updates.put(prefix + "logoffSettings", logoffSettings);
        }
        /**
         * Lazily builds the display-protocol child with prefix + "displayProtocolSettings.",
         * sharing this map.
         */
        public DisplayProtocolSettingsUpdateUtil getDisplayProtocolSettingsUpdateUtil() {
            if (displayProtocolSettingsUpdateUtil == null) {
                displayProtocolSettingsUpdateUtil = new DisplayProtocolSettingsUpdateUtil(prefix + "displayProtocolSettings.", updates);
            }
            return displayProtocolSettingsUpdateUtil;
        }
        /**
         * Stores the full object under "displayProtocolSettings" without a trailing dot; any
         * dotted child entries remain alongside it.
         */
        public void setDisplayProtocolSettings(DisplayProtocolSettings displayProtocolSettings) {
            this.updates.put(prefix + "displayProtocolSettings", displayProtocolSettings);
        }
        /**
         * Builds the deprecated child under prefix + "flashSettings."; the getter itself carries
         * no deprecation mark, unlike the setter below.
         */
        public AdobeFlashSettingsUpdateUtil getFlashSettingsUpdateUtil() {
            if (flashSettingsUpdateUtil == null) {
                flashSettingsUpdateUtil = new AdobeFlashSettingsUpdateUtil(prefix + "flashSettings.", updates);
            }
            return flashSettingsUpdateUtil;
        }
        @Deprecated
        public void setFlashSettings(AdobeFlashSettings flashSettings) {
            this.updates.put(prefix + "flashSettings", flashSettings);
        }
        /**
         * Lazily builds the overrides child with prefix + "mirageConfigurationOverrides.", reusing
         * the cached instance on later calls.
         */
        public MirageConfigurationOverridesUpdateUtil getMirageConfigurationOverridesUpdateUtil() {
            if (mirageConfigurationOverridesUpdateUtil == null) {
                mirageConfigurationOverridesUpdateUtil = new MirageConfigurationOverridesUpdateUtil(prefix + "mirageConfigurationOverrides.", updates);
            }
            return mirageConfigurationOverridesUpdateUtil;
        }
        /**
         * Whole-object write; it coexists with any dotted entries written by the child.
         */
        public void setMirageConfigurationOverrides(MirageConfigurationOverrides mirageConfigurationOverrides) {
            this.updates.put(prefix + "mirageConfigurationOverrides", mirageConfigurationOverrides);
        }
        public void setCategoryFolderName(java.lang.String categoryFolderName) {
            this.updates.put(prefix + "categoryFolderName", categoryFolderName);
        }
        /**
         * Boolean wrapper, so null can be recorded for clientRestrictions.
         */
        public void setClientRestrictions(java.lang.Boolean clientRestrictions) {
            this.updates.put(prefix + "clientRestrictions", clientRestrictions);
        }
        /**
         * List overload with the same null-or-empty-becomes-null rule as
         * setConnectionServerRestrictions; a one-element list gives a String[1].
         */
        public void setShortcutLocations(java.util.List<java.lang.String> shortcutLocations) {
            
            java.lang.String[] tmpVal = null;
            if (shortcutLocations != null && shortcutLocations.size() != 0) {
                // Array length fixed from size() before the loop copies elements across.
                tmpVal = new java.lang.String[shortcutLocations.size()];
                int index = 0;
                for (java.util.Iterator it = shortcutLocations.iterator(); it.hasNext(); ++index){
                    // Each element is cast to String; order follows the list's iterator.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Hands the built array, or null, to the array overload so both entry points share one
            // key.
            setShortcutLocations(tmpVal);
        }
        public void setShortcutLocations(java.lang.String[] shortcutLocations) {
            // Array reference stored without copying.
            this.updates.put(prefix + "shortcutLocations", shortcutLocations);
        }
        /**
         * Wrapper version of allowMultipleSessionsPerUser; it writes
         * "desktopSettings.allowMultipleSessionsPerUser", separate from the primitive setter in
         * the logoff child.
         */
        public void setAllowMultipleSessionsPerUser(java.lang.Boolean allowMultipleSessionsPerUser) {
            this.updates.put(prefix + "allowMultipleSessionsPerUser", allowMultipleSessionsPerUser);
        }
        /**
         * Session type is a plain string, stored unchecked.
         */
        public void setSupportedSessionType(java.lang.String supportedSessionType) {
            this.updates.put(prefix + "supportedSessionType", supportedSessionType);
        }
        public void setCloudManaged(java.lang.Boolean cloudManaged) {
            this.updates.put(prefix + "cloudManaged", cloudManaged);
        }
        public void setCloudAssigned(java.lang.Boolean cloudAssigned) {
            this.updates.put(prefix + "cloudAssigned", cloudAssigned);
        }
        /**
         * Boolean wrapper; null, true and false are all storable.
         */
        public void setDisplayAssignedMachineName(java.lang.Boolean displayAssignedMachineName) {
            this.updates.put(prefix + "displayAssignedMachineName", displayAssignedMachineName);
        }
        public void setDisplayMachineAlias(java.lang.Boolean displayMachineAlias) {
            this.updates.put(prefix + "displayMachineAlias", displayMachineAlias);
        }
        /**
         * Last setter in this util; as with the others, the value replaces any earlier one under
         * the same key.
         */
        public void setAllowUsersToChooseMachine(java.lang.Boolean allowUsersToChooseMachine) {
            this.updates.put(prefix + "allowUsersToChooseMachine", allowUsersToChooseMachine);
        }
    }

    /**
     * Collects pattern-based naming values; both naming utils build it under the suffix
     * "patternNamingSettings.", so from a DesktopInfoUpdateUtil root its keys start with
     * "automatedDesktopData.vmNamingSettings.patternNamingSettings.".
     */
    public static class PatternNamingSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * Usually built by a parent's lazy getter, which passes its own map so entries land in the
         * shared change set.
         */
        public PatternNamingSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Pattern string stored as given; no check of its format happens here.
         */
        public void setNamingPattern(java.lang.String namingPattern) {
            this.updates.put(prefix + "namingPattern", namingPattern);
        }
        /**
         * Primitive int, so a value is always stored; no check keeps it above
         * numberOfSpareMachines or minNumberOfMachines.
         */
        public void setMaxNumberOfMachines(int maxNumberOfMachines) {
            this.updates.put(prefix + "maxNumberOfMachines", maxNumberOfMachines);
        }
        /**
         * Stored independently of maxNumberOfMachines, so spare 20 with max 10 is accepted here.
         */
        public void setNumberOfSpareMachines(int numberOfSpareMachines) {
            this.updates.put(prefix + "numberOfSpareMachines", numberOfSpareMachines);
        }
        /**
         * Provisioning time is a string, stored unparsed.
         */
        public void setProvisioningTime(java.lang.String provisioningTime) {
            this.updates.put(prefix + "provisioningTime", provisioningTime);
        }
        /**
         * Integer wrapper, unlike the primitive max setter, so a null minimum can be recorded.
         */
        public void setMinNumberOfMachines(java.lang.Integer minNumberOfMachines) {
            this.updates.put(prefix + "minNumberOfMachines", minNumberOfMachines);
        }
    }

    /**
     * Util for one name-to-user pair; no getter in this file builds it, so a caller constructs it
     * with its own prefix and map.
     */
    public static class SpecifiedNameUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public SpecifiedNameUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Machine name is stored unchecked for uniqueness; duplicates across objects are not
         * detected here.
         */
        public void setVmName(java.lang.String vmName) {
            this.updates.put(prefix + "vmName", vmName);
        }
        /**
         * Stores the UserOrGroupId reference under "user".
         */
        public void setUser(UserOrGroupId user) {
            this.updates.put(prefix + "user", user);
        }
    }

    /**
     * Collects the specific-naming spec; VirtualMachineNamingSpecUpdateUtil builds it under
     * "specificNamingSpec.", so from a DesktopSpecUpdateUtil root keys begin
     * "automatedDesktopSpec.vmNamingSpec.specificNamingSpec.".
     */
    public static class SpecificNamingSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * Prefix and map normally arrive from the parent's getter, tying this object to the
         * parent's change set.
         */
        public SpecificNamingSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Copies the list into a SpecifiedName[] in iteration order; null or empty input stores
         * null. Three names give an array of length 3.
         */
        public void setSpecifiedNames(java.util.List<SpecifiedName> specifiedNames) {
            
            SpecifiedName[] tmpVal = null;
            if (specifiedNames != null && specifiedNames.size() != 0) {
                // Array sized from size() up front, so every slot is filled by the loop.
                tmpVal = new SpecifiedName[specifiedNames.size()];
                int index = 0;
                for (java.util.Iterator it = specifiedNames.iterator(); it.hasNext(); ++index){
                    // Each element is cast to SpecifiedName; a wrong type reaching here through
                    // raw types would throw ClassCastException.
                    tmpVal[index] = (SpecifiedName)it.next();
                }
            }
            // Funnels into the array overload so the key and null rule match.
            setSpecifiedNames(tmpVal);
        }
        /**
         * Stores the array reference; later edits to that array show through the map.
         */
        public void setSpecifiedNames(SpecifiedName[] specifiedNames) {
            this.updates.put(prefix + "specifiedNames", specifiedNames);
        }
        /**
         * Primitive boolean, always stored as a non-null Boolean.
         */
        public void setStartMachinesInMaintenanceMode(boolean startMachinesInMaintenanceMode) {
            this.updates.put(prefix + "startMachinesInMaintenanceMode", startMachinesInMaintenanceMode);
        }
        /**
         * Primitive int; no check keeps it within the number of named machines.
         */
        public void setNumUnassignedMachinesKeptPoweredOn(int numUnassignedMachinesKeptPoweredOn) {
            this.updates.put(prefix + "numUnassignedMachinesKeptPoweredOn", numUnassignedMachinesKeptPoweredOn);
        }
    }

    /**
     * Collects specific-naming settings; VirtualMachineNamingSettingsUpdateUtil builds it under
     * "specificNamingSettings.", giving keys like
     * "automatedDesktopData.vmNamingSettings.specificNamingSettings.numMachines" from a
     * DesktopInfoUpdateUtil root.
     */
    public static class SpecificNamingSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * Same default rules as the other utils: "" for a null prefix and a new HashMap for a null
         * map.
         */
        public SpecificNamingSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setStartMachinesInMaintenanceMode(boolean startMachinesInMaintenanceMode) {
            this.updates.put(prefix + "startMachinesInMaintenanceMode", startMachinesInMaintenanceMode);
        }
        /**
         * Stored without comparison to numMachines, so 5 kept on with 2 machines is accepted here.
         */
        public void setNumUnassignedMachinesKeptPoweredOn(int numUnassignedMachinesKeptPoweredOn) {
            this.updates.put(prefix + "numUnassignedMachinesKeptPoweredOn", numUnassignedMachinesKeptPoweredOn);
        }
        /**
         * Primitive int, always stored; zero and negatives are not rejected.
         */
        public void setNumMachines(int numMachines) {
            this.updates.put(prefix + "numMachines", numMachines);
        }
        /**
         * List form of setSpecifiedNames; empty and null both become a null array before storing.
         */
        public void setSpecifiedNames(java.util.List<SpecifiedName> specifiedNames) {
            
            SpecifiedName[] tmpVal = null;
            if (specifiedNames != null && specifiedNames.size() != 0) {
                // Array length taken from size() before the loop copies elements.
                tmpVal = new SpecifiedName[specifiedNames.size()];
                int index = 0;
                for (java.util.Iterator it = specifiedNames.iterator(); it.hasNext(); ++index){
                    // Per-element cast to SpecifiedName, in list iteration order.
                    tmpVal[index] = (SpecifiedName)it.next();
                }
            }
            // Delegates so both overloads share one key and one null rule.
            setSpecifiedNames(tmpVal);
        }
        /**
         * Array stored by reference, not copied.
         */
        public void setSpecifiedNames(SpecifiedName[] specifiedNames) {
            this.updates.put(prefix + "specifiedNames", specifiedNames);
        }
    }

    /**
     * Collects the naming spec used on the spec side; AutomatedDesktopSpecUpdateUtil builds it
     * under "vmNamingSpec.", and it owns lazily built pattern and specific-naming children.
     */
    public static class VirtualMachineNamingSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached pattern child, created on the first getter call.
         */
        private PatternNamingSettingsUpdateUtil patternNamingSettingsUpdateUtil = null;
        /**
         * Cached specific-naming child; its type writes specifiedNames as well as maintenance and
         * power-on counts.
         */
        private SpecificNamingSpecUpdateUtil specificNamingSpecUpdateUtil = null;
        
        public VirtualMachineNamingSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Method name stored as a string; changing it does not clear entries either child already
         * wrote, so both branches can sit in the map together.
         */
        public void setNamingMethod(java.lang.String namingMethod) {
            this.updates.put(prefix + "namingMethod", namingMethod);
        }
        /**
         * Lazily builds the pattern child with prefix + "patternNamingSettings.", so its
         * setNamingPattern writes "<prefix>patternNamingSettings.namingPattern".
         */
        public PatternNamingSettingsUpdateUtil getPatternNamingSettingsUpdateUtil() {
            if (patternNamingSettingsUpdateUtil == null) {
                patternNamingSettingsUpdateUtil = new PatternNamingSettingsUpdateUtil(prefix + "patternNamingSettings.", updates);
            }
            return patternNamingSettingsUpdateUtil;
        }
        /**
         * Whole-object write under the key without a dot; dotted child entries are left in place.
         */
        public void setPatternNamingSettings(PatternNamingSettings patternNamingSettings) {
            this.updates.put(prefix + "patternNamingSettings", patternNamingSettings);
        }
        /**
         * Lazily builds the specific-naming child with prefix + "specificNamingSpec.", sharing
         * this map.
         */
        public SpecificNamingSpecUpdateUtil getSpecificNamingSpecUpdateUtil() {
            if (specificNamingSpecUpdateUtil == null) {
                specificNamingSpecUpdateUtil = new SpecificNamingSpecUpdateUtil(prefix + "specificNamingSpec.", updates);
            }
            return specificNamingSpecUpdateUtil;
        }
        /**
         * Stores the full object; keys written by the child stay alongside it.
         */
        public void setSpecificNamingSpec(SpecificNamingSpec specificNamingSpec) {
            this.updates.put(prefix + "specificNamingSpec", specificNamingSpec);
        }
    }

    /**
     * Data-side counterpart of the naming spec util: AutomatedDesktopDataUpdateUtil builds it
     * under "vmNamingSettings.", and it has no namingMethod setter of its own.
     */
    public static class VirtualMachineNamingSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached pattern child, same type as the one used on the spec side.
         */
        private PatternNamingSettingsUpdateUtil patternNamingSettingsUpdateUtil = null;
        /**
         * Cached child of the settings type rather than the spec type, so it also offers
         * setNumMachines.
         */
        private SpecificNamingSettingsUpdateUtil specificNamingSettingsUpdateUtil = null;
        
        public VirtualMachineNamingSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Lazily builds the pattern child; from a DesktopInfoUpdateUtil root its prefix is
         * "automatedDesktopData.vmNamingSettings.patternNamingSettings.".
         */
        public PatternNamingSettingsUpdateUtil getPatternNamingSettingsUpdateUtil() {
            if (patternNamingSettingsUpdateUtil == null) {
                patternNamingSettingsUpdateUtil = new PatternNamingSettingsUpdateUtil(prefix + "patternNamingSettings.", updates);
            }
            return patternNamingSettingsUpdateUtil;
        }
        /**
         * Whole-object form; it does not remove the child's dotted entries.
         */
        public void setPatternNamingSettings(PatternNamingSettings patternNamingSettings) {
            this.updates.put(prefix + "patternNamingSettings", patternNamingSettings);
        }
        /**
         * Lazily builds the specific-naming settings child with prefix +
         * "specificNamingSettings.".
         */
        public SpecificNamingSettingsUpdateUtil getSpecificNamingSettingsUpdateUtil() {
            if (specificNamingSettingsUpdateUtil == null) {
                specificNamingSettingsUpdateUtil = new SpecificNamingSettingsUpdateUtil(prefix + "specificNamingSettings.", updates);
            }
            return specificNamingSettingsUpdateUtil;
        }
        /**
         * Full object stored under the dotless key; existing child entries remain.
         */
        public void setSpecificNamingSettings(SpecificNamingSettings specificNamingSettings) {
            this.updates.put(prefix + "specificNamingSettings", specificNamingSettings);
        }
    }

    /**
     * Util for one blackout window; no getter here builds it, and
     * ViewStorageAcceleratorSettingsUpdateUtil instead takes whole BlackoutTime objects in
     * setBlackoutTimes.
     */
    public static class BlackoutTimeUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public BlackoutTimeUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Copies the day names into a String[] in list order; an empty or null list stores null.
         * ["MON","TUE"] becomes a String[2].
         */
        public void setDays(java.util.List<java.lang.String> days) {
            
            java.lang.String[] tmpVal = null;
            if (days != null && days.size() != 0) {
                // Length fixed from size() before iterating.
                tmpVal = new java.lang.String[days.size()];
                int index = 0;
                for (java.util.Iterator it = days.iterator(); it.hasNext(); ++index){
                    // Each day is cast to String; no check that it names a real day.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Goes through the array overload so the same key is written.
            setDays(tmpVal);
        }
        public void setDays(java.lang.String[] days) {
            this.updates.put(prefix + "days", days);
        }
        /**
         * Start and end times are strings, stored unparsed, and no ordering between them is
         * enforced.
         */
        public void setStartTime(java.lang.String startTime) {
            this.updates.put(prefix + "startTime", startTime);
        }
        public void setEndTime(java.lang.String endTime) {
            this.updates.put(prefix + "endTime", endTime);
        }
    }

    /**
     * Collects storage-accelerator settings; reached from VirtualCenterStorageSettingsUpdateUtil
     * and from both manual desktop utils, e.g. "manualDesktopData.viewStorageAcceleratorSettings."
     * under a DesktopInfoUpdateUtil root.
     */
    public static class ViewStorageAcceleratorSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * Prefix and map come from whichever parent getter built it; two parents never share one
         * instance, since each caches its own.
         */
        public ViewStorageAcceleratorSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Primitive boolean, always stored non-null.
         */
        public void setUseViewStorageAccelerator(boolean useViewStorageAccelerator) {
            this.updates.put(prefix + "useViewStorageAccelerator", useViewStorageAccelerator);
        }
        public void setViewComposerDiskTypes(java.lang.String viewComposerDiskTypes) {
            this.updates.put(prefix + "viewComposerDiskTypes", viewComposerDiskTypes);
        }
        /**
         * Integer wrapper; null and non-positive day counts are both storable.
         */
        public void setRegenerateViewStorageAcceleratorDays(java.lang.Integer regenerateViewStorageAcceleratorDays) {
            this.updates.put(prefix + "regenerateViewStorageAcceleratorDays", regenerateViewStorageAcceleratorDays);
        }
        /**
         * Copies the BlackoutTime list into an array in list order; null or empty input stores
         * null. Two windows give an array of length 2.
         */
        public void setBlackoutTimes(java.util.List<BlackoutTime> blackoutTimes) {
            
            BlackoutTime[] tmpVal = null;
            if (blackoutTimes != null && blackoutTimes.size() != 0) {
                // Array sized from size() before the loop.
                tmpVal = new BlackoutTime[blackoutTimes.size()];
                int index = 0;
                for (java.util.Iterator it = blackoutTimes.iterator(); it.hasNext(); ++index){
                    // Each element is cast to BlackoutTime; no check for overlapping windows
                    // happens here.
                    tmpVal[index] = (BlackoutTime)it.next();
                }
            }
            // Delegates to the array form so both overloads write "blackoutTimes".
            setBlackoutTimes(tmpVal);
        }
        public void setBlackoutTimes(BlackoutTime[] blackoutTimes) {
            // Stores the array reference unchanged.
            this.updates.put(prefix + "blackoutTimes", blackoutTimes);
        }
    }

    /**
     * Collects persistent-disk settings; ViewComposerStorageSettingsUpdateUtil builds it under
     * "persistentDiskSettings.".
     */
    public static class PersistentDiskSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * Standard util constructor: defaults for null prefix and null map.
         */
        public PersistentDiskSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Boolean wrapper, so null can be written for this flag.
         */
        public void setUseSeparateDatastoresPersistentAndOSDisks(java.lang.Boolean useSeparateDatastoresPersistentAndOSDisks) {
            this.updates.put(prefix + "useSeparateDatastoresPersistentAndOSDisks", useSeparateDatastoresPersistentAndOSDisks);
        }
        /**
         * Copies datastore settings into an array in list order, or stores null for a null or
         * empty list.
         */
        public void setPersistentDiskDatastores(java.util.List<VirtualCenterDatastoreSettings> persistentDiskDatastores) {
            
            VirtualCenterDatastoreSettings[] tmpVal = null;
            if (persistentDiskDatastores != null && persistentDiskDatastores.size() != 0) {
                // Length taken from size() before the elements are copied.
                tmpVal = new VirtualCenterDatastoreSettings[persistentDiskDatastores.size()];
                int index = 0;
                for (java.util.Iterator it = persistentDiskDatastores.iterator(); it.hasNext(); ++index){
                    // Cast to VirtualCenterDatastoreSettings per element.
                    tmpVal[index] = (VirtualCenterDatastoreSettings)it.next();
                }
            }
            // Delegates so the list and array forms share the key "persistentDiskDatastores".
            setPersistentDiskDatastores(tmpVal);
        }
        public void setPersistentDiskDatastores(VirtualCenterDatastoreSettings[] persistentDiskDatastores) {
            this.updates.put(prefix + "persistentDiskDatastores", persistentDiskDatastores);
        }
        /**
         * Size in MB as an Integer; no minimum is applied here.
         */
        public void setDiskSizeMB(java.lang.Integer diskSizeMB) {
            this.updates.put(prefix + "diskSizeMB", diskSizeMB);
        }
        /**
         * Drive letter is any string; its length and case are not checked.
         */
        public void setDiskDriveLetter(java.lang.String diskDriveLetter) {
            this.updates.put(prefix + "diskDriveLetter", diskDriveLetter);
        }
    }

    /**
     * Collects non-persistent disk settings; built by ViewComposerStorageSettingsUpdateUtil under
     * "nonPersistentDiskSettings.".
     */
    public static class NonPersistentDiskSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * Shares the parent's map when built through the getter.
         */
        public NonPersistentDiskSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Same key name as in PersistentDiskSettingsUpdateUtil, but the different prefix keeps the
         * two entries apart.
         */
        public void setDiskSizeMB(java.lang.Integer diskSizeMB) {
            this.updates.put(prefix + "diskSizeMB", diskSizeMB);
        }
        public void setDiskDriveLetter(java.lang.String diskDriveLetter) {
            this.updates.put(prefix + "diskDriveLetter", diskDriveLetter);
        }
    }

    /**
     * Collects space-reclamation settings under the "spaceReclamationSettings." suffix of the
     * composer storage util.
     */
    public static class SpaceReclamationSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public SpaceReclamationSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Primitive boolean, always stored non-null.
         */
        public void setReclaimVmDiskSpace(boolean reclaimVmDiskSpace) {
            this.updates.put(prefix + "reclaimVmDiskSpace", reclaimVmDiskSpace);
        }
        /**
         * Long wrapper, so a null threshold can be recorded; no lower bound is checked.
         */
        public void setReclamationThresholdGB(java.lang.Long reclamationThresholdGB) {
            this.updates.put(prefix + "reclamationThresholdGB", reclamationThresholdGB);
        }
    }

    /**
     * Collects composer storage settings and owns three lazily built children;
     * VirtualCenterStorageSettingsUpdateUtil builds it under "viewComposerStorageSettings.".
     */
    public static class ViewComposerStorageSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached space-reclamation child.
         */
        private SpaceReclamationSettingsUpdateUtil spaceReclamationSettingsUpdateUtil = null;
        /**
         * Cached persistent-disk child.
         */
        private PersistentDiskSettingsUpdateUtil persistentDiskSettingsUpdateUtil = null;
        /**
         * Cached non-persistent-disk child, built even though its whole-object setter is
         * deprecated.
         */
        private NonPersistentDiskSettingsUpdateUtil nonPersistentDiskSettingsUpdateUtil = null;
        
        public ViewComposerStorageSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Primitive flag stored independently of replicaDiskDatastore; neither is checked against
         * the other.
         */
        public void setUseSeparateDatastoresReplicaAndOSDisks(boolean useSeparateDatastoresReplicaAndOSDisks) {
            this.updates.put(prefix + "useSeparateDatastoresReplicaAndOSDisks", useSeparateDatastoresReplicaAndOSDisks);
        }
        /**
         * Stores the DatastoreId reference under "replicaDiskDatastore".
         */
        public void setReplicaDiskDatastore(DatastoreId replicaDiskDatastore) {
            this.updates.put(prefix + "replicaDiskDatastore", replicaDiskDatastore);
        }
        public void setUseNativeSnapshots(boolean useNativeSnapshots) {
            this.updates.put(prefix + "useNativeSnapshots", useNativeSnapshots);
        }
        /**
         * Lazily builds the child with prefix + "spaceReclamationSettings.", so
         * setReclaimVmDiskSpace(true) writes "<prefix>spaceReclamationSettings.reclaimVmDiskSpace"
         * -> true.
         */
        public SpaceReclamationSettingsUpdateUtil getSpaceReclamationSettingsUpdateUtil() {
            if (spaceReclamationSettingsUpdateUtil == null) {
                spaceReclamationSettingsUpdateUtil = new SpaceReclamationSettingsUpdateUtil(prefix + "spaceReclamationSettings.", updates);
            }
            return spaceReclamationSettingsUpdateUtil;
        }
        /**
         * Whole-object write; dotted entries from the child remain.
         */
        public void setSpaceReclamationSettings(SpaceReclamationSettings spaceReclamationSettings) {
            this.updates.put(prefix + "spaceReclamationSettings", spaceReclamationSettings);
        }
        /**
         * Lazily builds the persistent-disk child with prefix + "persistentDiskSettings.".
         */
        public PersistentDiskSettingsUpdateUtil getPersistentDiskSettingsUpdateUtil() {
            if (persistentDiskSettingsUpdateUtil == null) {
                persistentDiskSettingsUpdateUtil = new PersistentDiskSettingsUpdateUtil(prefix + "persistentDiskSettings.", updates);
            }
            return persistentDiskSettingsUpdateUtil;
        }
        /**
         * Full object stored under the key without a trailing dot.
         */
        public void setPersistentDiskSettings(PersistentDiskSettings persistentDiskSettings) {
            this.updates.put(prefix + "persistentDiskSettings", persistentDiskSettings);
        }
        /**
         * Lazily builds the non-persistent-disk child; this getter has no deprecation mark.
         */
        public NonPersistentDiskSettingsUpdateUtil getNonPersistentDiskSettingsUpdateUtil() {
            if (nonPersistentDiskSettingsUpdateUtil == null) {
                nonPersistentDiskSettingsUpdateUtil = new NonPersistentDiskSettingsUpdateUtil(prefix + "nonPersistentDiskSettings.", updates);
            }
            return nonPersistentDiskSettingsUpdateUtil;
        }
        /**
         * Deprecated whole-object setter; it still writes its key.
         */
        @Deprecated
        public void setNonPersistentDiskSettings(NonPersistentDiskSettings nonPersistentDiskSettings) {
            this.updates.put(prefix + "nonPersistentDiskSettings", nonPersistentDiskSettings);
        }
    }

    /**
     * Collects the image and placement references used for provisioning; from a
     * DesktopInfoUpdateUtil root its prefix is
     * "automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterProvisioningData.".
     */
    public static class VirtualCenterProvisioningDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached compute-profile child; the field name drops "Spec" but the key suffix is
         * "computeProfile.".
         */
        private ComputeProfileSpecUpdateUtil computeProfileUpdateUtil = null;
        
        public VirtualCenterProvisioningDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Template, parent VM and snapshot are separate keys; nothing here checks which
         * combination is set.
         */
        public void setTemplate(VmTemplateId template) {
            this.updates.put(prefix + "template", template);
        }
        public void setParentVm(BaseImageVmId parentVm) {
            this.updates.put(prefix + "parentVm", parentVm);
        }
        /**
         * Stores the snapshot id reference; no link to the parent VM is enforced.
         */
        public void setSnapshot(BaseImageSnapshotId snapshot) {
            this.updates.put(prefix + "snapshot", snapshot);
        }
        public void setHostOrCluster(HostOrClusterId hostOrCluster) {
            this.updates.put(prefix + "hostOrCluster", hostOrCluster);
        }
        public void setResourcePool(ResourcePoolId resourcePool) {
            this.updates.put(prefix + "resourcePool", resourcePool);
        }
        /**
         * Stream and tag ids are separate keys, written independently of template or parent VM.
         */
        public void setImageManagementStream(ImageManagementStreamId imageManagementStream) {
            this.updates.put(prefix + "imageManagementStream", imageManagementStream);
        }
        public void setImageManagementTag(ImageManagementTagId imageManagementTag) {
            this.updates.put(prefix + "imageManagementTag", imageManagementTag);
        }
        /**
         * Lazily builds the compute child with prefix + "computeProfile."; setNumCPU(4) on it then
         * writes "<prefix>computeProfile.numCPU" -> 4.
         */
        public ComputeProfileSpecUpdateUtil getComputeProfileUpdateUtil() {
            if (computeProfileUpdateUtil == null) {
                computeProfileUpdateUtil = new ComputeProfileSpecUpdateUtil(prefix + "computeProfile.", updates);
            }
            return computeProfileUpdateUtil;
        }
        /**
         * Whole-object form; existing dotted compute entries stay in the map.
         */
        public void setComputeProfile(ComputeProfileSpec computeProfile) {
            this.updates.put(prefix + "computeProfile", computeProfile);
        }
    }

    /**
     * Collects provisioning switches and owns data, storage and networking children; both
     * automated utils build it under "virtualCenterProvisioningSettings.".
     */
    public static class VirtualCenterProvisioningSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached provisioning-data child.
         */
        private VirtualCenterProvisioningDataUpdateUtil virtualCenterProvisioningDataUpdateUtil = null;
        /**
         * Cached storage child, which itself owns further nested children.
         */
        private VirtualCenterStorageSettingsUpdateUtil virtualCenterStorageSettingsUpdateUtil = null;
        /**
         * Cached networking child.
         */
        private VirtualCenterNetworkingSettingsUpdateUtil virtualCenterNetworkingSettingsUpdateUtil = null;
        
        public VirtualCenterProvisioningSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Primitive boolean, always stored non-null.
         */
        public void setEnableProvisioning(boolean enableProvisioning) {
            this.updates.put(prefix + "enableProvisioning", enableProvisioning);
        }
        /**
         * Independent of enableProvisioning; each is its own key.
         */
        public void setStopProvisioningOnError(boolean stopProvisioningOnError) {
            this.updates.put(prefix + "stopProvisioningOnError", stopProvisioningOnError);
        }
        /**
         * Deprecated int setter; still writes its key, and no bound is checked.
         */
        @Deprecated
        public void setMinReadyVMsOnVComposerMaintenance(int minReadyVMsOnVComposerMaintenance) {
            this.updates.put(prefix + "minReadyVMsOnVComposerMaintenance", minReadyVMsOnVComposerMaintenance);
        }
        /**
         * Lazily builds the data child with prefix + "virtualCenterProvisioningData.".
         */
        public VirtualCenterProvisioningDataUpdateUtil getVirtualCenterProvisioningDataUpdateUtil() {
            if (virtualCenterProvisioningDataUpdateUtil == null) {
                virtualCenterProvisioningDataUpdateUtil = new VirtualCenterProvisioningDataUpdateUtil(prefix + "virtualCenterProvisioningData.", updates);
            }
            return virtualCenterProvisioningDataUpdateUtil;
        }
        /**
         * Stores the whole data object; dotted child entries remain.
         */
        public void setVirtualCenterProvisioningData(VirtualCenterProvisioningData virtualCenterProvisioningData) {
            this.updates.put(prefix + "virtualCenterProvisioningData", virtualCenterProvisioningData);
        }
        /**
         * Lazily builds the storage child with prefix + "virtualCenterStorageSettings.", so a
         * datastores write lands at "<prefix>virtualCenterStorageSettings.datastores".
         */
        public VirtualCenterStorageSettingsUpdateUtil getVirtualCenterStorageSettingsUpdateUtil() {
            if (virtualCenterStorageSettingsUpdateUtil == null) {
                virtualCenterStorageSettingsUpdateUtil = new VirtualCenterStorageSettingsUpdateUtil(prefix + "virtualCenterStorageSettings.", updates);
            }
            return virtualCenterStorageSettingsUpdateUtil;
        }
        /**
         * Whole-object write for storage settings.
         */
        public void setVirtualCenterStorageSettings(VirtualCenterStorageSettings virtualCenterStorageSettings) {
            this.updates.put(prefix + "virtualCenterStorageSettings", virtualCenterStorageSettings);
        }
        /**
         * Lazily builds the networking child with prefix + "virtualCenterNetworkingSettings.".
         */
        public VirtualCenterNetworkingSettingsUpdateUtil getVirtualCenterNetworkingSettingsUpdateUtil() {
            if (virtualCenterNetworkingSettingsUpdateUtil == null) {
                virtualCenterNetworkingSettingsUpdateUtil = new VirtualCenterNetworkingSettingsUpdateUtil(prefix + "virtualCenterNetworkingSettings.", updates);
            }
            return virtualCenterNetworkingSettingsUpdateUtil;
        }
        /**
         * Full object stored under the dotless key.
         */
        public void setVirtualCenterNetworkingSettings(VirtualCenterNetworkingSettings virtualCenterNetworkingSettings) {
            this.updates.put(prefix + "virtualCenterNetworkingSettings", virtualCenterNetworkingSettings);
        }
    }

    /**
     * Util for the path-string names of provisioning objects; no getter in this file builds it, so
     * a caller supplies the prefix and map.
     */
    public static class VirtualCenterNamesDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * Standard constructor defaults.
         */
        public VirtualCenterNamesDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Paths are plain strings, stored without resolving or validating them.
         */
        public void setTemplatePath(java.lang.String templatePath) {
            this.updates.put(prefix + "templatePath", templatePath);
        }
        public void setParentVmPath(java.lang.String parentVmPath) {
            this.updates.put(prefix + "parentVmPath", parentVmPath);
        }
        public void setSnapshotPath(java.lang.String snapshotPath) {
            this.updates.put(prefix + "snapshotPath", snapshotPath);
        }
        public void setDatacenterPath(java.lang.String datacenterPath) {
            this.updates.put(prefix + "datacenterPath", datacenterPath);
        }
        public void setVmFolderPath(java.lang.String vmFolderPath) {
            this.updates.put(prefix + "vmFolderPath", vmFolderPath);
        }
        public void setHostOrClusterPath(java.lang.String hostOrClusterPath) {
            this.updates.put(prefix + "hostOrClusterPath", hostOrClusterPath);
        }
        public void setResourcePoolPath(java.lang.String resourcePoolPath) {
            this.updates.put(prefix + "resourcePoolPath", resourcePoolPath);
        }
        /**
         * Copies datastore paths into a String[] in list order; null or empty input stores null.
         */
        public void setDatastorePaths(java.util.List<java.lang.String> datastorePaths) {
            
            java.lang.String[] tmpVal = null;
            if (datastorePaths != null && datastorePaths.size() != 0) {
                // Array length fixed from size() before the loop.
                tmpVal = new java.lang.String[datastorePaths.size()];
                int index = 0;
                for (java.util.Iterator it = datastorePaths.iterator(); it.hasNext(); ++index){
                    // Each path is cast to String.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Delegates to the array overload for the key "datastorePaths".
            setDatastorePaths(tmpVal);
        }
        public void setDatastorePaths(java.lang.String[] datastorePaths) {
            this.updates.put(prefix + "datastorePaths", datastorePaths);
        }
        public void setSdrsClusterPath(java.lang.String sdrsClusterPath) {
            this.updates.put(prefix + "sdrsClusterPath", sdrsClusterPath);
        }
        /**
         * Same conversion as setDatastorePaths but writes "persistentDiskDatastorePaths"; an empty
         * list stores null.
         */
        public void setPersistentDiskDatastorePaths(java.util.List<java.lang.String> persistentDiskDatastorePaths) {
            
            java.lang.String[] tmpVal = null;
            if (persistentDiskDatastorePaths != null && persistentDiskDatastorePaths.size() != 0) {
                // Sized from the list before copying.
                tmpVal = new java.lang.String[persistentDiskDatastorePaths.size()];
                int index = 0;
                for (java.util.Iterator it = persistentDiskDatastorePaths.iterator(); it.hasNext(); ++index){
                    // String cast per element, in iteration order.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Goes through the array form so the same key and rules apply.
            setPersistentDiskDatastorePaths(tmpVal);
        }
        public void setPersistentDiskDatastorePaths(java.lang.String[] persistentDiskDatastorePaths) {
            this.updates.put(prefix + "persistentDiskDatastorePaths", persistentDiskDatastorePaths);
        }
        public void setReplicaDiskDatastorePath(java.lang.String replicaDiskDatastorePath) {
            this.updates.put(prefix + "replicaDiskDatastorePath", replicaDiskDatastorePath);
        }
        /**
         * NIC names list to array; null or empty becomes null. ["nic1"] gives a String[1].
         */
        public void setNicNames(java.util.List<java.lang.String> nicNames) {
            
            java.lang.String[] tmpVal = null;
            if (nicNames != null && nicNames.size() != 0) {
                // Length taken from size() before the loop.
                tmpVal = new java.lang.String[nicNames.size()];
                int index = 0;
                for (java.util.Iterator it = nicNames.iterator(); it.hasNext(); ++index){
                    // Each name is cast to String.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Delegates to the array overload.
            setNicNames(tmpVal);
        }
        public void setNicNames(java.lang.String[] nicNames) {
            this.updates.put(prefix + "nicNames", nicNames);
        }
        /**
         * Label names list to array with the same null-or-empty rule.
         */
        public void setNetworkLabelNames(java.util.List<java.lang.String> networkLabelNames) {
            
            java.lang.String[] tmpVal = null;
            if (networkLabelNames != null && networkLabelNames.size() != 0) {
                // Sized up front from size().
                tmpVal = new java.lang.String[networkLabelNames.size()];
                int index = 0;
                for (java.util.Iterator it = networkLabelNames.iterator(); it.hasNext(); ++index){
                    // Per-element String cast in list order.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Delegates so both overloads write "networkLabelNames".
            setNetworkLabelNames(tmpVal);
        }
        public void setNetworkLabelNames(java.lang.String[] networkLabelNames) {
            this.updates.put(prefix + "networkLabelNames", networkLabelNames);
        }
        /**
         * Last setter here; the name string is stored as given.
         */
        public void setCustomizationSpecName(java.lang.String customizationSpecName) {
            this.updates.put(prefix + "customizationSpecName", customizationSpecName);
        }
    }

    /**
     * Collects push-image options; built under "pushImageSettings." by the instant-clone status
     * util and under "settings." by both push-image spec utils.
     */
    public static class PushImageSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        /**
         * The parent's getter passes its map, so these entries join that parent's change set.
         */
        public PushImageSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Stores the Calendar reference itself; later changes to that Calendar object show through
         * the map.
         */
        public void setStartTime(java.util.Calendar startTime) {
            this.updates.put(prefix + "startTime", startTime);
        }
        /**
         * Logoff setting is a string, stored unchecked.
         */
        public void setLogoffSetting(java.lang.String logoffSetting) {
            this.updates.put(prefix + "logoffSetting", logoffSetting);
        }
        /**
         * Primitive boolean, always stored non-null.
         */
        public void setStopOnFirstError(boolean stopOnFirstError) {
            this.updates.put(prefix + "stopOnFirstError", stopOnFirstError);
        }
        /**
         * Boolean wrapper, so null can be recorded.
         */
        public void setAddVirtualTPM(java.lang.Boolean addVirtualTPM) {
            this.updates.put(prefix + "addVirtualTPM", addVirtualTPM);
        }
    }

    /**
     * Collects instant-clone image status values and owns compute-profile and push-image children;
     * no getter in this file builds it.
     */
    public static class InstantCloneProvisioningStatusDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached child for the pending compute profile, written under "pendingComputeProfile.".
         */
        private ComputeProfileSpecUpdateUtil pendingComputeProfileUpdateUtil = null;
        /**
         * Cached push-image settings child, written under "pushImageSettings.".
         */
        private PushImageSettingsUpdateUtil pushImageSettingsUpdateUtil = null;
        
        public InstantCloneProvisioningStatusDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Operation name stored as a string, unchecked.
         */
        public void setOperation(java.lang.String operation) {
            this.updates.put(prefix + "operation", operation);
        }
        /**
         * Pending and current image states are separate keys, each a free-form string.
         */
        public void setInstantClonePendingImageState(java.lang.String instantClonePendingImageState) {
            this.updates.put(prefix + "instantClonePendingImageState", instantClonePendingImageState);
        }
        public void setInstantCloneCurrentImageState(java.lang.String instantCloneCurrentImageState) {
            this.updates.put(prefix + "instantCloneCurrentImageState", instantCloneCurrentImageState);
        }
        /**
         * Pending parent VM and snapshot are independent keys; no pairing is enforced.
         */
        public void setPendingImageParentVm(BaseImageVmId pendingImageParentVm) {
            this.updates.put(prefix + "pendingImageParentVm", pendingImageParentVm);
        }
        public void setPendingImageSnapshot(BaseImageSnapshotId pendingImageSnapshot) {
            this.updates.put(prefix + "pendingImageSnapshot", pendingImageSnapshot);
        }
        /**
         * Path forms of the pending image are stored beside the id forms; neither replaces the
         * other.
         */
        public void setPendingImageParentVmPath(java.lang.String pendingImageParentVmPath) {
            this.updates.put(prefix + "pendingImageParentVmPath", pendingImageParentVmPath);
        }
        public void setPendingImageSnapshotPath(java.lang.String pendingImageSnapshotPath) {
            this.updates.put(prefix + "pendingImageSnapshotPath", pendingImageSnapshotPath);
        }
        /**
         * Lazily builds the compute child with prefix + "pendingComputeProfile.", so setRam(r)
         * writes "<prefix>pendingComputeProfile.ram".
         */
        public ComputeProfileSpecUpdateUtil getPendingComputeProfileUpdateUtil() {
            if (pendingComputeProfileUpdateUtil == null) {
                pendingComputeProfileUpdateUtil = new ComputeProfileSpecUpdateUtil(prefix + "pendingComputeProfile.", updates);
            }
            return pendingComputeProfileUpdateUtil;
        }
        /**
         * Whole-object form for the pending profile; dotted entries remain.
         */
        public void setPendingComputeProfile(ComputeProfileSpec pendingComputeProfile) {
            this.updates.put(prefix + "pendingComputeProfile", pendingComputeProfile);
        }
        /**
         * Lazily builds the push settings child with prefix + "pushImageSettings.".
         */
        public PushImageSettingsUpdateUtil getPushImageSettingsUpdateUtil() {
            if (pushImageSettingsUpdateUtil == null) {
                pushImageSettingsUpdateUtil = new PushImageSettingsUpdateUtil(prefix + "pushImageSettings.", updates);
            }
            return pushImageSettingsUpdateUtil;
        }
        /**
         * Stores the full settings object under the dotless key.
         */
        public void setPushImageSettings(PushImageSettings pushImageSettings) {
            this.updates.put(prefix + "pushImageSettings", pushImageSettings);
        }
        public void setPendingImageError(java.lang.String pendingImageError) {
            this.updates.put(prefix + "pendingImageError", pendingImageError);
        }
        /**
         * Progress is an Integer stored without range checking, so 120 is accepted as readily as
         * 50.
         */
        public void setPendingImageProgress(java.lang.Integer pendingImageProgress) {
            this.updates.put(prefix + "pendingImageProgress", pendingImageProgress);
        }
    }

    public static class ProvisioningStatusDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public ProvisioningStatusDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
    }

    /**
     * Util for one datastore entry; no getter here builds it, and the storage utils take whole
     * VirtualCenterDatastoreSettings objects instead.
     */
    public static class VirtualCenterDatastoreSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public VirtualCenterDatastoreSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Stores the DatastoreId reference under "datastore".
         */
        public void setDatastore(DatastoreId datastore) {
            this.updates.put(prefix + "datastore", datastore);
        }
        /**
         * Boolean wrapper, null allowed.
         */
        public void setSdrsCluster(java.lang.Boolean sdrsCluster) {
            this.updates.put(prefix + "sdrsCluster", sdrsCluster);
        }
        /**
         * Overcommit level is a string, stored unchecked.
         */
        public void setStorageOvercommit(java.lang.String storageOvercommit) {
            this.updates.put(prefix + "storageOvercommit", storageOvercommit);
        }
    }

    /**
     * Util for one network-label assignment; no getter here builds it, and the NIC util takes
     * whole NetworkLabelAssignmentSpec objects.
     */
    public static class NetworkLabelAssignmentSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public NetworkLabelAssignmentSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Primitive boolean, always stored non-null.
         */
        public void setEnabled(boolean enabled) {
            this.updates.put(prefix + "enabled", enabled);
        }
        public void setNetworkLabel(NetworkLabelId networkLabel) {
            this.updates.put(prefix + "networkLabel", networkLabel);
        }
        /**
         * Label type and maxLabel are separate keys; neither is checked against the other.
         */
        public void setMaxLabelType(java.lang.String maxLabelType) {
            this.updates.put(prefix + "maxLabelType", maxLabelType);
        }
        public void setMaxLabel(java.lang.Integer maxLabel) {
            this.updates.put(prefix + "maxLabel", maxLabel);
        }
    }

    /**
     * Util for one network card's settings; not built by any getter here, and the networking util
     * takes whole NetworkInterfaceCardSettings objects in a Set.
     */
    public static class NetworkInterfaceCardSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public NetworkInterfaceCardSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Stores the NetworkInterfaceCardId reference under "nic".
         */
        public void setNic(NetworkInterfaceCardId nic) {
            this.updates.put(prefix + "nic", nic);
        }
        /**
         * Copies the assignment specs into an array in list order; null or empty input stores
         * null.
         */
        public void setNetworkLabelAssignmentSpecs(java.util.List<NetworkLabelAssignmentSpec> networkLabelAssignmentSpecs) {
            
            NetworkLabelAssignmentSpec[] tmpVal = null;
            if (networkLabelAssignmentSpecs != null && networkLabelAssignmentSpecs.size() != 0) {
                // Array length comes from size() before the loop.
                tmpVal = new NetworkLabelAssignmentSpec[networkLabelAssignmentSpecs.size()];
                int index = 0;
                for (java.util.Iterator it = networkLabelAssignmentSpecs.iterator(); it.hasNext(); ++index){
                    // Cast to NetworkLabelAssignmentSpec per element.
                    tmpVal[index] = (NetworkLabelAssignmentSpec)it.next();
                }
            }
            // Delegates to the array form for one shared key.
            setNetworkLabelAssignmentSpecs(tmpVal);
        }
        public void setNetworkLabelAssignmentSpecs(NetworkLabelAssignmentSpec[] networkLabelAssignmentSpecs) {
            this.updates.put(prefix + "networkLabelAssignmentSpecs", networkLabelAssignmentSpecs);
        }
    }

    /**
     * Collects storage settings and owns composer-storage and accelerator children;
     * VirtualCenterProvisioningSettingsUpdateUtil builds it under "virtualCenterStorageSettings.".
     */
    public static class VirtualCenterStorageSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached composer-storage child.
         */
        private ViewComposerStorageSettingsUpdateUtil viewComposerStorageSettingsUpdateUtil = null;
        /**
         * Cached accelerator child, a different instance from the one a manual desktop util would
         * cache.
         */
        private ViewStorageAcceleratorSettingsUpdateUtil viewStorageAcceleratorSettingsUpdateUtil = null;
        
        public VirtualCenterStorageSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Copies datastore settings into an array in list order; an empty list stores null, not an
         * empty array.
         */
        public void setDatastores(java.util.List<VirtualCenterDatastoreSettings> datastores) {
            
            VirtualCenterDatastoreSettings[] tmpVal = null;
            if (datastores != null && datastores.size() != 0) {
                // Length fixed from size() before copying.
                tmpVal = new VirtualCenterDatastoreSettings[datastores.size()];
                int index = 0;
                for (java.util.Iterator it = datastores.iterator(); it.hasNext(); ++index){
                    // Cast to VirtualCenterDatastoreSettings per element.
                    tmpVal[index] = (VirtualCenterDatastoreSettings)it.next();
                }
            }
            // Goes through the array overload so the key is "datastores" either way.
            setDatastores(tmpVal);
        }
        public void setDatastores(VirtualCenterDatastoreSettings[] datastores) {
            this.updates.put(prefix + "datastores", datastores);
        }
        /**
         * Primitive boolean, always stored non-null.
         */
        public void setUseVSan(boolean useVSan) {
            this.updates.put(prefix + "useVSan", useVSan);
        }
        /**
         * Lazily builds the composer child with prefix + "viewComposerStorageSettings.", whose own
         * children extend the path again, e.g.
         * "...viewComposerStorageSettings.persistentDiskSettings.diskSizeMB".
         */
        public ViewComposerStorageSettingsUpdateUtil getViewComposerStorageSettingsUpdateUtil() {
            if (viewComposerStorageSettingsUpdateUtil == null) {
                viewComposerStorageSettingsUpdateUtil = new ViewComposerStorageSettingsUpdateUtil(prefix + "viewComposerStorageSettings.", updates);
            }
            return viewComposerStorageSettingsUpdateUtil;
        }
        /**
         * Whole-object form; dotted entries from the child remain.
         */
        public void setViewComposerStorageSettings(ViewComposerStorageSettings viewComposerStorageSettings) {
            this.updates.put(prefix + "viewComposerStorageSettings", viewComposerStorageSettings);
        }
        /**
         * Lazily builds the accelerator child with prefix + "viewStorageAcceleratorSettings.".
         */
        public ViewStorageAcceleratorSettingsUpdateUtil getViewStorageAcceleratorSettingsUpdateUtil() {
            if (viewStorageAcceleratorSettingsUpdateUtil == null) {
                viewStorageAcceleratorSettingsUpdateUtil = new ViewStorageAcceleratorSettingsUpdateUtil(prefix + "viewStorageAcceleratorSettings.", updates);
            }
            return viewStorageAcceleratorSettingsUpdateUtil;
        }
        /**
         * Full object stored under the dotless key.
         */
        public void setViewStorageAcceleratorSettings(ViewStorageAcceleratorSettings viewStorageAcceleratorSettings) {
            this.updates.put(prefix + "viewStorageAcceleratorSettings", viewStorageAcceleratorSettings);
        }
    }

    /**
     * Collects networking settings for provisioning; built under
     * "virtualCenterNetworkingSettings." by the provisioning settings util.
     */
    public static class VirtualCenterNetworkingSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public VirtualCenterNetworkingSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Takes a Set, so the array order is the set's iteration order, which for a HashSet is
         * unspecified; null or empty stores null.
         */
        public void setNics(java.util.Set<NetworkInterfaceCardSettings> nics) {
            
            NetworkInterfaceCardSettings[] tmpVal = null;
            if (nics != null && nics.size() != 0) {
                // Array sized from the set's size before iterating.
                tmpVal = new NetworkInterfaceCardSettings[nics.size()];
                int index = 0;
                for (java.util.Iterator it = nics.iterator(); it.hasNext(); ++index){
                    // Each element is cast to NetworkInterfaceCardSettings.
                    tmpVal[index] = (NetworkInterfaceCardSettings)it.next();
                }
            }
            // Delegates to the array form so both overloads write "nics".
            setNics(tmpVal);
        }
        public void setNics(NetworkInterfaceCardSettings[] nics) {
            this.updates.put(prefix + "nics", nics);
        }
    }

    /**
     * Collects one shared setting; built under "virtualCenterManagedCommonSettings." by both
     * automated utils and both manual utils.
     */
    public static class VirtualCenterManagedCommonSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public VirtualCenterManagedCommonSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Scope is a string, stored unchecked.
         */
        public void setTransparentPageSharingScope(java.lang.String transparentPageSharingScope) {
            this.updates.put(prefix + "transparentPageSharingScope", transparentPageSharingScope);
        }
    }

    /**
     * Holds the one option used when no customization is applied; built under
     * "noCustomizationSettings.".
     */
    public static class NoCustomizationSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public NoCustomizationSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Primitive boolean, always stored non-null.
         */
        public void setDoNotPowerOnVMsAfterCreation(boolean doNotPowerOnVMsAfterCreation) {
            this.updates.put(prefix + "doNotPowerOnVMsAfterCreation", doNotPowerOnVMsAfterCreation);
        }
    }

    /**
     * Holds the customization-spec reference; built under "sysprepCustomizationSettings.".
     */
    public static class SysprepCustomizationSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public SysprepCustomizationSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Stores the CustomizationSpecId reference under "customizationSpec".
         */
        public void setCustomizationSpec(CustomizationSpecId customizationSpec) {
            this.updates.put(prefix + "customizationSpec", customizationSpec);
        }
    }

    /**
     * Holds script names and parameters; built under "quickprepCustomizationSettings.".
     */
    public static class QuickprepCustomizationSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public QuickprepCustomizationSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Script name and its parameters are separate keys; parameters are stored as one string
         * and not split.
         */
        public void setPowerOffScriptName(java.lang.String powerOffScriptName) {
            this.updates.put(prefix + "powerOffScriptName", powerOffScriptName);
        }
        public void setPowerOffScriptParameters(java.lang.String powerOffScriptParameters) {
            this.updates.put(prefix + "powerOffScriptParameters", powerOffScriptParameters);
        }
        /**
         * Post-synchronization script name, independent of the power-off script entries.
         */
        public void setPostSynchronizationScriptName(java.lang.String postSynchronizationScriptName) {
            this.updates.put(prefix + "postSynchronizationScriptName", postSynchronizationScriptName);
        }
        public void setPostSynchronizationScriptParameters(java.lang.String postSynchronizationScriptParameters) {
            this.updates.put(prefix + "postSynchronizationScriptParameters", postSynchronizationScriptParameters);
        }
    }

    public static class CloneprepCustomizationSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public CloneprepCustomizationSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Same key name as the non-deprecated setter in CustomizationSettingsUpdateUtil, kept
         * apart by the different prefix.
         */
        @Deprecated
        public void setInstantCloneEngineDomainAdministrator(InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministrator) {
            this.updates.put(prefix + "instantCloneEngineDomainAdministrator", instantCloneEngineDomainAdministrator);
        }
        @Deprecated
        public void setPowerOffScriptName(java.lang.String powerOffScriptName) {
            this.updates.put(prefix + "powerOffScriptName", powerOffScriptName);
        }
        @Deprecated
        public void setPowerOffScriptParameters(java.lang.String powerOffScriptParameters) {
            this.updates.put(prefix + "powerOffScriptParameters", powerOffScriptParameters);
        }
        @Deprecated
        public void setPostSynchronizationScriptName(java.lang.String postSynchronizationScriptName) {
            this.updates.put(prefix + "postSynchronizationScriptName", postSynchronizationScriptName);
        }
        @Deprecated
        public void setPostSynchronizationScriptParameters(java.lang.String postSynchronizationScriptParameters) {
            this.updates.put(prefix + "postSynchronizationScriptParameters", postSynchronizationScriptParameters);
        }
        /**
         * The only setter here without a deprecation mark.
         */
        public void setPrimingComputerAccount(java.lang.String primingComputerAccount) {
            this.updates.put(prefix + "primingComputerAccount", primingComputerAccount);
        }
    }

    /**
     * Holds script settings; built under "customizationScriptSettings." by
     * CustomizationSettingsUpdateUtil.
     */
    public static class CustomizationScriptSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public CustomizationScriptSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Name and parameters go to separate keys, each stored as given.
         */
        public void setPowerOffScriptName(java.lang.String powerOffScriptName) {
            this.updates.put(prefix + "powerOffScriptName", powerOffScriptName);
        }
        public void setPowerOffScriptParameters(java.lang.String powerOffScriptParameters) {
            this.updates.put(prefix + "powerOffScriptParameters", powerOffScriptParameters);
        }
        public void setPostSynchronizationScriptName(java.lang.String postSynchronizationScriptName) {
            this.updates.put(prefix + "postSynchronizationScriptName", postSynchronizationScriptName);
        }
        public void setPostSynchronizationScriptParameters(java.lang.String postSynchronizationScriptParameters) {
            this.updates.put(prefix + "postSynchronizationScriptParameters", postSynchronizationScriptParameters);
        }
    }

    /**
     * Collects customization values and owns five lazily built children, one per customization
     * style, all sharing this map.
     */
    public static class CustomizationSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached script-settings child.
         */
        private CustomizationScriptSettingsUpdateUtil customizationScriptSettingsUpdateUtil = null;
        /**
         * Cached child for the no-customization option.
         */
        private NoCustomizationSettingsUpdateUtil noCustomizationSettingsUpdateUtil = null;
        /**
         * Cached child holding the customization-spec id.
         */
        private SysprepCustomizationSettingsUpdateUtil sysprepCustomizationSettingsUpdateUtil = null;
        /**
         * Cached child holding script names and parameters.
         */
        private QuickprepCustomizationSettingsUpdateUtil quickprepCustomizationSettingsUpdateUtil = null;
        /**
         * Cached child whose setters are mostly deprecated.
         */
        private CloneprepCustomizationSettingsUpdateUtil cloneprepCustomizationSettingsUpdateUtil = null;
        
        public CustomizationSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Type is stored as a string; changing it does not clear entries already written by any of
         * the five children.
         */
        public void setCustomizationType(java.lang.String customizationType) {
            this.updates.put(prefix + "customizationType", customizationType);
        }
        /**
         * Deprecated setter; still writes "domainAdministrator".
         */
        @Deprecated
        public void setDomainAdministrator(ViewComposerDomainAdministratorId domainAdministrator) {
            this.updates.put(prefix + "domainAdministrator", domainAdministrator);
        }
        /**
         * Non-deprecated counterpart to the same-named setter in the cloneprep child; this one
         * writes under this util's prefix.
         */
        public void setInstantCloneEngineDomainAdministrator(InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministrator) {
            this.updates.put(prefix + "instantCloneEngineDomainAdministrator", instantCloneEngineDomainAdministrator);
        }
        public void setAdSiteName(java.lang.String adSiteName) {
            this.updates.put(prefix + "adSiteName", adSiteName);
        }
        /**
         * Stores the ADContainerId reference under "adContainer".
         */
        public void setAdContainer(ADContainerId adContainer) {
            this.updates.put(prefix + "adContainer", adContainer);
        }
        /**
         * Primitive boolean, always stored non-null.
         */
        public void setReusePreExistingAccounts(boolean reusePreExistingAccounts) {
            this.updates.put(prefix + "reusePreExistingAccounts", reusePreExistingAccounts);
        }
        public void setEnableSysprepDomainJoin(java.lang.Boolean enableSysprepDomainJoin) {
            this.updates.put(prefix + "enableSysprepDomainJoin", enableSysprepDomainJoin);
        }
        /**
         * Lazily builds the script child with prefix + "customizationScriptSettings.".
         */
        public CustomizationScriptSettingsUpdateUtil getCustomizationScriptSettingsUpdateUtil() {
            if (customizationScriptSettingsUpdateUtil == null) {
                customizationScriptSettingsUpdateUtil = new CustomizationScriptSettingsUpdateUtil(prefix + "customizationScriptSettings.", updates);
            }
            return customizationScriptSettingsUpdateUtil;
        }
        public void setCustomizationScriptSettings(CustomizationScriptSettings customizationScriptSettings) {
            this.updates.put(prefix + "customizationScriptSettings", customizationScriptSettings);
        }
        /**
         * Lazily builds the no-customization child with prefix + "noCustomizationSettings.".
         */
        public NoCustomizationSettingsUpdateUtil getNoCustomizationSettingsUpdateUtil() {
            if (noCustomizationSettingsUpdateUtil == null) {
                noCustomizationSettingsUpdateUtil = new NoCustomizationSettingsUpdateUtil(prefix + "noCustomizationSettings.", updates);
            }
            return noCustomizationSettingsUpdateUtil;
        }
        public void setNoCustomizationSettings(NoCustomizationSettings noCustomizationSettings) {
            this.updates.put(prefix + "noCustomizationSettings", noCustomizationSettings);
        }
        /**
         * Lazily builds the sysprep child; from a DesktopInfoUpdateUtil root its keys begin
         * "automatedDesktopData.customizationSettings.sysprepCustomizationSettings.".
         */
        public SysprepCustomizationSettingsUpdateUtil getSysprepCustomizationSettingsUpdateUtil() {
            if (sysprepCustomizationSettingsUpdateUtil == null) {
                sysprepCustomizationSettingsUpdateUtil = new SysprepCustomizationSettingsUpdateUtil(prefix + "sysprepCustomizationSettings.", updates);
            }
            return sysprepCustomizationSettingsUpdateUtil;
        }
        public void setSysprepCustomizationSettings(SysprepCustomizationSettings sysprepCustomizationSettings) {
            this.updates.put(prefix + "sysprepCustomizationSettings", sysprepCustomizationSettings);
        }
        /**
         * Lazily builds the quickprep child with prefix + "quickprepCustomizationSettings.".
         */
        public QuickprepCustomizationSettingsUpdateUtil getQuickprepCustomizationSettingsUpdateUtil() {
            if (quickprepCustomizationSettingsUpdateUtil == null) {
                quickprepCustomizationSettingsUpdateUtil = new QuickprepCustomizationSettingsUpdateUtil(prefix + "quickprepCustomizationSettings.", updates);
            }
            return quickprepCustomizationSettingsUpdateUtil;
        }
        public void setQuickprepCustomizationSettings(QuickprepCustomizationSettings quickprepCustomizationSettings) {
            this.updates.put(prefix + "quickprepCustomizationSettings", quickprepCustomizationSettings);
        }
        /**
         * Lazily builds the cloneprep child with prefix + "cloneprepCustomizationSettings.".
         */
        public CloneprepCustomizationSettingsUpdateUtil getCloneprepCustomizationSettingsUpdateUtil() {
            if (cloneprepCustomizationSettingsUpdateUtil == null) {
                cloneprepCustomizationSettingsUpdateUtil = new CloneprepCustomizationSettingsUpdateUtil(prefix + "cloneprepCustomizationSettings.", updates);
            }
            return cloneprepCustomizationSettingsUpdateUtil;
        }
        /**
         * Whole-object form; dotted entries from the cloneprep child remain.
         */
        public void setCloneprepCustomizationSettings(CloneprepCustomizationSettings cloneprepCustomizationSettings) {
            this.updates.put(prefix + "cloneprepCustomizationSettings", cloneprepCustomizationSettings);
        }
    }

    /**
     * Holds assignment flags; built under "userAssignment." by both automated and both manual
     * desktop utils.
     */
    public static class UserAssignmentUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public UserAssignmentUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Boolean wrapper, so null can be stored.
         */
        public void setAutomaticAssignment(java.lang.Boolean automaticAssignment) {
            this.updates.put(prefix + "automaticAssignment", automaticAssignment);
        }
        /**
         * Stored independently of automaticAssignment; no combination is rejected.
         */
        public void setAllowMultipleAssignments(java.lang.Boolean allowMultipleAssignments) {
            this.updates.put(prefix + "allowMultipleAssignments", allowMultipleAssignments);
        }
    }

    /**
     * Spec-side automated desktop util; DesktopSpecUpdateUtil builds it under
     * "automatedDesktopSpec.", and it owns six lazily built children plus a virtual center id
     * setter.
     */
    public static class AutomatedDesktopSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached user-assignment child.
         */
        private UserAssignmentUpdateUtil userAssignmentUpdateUtil = null;
        /**
         * Cached naming child of the spec type, which unlike the settings type has
         * setNamingMethod.
         */
        private VirtualMachineNamingSpecUpdateUtil vmNamingSpecUpdateUtil = null;
        /**
         * Cached provisioning-settings child.
         */
        private VirtualCenterProvisioningSettingsUpdateUtil virtualCenterProvisioningSettingsUpdateUtil = null;
        /**
         * Cached common-settings child.
         */
        private VirtualCenterManagedCommonSettingsUpdateUtil virtualCenterManagedCommonSettingsUpdateUtil = null;
        /**
         * Cached customization child.
         */
        private CustomizationSettingsUpdateUtil customizationSettingsUpdateUtil = null;
        /**
         * Cached partner child; its key uses the singular "partnerDesktopSetting.".
         */
        private PartnerDesktopSettingsUpdateUtil partnerDesktopSettingUpdateUtil = null;
        
        public AutomatedDesktopSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Stores the VirtualCenterId reference under "virtualCenter"; the data-side util has no
         * such setter.
         */
        public void setVirtualCenter(VirtualCenterId virtualCenter) {
            this.updates.put(prefix + "virtualCenter", virtualCenter);
        }
        /**
         * Lazily builds the assignment child with prefix + "userAssignment.", so from a
         * DesktopSpecUpdateUtil root it writes
         * "automatedDesktopSpec.userAssignment.automaticAssignment".
         */
        public UserAssignmentUpdateUtil getUserAssignmentUpdateUtil() {
            if (userAssignmentUpdateUtil == null) {
                userAssignmentUpdateUtil = new UserAssignmentUpdateUtil(prefix + "userAssignment.", updates);
            }
            return userAssignmentUpdateUtil;
        }
        public void setUserAssignment(UserAssignment userAssignment) {
            this.updates.put(prefix + "userAssignment", userAssignment);
        }
        /**
         * Lazily builds the naming spec child under prefix + "vmNamingSpec.".
         */
        public VirtualMachineNamingSpecUpdateUtil getVmNamingSpecUpdateUtil() {
            if (vmNamingSpecUpdateUtil == null) {
                vmNamingSpecUpdateUtil = new VirtualMachineNamingSpecUpdateUtil(prefix + "vmNamingSpec.", updates);
            }
            return vmNamingSpecUpdateUtil;
        }
        public void setVmNamingSpec(VirtualMachineNamingSpec vmNamingSpec) {
            this.updates.put(prefix + "vmNamingSpec", vmNamingSpec);
        }
        /**
         * Lazily builds the provisioning child with prefix + "virtualCenterProvisioningSettings.".
         */
        public VirtualCenterProvisioningSettingsUpdateUtil getVirtualCenterProvisioningSettingsUpdateUtil() {
            if (virtualCenterProvisioningSettingsUpdateUtil == null) {
                virtualCenterProvisioningSettingsUpdateUtil = new VirtualCenterProvisioningSettingsUpdateUtil(prefix + "virtualCenterProvisioningSettings.", updates);
            }
            return virtualCenterProvisioningSettingsUpdateUtil;
        }
        public void setVirtualCenterProvisioningSettings(VirtualCenterProvisioningSettings virtualCenterProvisioningSettings) {
            this.updates.put(prefix + "virtualCenterProvisioningSettings", virtualCenterProvisioningSettings);
        }
        /**
         * Lazily builds the common-settings child.
         */
        public VirtualCenterManagedCommonSettingsUpdateUtil getVirtualCenterManagedCommonSettingsUpdateUtil() {
            if (virtualCenterManagedCommonSettingsUpdateUtil == null) {
                virtualCenterManagedCommonSettingsUpdateUtil = new VirtualCenterManagedCommonSettingsUpdateUtil(prefix + "virtualCenterManagedCommonSettings.", updates);
            }
            return virtualCenterManagedCommonSettingsUpdateUtil;
        }
        public void setVirtualCenterManagedCommonSettings(VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings) {
            this.updates.put(prefix + "virtualCenterManagedCommonSettings", virtualCenterManagedCommonSettings);
        }
        /**
         * Lazily builds the customization child under prefix + "customizationSettings.".
         */
        public CustomizationSettingsUpdateUtil getCustomizationSettingsUpdateUtil() {
            if (customizationSettingsUpdateUtil == null) {
                customizationSettingsUpdateUtil = new CustomizationSettingsUpdateUtil(prefix + "customizationSettings.", updates);
            }
            return customizationSettingsUpdateUtil;
        }
        public void setCustomizationSettings(CustomizationSettings customizationSettings) {
            this.updates.put(prefix + "customizationSettings", customizationSettings);
        }
        /**
         * Lazily builds the partner child with prefix + "partnerDesktopSetting.", singular
         * although the class name is plural.
         */
        public PartnerDesktopSettingsUpdateUtil getPartnerDesktopSettingUpdateUtil() {
            if (partnerDesktopSettingUpdateUtil == null) {
                partnerDesktopSettingUpdateUtil = new PartnerDesktopSettingsUpdateUtil(prefix + "partnerDesktopSetting.", updates);
            }
            return partnerDesktopSettingUpdateUtil;
        }
        /**
         * Whole-object form under the same singular key.
         */
        public void setPartnerDesktopSetting(PartnerDesktopSettings partnerDesktopSetting) {
            this.updates.put(prefix + "partnerDesktopSetting", partnerDesktopSetting);
        }
    }

    /**
     * Holds a capacity provider id and one nested child; built under "partnerDesktopSetting." by
     * both automated utils and by DesktopProvisioningViewUpdateUtil.
     */
    public static class PartnerDesktopSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached nested child, created on first getter call.
         */
        private AWSCoreDesktopSettingsUpdateUtil awsCoreDesktopSettingsUpdateUtil = null;
        
        public PartnerDesktopSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Provider id is a plain string, stored unchecked.
         */
        public void setCapacityProviderId(java.lang.String capacityProviderId) {
            this.updates.put(prefix + "capacityProviderId", capacityProviderId);
        }
        /**
         * Lazily builds the nested child with prefix + "awsCoreDesktopSettings.", sharing this
         * map.
         */
        public AWSCoreDesktopSettingsUpdateUtil getAwsCoreDesktopSettingsUpdateUtil() {
            if (awsCoreDesktopSettingsUpdateUtil == null) {
                awsCoreDesktopSettingsUpdateUtil = new AWSCoreDesktopSettingsUpdateUtil(prefix + "awsCoreDesktopSettings.", updates);
            }
            return awsCoreDesktopSettingsUpdateUtil;
        }
        /**
         * Whole-object form; dotted entries written by the child remain.
         */
        public void setAwsCoreDesktopSettings(AWSCoreDesktopSettings awsCoreDesktopSettings) {
            this.updates.put(prefix + "awsCoreDesktopSettings", awsCoreDesktopSettings);
        }
    }

    /**
     * Holds bundle and directory ids plus a nested power-policy child; built under the
     * "awsCoreDesktopSettings." suffix.
     */
    public static class AWSCoreDesktopSettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached power-policy child.
         */
        private AWSCoreWorkspacePowerPolicySettingsUpdateUtil workspacePowerPolicySettingsUpdateUtil = null;
        
        public AWSCoreDesktopSettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Bundle and directory ids are separate string keys, stored as given.
         */
        public void setBundleId(java.lang.String bundleId) {
            this.updates.put(prefix + "bundleId", bundleId);
        }
        public void setDirectoryId(java.lang.String directoryId) {
            this.updates.put(prefix + "directoryId", directoryId);
        }
        /**
         * Lazily builds the power-policy child with prefix + "workspacePowerPolicySettings.".
         */
        public AWSCoreWorkspacePowerPolicySettingsUpdateUtil getWorkspacePowerPolicySettingsUpdateUtil() {
            if (workspacePowerPolicySettingsUpdateUtil == null) {
                workspacePowerPolicySettingsUpdateUtil = new AWSCoreWorkspacePowerPolicySettingsUpdateUtil(prefix + "workspacePowerPolicySettings.", updates);
            }
            return workspacePowerPolicySettingsUpdateUtil;
        }
        /**
         * Full object stored under the dotless key.
         */
        public void setWorkspacePowerPolicySettings(AWSCoreWorkspacePowerPolicySettings workspacePowerPolicySettings) {
            this.updates.put(prefix + "workspacePowerPolicySettings", workspacePowerPolicySettings);
        }
    }

    /**
     * Holds running mode, schedules and idle timeout; built under "workspacePowerPolicySettings.".
     */
    public static class AWSCoreWorkspacePowerPolicySettingsUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public AWSCoreWorkspacePowerPolicySettingsUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Mode is a string, stored unchecked.
         */
        public void setRunningMode(java.lang.String runningMode) {
            this.updates.put(prefix + "runningMode", runningMode);
        }
        /**
         * Copies schedules into an array in list order; null or empty input stores null.
         */
        public void setWorkspaceSchedules(java.util.List<AWSCoreWorkspaceSchedule> workspaceSchedules) {
            
            AWSCoreWorkspaceSchedule[] tmpVal = null;
            if (workspaceSchedules != null && workspaceSchedules.size() != 0) {
                // Array sized from size() before the loop.
                tmpVal = new AWSCoreWorkspaceSchedule[workspaceSchedules.size()];
                int index = 0;
                for (java.util.Iterator it = workspaceSchedules.iterator(); it.hasNext(); ++index){
                    // Cast per element to the schedule type.
                    tmpVal[index] = (AWSCoreWorkspaceSchedule)it.next();
                }
            }
            // Delegates to the array overload for the key "workspaceSchedules".
            setWorkspaceSchedules(tmpVal);
        }
        public void setWorkspaceSchedules(AWSCoreWorkspaceSchedule[] workspaceSchedules) {
            this.updates.put(prefix + "workspaceSchedules", workspaceSchedules);
        }
        /**
         * Timeout policy and minutes are separate keys, with no check that they agree.
         */
        public void setIdleTimeoutPolicy(java.lang.String idleTimeoutPolicy) {
            this.updates.put(prefix + "idleTimeoutPolicy", idleTimeoutPolicy);
        }
        /**
         * Integer wrapper; null and negative minutes are both storable.
         */
        public void setIdleTimeoutMinutes(java.lang.Integer idleTimeoutMinutes) {
            this.updates.put(prefix + "idleTimeoutMinutes", idleTimeoutMinutes);
        }
    }

    /**
     * Util for one schedule entry; no getter here builds it, and the power-policy util takes whole
     * schedule objects.
     */
    public static class AWSCoreWorkspaceScheduleUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public AWSCoreWorkspaceScheduleUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setName(java.lang.String name) {
            this.updates.put(prefix + "name", name);
        }
        /**
         * Time zone string stored unparsed.
         */
        public void setTimezone(java.lang.String timezone) {
            this.updates.put(prefix + "timezone", timezone);
        }
        /**
         * Copies the day names into a String[] in list order; null or empty input stores null.
         */
        public void setDaysOfTheWeek(java.util.List<java.lang.String> daysOfTheWeek) {
            
            java.lang.String[] tmpVal = null;
            if (daysOfTheWeek != null && daysOfTheWeek.size() != 0) {
                // Length fixed from size() first.
                tmpVal = new java.lang.String[daysOfTheWeek.size()];
                int index = 0;
                for (java.util.Iterator it = daysOfTheWeek.iterator(); it.hasNext(); ++index){
                    // Each day is cast to String.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Goes through the array overload.
            setDaysOfTheWeek(tmpVal);
        }
        public void setDaysOfTheWeek(java.lang.String[] daysOfTheWeek) {
            this.updates.put(prefix + "daysOfTheWeek", daysOfTheWeek);
        }
        /**
         * Resume and suspend times are strings, with no order between them enforced.
         */
        public void setResumeTime(java.lang.String resumeTime) {
            this.updates.put(prefix + "resumeTime", resumeTime);
        }
        public void setSuspendTime(java.lang.String suspendTime) {
            this.updates.put(prefix + "suspendTime", suspendTime);
        }
    }

    /**
     * Data-side automated desktop util; DesktopInfoUpdateUtil builds it under
     * "automatedDesktopData.", and it owns six lazily built children but has no virtual center
     * setter.
     */
    public static class AutomatedDesktopDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached user-assignment child.
         */
        private UserAssignmentUpdateUtil userAssignmentUpdateUtil = null;
        /**
         * Cached naming child of the settings type, written under "vmNamingSettings.".
         */
        private VirtualMachineNamingSettingsUpdateUtil vmNamingSettingsUpdateUtil = null;
        /**
         * Cached provisioning-settings child.
         */
        private VirtualCenterProvisioningSettingsUpdateUtil virtualCenterProvisioningSettingsUpdateUtil = null;
        /**
         * Cached common-settings child.
         */
        private VirtualCenterManagedCommonSettingsUpdateUtil virtualCenterManagedCommonSettingsUpdateUtil = null;
        /**
         * Cached customization child.
         */
        private CustomizationSettingsUpdateUtil customizationSettingsUpdateUtil = null;
        /**
         * Cached partner child under the singular key.
         */
        private PartnerDesktopSettingsUpdateUtil partnerDesktopSettingUpdateUtil = null;
        
        public AutomatedDesktopDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Lazily builds the assignment child; from a DesktopInfoUpdateUtil root it writes
         * "automatedDesktopData.userAssignment.allowMultipleAssignments".
         */
        public UserAssignmentUpdateUtil getUserAssignmentUpdateUtil() {
            if (userAssignmentUpdateUtil == null) {
                userAssignmentUpdateUtil = new UserAssignmentUpdateUtil(prefix + "userAssignment.", updates);
            }
            return userAssignmentUpdateUtil;
        }
        public void setUserAssignment(UserAssignment userAssignment) {
            this.updates.put(prefix + "userAssignment", userAssignment);
        }
        /**
         * Lazily builds the naming child with prefix + "vmNamingSettings.", not the
         * "vmNamingSpec." used on the spec side.
         */
        public VirtualMachineNamingSettingsUpdateUtil getVmNamingSettingsUpdateUtil() {
            if (vmNamingSettingsUpdateUtil == null) {
                vmNamingSettingsUpdateUtil = new VirtualMachineNamingSettingsUpdateUtil(prefix + "vmNamingSettings.", updates);
            }
            return vmNamingSettingsUpdateUtil;
        }
        public void setVmNamingSettings(VirtualMachineNamingSettings vmNamingSettings) {
            this.updates.put(prefix + "vmNamingSettings", vmNamingSettings);
        }
        /**
         * Lazily builds the provisioning child; its nested children then extend the path to keys
         * like
         * "automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterProvisioningData.template".
         */
        public VirtualCenterProvisioningSettingsUpdateUtil getVirtualCenterProvisioningSettingsUpdateUtil() {
            if (virtualCenterProvisioningSettingsUpdateUtil == null) {
                virtualCenterProvisioningSettingsUpdateUtil = new VirtualCenterProvisioningSettingsUpdateUtil(prefix + "virtualCenterProvisioningSettings.", updates);
            }
            return virtualCenterProvisioningSettingsUpdateUtil;
        }
        public void setVirtualCenterProvisioningSettings(VirtualCenterProvisioningSettings virtualCenterProvisioningSettings) {
            this.updates.put(prefix + "virtualCenterProvisioningSettings", virtualCenterProvisioningSettings);
        }
        /**
         * Lazily builds the common-settings child.
         */
        public VirtualCenterManagedCommonSettingsUpdateUtil getVirtualCenterManagedCommonSettingsUpdateUtil() {
            if (virtualCenterManagedCommonSettingsUpdateUtil == null) {
                virtualCenterManagedCommonSettingsUpdateUtil = new VirtualCenterManagedCommonSettingsUpdateUtil(prefix + "virtualCenterManagedCommonSettings.", updates);
            }
            return virtualCenterManagedCommonSettingsUpdateUtil;
        }
        public void setVirtualCenterManagedCommonSettings(VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings) {
            this.updates.put(prefix + "virtualCenterManagedCommonSettings", virtualCenterManagedCommonSettings);
        }
        /**
         * Lazily builds the customization child under prefix + "customizationSettings.".
         */
        public CustomizationSettingsUpdateUtil getCustomizationSettingsUpdateUtil() {
            if (customizationSettingsUpdateUtil == null) {
                customizationSettingsUpdateUtil = new CustomizationSettingsUpdateUtil(prefix + "customizationSettings.", updates);
            }
            return customizationSettingsUpdateUtil;
        }
        public void setCustomizationSettings(CustomizationSettings customizationSettings) {
            this.updates.put(prefix + "customizationSettings", customizationSettings);
        }
        /**
         * Lazily builds the partner child with the singular key "partnerDesktopSetting.".
         */
        public PartnerDesktopSettingsUpdateUtil getPartnerDesktopSettingUpdateUtil() {
            if (partnerDesktopSettingUpdateUtil == null) {
                partnerDesktopSettingUpdateUtil = new PartnerDesktopSettingsUpdateUtil(prefix + "partnerDesktopSetting.", updates);
            }
            return partnerDesktopSettingUpdateUtil;
        }
        /**
         * Whole-object form for the partner block.
         */
        public void setPartnerDesktopSetting(PartnerDesktopSettings partnerDesktopSetting) {
            this.updates.put(prefix + "partnerDesktopSetting", partnerDesktopSetting);
        }
    }

    /**
     * Holds one nested names child; no getter in this file builds it.
     */
    public static class PartnerDesktopNamesDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached nested names child.
         */
        private AWSCoreDesktopNamesDataUpdateUtil awsCoreDesktopNamesDataUpdateUtil = null;
        
        public PartnerDesktopNamesDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Lazily builds the names child with prefix + "awsCoreDesktopNamesData.".
         */
        public AWSCoreDesktopNamesDataUpdateUtil getAwsCoreDesktopNamesDataUpdateUtil() {
            if (awsCoreDesktopNamesDataUpdateUtil == null) {
                awsCoreDesktopNamesDataUpdateUtil = new AWSCoreDesktopNamesDataUpdateUtil(prefix + "awsCoreDesktopNamesData.", updates);
            }
            return awsCoreDesktopNamesDataUpdateUtil;
        }
        /**
         * Full object stored under the dotless key.
         */
        public void setAwsCoreDesktopNamesData(AWSCoreDesktopNamesData awsCoreDesktopNamesData) {
            this.updates.put(prefix + "awsCoreDesktopNamesData", awsCoreDesktopNamesData);
        }
    }

    /**
     * Holds three name strings; built only by PartnerDesktopNamesDataUpdateUtil here.
     */
    public static class AWSCoreDesktopNamesDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public AWSCoreDesktopNamesDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Bundle, directory and image names are independent string keys.
         */
        public void setBundleName(java.lang.String bundleName) {
            this.updates.put(prefix + "bundleName", bundleName);
        }
        public void setDirectoryName(java.lang.String directoryName) {
            this.updates.put(prefix + "directoryName", directoryName);
        }
        public void setImageName(java.lang.String imageName) {
            this.updates.put(prefix + "imageName", imageName);
        }
    }

    /**
     * Spec-side manual desktop util; DesktopSpecUpdateUtil builds it under "manualDesktopSpec.",
     * and it owns three lazily built children plus source, machines and virtual center setters.
     */
    public static class ManualDesktopSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached user-assignment child.
         */
        private UserAssignmentUpdateUtil userAssignmentUpdateUtil = null;
        /**
         * Cached accelerator child.
         */
        private ViewStorageAcceleratorSettingsUpdateUtil viewStorageAcceleratorSettingsUpdateUtil = null;
        /**
         * Cached common-settings child.
         */
        private VirtualCenterManagedCommonSettingsUpdateUtil virtualCenterManagedCommonSettingsUpdateUtil = null;
        
        public ManualDesktopSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Lazily builds the assignment child with prefix + "userAssignment.".
         */
        public UserAssignmentUpdateUtil getUserAssignmentUpdateUtil() {
            if (userAssignmentUpdateUtil == null) {
                userAssignmentUpdateUtil = new UserAssignmentUpdateUtil(prefix + "userAssignment.", updates);
            }
            return userAssignmentUpdateUtil;
        }
        public void setUserAssignment(UserAssignment userAssignment) {
            this.updates.put(prefix + "userAssignment", userAssignment);
        }
        /**
         * Source is a string, stored unchecked.
         */
        public void setSource(java.lang.String source) {
            this.updates.put(prefix + "source", source);
        }
        /**
         * Copies machine ids into a MachineId[] in list order; null or empty input stores null.
         * Two ids give an array of length 2.
         */
        public void setMachines(java.util.List<MachineId> machines) {
            
            MachineId[] tmpVal = null;
            if (machines != null && machines.size() != 0) {
                // Array sized from size() before the loop.
                tmpVal = new MachineId[machines.size()];
                int index = 0;
                for (java.util.Iterator it = machines.iterator(); it.hasNext(); ++index){
                    // Cast to MachineId per element.
                    tmpVal[index] = (MachineId)it.next();
                }
            }
            // Delegates so both forms write "machines".
            setMachines(tmpVal);
        }
        public void setMachines(MachineId[] machines) {
            this.updates.put(prefix + "machines", machines);
        }
        /**
         * Stores the VirtualCenterId reference; no link to the machines list is checked.
         */
        public void setVirtualCenter(VirtualCenterId virtualCenter) {
            this.updates.put(prefix + "virtualCenter", virtualCenter);
        }
        /**
         * Lazily builds the accelerator child with prefix + "viewStorageAcceleratorSettings.".
         */
        public ViewStorageAcceleratorSettingsUpdateUtil getViewStorageAcceleratorSettingsUpdateUtil() {
            if (viewStorageAcceleratorSettingsUpdateUtil == null) {
                viewStorageAcceleratorSettingsUpdateUtil = new ViewStorageAcceleratorSettingsUpdateUtil(prefix + "viewStorageAcceleratorSettings.", updates);
            }
            return viewStorageAcceleratorSettingsUpdateUtil;
        }
        public void setViewStorageAcceleratorSettings(ViewStorageAcceleratorSettings viewStorageAcceleratorSettings) {
            this.updates.put(prefix + "viewStorageAcceleratorSettings", viewStorageAcceleratorSettings);
        }
        /**
         * Lazily builds the common-settings child.
         */
        public VirtualCenterManagedCommonSettingsUpdateUtil getVirtualCenterManagedCommonSettingsUpdateUtil() {
            if (virtualCenterManagedCommonSettingsUpdateUtil == null) {
                virtualCenterManagedCommonSettingsUpdateUtil = new VirtualCenterManagedCommonSettingsUpdateUtil(prefix + "virtualCenterManagedCommonSettings.", updates);
            }
            return virtualCenterManagedCommonSettingsUpdateUtil;
        }
        public void setVirtualCenterManagedCommonSettings(VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings) {
            this.updates.put(prefix + "virtualCenterManagedCommonSettings", virtualCenterManagedCommonSettings);
        }
    }

    /**
     * Data-side manual desktop util; DesktopInfoUpdateUtil builds it under "manualDesktopData.",
     * and unlike the spec side it has no source, machines or virtual center setters.
     */
    public static class ManualDesktopDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached user-assignment child.
         */
        private UserAssignmentUpdateUtil userAssignmentUpdateUtil = null;
        /**
         * Cached accelerator child.
         */
        private ViewStorageAcceleratorSettingsUpdateUtil viewStorageAcceleratorSettingsUpdateUtil = null;
        /**
         * Cached common-settings child.
         */
        private VirtualCenterManagedCommonSettingsUpdateUtil virtualCenterManagedCommonSettingsUpdateUtil = null;
        
        public ManualDesktopDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Lazily builds the assignment child; from a DesktopInfoUpdateUtil root it writes under
         * "manualDesktopData.userAssignment.".
         */
        public UserAssignmentUpdateUtil getUserAssignmentUpdateUtil() {
            if (userAssignmentUpdateUtil == null) {
                userAssignmentUpdateUtil = new UserAssignmentUpdateUtil(prefix + "userAssignment.", updates);
            }
            return userAssignmentUpdateUtil;
        }
        public void setUserAssignment(UserAssignment userAssignment) {
            this.updates.put(prefix + "userAssignment", userAssignment);
        }
        /**
         * Lazily builds the accelerator child; setUseViewStorageAccelerator(true) on it writes
         * "manualDesktopData.viewStorageAcceleratorSettings.useViewStorageAccelerator" -> true.
         */
        public ViewStorageAcceleratorSettingsUpdateUtil getViewStorageAcceleratorSettingsUpdateUtil() {
            if (viewStorageAcceleratorSettingsUpdateUtil == null) {
                viewStorageAcceleratorSettingsUpdateUtil = new ViewStorageAcceleratorSettingsUpdateUtil(prefix + "viewStorageAcceleratorSettings.", updates);
            }
            return viewStorageAcceleratorSettingsUpdateUtil;
        }
        public void setViewStorageAcceleratorSettings(ViewStorageAcceleratorSettings viewStorageAcceleratorSettings) {
            this.updates.put(prefix + "viewStorageAcceleratorSettings", viewStorageAcceleratorSettings);
        }
        /**
         * Lazily builds the common-settings child.
         */
        public VirtualCenterManagedCommonSettingsUpdateUtil getVirtualCenterManagedCommonSettingsUpdateUtil() {
            if (virtualCenterManagedCommonSettingsUpdateUtil == null) {
                virtualCenterManagedCommonSettingsUpdateUtil = new VirtualCenterManagedCommonSettingsUpdateUtil(prefix + "virtualCenterManagedCommonSettings.", updates);
            }
            return virtualCenterManagedCommonSettingsUpdateUtil;
        }
        public void setVirtualCenterManagedCommonSettings(VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings) {
            this.updates.put(prefix + "virtualCenterManagedCommonSettings", virtualCenterManagedCommonSettings);
        }
    }

    /**
     * Spec-side util with a single flag, built under "rdsDesktopSpec.".
     */
    public static class RDSDesktopSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public RDSDesktopSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Boolean wrapper, so null can be stored.
         */
        public void setCloudBrokered(java.lang.Boolean cloudBrokered) {
            this.updates.put(prefix + "cloudBrokered", cloudBrokered);
        }
    }

    /**
     * Data-side counterpart built under "rdsDesktopData." by DesktopInfoUpdateUtil.
     */
    public static class RDSDesktopDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public RDSDesktopDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Same key name as the spec side, kept apart by the prefix.
         */
        public void setCloudBrokered(java.lang.Boolean cloudBrokered) {
            this.updates.put(prefix + "cloudBrokered", cloudBrokered);
        }
    }

    /**
     * Holds the entitlement id and name; built under "globalEntitlementData." by both root utils.
     */
    public static class GlobalEntitlementDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public GlobalEntitlementDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Stores the GlobalEntitlementId reference; the name below is a separate key and is not
         * checked against it.
         */
        public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
            this.updates.put(prefix + "globalEntitlement", globalEntitlement);
        }
        public void setGlobalEntitlementName(java.lang.String globalEntitlementName) {
            this.updates.put(prefix + "globalEntitlementName", globalEntitlementName);
        }
    }

    /**
     * Spec-side root that owns six lazily built children; it has neither a no-argument constructor
     * nor getUpdateMap, so its prefix and map must come from the caller, who keeps the map to read
     * the changes.
     */
    public static class DesktopSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached base child.
         */
        private DesktopBaseUpdateUtil baseUpdateUtil = null;
        /**
         * Cached settings child.
         */
        private DesktopSettingsUpdateUtil desktopSettingsUpdateUtil = null;
        /**
         * Cached automated spec child.
         */
        private AutomatedDesktopSpecUpdateUtil automatedDesktopSpecUpdateUtil = null;
        /**
         * Cached manual spec child.
         */
        private ManualDesktopSpecUpdateUtil manualDesktopSpecUpdateUtil = null;
        /**
         * Cached spec child for the single-flag util.
         */
        private RDSDesktopSpecUpdateUtil rdsDesktopSpecUpdateUtil = null;
        /**
         * Cached entitlement child.
         */
        private GlobalEntitlementDataUpdateUtil globalEntitlementDataUpdateUtil = null;
        
        public DesktopSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Lazily builds the base child with prefix + "base.".
         */
        public DesktopBaseUpdateUtil getBaseUpdateUtil() {
            if (baseUpdateUtil == null) {
                baseUpdateUtil = new DesktopBaseUpdateUtil(prefix + "base.", updates);
            }
            return baseUpdateUtil;
        }
        /**
         * Whole-object form; entries the base child wrote stay in the map.
         */
        public void setBase(DesktopBase base) {
            this.updates.put(prefix + "base", base);
        }
        /**
         * Lazily builds the settings child under prefix + "desktopSettings.".
         */
        public DesktopSettingsUpdateUtil getDesktopSettingsUpdateUtil() {
            if (desktopSettingsUpdateUtil == null) {
                desktopSettingsUpdateUtil = new DesktopSettingsUpdateUtil(prefix + "desktopSettings.", updates);
            }
            return desktopSettingsUpdateUtil;
        }
        public void setDesktopSettings(DesktopSettings desktopSettings) {
            this.updates.put(prefix + "desktopSettings", desktopSettings);
        }
        /**
         * Type is a string; setting it does not clear entries written by the automated, manual or
         * single-flag children.
         */
        public void setType(java.lang.String type) {
            this.updates.put(prefix + "type", type);
        }
        /**
         * Lazily builds the automated spec child with prefix + "automatedDesktopSpec.".
         */
        public AutomatedDesktopSpecUpdateUtil getAutomatedDesktopSpecUpdateUtil() {
            if (automatedDesktopSpecUpdateUtil == null) {
                automatedDesktopSpecUpdateUtil = new AutomatedDesktopSpecUpdateUtil(prefix + "automatedDesktopSpec.", updates);
            }
            return automatedDesktopSpecUpdateUtil;
        }
        public void setAutomatedDesktopSpec(AutomatedDesktopSpec automatedDesktopSpec) {
            this.updates.put(prefix + "automatedDesktopSpec", automatedDesktopSpec);
        }
        /**
         * Lazily builds the manual spec child with prefix + "manualDesktopSpec.".
         */
        public ManualDesktopSpecUpdateUtil getManualDesktopSpecUpdateUtil() {
            if (manualDesktopSpecUpdateUtil == null) {
                manualDesktopSpecUpdateUtil = new ManualDesktopSpecUpdateUtil(prefix + "manualDesktopSpec.", updates);
            }
            return manualDesktopSpecUpdateUtil;
        }
        public void setManualDesktopSpec(ManualDesktopSpec manualDesktopSpec) {
            this.updates.put(prefix + "manualDesktopSpec", manualDesktopSpec);
        }
        /**
         * Lazily builds the spec child with prefix + "rdsDesktopSpec.".
         */
        public RDSDesktopSpecUpdateUtil getRdsDesktopSpecUpdateUtil() {
            if (rdsDesktopSpecUpdateUtil == null) {
                rdsDesktopSpecUpdateUtil = new RDSDesktopSpecUpdateUtil(prefix + "rdsDesktopSpec.", updates);
            }
            return rdsDesktopSpecUpdateUtil;
        }
        public void setRdsDesktopSpec(RDSDesktopSpec rdsDesktopSpec) {
            this.updates.put(prefix + "rdsDesktopSpec", rdsDesktopSpec);
        }
        /**
         * Lazily builds the entitlement child with prefix + "globalEntitlementData.".
         */
        public GlobalEntitlementDataUpdateUtil getGlobalEntitlementDataUpdateUtil() {
            if (globalEntitlementDataUpdateUtil == null) {
                globalEntitlementDataUpdateUtil = new GlobalEntitlementDataUpdateUtil(prefix + "globalEntitlementData.", updates);
            }
            return globalEntitlementDataUpdateUtil;
        }
        public void setGlobalEntitlementData(GlobalEntitlementData globalEntitlementData) {
            this.updates.put(prefix + "globalEntitlementData", globalEntitlementData);
        }
    }

    /**
     * Util for delete options; no getter here builds it.
     */
    public static class DesktopDeleteSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public DesktopDeleteSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Boolean wrapper; the archive flags below are separate keys and are not checked against
         * it.
         */
        public void setDeleteFromDisk(java.lang.Boolean deleteFromDisk) {
            this.updates.put(prefix + "deleteFromDisk", deleteFromDisk);
        }
        public void setArchivePersistentDisk(java.lang.Boolean archivePersistentDisk) {
            this.updates.put(prefix + "archivePersistentDisk", archivePersistentDisk);
        }
        /**
         * Stores the DatastorePathId reference under "archiveDatastorePath".
         */
        public void setArchiveDatastorePath(DatastorePathId archiveDatastorePath) {
            this.updates.put(prefix + "archiveDatastorePath", archiveDatastorePath);
        }
    }

    /**
     * Util for summary fields; built under "desktopSummaryData." by DesktopSummaryViewUpdateUtil.
     */
    public static class DesktopSummaryDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public DesktopSummaryDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setName(java.lang.String name) {
            this.updates.put(prefix + "name", name);
        }
        public void setDisplayName(java.lang.String displayName) {
            this.updates.put(prefix + "displayName", displayName);
        }
        /**
         * Primitive booleans here, such as enabled and deleting, are always stored non-null.
         */
        public void setEnabled(boolean enabled) {
            this.updates.put(prefix + "enabled", enabled);
        }
        public void setDeleting(boolean deleting) {
            this.updates.put(prefix + "deleting", deleting);
        }
        public void setType(java.lang.String type) {
            this.updates.put(prefix + "type", type);
        }
        public void setSource(java.lang.String source) {
            this.updates.put(prefix + "source", source);
        }
        /**
         * Takes a String here, while other utils store a UserAssignment object or use a child
         * under the same key name.
         */
        public void setUserAssignment(java.lang.String userAssignment) {
            this.updates.put(prefix + "userAssignment", userAssignment);
        }
        public void setAllowMultipleAssignments(java.lang.Boolean allowMultipleAssignments) {
            this.updates.put(prefix + "allowMultipleAssignments", allowMultipleAssignments);
        }
        public void setAccessGroup(AccessGroupId accessGroup) {
            this.updates.put(prefix + "accessGroup", accessGroup);
        }
        public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
            this.updates.put(prefix + "globalEntitlement", globalEntitlement);
        }
        public void setGlobalEntitlementName(java.lang.String globalEntitlementName) {
            this.updates.put(prefix + "globalEntitlementName", globalEntitlementName);
        }
        public void setVirtualCenter(VirtualCenterId virtualCenter) {
            this.updates.put(prefix + "virtualCenter", virtualCenter);
        }
        public void setProvisioningEnabled(java.lang.Boolean provisioningEnabled) {
            this.updates.put(prefix + "provisioningEnabled", provisioningEnabled);
        }
        /**
         * Primitive int counts are stored without bound checks; a negative count reaches the map
         * unchanged.
         */
        public void setNumMachines(int numMachines) {
            this.updates.put(prefix + "numMachines", numMachines);
        }
        public void setNumSessions(int numSessions) {
            this.updates.put(prefix + "numSessions", numSessions);
        }
        public void setFarm(FarmId farm) {
            this.updates.put(prefix + "farm", farm);
        }
        /**
         * Takes a Set, so the array follows the set's iteration order; null or empty input stores
         * null.
         */
        public void setSupportedDomains(java.util.Set<java.lang.String> supportedDomains) {
            
            java.lang.String[] tmpVal = null;
            if (supportedDomains != null && supportedDomains.size() != 0) {
                // Array sized from the set's size before the loop.
                tmpVal = new java.lang.String[supportedDomains.size()];
                int index = 0;
                for (java.util.Iterator it = supportedDomains.iterator(); it.hasNext(); ++index){
                    // Each domain is cast to String.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Delegates to the array overload.
            setSupportedDomains(tmpVal);
        }
        public void setSupportedDomains(java.lang.String[] supportedDomains) {
            this.updates.put(prefix + "supportedDomains", supportedDomains);
        }
        public void setLastProvisioningError(java.lang.String lastProvisioningError) {
            this.updates.put(prefix + "lastProvisioningError", lastProvisioningError);
        }
        public void setCategoryFolderName(java.lang.String categoryFolderName) {
            this.updates.put(prefix + "categoryFolderName", categoryFolderName);
        }
        public void setEnableAppRemoting(java.lang.Boolean enableAppRemoting) {
            this.updates.put(prefix + "enableAppRemoting", enableAppRemoting);
        }
        public void setSupportedSessionType(java.lang.String supportedSessionType) {
            this.updates.put(prefix + "supportedSessionType", supportedSessionType);
        }
        /**
         * Last setter; primitive int, always stored.
         */
        public void setNumApplicationSessions(int numApplicationSessions) {
            this.updates.put(prefix + "numApplicationSessions", numApplicationSessions);
        }
    }

    /**
     * Util for assignment fields; built under "desktopAssignmentData." by
     * DesktopAssignmentViewUpdateUtil.
     */
    public static class DesktopAssignmentDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public DesktopAssignmentDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setName(java.lang.String name) {
            this.updates.put(prefix + "name", name);
        }
        public void setDisplayName(java.lang.String displayName) {
            this.updates.put(prefix + "displayName", displayName);
        }
        public void setEnabled(boolean enabled) {
            this.updates.put(prefix + "enabled", enabled);
        }
        public void setType(java.lang.String type) {
            this.updates.put(prefix + "type", type);
        }
        public void setSource(java.lang.String source) {
            this.updates.put(prefix + "source", source);
        }
        public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
            this.updates.put(prefix + "globalEntitlement", globalEntitlement);
        }
        public void setNumMachines(int numMachines) {
            this.updates.put(prefix + "numMachines", numMachines);
        }
        public void setOperatingSystem(java.lang.String operatingSystem) {
            this.updates.put(prefix + "operatingSystem", operatingSystem);
        }
        public void setOperatingSystemArchitecture(java.lang.String operatingSystemArchitecture) {
            this.updates.put(prefix + "operatingSystemArchitecture", operatingSystemArchitecture);
        }
        /**
         * Primitive boolean, always stored non-null.
         */
        public void setEnableGRIDvGPUs(boolean enableGRIDvGPUs) {
            this.updates.put(prefix + "enableGRIDvGPUs", enableGRIDvGPUs);
        }
        public void setRenderer3D(java.lang.String renderer3D) {
            this.updates.put(prefix + "renderer3D", renderer3D);
        }
        public void setAllowUsersToChooseProtocol(boolean allowUsersToChooseProtocol) {
            this.updates.put(prefix + "allowUsersToChooseProtocol", allowUsersToChooseProtocol);
        }
        public void setAllowMultipleSessionsPerUser(java.lang.Boolean allowMultipleSessionsPerUser) {
            this.updates.put(prefix + "allowMultipleSessionsPerUser", allowMultipleSessionsPerUser);
        }
        public void setAllowUsersToResetMachines(boolean allowUsersToResetMachines) {
            this.updates.put(prefix + "allowUsersToResetMachines", allowUsersToResetMachines);
        }
        public void setDefaultDisplayProtocol(java.lang.String defaultDisplayProtocol) {
            this.updates.put(prefix + "defaultDisplayProtocol", defaultDisplayProtocol);
        }
        /**
         * Deprecated setter; still writes "enableHTMLAccess".
         */
        @Deprecated
        public void setEnableHTMLAccess(java.lang.Boolean enableHTMLAccess) {
            this.updates.put(prefix + "enableHTMLAccess", enableHTMLAccess);
        }
        public void setEnableCollaboration(java.lang.Boolean enableCollaboration) {
            this.updates.put(prefix + "enableCollaboration", enableCollaboration);
        }
        /**
         * String form of the assignment value, stored under "userAssignment".
         */
        public void setUserAssignment(java.lang.String userAssignment) {
            this.updates.put(prefix + "userAssignment", userAssignment);
        }
        /**
         * Primitive boolean, stored as a non-null Boolean.
         */
        public void setMultipleSessionAutoClean(boolean multipleSessionAutoClean) {
            this.updates.put(prefix + "multipleSessionAutoClean", multipleSessionAutoClean);
        }
    }

    /**
     * Util for detail fields; built under "desktopDetailData." by DesktopDetailViewUpdateUtil.
     */
    public static class DesktopDetailDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public DesktopDetailDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setName(java.lang.String name) {
            this.updates.put(prefix + "name", name);
        }
        public void setDisplayName(java.lang.String displayName) {
            this.updates.put(prefix + "displayName", displayName);
        }
        public void setType(java.lang.String type) {
            this.updates.put(prefix + "type", type);
        }
        public void setEnabled(boolean enabled) {
            this.updates.put(prefix + "enabled", enabled);
        }
        public void setRenderer3D(java.lang.String renderer3D) {
            this.updates.put(prefix + "renderer3D", renderer3D);
        }
        public void setOperatingSystem(java.lang.String operatingSystem) {
            this.updates.put(prefix + "operatingSystem", operatingSystem);
        }
        public void setOperatingSystemArchitecture(java.lang.String operatingSystemArchitecture) {
            this.updates.put(prefix + "operatingSystemArchitecture", operatingSystemArchitecture);
        }
        /**
         * Set to String[] in the set's iteration order; null or empty input stores null.
         */
        public void setAvmEndpoints(java.util.Set<java.lang.String> avmEndpoints) {
            
            java.lang.String[] tmpVal = null;
            if (avmEndpoints != null && avmEndpoints.size() != 0) {
                // Array length from the set's size.
                tmpVal = new java.lang.String[avmEndpoints.size()];
                int index = 0;
                for (java.util.Iterator it = avmEndpoints.iterator(); it.hasNext(); ++index){
                    // Each endpoint is cast to String.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Delegates to the array overload.
            setAvmEndpoints(tmpVal);
        }
        public void setAvmEndpoints(java.lang.String[] avmEndpoints) {
            this.updates.put(prefix + "avmEndpoints", avmEndpoints);
        }
        /**
         * Same conversion as setAvmEndpoints, for the key "supportedDomains".
         */
        public void setSupportedDomains(java.util.Set<java.lang.String> supportedDomains) {
            
            java.lang.String[] tmpVal = null;
            if (supportedDomains != null && supportedDomains.size() != 0) {
                // Sized up front from size().
                tmpVal = new java.lang.String[supportedDomains.size()];
                int index = 0;
                for (java.util.Iterator it = supportedDomains.iterator(); it.hasNext(); ++index){
                    // String cast per element.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Goes through the array form.
            setSupportedDomains(tmpVal);
        }
        public void setSupportedDomains(java.lang.String[] supportedDomains) {
            this.updates.put(prefix + "supportedDomains", supportedDomains);
        }
        public void setUemAgentVersion(java.lang.String uemAgentVersion) {
            this.updates.put(prefix + "uemAgentVersion", uemAgentVersion);
        }
        public void setVcenterUrl(java.lang.String vcenterUrl) {
            this.updates.put(prefix + "vcenterUrl", vcenterUrl);
        }
        /**
         * Stores the Calendar reference; changes to that object later show through the map.
         */
        public void setCreationTime(java.util.Calendar creationTime) {
            this.updates.put(prefix + "creationTime", creationTime);
        }
        public void setLastModifiedTime(java.util.Calendar lastModifiedTime) {
            this.updates.put(prefix + "lastModifiedTime", lastModifiedTime);
        }
        /**
         * Integer wrapper, so null can be stored, unlike the primitive numMachines below.
         */
        public void setNumOfEntitledUsers(java.lang.Integer numOfEntitledUsers) {
            this.updates.put(prefix + "numOfEntitledUsers", numOfEntitledUsers);
        }
        public void setNumMachines(int numMachines) {
            this.updates.put(prefix + "numMachines", numMachines);
        }
    }

    /**
     * View util pairing an id with a lazily built summary child.
     */
    public static class DesktopSummaryViewUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached summary child.
         */
        private DesktopSummaryDataUpdateUtil desktopSummaryDataUpdateUtil = null;
        
        public DesktopSummaryViewUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Stores the DesktopId reference under "id".
         */
        public void setId(DesktopId id) {
            this.updates.put(prefix + "id", id);
        }
        /**
         * Lazily builds the summary child with prefix + "desktopSummaryData.".
         */
        public DesktopSummaryDataUpdateUtil getDesktopSummaryDataUpdateUtil() {
            if (desktopSummaryDataUpdateUtil == null) {
                desktopSummaryDataUpdateUtil = new DesktopSummaryDataUpdateUtil(prefix + "desktopSummaryData.", updates);
            }
            return desktopSummaryDataUpdateUtil;
        }
        public void setDesktopSummaryData(DesktopSummaryData desktopSummaryData) {
            this.updates.put(prefix + "desktopSummaryData", desktopSummaryData);
        }
    }

    /**
     * View util pairing an id with a lazily built assignment child.
     */
    public static class DesktopAssignmentViewUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached assignment child.
         */
        private DesktopAssignmentDataUpdateUtil desktopAssignmentDataUpdateUtil = null;
        
        public DesktopAssignmentViewUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setId(DesktopId id) {
            this.updates.put(prefix + "id", id);
        }
        /**
         * Lazily builds the child with prefix + "desktopAssignmentData.".
         */
        public DesktopAssignmentDataUpdateUtil getDesktopAssignmentDataUpdateUtil() {
            if (desktopAssignmentDataUpdateUtil == null) {
                desktopAssignmentDataUpdateUtil = new DesktopAssignmentDataUpdateUtil(prefix + "desktopAssignmentData.", updates);
            }
            return desktopAssignmentDataUpdateUtil;
        }
        public void setDesktopAssignmentData(DesktopAssignmentData desktopAssignmentData) {
            this.updates.put(prefix + "desktopAssignmentData", desktopAssignmentData);
        }
    }

    /**
     * View util pairing an id with a lazily built detail child.
     */
    public static class DesktopDetailViewUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached detail child.
         */
        private DesktopDetailDataUpdateUtil desktopDetailDataUpdateUtil = null;
        
        public DesktopDetailViewUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setId(DesktopId id) {
            this.updates.put(prefix + "id", id);
        }
        /**
         * Lazily builds the child with prefix + "desktopDetailData.".
         */
        public DesktopDetailDataUpdateUtil getDesktopDetailDataUpdateUtil() {
            if (desktopDetailDataUpdateUtil == null) {
                desktopDetailDataUpdateUtil = new DesktopDetailDataUpdateUtil(prefix + "desktopDetailData.", updates);
            }
            return desktopDetailDataUpdateUtil;
        }
        public void setDesktopDetailData(DesktopDetailData desktopDetailData) {
            this.updates.put(prefix + "desktopDetailData", desktopDetailData);
        }
    }

    /**
     * Data-side root: the only util with a no-argument constructor and a getUpdateMap method, so
     * changes made through any child it creates can be read back through it.
     */
    public static class DesktopInfoUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached base child.
         */
        private DesktopBaseUpdateUtil baseUpdateUtil = null;
        /**
         * Cached settings child.
         */
        private DesktopSettingsUpdateUtil desktopSettingsUpdateUtil = null;
        /**
         * Cached automated data child.
         */
        private AutomatedDesktopDataUpdateUtil automatedDesktopDataUpdateUtil = null;
        /**
         * Cached manual data child.
         */
        private ManualDesktopDataUpdateUtil manualDesktopDataUpdateUtil = null;
        /**
         * Cached data child for the single-flag util.
         */
        private RDSDesktopDataUpdateUtil rdsDesktopDataUpdateUtil = null;
        /**
         * Cached entitlement child.
         */
        private GlobalEntitlementDataUpdateUtil globalEntitlementDataUpdateUtil = null;
        
        /**
         * Starts a fresh change set: prefix "" and a new HashMap, so keys begin at the top level,
         * e.g. "base.displayName".
         */
        public DesktopInfoUpdateUtil() {
            this(null, null);
        }
        
        /**
         * Lets a caller nest this root under a prefix or share an existing map.
         */
        public DesktopInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Passes the shared map to UpdateUtil.getUpdates; because every child built from this
         * object writes into that same map, their entries are part of what it receives.
         */
        public MapEntry[] getUpdateMap() {
            return UpdateUtil.getUpdates(updates); 
        }
        /**
         * Lazily builds the base child with prefix + "base.".
         */
        public DesktopBaseUpdateUtil getBaseUpdateUtil() {
            if (baseUpdateUtil == null) {
                baseUpdateUtil = new DesktopBaseUpdateUtil(prefix + "base.", updates);
            }
            return baseUpdateUtil;
        }
        /**
         * Whole-object form; entries the base child wrote stay in the map.
         */
        public void setBase(DesktopBase base) {
            this.updates.put(prefix + "base", base);
        }
        /**
         * Lazily builds the settings child; with the no-argument constructor its keys start
         * "desktopSettings.".
         */
        public DesktopSettingsUpdateUtil getDesktopSettingsUpdateUtil() {
            if (desktopSettingsUpdateUtil == null) {
                desktopSettingsUpdateUtil = new DesktopSettingsUpdateUtil(prefix + "desktopSettings.", updates);
            }
            return desktopSettingsUpdateUtil;
        }
        public void setDesktopSettings(DesktopSettings desktopSettings) {
            this.updates.put(prefix + "desktopSettings", desktopSettings);
        }
        /**
         * Lazily builds the automated data child with prefix + "automatedDesktopData.".
         */
        public AutomatedDesktopDataUpdateUtil getAutomatedDesktopDataUpdateUtil() {
            if (automatedDesktopDataUpdateUtil == null) {
                automatedDesktopDataUpdateUtil = new AutomatedDesktopDataUpdateUtil(prefix + "automatedDesktopData.", updates);
            }
            return automatedDesktopDataUpdateUtil;
        }
        public void setAutomatedDesktopData(AutomatedDesktopData automatedDesktopData) {
            this.updates.put(prefix + "automatedDesktopData", automatedDesktopData);
        }
        /**
         * Lazily builds the manual data child with prefix + "manualDesktopData.".
         */
        public ManualDesktopDataUpdateUtil getManualDesktopDataUpdateUtil() {
            if (manualDesktopDataUpdateUtil == null) {
                manualDesktopDataUpdateUtil = new ManualDesktopDataUpdateUtil(prefix + "manualDesktopData.", updates);
            }
            return manualDesktopDataUpdateUtil;
        }
        public void setManualDesktopData(ManualDesktopData manualDesktopData) {
            this.updates.put(prefix + "manualDesktopData", manualDesktopData);
        }
        /**
         * Lazily builds the data child with prefix + "rdsDesktopData.".
         */
        public RDSDesktopDataUpdateUtil getRdsDesktopDataUpdateUtil() {
            if (rdsDesktopDataUpdateUtil == null) {
                rdsDesktopDataUpdateUtil = new RDSDesktopDataUpdateUtil(prefix + "rdsDesktopData.", updates);
            }
            return rdsDesktopDataUpdateUtil;
        }
        public void setRdsDesktopData(RDSDesktopData rdsDesktopData) {
            this.updates.put(prefix + "rdsDesktopData", rdsDesktopData);
        }
        /**
         * Lazily builds the entitlement child with prefix + "globalEntitlementData.".
         */
        public GlobalEntitlementDataUpdateUtil getGlobalEntitlementDataUpdateUtil() {
            if (globalEntitlementDataUpdateUtil == null) {
                globalEntitlementDataUpdateUtil = new GlobalEntitlementDataUpdateUtil(prefix + "globalEntitlementData.", updates);
            }
            return globalEntitlementDataUpdateUtil;
        }
        /**
         * Last setter of the root; it stores the whole entitlement object under the dotless key.
         */
        public void setGlobalEntitlementData(GlobalEntitlementData globalEntitlementData) {
            this.updates.put(prefix + "globalEntitlementData", globalEntitlementData);
        }
    }

    /**
     * Deprecated util for a refresh request; no getter here builds it.
     */
    @Deprecated
    public static class RefreshSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public RefreshSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Stores the Calendar reference under "startTime".
         */
        public void setStartTime(java.util.Calendar startTime) {
            this.updates.put(prefix + "startTime", startTime);
        }
        public void setLogoffSetting(java.lang.String logoffSetting) {
            this.updates.put(prefix + "logoffSetting", logoffSetting);
        }
        public void setStopOnFirstError(boolean stopOnFirstError) {
            this.updates.put(prefix + "stopOnFirstError", stopOnFirstError);
        }
        /**
         * Copies machine ids into an array in list order; null or empty input stores null.
         */
        public void setMachines(java.util.List<MachineId> machines) {
            
            MachineId[] tmpVal = null;
            if (machines != null && machines.size() != 0) {
                // Sized from size() before the loop.
                tmpVal = new MachineId[machines.size()];
                int index = 0;
                for (java.util.Iterator it = machines.iterator(); it.hasNext(); ++index){
                    // Cast to MachineId per element.
                    tmpVal[index] = (MachineId)it.next();
                }
            }
            // Delegates to the array overload.
            setMachines(tmpVal);
        }
        public void setMachines(MachineId[] machines) {
            this.updates.put(prefix + "machines", machines);
        }
    }

    /**
     * Deprecated util for a rebalance request with the same fields as the refresh util.
     */
    @Deprecated
    public static class RebalanceSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public RebalanceSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setStartTime(java.util.Calendar startTime) {
            this.updates.put(prefix + "startTime", startTime);
        }
        public void setLogoffSetting(java.lang.String logoffSetting) {
            this.updates.put(prefix + "logoffSetting", logoffSetting);
        }
        public void setStopOnFirstError(boolean stopOnFirstError) {
            this.updates.put(prefix + "stopOnFirstError", stopOnFirstError);
        }
        /**
         * Same list-to-array conversion; an empty list stores null.
         */
        public void setMachines(java.util.List<MachineId> machines) {
            
            MachineId[] tmpVal = null;
            if (machines != null && machines.size() != 0) {
                // Array length from size().
                tmpVal = new MachineId[machines.size()];
                int index = 0;
                for (java.util.Iterator it = machines.iterator(); it.hasNext(); ++index){
                    // MachineId cast per element.
                    tmpVal[index] = (MachineId)it.next();
                }
            }
            // Goes through the array form.
            setMachines(tmpVal);
        }
        public void setMachines(MachineId[] machines) {
            this.updates.put(prefix + "machines", machines);
        }
    }

    /**
     * Deprecated util for a recompose request; adds image references and a new-VM flag to the
     * refresh fields.
     */
    @Deprecated
    public static class RecomposeSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public RecomposeSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Parent VM and snapshot are separate keys; no pairing is enforced.
         */
        public void setParentVm(BaseImageVmId parentVm) {
            this.updates.put(prefix + "parentVm", parentVm);
        }
        public void setSnapshot(BaseImageSnapshotId snapshot) {
            this.updates.put(prefix + "snapshot", snapshot);
        }
        public void setStartTime(java.util.Calendar startTime) {
            this.updates.put(prefix + "startTime", startTime);
        }
        public void setLogoffSetting(java.lang.String logoffSetting) {
            this.updates.put(prefix + "logoffSetting", logoffSetting);
        }
        public void setStopOnFirstError(boolean stopOnFirstError) {
            this.updates.put(prefix + "stopOnFirstError", stopOnFirstError);
        }
        /**
         * Machine list to array; null or empty input stores null.
         */
        public void setMachines(java.util.List<MachineId> machines) {
            
            MachineId[] tmpVal = null;
            if (machines != null && machines.size() != 0) {
                // Sized up front.
                tmpVal = new MachineId[machines.size()];
                int index = 0;
                for (java.util.Iterator it = machines.iterator(); it.hasNext(); ++index){
                    // MachineId cast per element.
                    tmpVal[index] = (MachineId)it.next();
                }
            }
            // Delegates to the array overload.
            setMachines(tmpVal);
        }
        public void setMachines(MachineId[] machines) {
            this.updates.put(prefix + "machines", machines);
        }
        /**
         * Boolean wrapper, so null can be stored.
         */
        public void setChangeImageForNewVMs(java.lang.Boolean changeImageForNewVMs) {
            this.updates.put(prefix + "changeImageForNewVMs", changeImageForNewVMs);
        }
    }

    /**
     * Util for a push-image request; owns settings and compute-profile children and is not built
     * by any getter here.
     */
    public static class PushImageSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached settings child, written under "settings." rather than "pushImageSettings.".
         */
        private PushImageSettingsUpdateUtil settingsUpdateUtil = null;
        /**
         * Cached compute-profile child.
         */
        private ComputeProfileSpecUpdateUtil computeProfileUpdateUtil = null;
        
        public PushImageSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setParentVm(BaseImageVmId parentVm) {
            this.updates.put(prefix + "parentVm", parentVm);
        }
        public void setSnapshot(BaseImageSnapshotId snapshot) {
            this.updates.put(prefix + "snapshot", snapshot);
        }
        public PushImageSettingsUpdateUtil getSettingsUpdateUtil() {
            if (settingsUpdateUtil == null) {
                settingsUpdateUtil = new PushImageSettingsUpdateUtil(prefix + "settings.", updates);
            }
            return settingsUpdateUtil;
        }
        public void setSettings(PushImageSettings settings) {
            this.updates.put(prefix + "settings", settings);
        }
        /**
         * Boolean wrapper; not checked against whether machines are given.
         */
        public void setSelectivePushImage(java.lang.Boolean selectivePushImage) {
            this.updates.put(prefix + "selectivePushImage", selectivePushImage);
        }
        /**
         * Machine list to array in list order; null or empty input stores null.
         */
        public void setMachines(java.util.List<MachineId> machines) {
            
            MachineId[] tmpVal = null;
            if (machines != null && machines.size() != 0) {
                // Array sized from size().
                tmpVal = new MachineId[machines.size()];
                int index = 0;
                for (java.util.Iterator it = machines.iterator(); it.hasNext(); ++index){
                    // Cast to MachineId.
                    tmpVal[index] = (MachineId)it.next();
                }
            }
            // Delegates to the array overload.
            setMachines(tmpVal);
        }
        public void setMachines(MachineId[] machines) {
            this.updates.put(prefix + "machines", machines);
        }
        /**
         * Lazily builds the compute child with prefix + "computeProfile.".
         */
        public ComputeProfileSpecUpdateUtil getComputeProfileUpdateUtil() {
            if (computeProfileUpdateUtil == null) {
                computeProfileUpdateUtil = new ComputeProfileSpecUpdateUtil(prefix + "computeProfile.", updates);
            }
            return computeProfileUpdateUtil;
        }
        public void setComputeProfile(ComputeProfileSpec computeProfile) {
            this.updates.put(prefix + "computeProfile", computeProfile);
        }
    }

    /**
     * Util for a stream-and-tag push-image request with one settings child.
     */
    public static class ImageManagementPushImageSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached settings child under "settings.".
         */
        private PushImageSettingsUpdateUtil settingsUpdateUtil = null;
        
        public ImageManagementPushImageSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setImageManagementStream(ImageManagementStreamId imageManagementStream) {
            this.updates.put(prefix + "imageManagementStream", imageManagementStream);
        }
        public void setImageManagementTag(ImageManagementTagId imageManagementTag) {
            this.updates.put(prefix + "imageManagementTag", imageManagementTag);
        }
        /**
         * Lazily builds the settings child; setStopOnFirstError(true) on it writes
         * "<prefix>settings.stopOnFirstError" -> true.
         */
        public PushImageSettingsUpdateUtil getSettingsUpdateUtil() {
            if (settingsUpdateUtil == null) {
                settingsUpdateUtil = new PushImageSettingsUpdateUtil(prefix + "settings.", updates);
            }
            return settingsUpdateUtil;
        }
        public void setSettings(PushImageSettings settings) {
            this.updates.put(prefix + "settings", settings);
        }
    }

    /**
     * Util for one machine-to-user pair; no getter here builds it.
     */
    public static class ManualVirtualMachinesSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public ManualVirtualMachinesSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setMachineName(java.lang.String machineName) {
            this.updates.put(prefix + "machineName", machineName);
        }
        public void setUserName(java.lang.String userName) {
            this.updates.put(prefix + "userName", userName);
        }
    }

    /**
     * Util for a manual VM definition; not built by any getter here.
     */
    public static class ManualVirtualMachineDefinitionUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public ManualVirtualMachineDefinitionUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Copies the specs into an array in list order; null or empty input stores null.
         */
        public void setManualVirtualMachinesSpec(java.util.List<ManualVirtualMachinesSpec> manualVirtualMachinesSpec) {
            
            ManualVirtualMachinesSpec[] tmpVal = null;
            if (manualVirtualMachinesSpec != null && manualVirtualMachinesSpec.size() != 0) {
                // Sized from size() before the loop.
                tmpVal = new ManualVirtualMachinesSpec[manualVirtualMachinesSpec.size()];
                int index = 0;
                for (java.util.Iterator it = manualVirtualMachinesSpec.iterator(); it.hasNext(); ++index){
                    // Cast to ManualVirtualMachinesSpec per element.
                    tmpVal[index] = (ManualVirtualMachinesSpec)it.next();
                }
            }
            // Delegates to the array overload.
            setManualVirtualMachinesSpec(tmpVal);
        }
        public void setManualVirtualMachinesSpec(ManualVirtualMachinesSpec[] manualVirtualMachinesSpec) {
            this.updates.put(prefix + "manualVirtualMachinesSpec", manualVirtualMachinesSpec);
        }
        public void setId(DesktopId id) {
            this.updates.put(prefix + "id", id);
        }
        /**
         * Boolean wrapper, so null can be stored.
         */
        public void setIsNonPersistentDesktop(java.lang.Boolean isNonPersistentDesktop) {
            this.updates.put(prefix + "isNonPersistentDesktop", isNonPersistentDesktop);
        }
    }

    /**
     * Util for one manual VM's data and errors; not built by any getter here.
     */
    public static class ManualVirtualMachineDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public ManualVirtualMachineDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setVmName(java.lang.String vmName) {
            this.updates.put(prefix + "vmName", vmName);
        }
        public void setUserName(java.lang.String userName) {
            this.updates.put(prefix + "userName", userName);
        }
        public void setSid(java.lang.String sid) {
            this.updates.put(prefix + "sid", sid);
        }
        /**
         * Error strings to array in list order; an empty list stores null, not an empty array.
         */
        public void setManualVirtualMachineErrors(java.util.List<java.lang.String> manualVirtualMachineErrors) {
            
            java.lang.String[] tmpVal = null;
            if (manualVirtualMachineErrors != null && manualVirtualMachineErrors.size() != 0) {
                // Length fixed from size().
                tmpVal = new java.lang.String[manualVirtualMachineErrors.size()];
                int index = 0;
                for (java.util.Iterator it = manualVirtualMachineErrors.iterator(); it.hasNext(); ++index){
                    // String cast per element.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Delegates to the array overload.
            setManualVirtualMachineErrors(tmpVal);
        }
        public void setManualVirtualMachineErrors(java.lang.String[] manualVirtualMachineErrors) {
            this.updates.put(prefix + "manualVirtualMachineErrors", manualVirtualMachineErrors);
        }
    }

    /**
     * Util for an executable path and machine names; not built by any getter here.
     */
    public static class MissingApplicationInstallationDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public MissingApplicationInstallationDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setApplicationExePath(java.lang.String applicationExePath) {
            this.updates.put(prefix + "applicationExePath", applicationExePath);
        }
        /**
         * Machine names to array in list order; null or empty input stores null.
         */
        public void setMachineNames(java.util.List<java.lang.String> machineNames) {
            
            java.lang.String[] tmpVal = null;
            if (machineNames != null && machineNames.size() != 0) {
                // Sized from size() first.
                tmpVal = new java.lang.String[machineNames.size()];
                int index = 0;
                for (java.util.Iterator it = machineNames.iterator(); it.hasNext(); ++index){
                    // String cast per element.
                    tmpVal[index] = (java.lang.String)it.next();
                }
            }
            // Goes through the array form.
            setMachineNames(tmpVal);
        }
        public void setMachineNames(java.lang.String[] machineNames) {
            this.updates.put(prefix + "machineNames", machineNames);
        }
    }

    /**
     * Holds CPU, memory and core values; built under "computeProfile." by the provisioning data
     * and push-image spec utils and under "pendingComputeProfile." by the instant-clone status
     * util.
     */
    public static class ComputeProfileSpecUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public ComputeProfileSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        /**
         * Primitive int, always stored; no check relates it to coresPerSocket.
         */
        public void setNumCPU(int numCPU) {
            this.updates.put(prefix + "numCPU", numCPU);
        }
        /**
         * Primitive int stored as given; no unit conversion or minimum applies.
         */
        public void setRam(int ram) {
            this.updates.put(prefix + "ram", ram);
        }
        /**
         * Integer wrapper, so null can be stored; 3 cores with 4 CPUs is not rejected here.
         */
        public void setCoresPerSocket(java.lang.Integer coresPerSocket) {
            this.updates.put(prefix + "coresPerSocket", coresPerSocket);
        }
    }

    public static class VirtualCenterDataUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        
        public VirtualCenterDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
    }

    /**
     * Util for an operating system value and a partner child; not built by any getter here.
     */
    public static class DesktopProvisioningViewUpdateUtil {
        private String prefix;
        private Map<String, Object> updates;
        /**
         * Cached partner child under the singular key.
         */
        private PartnerDesktopSettingsUpdateUtil partnerDesktopSettingUpdateUtil = null;
        
        public DesktopProvisioningViewUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null) ? "" : prefix;
            this.updates = (updates == null) ? new HashMap<String, Object>() : updates;
        }
        
        public void setOperatingSystem(java.lang.String operatingSystem) {
            this.updates.put(prefix + "operatingSystem", operatingSystem);
        }
        /**
         * Lazily builds the partner child with prefix + "partnerDesktopSetting.".
         */
        public PartnerDesktopSettingsUpdateUtil getPartnerDesktopSettingUpdateUtil() {
            if (partnerDesktopSettingUpdateUtil == null) {
                partnerDesktopSettingUpdateUtil = new PartnerDesktopSettingsUpdateUtil(prefix + "partnerDesktopSetting.", updates);
            }
            return partnerDesktopSettingUpdateUtil;
        }
        /**
         * Whole-object form; dotted entries the partner child wrote remain alongside it.
         */
        public void setPartnerDesktopSetting(PartnerDesktopSettings partnerDesktopSetting) {
            this.updates.put(prefix + "partnerDesktopSetting", partnerDesktopSetting);
        }
    }

}
