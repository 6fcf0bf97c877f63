package com.solbevo.vdi.linkedmode.data;

/**
 * An assignment entry of a global entitlement in the global LDAP: a member entitled to it, or a
 * desktop pool backing it (on this pod or on another).
 */
public abstract class GlobalEntitlementAssignment {

    private final String id;
    private final String globalEntitlementDN;

    protected GlobalEntitlementAssignment(String id, String globalEntitlementDN) {
        this.id = id;
        this.globalEntitlementDN = globalEntitlementDN;
    }

    public String getId() {
        return id;
    }

    public String getGlobalEntitlementDN() {
        return globalEntitlementDN;
    }

    /**
     * Records the assignment in the entitlement it belongs to.
     */
    public abstract void addTo(GlobalEntitlement entitlement);

    /**
     * A user or group entitled to the global entitlement.
     */
    public static class GlobalEntitlementMember extends GlobalEntitlementAssignment {
        private final String member;

        public GlobalEntitlementMember(String id, String globalEntitlementDN, String member) {
            super(id, globalEntitlementDN);
            this.member = member;
        }

        /**
         * @return DN (or SID) of the member
         */
        public String getMember() {
            return member;
        }

        @Override
        public void addTo(GlobalEntitlement entitlement) {
            if (entitlement != null) {
                entitlement.addMember(member);
            }
        }
    }

    /**
     * A pool of this pod backing the global entitlement.
     */
    public static class GlobalEntitlementLocalDesktop extends GlobalEntitlementAssignment {
        private final String localDesktopId;

        public GlobalEntitlementLocalDesktop(String id, String globalEntitlementDN, String localDesktopId) {
            super(id, globalEntitlementDN);
            this.localDesktopId = localDesktopId;
        }

        public String getLocalDesktopId() {
            return localDesktopId;
        }

        @Override
        public void addTo(GlobalEntitlement entitlement) {
            if (entitlement != null) {
                entitlement.addLocalDesktop(localDesktopId);
            }
        }
    }

    /**
     * A pool of another pod backing the global entitlement; that pod is recorded from the
     * assignment's local entitlement value, so nothing more is kept here.
     */
    public static class GlobalEntitlementRemoteDesktop extends GlobalEntitlementAssignment {

        public GlobalEntitlementRemoteDesktop(String id, String globalEntitlementDN) {
            super(id, globalEntitlementDN);
        }

        @Override
        public void addTo(GlobalEntitlement entitlement) {
            // The pod holding the desktop was added by the cache as an assigned pod.
        }
    }
}
