package com.solbevo.vdi.vlsi.updateutil.vdi.federation;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SiteId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.updateutil.UpdateUtil;

import java.util.HashMap;
import java.util.Map;

public class PodUpdateUtil {

    /**
     * Records pod field updates in a map keyed by prefix plus field name; getUpdateMap converts
     * the collected entries.
     */
    public static class PodInfoUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        /**
         * An empty prefix and a fresh map, so keys are bare names such as "site".
         */
        public PodInfoUpdateUtil() {
            this(null, null);
        }

        public PodInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        public MapEntry[] getUpdateMap() {
            return UpdateUtil.getUpdates(updates);
        }

        /**
         * Update the Site ID this Pod belongs to
         * @param site Updated Site ID this Pod belongs to
         */
        public void setSite(SiteId site)
        {
            // A later call replaces the earlier value for the key. A null argument is stored as a
            // value; it does not remove the key.
            updates.put(prefix+"site", site);
        }

        /**
         * Update the display name of the Pod
         * @param displayName Updated display name of the Pod
         */
        public void setDisplayName(String displayName)
        {
            updates.put(prefix+"displayName", displayName);
        }

        /**
         * Update the description of the Pod
         * @param description Updated description of the Pod
         */
        public void setDescription(String description)
        {
            updates.put(prefix+"description", description);
        }

        /**
         * Update whether or not this Pod contains connection servers managed by Cloud Connector
         * @param cloudManaged A boolean flag to indicate if the Pod contains connection servers managed by Cloud Connector, {@code true} or {@code false}
         */
        public void setCloudManaged(Boolean cloudManaged)
        {
            updates.put(prefix+"cloudManaged", cloudManaged);
        }

    }
}
