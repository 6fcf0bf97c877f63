/*
 * Holds the mutable settings used to find and connect to one domain's directory servers. It
 * defaults to plain ldap on DC port 389 and GC port 3268. Setting the protocol leaves the ports
 * unchanged, so a caller switching to ldaps must set the ports too; the LDAPS constants give their
 * defaults. Discovery is steered by a preferred address list, a preferred site name and two flags,
 * one for SRV lookup and one for site discovery. The address list is never null because its setter
 * replaces null with an empty list.
 */
package com.jaldetro.directory.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What is needed to find and reach a domain's directory servers: the DNS suffix, the protocol
 * (ldap or ldaps), the DC and GC ports, and how to discover servers.
 */
public class AdDomainConnectionInfo {

    /**
     * The DC ports reach a single domain and the GC ports reach the global catalog; each protocol
     * has its own pair.
     */
    public static final int DEFAULT_LDAP_DC_PORT = 389;
    public static final int DEFAULT_LDAP_GC_PORT = 3268;
    public static final int DEFAULT_LDAPS_DC_PORT = 636;
    public static final int DEFAULT_LDAPS_GC_PORT = 3269;

    private String suffix;
    /**
     * The two port fields below start at the LDAP defaults to match this protocol, and nothing
     * here keeps them in step when the protocol changes.
     */
    private String protocol = "ldap";
    private int dcPort = DEFAULT_LDAP_DC_PORT;
    private int gcPort = DEFAULT_LDAP_GC_PORT;
    /** IP addresses or host names to try before DNS discovery. */
    private List<String> preferredIPs = new ArrayList<>();
    private String preferredSiteName;
    /**
     * SRV lookup is on by default and site discovery is off.
     */
    private boolean useSrvRecord = true;
    private boolean enableSiteDiscovery = false;

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getDcPort() {
        return dcPort;
    }

    public void setDcPort(int dcPort) {
        this.dcPort = dcPort;
    }

    public int getGcPort() {
        return gcPort;
    }

    public void setGcPort(int gcPort) {
        this.gcPort = gcPort;
    }

    /**
     * Never null.
     */
    public List<String> getPreferredIPs() {
        // The live list is returned, so changes a caller makes to it change this object.
        return preferredIPs;
    }

    public void setPreferredIPs(List<String> preferredIPs) {
        // Null becomes a new empty list, which keeps the getter's non-null rule; a non-null list
        // is kept by reference, not copied.
        this.preferredIPs = preferredIPs == null ? new ArrayList<>() : preferredIPs;
    }

    public String getPreferredSiteName() {
        return preferredSiteName;
    }

    public void setPreferredSiteName(String preferredSiteName) {
        this.preferredSiteName = preferredSiteName;
    }

    public boolean getUseSrvRecord() {
        return useSrvRecord;
    }

    public void setUseSrvRecord(boolean useSrvRecord) {
        this.useSrvRecord = useSrvRecord;
    }

    public boolean getEnableSiteDiscovery() {
        return enableSiteDiscovery;
    }

    public void setEnableSiteDiscovery(boolean enableSiteDiscovery) {
        this.enableSiteDiscovery = enableSiteDiscovery;
    }
}
