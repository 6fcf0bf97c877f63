package com.jaldetro.directory.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The decoded forest trust information of a trusted forest: its top-level names, the names
 * excluded from them, and its domains.
 */
public class ForestTrustInfo {

    private final List<String> topLevelNames = new ArrayList<>();
    private final List<String> excludedNames = new ArrayList<>();
    private final List<ForestTrustDomain> forestTrustDomains = new ArrayList<>();

    public List<String> getExcludedNames() {
        return excludedNames;
    }

    /**
     * True when the DNS name is an excluded name or lies below one, ignoring case. The
     * matchingNamespace argument is the caller's; it is not changed.
     */
    public boolean isNamespaceExcluded(String dnsName, String matchingNamespace) {
        if (dnsName == null) {
            return false;
        }
        for (String excluded : excludedNames) {
            if (dnsName.equalsIgnoreCase(excluded) || dnsName.toLowerCase().endsWith("." + excluded.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public List<String> getTopLevelNames() {
        return topLevelNames;
    }

    public List<ForestTrustDomain> getForestTrustDomains() {
        return forestTrustDomains;
    }

    @Override
    public String toString() {
        return "ForestTrustInfo [topLevelNames=" + topLevelNames + ", excludedNames=" + excludedNames + ", domains=" + forestTrustDomains + "]";
    }
}
