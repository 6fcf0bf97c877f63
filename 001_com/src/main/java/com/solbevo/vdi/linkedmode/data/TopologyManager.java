/*
 * Keeps process-wide, time-limited caches of the pod and site records read from the global LDAP
 * and answers topology lookups from them. One pod search fills two maps, by pod id and by cluster
 * GUID, which share one expiry; sites have their own map and expiry. All the caches are static, so
 * every instance shares them. Rebuilds run under the class lock and recheck the cache first, so
 * callers that arrive together cause a single search. Current pod, endpoint and site lookups
 * combine this data with the local pod id and a server name read from the local LDAP. Home site
 * assignments are searched on each call, without caching, and getSiteForRedirection builds on
 * them.
 */
package com.solbevo.vdi.linkedmode.data;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.ldap.ILdapUtil;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * Responsible for storing global state about sites and pods
 *
 */
public class TopologyManager implements ITopologyManager {

    private static Logger logger = Logger.getLogger(TopologyManager.class.getName());

    private final ILdapUtil ldapUtil = new LdapUtil();

    // Pod and site caches
    private static volatile Map<String, Pod> podCache = null; // podId -> pod
    /**
     * Epoch milliseconds after which both pod maps are rebuilt; the starting value of 0 forces a
     * build on first use. A failed rebuild leaves it unchanged, so the next lookup searches again.
     */
    private static volatile Long podCacheExpiry = 0L;
    private static volatile Map<String, Site> siteCache = null; // siteId -> site
    private static volatile Long siteCacheExpiry = 0L;

    /**
     * Built, published and cleared together with podCache from the same search. When two pods
     * report the same cluster GUID, or the same pod id in podCache, the pod read later wins.
     */
    private static volatile Map<String, Pod> clusterPodCache = null; // clusterId -> pod

    //----------------------------------
    // Pod and site data caches
    //----------------------------------
    // Rebuild the pod cache and/or cluster-pod cache
    private void refreshPodCache() {
        // The time is read before waiting for the lock. A thread that waited while another rebuilt
        // the cache therefore finds the new expiry still valid and returns without searching.
        Long currentTime = System.currentTimeMillis();
        // Check initially if caches have expired, and only empty them if they have
        synchronized (TopologyManager.class) {
            if (podCache != null && currentTime < podCacheExpiry) {
                logger.trace("Pod cache already created");
                return;
            }

            if (clusterPodCache != null && currentTime < podCacheExpiry) {
                logger.trace("Reusing existing clusterId-pod cache");
                return;
            }
            logger.trace("Building pod cache");

            // Results go into new maps, each published in one assignment, so readers outside the
            // lock see either the old map or the complete new one, never a half-filled map.
            Map<String, Pod> podCacheTemp = new HashMap<>();
            Map<String, Pod> clusterPodCacheTemp = new HashMap<>();

            List<Attributes> serverSearchResults = null;
            try {
                serverSearchResults = ldapUtil.searchOneLevelFromGlobalLdap(
                        "OU=Pod,OU=Properties",
                        LdapUtil.constructAttributeValueFilterString("cn", "*"));
            } catch (LdapAccessException e) {
                logger.error("Could not access Pod properties in Global LDAP: {}", new Object[]{e.getMessage()});
                logger.debug("Could not access Pod properties in Global LDAP", e);
            }

            // On failure both maps become null. getPodCache and getClusterPodCache then return
            // null, getPodCacheOrEmpty substitutes an empty map, and getCurrentPod throws; every
            // later call searches again.
            if (serverSearchResults == null) {
                logger.error("LMV: Unable to read pods from Global LDAP");
                // Clear both caches since one will need to get recreated on the next call

                podCache = null;
                clusterPodCache = null;
                return;
            }

            for (Attributes serverAttrs : serverSearchResults) {
                Pod pod = LinkedModeDataUtil.PodUtil.fromAttributes(serverAttrs);
                // Attributes that do not convert to a pod are skipped.
                if (pod != null) {
                    podCacheTemp.put(pod.getId(), pod);
                    clusterPodCacheTemp.put(pod.getClusterGUID(), pod);
                }
            }

            // The timeout from the global properties is added to the millisecond clock.
            podCacheExpiry = System.currentTimeMillis() + LinkedModeDataUtil.GlobalPropertiesUtil.getGlobalDataCacheTimeout();
            podCache = podCacheTemp;
            clusterPodCache = clusterPodCacheTemp;
        }
    }

