/*
 * Resolves Active Directory SRV and A records through the JDK's JNDI DNS provider, and registers
 * itself with DnsLookupFactory under the name jndi. Every public lookup goes through lookup, which
 * opens a new context for the given provider URLs, reads one record type and closes the context.
 * SRV answers are parsed into a sorted set of DnsSrvRecord. A answers are returned as strings or
 * converted to InetAddress. Overloads without provider URLs use the system resolvers, and those
 * without a site query the domain-wide record.
 */
package com.jaldetro.directory.dns;

import com.jaldetro.directory.exception.DnsException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DNS lookups through the JDK's JNDI DNS provider. Providers are "dns:" URLs separated by spaces;
 * "dns:" alone uses the system's resolvers.
 */
public class JndiDnsLookup implements AdDnsLookup {
    private static final Logger logger = LogManager.getLogger();

    static {
        // static initializer registers an instance of this service with the factory.
        DnsLookupFactory.registerService(new JndiDnsLookup());
    }

    private static final String DEFAULT_DNS_PROVIDER_URL = "dns:";
    /**
     * A compile-time constant, so getName returns it even when the static block above calls it
     * before this line runs.
     */
    public static final String SERVICE_NAME = "jndi";

    /**
     * Zero until configure runs; while zero, the JNDI provider's own timeout and retry defaults
     * apply.
     */
    private int timeoutSecs;
    private int resolverRetries;

    /**
     * Loading the class registers the service.
     */
    public static void registerService() {
    }

    @Override
    public String getName() {
        return SERVICE_NAME;
    }

    /**
     * Only the timeout and retry count apply; the JNDI provider keeps no cache of its own.
     */
    @Override
    public void configure(int timeoutSecs, int resolverTimeoutSecs, int resolverRetries, int maxCacheSize,
            int maxCacheTtlSecs, int maxNCacheTtlSecs, boolean disableEdns, boolean ignoreTruncated,
            String lookupProtocol) {
        // The per-query timeout comes from resolverTimeoutSecs, not from timeoutSecs. The factory
        // hands out the instance made in the static block, so configuring that instance affects
        // every caller that gets the service by name.
        this.timeoutSecs = resolverTimeoutSecs;
        this.resolverRetries = resolverRetries;
    }

    @Override
    public void logStats() {
        logger.info("JndiDnsLookup: timeoutSecs={}, retries={}", timeoutSecs, resolverRetries);
    }

    @Override
    public SortedSet<DnsSrvRecord> lookupDomainControllers(String domainFqdn) throws DnsException {
        return lookupDomainControllers(domainFqdn, null, DEFAULT_DNS_PROVIDER_URL);
    }

    @Override
    public SortedSet<DnsSrvRecord> lookupDomainControllers(String domainFqdn, String site) throws DnsException {
        return lookupDomainControllers(domainFqdn, site, DEFAULT_DNS_PROVIDER_URL);
    }

    @Override
    public SortedSet<DnsSrvRecord> lookupDomainControllers(String domainFqdn, String site, String dnsProviderUrls)
            throws DnsException {
        // The shorter overloads pass a null site and the system resolvers, so they ask for the
        // domain-wide record, such as _ldap._tcp.dc._msdcs.example.com.
        return lookupSrvRecords(AdDnsQuery.LDAP_DC.getSiteRecordName(domainFqdn, site), dnsProviderUrls);
    }

    @Override
    public SortedSet<DnsSrvRecord> lookupGcServers(String domainFqdn) throws DnsException {
        return lookupGcServers(domainFqdn, null, DEFAULT_DNS_PROVIDER_URL);
    }

    @Override
    public SortedSet<DnsSrvRecord> lookupGcServers(String domainFqdn, String site) throws DnsException {
        return lookupGcServers(domainFqdn, site, DEFAULT_DNS_PROVIDER_URL);
    }

    @Override
    public SortedSet<DnsSrvRecord> lookupGcServers(String domainFqdn, String site, String dnsProviderUrls)
            throws DnsException {
        // Same route as the DC lookup, using the global catalog record name instead.
        return lookupSrvRecords(AdDnsQuery.LDAP_GC.getSiteRecordName(domainFqdn, site), dnsProviderUrls);
    }

    @Override
    public SortedSet<DnsSrvRecord> lookupKDCs(String domainFqdn, String site, String dnsProviderUrls)
            throws DnsException {
        // There is no shorter overload here, so callers always give the site and the provider
        // URLs; a blank site means the domain-wide record.
        return lookupSrvRecords(AdDnsQuery.KDC.getSiteRecordName(domainFqdn, site), dnsProviderUrls);
    }

