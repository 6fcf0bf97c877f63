/*
 * Holds an immutable record of one domain listed in a trusted forest's trust information: the
 * domain SID as text together with its DNS and NetBIOS names, all set once by the constructor.
 */
package com.jaldetro.directory.model;

/**
 * A domain record of a forest trust: SID, DNS name and NetBIOS name.
 */
public class ForestTrustDomain {

    private final String domainSid;
    private final String domainDnsName;
    private final String domainNetbiosName;

    public ForestTrustDomain(String domainSid, String domainDnsName, String domainNetbiosName) {
        this.domainSid = domainSid;
        this.domainDnsName = domainDnsName;
        this.domainNetbiosName = domainNetbiosName;
    }

    public String getDomainSid() { return domainSid; }
    public String getDomainDnsName() { return domainDnsName; }
    public String getDomainNetbiosName() { return domainNetbiosName; }

    @Override
    public String toString() {
        return "ForestTrustDomain [" + domainNetbiosName + ", " + domainDnsName + ", " + domainSid + "]";
    }
}