    private Map<String, Pod> getPodCache() {

        Long currentTime = System.currentTimeMillis();
        // Unlocked fast path: only an expired or absent cache goes through refreshPodCache and its
        // lock. Returns null when the rebuild failed.
        if (podCache != null && currentTime < podCacheExpiry) {
            logger.trace("Reusing existing pod cache");
            return podCache;
        }

        refreshPodCache();
        return podCache;
    }

    private Map<String, Pod> getClusterPodCache() {

        Long currentTime = System.currentTimeMillis();
        if (clusterPodCache != null && currentTime < podCacheExpiry) {
            logger.trace("Reusing existing clusterId-pod cache");
            return clusterPodCache;
        }

        refreshPodCache();
        return clusterPodCache;
    }

    /**
     * Callers that only read entries get a new, unshared empty map instead of null when the pods
     * cannot be read.
     */
    private Map<String, Pod> getPodCacheOrEmpty() {
        Map<String, Pod> map = getPodCache();
        return map != null ? map : new HashMap<String, Pod>();
    }


    /**
     * Returns null both when the cache is unavailable and when no pod has that cluster GUID.
     */
    public Pod getPodFromClusterId(final String clusterId) {
        Map<String, Pod> map = getClusterPodCache();
        return map == null ? null : map.get(clusterId);
    }


    /**
     * podEndpoint must be non-null; only its pod id is used for the lookup.
     */
    public Pod getPodFromPodEndpoint(final PodEndpoint podEndpoint) {

        return getPodCacheOrEmpty().get(podEndpoint.getPodId());
    }

    public Pod getPodFromPodEndpointId(final String podEndpointId) {

        return getPodCacheOrEmpty().get(PodEndpoint.getPodIdFromEndpointId(podEndpointId));
    }

    //---------------------------------
    @Override
    public List<Pod> getAllPods() {
        Map<String, Pod> map = getPodCacheOrEmpty();
        // The list is a copy, so callers may change it without touching the cache, though the Pod
        // objects in it are the cached ones.
        return new ArrayList<>(map.values());
    }

    @Override
    public List<String> getAllSiteIds() {
        // getSiteCache never returns null, so no empty-map fallback is needed.
        Map<String, Site> map = getSiteCache();
        return new ArrayList<>(map.keySet());
    }

    @Override
    public List<Pod> getPodsForSite(String siteId) {
        Map<String, Pod> map = getPodCacheOrEmpty();
        List<Pod> podList = new ArrayList<>();
        for (Pod p : map.values()) {
            // Site ids are compared ignoring case; a null siteId matches nothing and gives an
            // empty list.
            if (p.getSiteId().equalsIgnoreCase(siteId)) {
                podList.add(p);
            }
        }
        return podList;
    }

    @Override
    public Pod getPod(String podId) {
        return getPodCacheOrEmpty().get(podId);
    }

    @Override
    public Pod getCurrentPod() {
        // Unlike getPod, this throws when the pod cache cannot be read; it returns null when the
        // local pod id is not in the cache.
        Map<String, Pod> map = getPodCache();
        if (map == null) {
            throw new IllegalStateException("LMV: pod cache is unavailable");
        }
        return map.get(LinkedModeDataUtil.CommonConfigUtil.getLocalPodId());
    }

    @Override
    public PodEndpoint getCurrentPodEndpoint() throws LdapAccessException, IllegalStateException {
        // Return the POD Endpoint for this management server, throw an exception regardless if any fails below

        String currentServerId = determineCurrentServerId();
        Pod currentPod = getCurrentPod();
        if (currentPod == null) {
            throw new LdapAccessException("Failed to retrieve current POD Endpoint");
        }
        // The endpoint id combines the current pod id with the server name read above, then is
        // looked up among that pod's endpoints. A missing pod or endpoint raises
        // LdapAccessException, while an unreadable pod cache raises IllegalStateException from
        // getCurrentPod.
        String podEndpointId = PodEndpoint.buildPodEndpointId(currentPod.getId(), currentServerId);
        PodEndpoint podEndpoint = currentPod.getEndpointWithId(podEndpointId);

        if (podEndpoint == null) {
            String podIdentifier = currentPod.getFriendlyNameOrId();
            logger.warn("POD " + podIdentifier + " does not contain a PodEndpoint with id " + podEndpointId);
            throw new LdapAccessException("Failed to retrieve current POD Endpoint");
        } else {
            return podEndpoint;
        }

    }

