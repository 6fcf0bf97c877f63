package com.solbevo.vdi.vlsi.updateutil.vdi.federation;

import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.updateutil.UpdateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalEntitlementUpdateUtil {
    /**
     * Writes base fields into a shared map under the given prefix. Setting the same field again
     * overwrites the earlier value, and null arguments are stored as null values.
     */
    public static class GlobalEntitlementBaseUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        
        /**
         * Construct GlobalEntitlementBaseUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public GlobalEntitlementBaseUpdateUtil(String prefix, Map<String, Object> updates) {
            // A null prefix becomes empty, so keys are bare field names.
            this.prefix = (prefix != null) ? prefix : "";
            // Pass the owner's map so the values appear in its getUpdateMap. A null map keeps them
            // private to this object.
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
            // A primitive boolean is boxed, so this key never holds null.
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
         * Sets the allowMultipleSessionsPerUser field in the update map.
         */
        public void setAllowMultipleSessionsPerUser(Boolean allowMultipleSessionsPerUser) {
            this.updates.put(prefix + "allowMultipleSessionsPerUser", allowMultipleSessionsPerUser);
        }
        
        /**
         * Sets the connectionServerRestrictions field in the update map.
         */
        public void setConnectionServerRestrictions(List<String> connectionServerRestrictions) {
            // A null list and an empty list both end up stored as null, not as an empty array.
            String[] arr = null;
            if (connectionServerRestrictions != null && connectionServerRestrictions.size() != 0) {
                // Copied in list iteration order. For example, ["a", "b"] becomes a two-element
                // array.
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
            // The array is stored by reference, and an empty array stays empty.
            this.updates.put(prefix + "connectionServerRestrictions", connectionServerRestrictions);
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
         * Sets the enableCollaboration field in the update map.
         */
        public void setEnableCollaboration(Boolean enableCollaboration) {
            this.updates.put(prefix + "enableCollaboration", enableCollaboration);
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
         * Sets the cloudManaged field in the update map.
         */
        public void setCloudManaged(Boolean cloudManaged) {
            this.updates.put(prefix + "cloudManaged", cloudManaged);
        }
        
        /**
         * Sets the backupGE field in the update map.
         */
        public void setBackupGE(GlobalEntitlementId backupGE) {
            // The id object is stored by reference, not copied.
            this.updates.put(prefix + "backupGE", backupGE);
        }
        
        /**
         * Sets the displayAssignedMachineName field in the update map.
         */
        public void setDisplayAssignedMachineName(Boolean displayAssignedMachineName) {
            this.updates.put(prefix + "displayAssignedMachineName", displayAssignedMachineName);
        }
        
        /**
         * Sets the displayMachineAlias field in the update map.
         */
        public void setDisplayMachineAlias(Boolean displayMachineAlias) {
            this.updates.put(prefix + "displayMachineAlias", displayMachineAlias);
        }
        
        /**
         * Sets the globalAccessGroupId field in the update map.
         */
        public void setGlobalAccessGroupId(GlobalAccessGroupId globalAccessGroupId) {
            this.updates.put(prefix + "globalAccessGroupId", globalAccessGroupId);
        }
        
        /**
         * Sets the allowUsersToChooseMachine field in the update map.
         */
        public void setAllowUsersToChooseMachine(Boolean allowUsersToChooseMachine) {
            this.updates.put(prefix + "allowUsersToChooseMachine", allowUsersToChooseMachine);
        }
        
        /**
         * Sets the enablePcoipUltraProtocol field in the update map.
         */
        public void setEnablePcoipUltraProtocol(Boolean enablePcoipUltraProtocol) {
            this.updates.put(prefix + "enablePcoipUltraProtocol", enablePcoipUltraProtocol);
        }
    }
    
    /**
     * Has no setters. It only normalises the prefix and the map.
     */
    public static class GlobalEntitlementDataUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        
        /**
         * Construct GlobalEntitlementDataUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public GlobalEntitlementDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix != null) ? prefix : "";
            this.updates = updates != null ? updates : new HashMap<String, Object>();
        }
    }
    
    /**
     * Top-level builder for a global entitlement update. Only the "base." child is offered here.
     */
    public static class GlobalEntitlementInfoUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        /**
         * Created on first use and reused after that.
         */
        private GlobalEntitlementBaseUpdateUtil baseUpdateUtil = null;
        
        /**
         * Uses an empty prefix and a new private map, which is read back through getUpdateMap.
         */
        public GlobalEntitlementInfoUpdateUtil() {
            this(null, null);
        }
        
        /**
         * Construct GlobalEntitlementInfoUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public GlobalEntitlementInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix != null) ? prefix : "";
            this.updates = updates != null ? updates : new HashMap<String, Object>();
        }
        
        /**
         * Throws IllegalArgumentException if "base" and any "base.*" key were both set.
         */
        public MapEntry[] getUpdateMap() {
            return UpdateUtil.getUpdates(updates);
        }
        
        public GlobalEntitlementBaseUpdateUtil getBaseUpdateUtil() {
            if (this.baseUpdateUtil == null) {
                // With prefix "" the keys become "base.enabled". With prefix "x." they become
                // "x.base.enabled".
                this.baseUpdateUtil = new GlobalEntitlementBaseUpdateUtil(prefix + "base.", this.updates);
            }
            return this.baseUpdateUtil;
        }
        
        /**
         * Sets the base field in the update map.
         */
        public void setBase(GlobalEntitlement.GlobalEntitlementBase base) {
            // Replaces the whole base object. Combining it with base field setters makes
            // getUpdateMap throw.
            this.updates.put(prefix + "base", base);
        }
    }
    
    /**
     * Has no setters. It only normalises the prefix and the map.
     */
    public static class GlobalEntitlementSummaryViewUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        
        /**
         * Construct GlobalEntitlementSummaryViewUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public GlobalEntitlementSummaryViewUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix != null) ? prefix : "";
            this.updates = updates != null ? updates : new HashMap<String, Object>();
        }
    }
}
