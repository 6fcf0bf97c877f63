package com.solbevo.vdi.linkedmode.data;

import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A pod: one cluster of connection servers of the federation, belonging to a site. Other pods
 * reach it through its endpoints.
 */
public class Pod {

    private final String podId;
    private final String siteDN;
    private String friendlyName;
    private List<String> members = Collections.emptyList();
    private boolean breadcrumbsEnabled = true;
    private Thumbprint[] sslTrustAnchor;
    private String clusterGUID;
    private List<PodEndpoint> endpoints = new ArrayList<PodEndpoint>();
    private String currentEncPubKey;
    private Set<String> encPublicKeys = new HashSet<String>();

    /**
     * @param podId the pod's id (its cn)
     * @param siteDN DN of the pod's home site
     */
    public Pod(String podId, String siteDN) {
        this.podId = podId;
        this.siteDN = siteDN;
    }

    public String getId() {
        return podId;
    }

    /**
     * @return DN of the pod's entry in the global LDAP
     */
    public String getDn() {
        return com.solbevo.vdi.linkedmode.ldap.LdapUtil.constructPodPropertiesDN(podId);
    }

    public String getSiteDN() {
        return siteDN;
    }

    /**
     * @return the id of the pod's site (the name of its site DN), or null without a site
     */
    public String getSiteId() {
        return Util.nameFromDn(siteDN);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * @return the friendly name, or the id when there is none
     */
    public String getFriendlyNameOrId() {
        return friendlyName == null || friendlyName.isEmpty() ? podId : friendlyName;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members == null ? Collections.<String>emptyList() : members;
    }

    public boolean isBreadcrumbsEnabled() {
        return breadcrumbsEnabled;
    }

    public void setBreadcrumbsEnabled(boolean breadcrumbsEnabled) {
        this.breadcrumbsEnabled = breadcrumbsEnabled;
    }

    /**
     * @return thumbprints of the pod's SSL certificates, or null
     */
    public Thumbprint[] getSslTrustAnchor() {
        return sslTrustAnchor;
    }

    public void setSslTrustAnchor(Thumbprint[] sslTrustAnchor) {
        this.sslTrustAnchor = sslTrustAnchor;
    }

    public String getClusterGUID() {
        return clusterGUID;
    }

    public void setClusterGUID(String clusterGUID) {
        this.clusterGUID = clusterGUID;
    }

    public List<PodEndpoint> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<PodEndpoint> endpoints) {
        this.endpoints = endpoints == null ? new ArrayList<PodEndpoint>() : endpoints;
    }

    /**
     * @param podEndpointId a federation-wide endpoint id
     * @return the pod's endpoint with that id, or null
     */
    public PodEndpoint getEndpointWithId(String podEndpointId) {
        for (PodEndpoint endpoint : endpoints) {
            if (endpoint.getId().equalsIgnoreCase(podEndpointId)) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * @return the public key other pods encrypt data for this pod with
     */
    public String getCurrentEncPubKey() {
        return currentEncPubKey;
    }

    public void setCurrentEncPubKey(String currentEncPubKey) {
        this.currentEncPubKey = currentEncPubKey;
    }

    /**
     * @return every public key of the pod still accepted
     */
    public Set<String> getEncPublicKeys() {
        return encPublicKeys;
    }

    public void setEncPublicKeys(Set<String> encPublicKeys) {
        this.encPublicKeys = encPublicKeys == null ? new HashSet<String>() : encPublicKeys;
    }

    @Override
    public String toString() {
        return "Pod [id=" + podId + ", name=" + friendlyName + ", site=" + siteDN + ", clusterGUID=" + clusterGUID
                + ", endpoints=" + endpoints + "]";
    }
}