    /**
     * Reads the name attribute of the entry at the RDN from Util.determineServerRdn, using a
     * context from LdapContextManager. Every exception is caught and logged, and the context is
     * closed in finally. Any failure that leaves the name null ends in a single
     * LdapAccessException.
     */
    private String determineCurrentServerId() throws LdapAccessException {
        String currentServerId = null;

        // Determine the current server id
        String commonPodEndpointRdn = Util.determineServerRdn();

        LdapContext jndiContext = null;
        try {
            jndiContext = LdapContextManager.getInstance().getLdapContext();
            Attributes serverAttrs = jndiContext.getAttributes(
                    commonPodEndpointRdn,
                    new String[]{"name"});
            currentServerId = Util.processStringAttr(serverAttrs, "name");

        } catch (NameNotFoundException nameNotFoundException) {
            logger.error("Could not find 'common, global, properties' in LDAP");
            if (logger.isDebugEnabled()) {
                logger.debug("Could not find 'common, global, properties' in LDAP", nameNotFoundException);
            }
        } catch (Exception otherException) {
            logger.error("Could not access 'common, global, properties' in LDAP");
            if (logger.isDebugEnabled()) {
                logger.debug("Could not access 'common, global, properties' in LDAP", otherException);
            }
        } finally {
            Util.closeContext(jndiContext, true);
        }

        if (currentServerId == null) {
            throw new LdapAccessException("Failed to determine current server id");
        } else {
            return currentServerId;
        }
    }

    @Override
    public Site getCurrentSite() throws LdapAccessException {
        // Can also throw the unchecked IllegalStateException when the pod cache is unavailable.
        Pod currentPod = getCurrentPod();
        if (currentPod == null) {
            logger.error("LMV: Unable to read current site from LDAP");
            throw new LdapAccessException("Unable to determine current site");
        }
        // Compared, ignoring case, with each site's DN, which Site builds from its id with
        // LdapUtil.constructSiteDN.
        String dn = currentPod.getSiteDN();
        Site s = getSiteByDn(dn);
        if (s == null) {
            logger.error("LMV: Unable to read current site from LDAP");
            throw new LdapAccessException("Unable to determine current site");
        }
        return s;
    }

    /**
     * Follows the pod cache's scheme: an unlocked check, then a recheck under the class lock
     * before a single LDAP search.
     */
    private Map<String, Site> getSiteCache() {

        Long currentTime = System.currentTimeMillis();
        if (siteCache != null && currentTime < siteCacheExpiry) {
            logger.trace("Reusing existing site cache");
            return siteCache;
        }

        // Check initially if cache has expired, and only empty if it has
        synchronized (TopologyManager.class) {
            if (siteCache != null && currentTime < siteCacheExpiry) {
                logger.trace("Site cache already created");
                return siteCache;
            }
            logger.trace("Building site cache");

            Map<String, Site> siteCacheTemp = new HashMap<>();

            List<Attributes> serverSearchResults = null;
            try {
                serverSearchResults = ldapUtil.searchOneLevelFromGlobalLdap(
                        "OU=Site,OU=Properties",
                        LdapUtil.constructAttributeValueFilterString("cn", "*"));
            } catch (LdapAccessException e) {
                logger.error("Could not access Site properties in Global LDAP");
                if (logger.isDebugEnabled()) {
                    logger.debug("Could not access Site properties in Global LDAP", e);
                }
            }

            // Unlike the pod cache, a failed search leaves the old map in the field and returns a
            // new empty map. The expiry is not changed, so the next call searches again.
            if (serverSearchResults == null) {
                logger.error("LMV: Unable to read sites from Global LDAP");
                return new HashMap<>();
            }

            for (Attributes serverAttrs : serverSearchResults) {
                // Creating site POJO to handle properties.
                Site site = LinkedModeDataUtil.SiteUtil.fromAttributes(serverAttrs);
                if (site != null) {
                    siteCacheTemp.put(site.getId(), site);
                }
            }

            siteCacheExpiry = System.currentTimeMillis() + LinkedModeDataUtil.GlobalPropertiesUtil.getGlobalDataCacheTimeout();
            siteCache = siteCacheTemp;
        }

        return siteCache;
    }

    @Override
    public List<Site> getAllSites() {
        Map<String, Site> map = getSiteCache();
        return new ArrayList<>(map.values());
    }

    @Override
    public Site getSiteByDn(String dn) {
        Map<String, Site> map = getSiteCache();
        Site siteResult = null;
        // Linear scan that stops at the first match; a null dn matches nothing and gives null.
        for (Site s : map.values()) {
            if (s.getDn().equalsIgnoreCase(dn)) {
                siteResult = s;
                break;
            }
        }
        return siteResult;
    }

