/*
 * Holds what was discovered about one domain as plain mutable fields: its names, SID, naming
 * contexts, trust settings, UPN suffixes and forest trust info. isForestRootDomain is the one
 * computed answer, comparing the domain's own naming context with its forest's root context.
 * toString shows only the name, DNS name, context and forest membership.
 */
package com.jaldetro.directory.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A domain of the forest or of a trusted forest, as the topology manager discovered it.
 */
public class ActiveDirectoryDomain {

    /** NetBIOS name. */
    private String name;
    private String dnsName;
    /** Naming context, for example DC=child,DC=example,DC=com. */
    private String context;
    private String domainSid;
    private String forestRootContext;
    private boolean inSameForest;
    private int trustAttributes;
    private int trustDirection;
    /**
     * Starts empty, and the setter turns null into a new empty list, so getUpnSuffixes never
     * returns null. A non-null list passed in is kept as is, so the caller's later changes to it
     * show here.
     */
    private List<String> upnSuffixes = new ArrayList<>();
    private ForestTrustInfo forestTrustInfo;

    /**
     * True when this domain's naming context is its forest's root context.
     */
    public boolean isForestRootDomain() {
        // The comparison ignores case, so DC=Example,DC=com matches dc=example,dc=com. A null
        // context gives false even when the root context is also null, and a null root context
        // gives false because equalsIgnoreCase returns false for null.
        return context != null && context.equalsIgnoreCase(forestRootContext);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDnsName() { return dnsName; }
    public void setDnsName(String dnsName) { this.dnsName = dnsName; }
    public String getContext() { return context; }
    public void setContext(String context) { this.context = context; }
    public String getDomainSid() { return domainSid; }
    public void setDomainSid(String domainSid) { this.domainSid = domainSid; }
    public String getForestRootContext() { return forestRootContext; }
    public void setForestRootContext(String forestRootContext) { this.forestRootContext = forestRootContext; }
    public boolean isInSameForest() { return inSameForest; }
    public void setInSameForest(boolean inSameForest) { this.inSameForest = inSameForest; }
    public int getTrustAttributes() { return trustAttributes; }
    public void setTrustAttributes(int trustAttributes) { this.trustAttributes = trustAttributes; }
    public int getTrustDirection() { return trustDirection; }
    public void setTrustDirection(int trustDirection) { this.trustDirection = trustDirection; }
    public List<String> getUpnSuffixes() { return upnSuffixes; }
    public void setUpnSuffixes(List<String> upnSuffixes) { this.upnSuffixes = upnSuffixes == null ? new ArrayList<>() : upnSuffixes; }
    public ForestTrustInfo getForestTrustInfo() { return forestTrustInfo; }
    public void setForestTrustInfo(ForestTrustInfo forestTrustInfo) { this.forestTrustInfo = forestTrustInfo; }

    @Override
    public String toString() {
        return "ActiveDirectoryDomain [name=" + name + ", dnsName=" + dnsName + ", context=" + context
                + ", inSameForest=" + inSameForest + "]";
    }
}
