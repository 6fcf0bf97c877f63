package com.solbevo.vdi.vlsi.updateutil.vdi.federation;

import com.solbevo.vdi.vlsi.binding.vdi.federation.UserHomeSite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserHomeSiteUpdateUtil {

    public static class UserHomeSiteBaseUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        public UserHomeSiteBaseUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        /**
         * Update if the assigned homeSite should be used to redirect a session request to a Pod Site
         * @param useHomesiteForRedirection Updated flag to indicate if the assigned homeSite should be used to redirect a session request to a Pod Site, {@code true} or {@code false}
         */
        public void setUseHomesiteForRedirection(Boolean useHomesiteForRedirection)
        {
            updates.put(prefix+"useHomesiteForRedirection", useHomesiteForRedirection);
        }

    }

    /**
     * This class has no no-arg constructor and no getUpdateMap, so the caller passes in the map
     * and reads it afterwards.
     */
    public static class UserHomeSiteInfoUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;
        private UserHomeSiteBaseUpdateUtil baseUpdateUtil = null;

        public UserHomeSiteInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            // A null map gives a map owned only by this instance that no caller can read, since
            // there is no getter.
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        public UserHomeSiteBaseUpdateUtil getBaseUpdateUtil() {
            if(null == baseUpdateUtil) {
                // Created once and shared. With prefix "", the child writes the key
                // "base.useHomesiteForRedirection".
                baseUpdateUtil = new UserHomeSiteBaseUpdateUtil(prefix+"base.", updates);
            }
            return baseUpdateUtil;
        }

        /**
         * Update the desired state for the User HomeSite configuration
         * @param base Updated desired state for the User HomeSite configuration
         */
        public void setBase(UserHomeSite.UserHomeSiteBase base)
        {
            updates.put(prefix+"base", base);
        }

    }

    public static class UserHomeSitesSpecUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        public UserHomeSitesSpecUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        /**
         * Update if Site assignments for users should be updated using the desired and original states
         * @param allowUpdate Updated flag to indicate if Site assignments for users should be updated using the desired and original states, {@code true} or {@code false}
         */
        public void setAllowUpdate(Boolean allowUpdate)
        {
            updates.put(prefix+"allowUpdate", allowUpdate);
        }

        /**
         * A null or empty list stores null under "bases". Otherwise the elements are copied into a
         * new array in list order.
         */
        public void setBases(List<UserHomeSite.UserHomeSiteBase> bases)
        {
            UserHomeSite.UserHomeSiteBase[] userBases = null;
            if((bases != null) && (bases.size() != 0)) {
                userBases = new UserHomeSite.UserHomeSiteBase[bases.size()];
                int i = 0;
                for (UserHomeSite.UserHomeSiteBase base : bases) {
                    userBases[i] = base;
                    i++;
                }
            }
            updates.put(prefix+"bases", userBases);
        }

        /**
         * Update the desired and original states for the User HomeSite configuration
         * @param bases Updated desired and original states for the User HomeSite configuration
         */
        public void setBases(UserHomeSite.UserHomeSiteBase[] bases)
        {
            // The array is stored as given, so an empty array stays empty and is not turned into
            // null.
            updates.put(prefix+"bases", bases);
        }

    }

    /**
     * Holds only the prefix and map. It has no setters, so nothing is written through it.
     */
    public static class UserHomeSiteResolutionDataUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        public UserHomeSiteResolutionDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }
    }

    public static class UserHomeSiteResolutionInfoUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        public UserHomeSiteResolutionInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }
    }
}