    @Override
    public PodEndpoint getPodEndpoint(String podEndpointId) {
        PodEndpoint podEndpoint = null;

        // Returns the first match in the map's iteration order; gives null when no pod has the
        // endpoint or the pods cannot be read.
        for (Pod pod : getPodCacheOrEmpty().values()) {
            PodEndpoint pe = pod.getEndpointWithId(podEndpointId);
            if (null != pe) {
                podEndpoint = pe;
                break;
            }
        }

        return podEndpoint;
    }

    @Override
    public List<GlobalMapping.HomeSiteMapping> getHomeSiteAssignments(final List<String> sids, final String gid) {
        List<GlobalMapping.HomeSiteMapping> assignments = new ArrayList<>();

        StringBuilder hsaFilterStr = new StringBuilder();

        // initialize the filter with object class filter.
        hsaFilterStr
                .append('(')
                .append("objectClass").append('=')
                .append("pae-GlobalAssignment")
                .append(')');

        // create a filter for user SIDs.
        if (sids != null && sids.isEmpty() == false) {
            // Example: sids ["S1","S2"] give
            // (&(objectClass=pae-GlobalAssignment)(|(pae-SIDString=S1)(pae-SIDString=S2))). With
            // null or empty sids, only the object class filter is used, and the search returns
            // home site mappings for every user.
            hsaFilterStr.insert(0, "(&");
            hsaFilterStr.append("(|");
            for (String sid : sids) {
                hsaFilterStr.append('(')
                        .append("pae-SIDString").append('=').append(sid)
                        .append(')');
            }
            hsaFilterStr.append(")"); // close the '|' filter
            hsaFilterStr.append(")"); // close the '&' filter
        }
        // Retrieve home site assignments from LDAP server
        List<Attributes> serverSearchResults = null;
        try {
            serverSearchResults = this.ldapUtil.searchOneLevelFromGlobalLdap(
                    "OU=Site,OU=Assignments",
                    hsaFilterStr.toString());
        } catch (LdapAccessException e) {
            logger.error("Could not access home site assignments in Global LDAP");
            if (logger.isDebugEnabled()) {
                logger.debug("Could not access home site assignments in Global LDAP", e);
            }
        }

        // A failed search and an empty result both give an empty list.
        if (serverSearchResults == null || serverSearchResults.size() == 0) {
            return assignments;
        }

        String entitlementDn = null;
        if (gid != null) { // compute the entitlement DN.
            // Built once and compared, ignoring case, with each mapping's entitlement DN.
            entitlementDn = LdapUtil.constructGlobalEntitlementDN(gid);
        }

        for (Attributes serverAttrs : serverSearchResults) {
            GlobalMapping.HomeSiteMapping mapping = LinkedModeDataUtil.HomeSiteMappingUtil.fromAttributes(serverAttrs);
            if (mapping == null) {
                logger.warn("Invalid HomeSiteMapping in Global LDAP");
                continue;
            }

            // Assuming that, both entitlement DN and home site DN can't be null.
            String geDn = mapping.getGlobalEntitlementDN();
            // With no gid, every valid mapping is kept; a mapping without an entitlement DN is
            // kept even when a gid is given.
            if (geDn == null || gid == null) {
                assignments.add(mapping);
                continue;
            }

            // In case, we don't need home sites for particular entitlement. skip the mapping.
            if (!entitlementDn.equalsIgnoreCase(geDn)) {
                continue;
            }

            assignments.add(mapping);
        }

        return assignments;
    }

    /**
     * Returns the site of the first mapping, in search result order, that is flagged for home site
     * redirection and names a site other than the current one. Returns null when no mapping
     * qualifies or when that mapping's site DN is not in the site cache.
     */
    public Site getSiteForRedirection(final List<String> sids) throws LdapAccessException {
        List<GlobalMapping.HomeSiteMapping> hsMappings = getHomeSiteAssignments(sids, null);
        // getCurrentSite throws instead of returning null when the current pod or site cannot be
        // resolved, and those exceptions reach the caller.
        Site currentSite = getCurrentSite();
        // if current site is valid then check for redirection.
        if (currentSite != null) {
            String currentSiteDn = currentSite.getDn();
            if (!hsMappings.isEmpty()) {
                for (GlobalMapping.HomeSiteMapping mapping : hsMappings) {

                    if ((!mapping.isUseHomesiteForRedirection()) || currentSiteDn.equalsIgnoreCase(mapping.getSiteDN())) {
                        continue;
                    }
                    return this.getSiteByDn(mapping.getSiteDN());
                }
            }
        }
        return null;
    }
}
