package com.solbevo.vdi.linkedmode.data;

import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;

import java.util.List;

/**
 * The layout of the federation as kept in the global LDAP: its sites, their pods and the pods'
 * endpoints, and the users' home sites.
 */
public interface ITopologyManager {

    List<Pod> getAllPods();

    List<String> getAllSiteIds();

    /**
     * @return the pods of the site, matched ignoring case
     */
    List<Pod> getPodsForSite(String siteId);

    /**
     * @return the pod, or null when unknown
     */
    Pod getPod(String podId);

    /**
     * @return the pod this server belongs to
     */
    Pod getCurrentPod();

    /**
     * @return the endpoint of this server
     * @throws LdapAccessException when it cannot be determined
     */
    PodEndpoint getCurrentPodEndpoint() throws LdapAccessException, IllegalStateException;

    /**
     * @return the site of this server's pod
     * @throws LdapAccessException when it cannot be determined
     */
    Site getCurrentSite() throws LdapAccessException;

    List<Site> getAllSites();

    /**
     * @return the site with that DN, matched ignoring case, or null
     */
    Site getSiteByDn(String dn);

    /**
     * @return the endpoint with that federation-wide id, or null
     */
    PodEndpoint getPodEndpoint(String podEndpointId);

    /**
     * @param sids the user's SIDs; null or empty for every user
     * @param gid a global entitlement id, or null for every entitlement
     * @return the matching home site assignments
     */
    List<GlobalMapping.HomeSiteMapping> getHomeSiteAssignments(List<String> sids, String gid);
}
