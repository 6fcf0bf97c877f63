package com.solbevo.daas.cloneprep.ldap;

import java.util.Locale;

/**
 * How to reach and authenticate to a domain's directory.
 */
public class LdapConnectionSpec {
    private final String domainFqdn;
    private final String site;
    private final String userName;
    private final String password;
    private final String dnsProviderUrl;

    public LdapConnectionSpec(String domainFqdn, String site, String userName, String password,
            String dnsProviderUrl) {
        this.domainFqdn = domainFqdn;
        this.site = site;
        this.userName = userName;
        this.password = password;
        this.dnsProviderUrl = dnsProviderUrl;
    }

    public String getDomainFqdn() {
        return domainFqdn;
    }

    /** AD site whose controllers are preferred; null for any. */
    public String getSite() {
        return site;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /** JNDI DNS provider URL (e.g. "dns://10.0.0.1"); null for the system resolver. */
    public String getDnsProviderUrl() {
        return dnsProviderUrl;
    }

    /** The Kerberos realm of the domain: its name in upper case. */
    public String getKerberosRealmName() {
        return domainFqdn == null ? null : domainFqdn.toUpperCase(Locale.ROOT);
    }
}
