package com.jaldetro.directory.dns;

/**
 * The DNS names Active Directory registers for locating its servers (the DC locator records).
 */
public enum AdDnsQuery {
    /** SRV records of the domain's LDAP domain controllers. */
    LDAP_DC("_ldap._tcp.dc._msdcs.%s", "_ldap._tcp.%s._sites.dc._msdcs.%s"),
    /** SRV records of the forest's global catalog servers. */
    LDAP_GC("_ldap._tcp.gc._msdcs.%s", "_ldap._tcp.%s._sites.gc._msdcs.%s"),
    /** SRV records of the domain's Kerberos KDCs. */
    KDC("_kerberos._tcp.dc._msdcs.%s", "_kerberos._tcp.%s._sites.dc._msdcs.%s"),
    /** A records of the forest's global catalog servers. */
    GC("gc._msdcs.%s", null);

    private final String recordFormat;
    private final String siteRecordFormat;

    private AdDnsQuery(String recordFormat, String siteRecordFormat) {
        this.recordFormat = recordFormat;
        this.siteRecordFormat = siteRecordFormat;
    }

    /**
     * Example: LDAP_DC for example.com gives _ldap._tcp.dc._msdcs.example.com.
     */
    public String getRecordName(String domainFqdn) {
        return String.format(recordFormat, domainFqdn);
    }

    /**
     * The record for servers of one site; with a blank site, the same as getRecordName. Example:
     * LDAP_DC for example.com and site Paris gives _ldap._tcp.Paris._sites.dc._msdcs.example.com.
     */
    public String getSiteRecordName(String domainFqdn, String site) {
        if (site == null || site.trim().isEmpty() || siteRecordFormat == null) {
            return getRecordName(domainFqdn);
        }
        return String.format(siteRecordFormat, site, domainFqdn);
    }
}
