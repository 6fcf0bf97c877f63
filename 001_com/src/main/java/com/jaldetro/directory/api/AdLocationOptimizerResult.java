package com.jaldetro.directory.api;

import com.jaldetro.directory.model.AdAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * What one discovery run found for a domain: every server probed, and the forest name the first
 * answering server reported.
 */
public class AdLocationOptimizerResult {

    public enum DirectoryType {
        DC,
        GC
    }

    public enum DiscoveryType {
        /** Run by a caller that needed addresses at once. */
        FOREGROUND,
        /** Run by the periodic optimizer. */
        BACKGROUND
    }

    private DiscoveryType discoveryType;
    private DirectoryType directoryType;
    private String dnsDomainName;
    private String dnsForestName;
    private final List<AdAddress> adAddresses = new ArrayList<>();

    public AdLocationOptimizerResult setDiscoveryType(DiscoveryType discoveryType) {
        this.discoveryType = discoveryType;
        return this;
    }

    public AdLocationOptimizerResult setDirectoryType(DirectoryType directoryType) {
        this.directoryType = directoryType;
        return this;
    }

    public AdLocationOptimizerResult setDnsDomainName(String dnsDomainName) {
        this.dnsDomainName = dnsDomainName;
        return this;
    }

    /**
     * Keeps the first non-blank forest name; later ones are ignored.
     */
    public void trySetDnsForestName(String dnsForestName) {
        if (this.dnsForestName == null && dnsForestName != null && !dnsForestName.trim().isEmpty()) {
            this.dnsForestName = dnsForestName;
        }
    }

    public void addAdAddress(AdAddress address) {
        adAddresses.add(address);
    }

    public DiscoveryType getDiscoveryType() {
        return discoveryType;
    }

    public DirectoryType getDirectoryType() {
        return directoryType;
    }

    public String getDnsDomainName() {
        return dnsDomainName;
    }

    public String getDnsForestName() {
        return dnsForestName;
    }

    /**
     * The live list, so callers may sort it.
     */
    public List<AdAddress> getAdAddresses() {
        return adAddresses;
    }

    @Override
    public String toString() {
        return "AdLocationOptimizerResult [discoveryType=" + discoveryType + ", directoryType=" + directoryType
                + ", dnsDomainName=" + dnsDomainName + ", dnsForestName=" + dnsForestName + ", adAddresses="
                + adAddresses + "]";
    }
}
