/*
 * Resolves the domain controllers and KDCs of an Active Directory domain from DNS SRV records
 * through the JNDI DNS provider. Both public lookups go through lookupService. It tries the
 * site-scoped name first, falls back to the domain-wide name, and throws LdapException when both
 * are empty. querySrv makes a single query, treats lookup and parse errors as no further records,
 * and returns its result sorted. The class is a singleton, but its constructor and querySrv are
 * protected.
 */
package com.solbevo.daas.cloneprep.ldap.dns;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.ldap.LdapException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds the domain controllers and KDCs of a domain through DNS SRV records, preferring those of
 * the given AD site.
 */
public class DnsLookup {
    private static final CPLogger logger = new CPLogger(DnsLookup.class);
    private static final DnsLookup INSTANCE = new DnsLookup();

    protected DnsLookup() {
    }

    public static DnsLookup getInstance() {
        return INSTANCE;
    }

    public List<DnsSrvRecord> lookupDomainControllers(String domainFqdn, String site, String dnsProviderUrl)
            throws LdapException {
        // Domain controllers are registered under the dc._msdcs subdomain. For example,
        // corp.example.com with site SiteA queries
        // _ldap._tcp.SiteA._sites.dc._msdcs.corp.example.com first.
        return lookupService("_ldap._tcp", "dc._msdcs." + domainFqdn, site, dnsProviderUrl);
    }

    public List<DnsSrvRecord> lookupKDCs(String domainFqdn, String site, String dnsProviderUrl) throws LdapException {
        return lookupService("_kerberos._tcp", domainFqdn, site, dnsProviderUrl);
    }

    /**
     * SRV records of the service in the site first; when the site has none (or no site is given)
     * those of the whole domain.
     */
    private List<DnsSrvRecord> lookupService(String service, String domain, String site, String dnsProviderUrl)
            throws LdapException {
        List<DnsSrvRecord> records = new ArrayList<>();
        if (site != null && !site.isBlank()) {
            records = querySrv(service + "." + site + "._sites." + domain, dnsProviderUrl);
        }
        if (records.isEmpty()) {
            records = querySrv(service + "." + domain, dnsProviderUrl);
        }
        if (records.isEmpty()) {
            throw new LdapException("No SRV records found for " + service + "." + domain);
        }
        return records;
    }

    protected List<DnsSrvRecord> querySrv(String name, String dnsProviderUrl) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        // "dns:" with no host lets the JNDI DNS provider use the servers the system is configured
        // with.
        env.put("java.naming.provider.url", dnsProviderUrl != null ? dnsProviderUrl : "dns:");
        // Bounds how long an unreachable DNS server can hold up the lookup.
        env.put("com.sun.jndi.dns.timeout.initial", "2000");
        env.put("com.sun.jndi.dns.timeout.retries", "2");
        List<DnsSrvRecord> records = new ArrayList<>();
        DirContext context = null;
        try {
            context = new InitialDirContext(env);
            Attributes attributes = context.getAttributes(name, new String[] {"SRV"});
            Attribute srv = attributes.get("SRV");
            if (srv != null) {
                NamingEnumeration<?> values = srv.getAll();
                while (values.hasMore()) {
                    records.add(DnsSrvRecord.parse(values.next().toString()));
                }
            }
        } catch (NamingException | IllegalArgumentException e) {
            // A failed query, or a record that DnsSrvRecord.parse rejects, stops reading. Records
            // parsed before it are kept, and an empty list makes lookupService fall back to the
            // domain-wide name.
            logger.debug("SRV lookup of {} failed: {}", name, e.getMessage());
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    logger.trace("Closing DNS context failed", e);
                }
            }
        }
        // Sorted so callers can try hosts in order. For example, priority/weight 0/100 comes
        // before 0/50, which comes before 10/100.
        Collections.sort(records);
        return records;
    }
}