    @Override
    public List<String> lookupGcIPAddresses(String forestRootDns) throws DnsException {
        // Reads A records rather than SRV records, so the result is bare addresses without ports,
        // and the query always goes to the system resolvers.
        return lookupIPAddresses(AdDnsQuery.GC.getRecordName(forestRootDns), DEFAULT_DNS_PROVIDER_URL);
    }

    @Override
    public InetAddress[] lookupGcInetAddresses(String forestRootDns) throws DnsException {
        // The strings are A record values, so getByName parses them as literals instead of doing
        // another lookup.
        return toInetAddresses(lookupGcIPAddresses(forestRootDns));
    }

    @Override
    public List<String> lookupIPAddresses(String hostName) throws DnsException {
        return lookupIPAddresses(hostName, DEFAULT_DNS_PROVIDER_URL);
    }

    @Override
    public InetAddress[] lookupInetAddresses(String hostName) throws DnsException {
        return toInetAddresses(lookupIPAddresses(hostName));
    }

    @Override
    public List<String> lookupIPAddresses(String hostName, String dnsProviderUrls) throws DnsException {
        List<String> results = new ArrayList<>();
        // lookup never returns an empty list; a name with no A record raises DnsException instead.
        for (String value : lookup(hostName, "A", dnsProviderUrls)) {
            results.add(value);
        }
        return results;
    }

    private SortedSet<DnsSrvRecord> lookupSrvRecords(String srvRecordName, String dnsProviderUrls) throws DnsException {
        SortedSet<DnsSrvRecord> results = new TreeSet<>();
        for (String value : lookup(srvRecordName, "SRV", dnsProviderUrls)) {
            // priority weight port target
            String[] parts = value.trim().split("\\s+");
            // Values without exactly four fields are skipped, and a non-numeric field throws
            // NumberFormatException out of this method. The TreeSet keeps one copy of records that
            // compare equal.
            if (parts.length == 4) {
                // Example: 0 100 389 dc1.example.com. gives priority 0, weight 100 and port 389;
                // the raw text is kept for display.
                results.add(new DnsSrvRecord(value, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), parts[3]));
            }
        }
        return results;
    }

    private List<String> lookup(String name, String type, String dnsProviderUrls) throws DnsException {
        Hashtable<String, Object> env = new Hashtable<>();
        // A new environment and context are built on each call, so a change made by configure
        // applies from the next lookup.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put(Context.PROVIDER_URL, dnsProviderUrls);
        if (timeoutSecs > 0) {
            // The provider wants milliseconds, so 3 seconds becomes 3000.
            env.put("com.sun.jndi.dns.timeout.initial", Integer.toString(timeoutSecs * 1000));
        }
        if (resolverRetries > 0) {
            env.put("com.sun.jndi.dns.timeout.retries", Integer.toString(resolverRetries));
        }
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            Attributes attrs = ctx.getAttributes(name, new String[] {type});
            Attribute attr = attrs.get(type);
            if (attr == null || attr.size() == 0) {
                // Thrown inside the try, so the finally block still closes the context; an empty
                // answer is reported as an error rather than as an empty list.
                throw new DnsException("No " + type + " record for host: " + name);
            }
            List<String> values = new ArrayList<>();
            NamingEnumeration<?> e = attr.getAll();
            while (e.hasMore()) {
                values.add(e.next().toString());
            }
            logger.debug("DNS {} record lookup for host: {} found: {}", type, name, values);
            return values;
        } catch (NamingException e) {
            String msg = "DNS " + type + " record lookup failed for host: " + name + ", provider(s): " + dnsProviderUrls;
            logger.error(msg);
            // Any naming failure, such as an unknown name or a timeout, is logged at error level
            // and rethrown as DnsException with its cause kept.
            throw new DnsException(msg, e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    // Logged only at trace level, so a close failure never replaces the lookup's
                    // result or exception.
                    logger.trace("Failed to close DNS context", e);
                }
            }
        }
    }

    private static InetAddress[] toInetAddresses(List<String> ips) throws DnsException {
        InetAddress[] addresses = new InetAddress[ips.size()];
        for (int i = 0; i < ips.size(); i++) {
            try {
                addresses[i] = InetAddress.getByName(ips.get(i));
            } catch (UnknownHostException e) {
                // The first bad entry aborts the whole conversion, and no partial array is
                // returned.
                throw new DnsException("Invalid address " + ips.get(i), e);
            }
        }
        return addresses;
    }
}
