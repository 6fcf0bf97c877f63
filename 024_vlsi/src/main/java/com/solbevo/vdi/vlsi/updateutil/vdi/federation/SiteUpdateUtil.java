package com.solbevo.vdi.vlsi.updateutil.vdi.federation;

import com.solbevo.vdi.vlsi.binding.vdi.federation.Site;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.updateutil.UpdateUtil;

import java.util.HashMap;
import java.util.Map;

public class SiteUpdateUtil {

    public static class SiteBaseUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        public SiteBaseUpdateUtil(String prefix, Map<String, Object> updates) {
            // A null prefix becomes "". A null map becomes one owned by this instance, and this
            // class has no getter for it.
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        /**
         * Update the name of the Pod Site
         * @param displayName Updated name of the Pod Site
         */
        public void setDisplayName(String displayName)
        {
            updates.put(prefix+"displayName", displayName);
        }

        /**
         * Update the description of the Pod Site
         * @param description Updated description of the Pod Site
         */
        public void setDescription(String description)
        {
            updates.put(prefix+"description", description);
        }

        /**
         * Update the URL of the Pod Site
         * @param siteURL Updated URL of the Pod Site
         */
        public void setSiteURL(String siteURL)
        {
            updates.put(prefix+"siteURL", siteURL);
        }

    }

    /**
     * Base fields are set through getBaseUpdateUtil under "base." keys in this same map.
     */
    public static class SiteInfoUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;
        private SiteBaseUpdateUtil baseUpdateUtil = null;

        public SiteInfoUpdateUtil() {
            this(null, null);
        }

        public SiteInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        public MapEntry[] getUpdateMap() {
            return UpdateUtil.getUpdates(updates);
        }

        public SiteBaseUpdateUtil getBaseUpdateUtil() {
            if(null == baseUpdateUtil) {
                // Created once and then reused. With an empty prefix, setDisplayName on it writes
                // "base.displayName".
                baseUpdateUtil = new SiteBaseUpdateUtil(prefix+"base.", updates);
            }
            return baseUpdateUtil;
        }

        /**
         * Update the spec base of the Pod Site
         * @param base Updated spec base of the Pod Site
         */
        public void setBase(Site.SiteBase base)
        {
            // Stores the whole base under "base", alongside any "base.*" keys set through the
            // child. Both reach getUpdateMap.
            updates.put(prefix+"base", base);
        }

        /**
         * Update the reference ID of the Pod Site
         * @param refId Updated reference ID of the Pod Site
         */
        public void setRefId(String refId)
        {
            updates.put(prefix+"refId", refId);
        }

    }

}
