package com.solbevo.vdi.linkedmode.data;

/**
 * A mapping kept in the global LDAP from a user (by SID), for one global entitlement or for all,
 * to where the user's sessions belong: an assigned pod or a home site.
 */
public abstract class GlobalMapping {

    protected final String id;
    protected final String userSID;
    /**
     * DN of the global entitlement the mapping is for, or null when it is for every entitlement.
     */
    protected String globalEntitlementDN;

    protected GlobalMapping(String id, String userSID) {
        this.id = id;
        this.userSID = userSID;
    }

    /**
     * @return the mapping's id (its cn)
     */
    public String getId() {
        return id;
    }

    public String getUserSID() {
        return userSID;
    }

    public String getGlobalEntitlementDN() {
        return globalEntitlementDN;
    }

    public void setGlobalEntitlementDN(String globalEntitlementDN) {
        this.globalEntitlementDN = globalEntitlementDN;
    }

    /**
     * The pod on which a user's dedicated global desktop was assigned, so later launches go to
     * the same pod.
     */
    public static class GlobalDesktopAssignment extends GlobalMapping {
        private final String podDN;

        public GlobalDesktopAssignment(String id, String userSID, String podDN) {
            super(id, userSID);
            this.podDN = podDN;
        }

        public String getPodDN() {
            return podDN;
        }

        @Override
        public String toString() {
            return "GlobalDesktopAssignment [id=" + id + ", pod=" + podDN + ", ge=" + globalEntitlementDN + "]";
        }
    }

    /**
     * The home site of a user, for one global entitlement or for all.
     */
    public static class HomeSiteMapping extends GlobalMapping {
        private final String siteDN;
        private final String objectGUID;
        private final boolean useHomesiteForRedirection;

        public HomeSiteMapping(String id, String userSID, String siteDN, String objectGUID, boolean useHomesiteForRedirection) {
            super(id, userSID);
            this.siteDN = siteDN;
            this.objectGUID = objectGUID;
            this.useHomesiteForRedirection = useHomesiteForRedirection;
        }

        public String getSiteDN() {
            return siteDN;
        }

        public String getObjectGUID() {
            return objectGUID;
        }

        /**
         * @return true when users are redirected to this home site at login
         */
        public boolean isUseHomesiteForRedirection() {
            return useHomesiteForRedirection;
        }

        @Override
        public String toString() {
            return "HomeSiteMapping [id=" + id + ", site=" + siteDN + ", ge=" + globalEntitlementDN + "]";
        }
    }
}
