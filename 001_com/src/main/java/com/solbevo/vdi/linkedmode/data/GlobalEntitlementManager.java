package com.solbevo.vdi.linkedmode.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks up global entitlements, as held by the global entitlement cache.
 */
public class GlobalEntitlementManager {

    private final GlobalEntitlementCache cache;

    public GlobalEntitlementManager() {
        this(GlobalEntitlementCache.getInstance());
    }

    GlobalEntitlementManager(GlobalEntitlementCache cache) {
        this.cache = cache;
    }

    /**
     * @return every global entitlement
     */
    public List<GlobalEntitlement> getGlobalEntitlements() {
        return new ArrayList<GlobalEntitlement>(cache.getGECache().values());
    }

    /**
     * @return the entitlement with that id, or null
     */
    public GlobalEntitlement getGlobalEntitlement(String id) {
        return cache.getGlobalEntitlement(id);
    }

    /**
     * @return the entitlement with that objectGUID (compared ignoring case), or null
     */
    public GlobalEntitlement getGlobalEntitlementByGUID(String guid) {
        if (guid == null) {
            return null;
        }
        for (GlobalEntitlement ge : cache.getGECache().values()) {
            if (guid.equalsIgnoreCase(ge.getObjectGUID())) {
                return ge;
            }
        }
        return null;
    }

    /**
     * @param sids the SIDs of a user and its groups
     * @return the entitlements any of them is a member of
     */
    public List<GlobalEntitlement> getGlobalEntitlementsForUser(Collection<String> sids) {
        List<GlobalEntitlement> result = new ArrayList<GlobalEntitlement>();
        if (sids == null) {
            return result;
        }
        Set<String> sidSet = new HashSet<String>(sids);
        for (GlobalEntitlement ge : cache.getGECache().values()) {
            if (ge.isUserEntitled(sidSet)) {
                result.add(ge);
            }
        }
        return result;
    }

    /**
     * @return ids of the pods holding desktops that back the entitlement
     */
    public Collection<String> getAssignedDesktopPodIds(GlobalEntitlement ge) {
        return ge.getAssignedPods();
    }

    /**
     * An entitlement without tags may be brokered by any server; one with tags only by a server
     * sharing at least one of them (compared ignoring case).
     *
     * @param ge the entitlement
     * @param brokerTags the tags of this server
     * @return true when this server may broker the entitlement
     */
    public boolean isTagPolicyMetForGE(GlobalEntitlement ge, Set<String> brokerTags) {
        List<String> geTags = ge.getEntitlementsTagString();
        if (geTags == null || geTags.isEmpty()) {
            return true;
        }
        if (brokerTags == null) {
            return false;
        }
        for (String tag : geTags) {
            for (String brokerTag : brokerTags) {
                if (tag != null && tag.equalsIgnoreCase(brokerTag)) {
                    return true;
                }
            }
        }
        return false;
    }
}
