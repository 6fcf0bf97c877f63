package com.solbevo.vdi.vlsi.updateutil.vdi.federation;

import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.updateutil.UpdateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalApplicationEntitlementUpdateUtil {
    /**
     * Writes base fields into a shared map under the given prefix. Setting the same field again
     * overwrites the earlier value, and a null argument is stored as a null value rather than
     * skipped.
     */
    public static class GlobalApplicationEntitlementBaseUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        
        /**
         * Construct GlobalApplicationEntitlementBaseUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public GlobalApplicationEntitlementBaseUpdateUtil(String prefix, Map<String, Object> updates) {
            // A null prefix becomes empty, so keys are bare field names such as "displayName".
            this.prefix = (prefix != null) ? prefix : "";
            // With a null map, values are written to a map held only by this object. Pass the
            // owner's map so the values reach its getUpdateMap.
            this.updates = updates != null ? updates : new HashMap<String, Object>();
        }
        
        /**
         * Sets the displayName field in the update map.
         */
        public void setDisplayName(String displayName) {
            this.updates.put(prefix + "displayName", displayName);
        }
        
        /**
         * Sets the aliasName field in the update map.
         */
        public void setAliasName(String aliasName) {
            this.updates.put(prefix + "aliasName", aliasName);
        }
        
        /**
         * Sets the description field in the update map.
         */
        public void setDescription(String description) {
            this.updates.put(prefix + "description", description);
        }
        
        /**
         * Sets the scope field in the update map.
         */
        public void setScope(String scope) {
            this.updates.put(prefix + "scope", scope);
        }
        
        /**
         * Sets the sessionDistributionPolicy field in the update map.
         */
        public void setSessionDistributionPolicy(String sessionDistributionPolicy) {
            this.updates.put(prefix + "sessionDistributionPolicy", sessionDistributionPolicy);
        }
        
        /**
         * Sets the fromHome field in the update map.
         */
        public void setFromHome(boolean fromHome) {
            // A primitive boolean is boxed, so this key never holds null. The Boolean setters can
            // record null.
            this.updates.put(prefix + "fromHome", fromHome);
        }
        
        /**
         * Sets the requireHomeSite field in the update map.
         */
        public void setRequireHomeSite(boolean requireHomeSite) {
            this.updates.put(prefix + "requireHomeSite", requireHomeSite);
        }
        
        /**
         * Sets the multipleSessionAutoClean field in the update map.
         */
        public void setMultipleSessionAutoClean(boolean multipleSessionAutoClean) {
            this.updates.put(prefix + "multipleSessionAutoClean", multipleSessionAutoClean);
        }
        
        /**
         * Sets the enabled field in the update map.
         */
        public void setEnabled(boolean enabled) {
            this.updates.put(prefix + "enabled", enabled);
        }
        
        /**
         * Sets the defaultDisplayProtocol field in the update map.
         */
        public void setDefaultDisplayProtocol(String defaultDisplayProtocol) {
            this.updates.put(prefix + "defaultDisplayProtocol", defaultDisplayProtocol);
        }
        
        /**
         * Sets the enableHTMLAccess field in the update map.
         */
        @Deprecated
        public void setEnableHTMLAccess(Boolean enableHTMLAccess) {
            // Deprecated, but it still writes the key.
            this.updates.put(prefix + "enableHTMLAccess", enableHTMLAccess);
        }
        
        /**
         * Sets the connectionServerRestrictions field in the update map.
         */
        public void setConnectionServerRestrictions(List<String> connectionServerRestrictions) {
            // A null list and an empty list both end up stored as null, not as an empty array.
            String[] arr = null;
            if (connectionServerRestrictions != null && connectionServerRestrictions.size() != 0) {
                // Elements are copied in list iteration order. For example, ["a", "b"] becomes a
                // two-element array.
                arr = new String[connectionServerRestrictions.size()];
                int i = 0;
                for (String value : connectionServerRestrictions) {
                    arr[i] = value;
                    ++i;
                }
            }
            this.updates.put(prefix + "connectionServerRestrictions", arr);
        }
        
        /**
         * Sets the connectionServerRestrictions field in the update map.
         */
        public void setConnectionServerRestrictions(String[] connectionServerRestrictions) {
            // The array is stored by reference. Later changes to it show up in the map, and an
            // empty array stays empty, unlike in the List overload.
            this.updates.put(prefix + "connectionServerRestrictions", connectionServerRestrictions);
        }
        
        /**
         * Sets the enablePreLaunch field in the update map.
         */
        public void setEnablePreLaunch(Boolean enablePreLaunch) {
            this.updates.put(prefix + "enablePreLaunch", enablePreLaunch);
        }
        
        /**
         * Sets the categoryFolderName field in the update map.
         */
        public void setCategoryFolderName(String categoryFolderName) {
            this.updates.put(prefix + "categoryFolderName", categoryFolderName);
        }
        
        /**
         * Sets the clientRestrictions field in the update map.
         */
        public void setClientRestrictions(Boolean clientRestrictions) {
            this.updates.put(prefix + "clientRestrictions", clientRestrictions);
        }
        
        /**
         * Sets the shortcutLocations field in the update map.
         */
        public void setShortcutLocations(List<String> shortcutLocations) {
            // A null list and an empty list both end up stored as null.
            String[] arr = null;
            if (shortcutLocations != null && shortcutLocations.size() != 0) {
                arr = new String[shortcutLocations.size()];
                int i = 0;
                for (String value : shortcutLocations) {
                    arr[i] = value;
                    ++i;
                }
            }
            this.updates.put(prefix + "shortcutLocations", arr);
        }
        
        /**
         * Sets the shortcutLocations field in the update map.
         */
        public void setShortcutLocations(String[] shortcutLocations) {
            // Stored by reference, and an empty array is kept as given.
            this.updates.put(prefix + "shortcutLocations", shortcutLocations);
        }
        
        /**
         * Sets the multiSessionMode field in the update map.
         */
        public void setMultiSessionMode(String multiSessionMode) {
            this.updates.put(prefix + "multiSessionMode", multiSessionMode);
        }
        
        /**
         * Sets the backupGAE field in the update map.
         */
        public void setBackupGAE(GlobalApplicationEntitlementId backupGAE) {
            // The id object is stored by reference, not copied.
            this.updates.put(prefix + "backupGAE", backupGAE);
        }
        
        /**
         * Sets the globalAccessGroupId field in the update map.
         */
        public void setGlobalAccessGroupId(GlobalAccessGroupId globalAccessGroupId) {
            this.updates.put(prefix + "globalAccessGroupId", globalAccessGroupId);
        }
        
        /**
         * Sets the appLaunchLimitEnabled field in the update map.
         */
        public void setAppLaunchLimitEnabled(Boolean appLaunchLimitEnabled) {
            this.updates.put(prefix + "appLaunchLimitEnabled", appLaunchLimitEnabled);
        }
        
        /**
         * Sets the allowUsersToChooseMachine field in the update map.
         */
        public void setAllowUsersToChooseMachine(Boolean allowUsersToChooseMachine) {
            this.updates.put(prefix + "allowUsersToChooseMachine", allowUsersToChooseMachine);
        }
    }
    
    /**
     * Has no setters. It only normalises the prefix and the map.
     */
    public static class GlobalApplicationEntitlementDataUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        
        /**
         * Construct GlobalApplicationEntitlementDataUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public GlobalApplicationEntitlementDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix != null) ? prefix : "";
            this.updates = updates != null ? updates : new HashMap<String, Object>();
        }
    }
    
    /**
     * Top-level builder for an entitlement update. All child utils write into this object's map
     * under "base." or "executionData.".
     */
    public static class GlobalApplicationEntitlementInfoUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        /**
         * Created on first use and then reused, so repeated getters share one child writing into
         * the same map.
         */
        private GlobalApplicationEntitlementBaseUpdateUtil baseUpdateUtil = null;
        private GlobalApplicationEntitlementExecutionDataUpdateUtil executionDataUpdateUtil = null;
        
        /**
         * Uses an empty prefix and a new private map, which is read back through getUpdateMap.
         */
        public GlobalApplicationEntitlementInfoUpdateUtil() {
            this(null, null);
        }
        
        /**
         * Construct GlobalApplicationEntitlementInfoUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public GlobalApplicationEntitlementInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix != null) ? prefix : "";
            this.updates = updates != null ? updates : new HashMap<String, Object>();
        }
        
        /**
         * Throws IllegalArgumentException if a whole object and one of its fields were both set.
         * For example, setBase followed by getBaseUpdateUtil().setDisplayName produces "base" and
         * "base.displayName" together.
         */
        public MapEntry[] getUpdateMap() {
            return UpdateUtil.getUpdates(updates);
        }
        
        public GlobalApplicationEntitlementBaseUpdateUtil getBaseUpdateUtil() {
            if (this.baseUpdateUtil == null) {
                // With prefix "" the keys become "base.displayName". With prefix "x." they become
                // "x.base.displayName".
                this.baseUpdateUtil = new GlobalApplicationEntitlementBaseUpdateUtil(prefix + "base.", this.updates);
            }
            return this.baseUpdateUtil;
        }
        
        /**
         * Sets the base field in the update map.
         */
        public void setBase(GlobalApplicationEntitlement.GlobalApplicationEntitlementBase base) {
            // Replaces the whole base object. Do not combine it with field setters from
            // getBaseUpdateUtil, or getUpdateMap will throw.
            this.updates.put(prefix + "base", base);
        }
        
        public GlobalApplicationEntitlementExecutionDataUpdateUtil getExecutionDataUpdateUtil() {
            if (this.executionDataUpdateUtil == null) {
                // With prefix "" the keys become "executionData.version".
                this.executionDataUpdateUtil = new GlobalApplicationEntitlementExecutionDataUpdateUtil(prefix + "executionData.", this.updates);
            }
            return this.executionDataUpdateUtil;
        }
        
        /**
         * Sets the executionData field in the update map.
         */
        public void setExecutionData(GlobalApplicationEntitlement.GlobalApplicationEntitlementExecutionData executionData) {
            // Do not combine with getExecutionDataUpdateUtil setters, or getUpdateMap will throw.
            this.updates.put(prefix + "executionData", executionData);
        }
        
    }
    
    /**
     * Writes execution data fields under the given prefix. A null argument is stored as a null
     * value.
     */
    public static class GlobalApplicationEntitlementExecutionDataUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        
        /**
         * Construct GlobalApplicationEntitlementExecutionDataUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public GlobalApplicationEntitlementExecutionDataUpdateUtil(String prefix, Map<String, Object> updates) {
            // A null prefix becomes empty, so keys are bare field names.
            this.prefix = (prefix != null) ? prefix : "";
            // A null map means the values are held only by this object.
            this.updates = updates != null ? updates : new HashMap<String, Object>();
        }
        
        /**
         * Sets the executablePath field in the update map.
         */
        public void setExecutablePath(String executablePath) {
            this.updates.put(prefix + "executablePath", executablePath);
        }
        
        /**
         * Sets the publisher field in the update map.
         */
        public void setPublisher(String publisher) {
            this.updates.put(prefix + "publisher", publisher);
        }
        
        /**
         * Sets the version field in the update map.
         */
        public void setVersion(String version) {
            this.updates.put(prefix + "version", version);
        }
    }
}
