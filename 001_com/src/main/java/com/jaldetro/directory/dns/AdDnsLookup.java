package com.jaldetro.directory.dns;

import com.jaldetro.directory.exception.DnsException;

import java.net.InetAddress;
import java.util.List;
import java.util.SortedSet;

/**
 * Provides low level DNS lookup functionality for Active Directory.
 * 
 *
 */
public interface AdDnsLookup {

	/**
	 * Implementation should return name of the service.
	 * 
	 * 
	 * @return String containing the service name.
	 */
	String getName();

	/**
	 * Used to configure the service with specific values: timeoutSecs
	 * resolverTimeoutSecs resolverRetries maxCacheSize maxCacheTtlSecs
	 * maxNCacheTtlSecs disableEdns ignoreTruncated lookupProtocol;
	 * 
	 * 
	 * @param timeoutSecs
	 *            - total seconds to try before returning a timeout failure in
	 *            DNS query.
	 * @param resolverTimeoutSecs
	 *            - maximum time in seconds that a created Resolver will wait
	 *            for an answer to a query (before retries).
	 * @param resolverRetries
	 *            - the number of retries for a resolver (when applicable).
	 * @param maxCacheSize
	 *            - the maximum number of entries in the cache.
	 * @param maxCacheTtlSecs
	 *            - the maximum number of seconds to cache records, regardless
	 *            of TTL.
	 * @param maxNCacheTtlSecs
	 *            - the maximum number of seconds to cache failures, regardless
	 *            of TTL.
	 * @param disableEdns
	 *            - EDNS is disabled in resolvers created by implementation.
	 * @param ignoreTruncated
	 *            - truncated responses are ignored by resolvers created by
	 *            implementation.
	 * @param lookupProtocol
	 *            - specifies primary protocol used for dns queries, "preferTCP"
	 *            or "preferUDP".
	 * 
	 */
	void configure(int timeoutSecs, int resolverTimeoutSecs, int resolverRetries, int maxCacheSize,
			int maxCacheTtlSecs, int maxNCacheTtlSecs, boolean disableEdns, boolean ignoreTruncated,
			String lookupProtocol);

	/**
	 * Returns useful cache stats to logger.
	 */
	void logStats();

	/**
	 * Looks up the DC using the default sites
	 * 
	 * @param domainFqdn
	 *            - FQDN of the AD domain
	 * @return SRV record set of the domain controllers belonging specific
	 *         domain
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	SortedSet<DnsSrvRecord> lookupDomainControllers(String domainFqdn) throws DnsException;

	/**
	 * Looks up the DC using a specific AD site
	 * 
	 * @param domainFqdn
	 *            - FQDN of the AD domain
	 * @param site
	 *            - site name
	 * @return SRV records of the domain controllers belonging specific domain
	 *         and site
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	SortedSet<DnsSrvRecord> lookupDomainControllers(String domainFqdn, String site) throws DnsException;

	/**
	 * Looks up the DC using a specific AD site and specific DNS providers.
	 * 
	 * @param domainFqdn
	 *            - FQDN of the AD domain
	 * @param site
	 *            - site name
	 * @param dnsProviderUrls
	 *            - DNS providers, pass "dns:" for default provider(s).
	 * @return SRV records of the domain controllers belonging specific domain
	 *         and site
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	SortedSet<DnsSrvRecord> lookupDomainControllers(String domainFqdn, String site, String dnsProviderUrls)
			throws DnsException;

	/**
	 * Looks up the GCs using the default sites
	 * 
	 * @param domainFqdn
	 *            - FQDN of the AD domain
	 * @return SRV records of the global servers belonging specific domain
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	SortedSet<DnsSrvRecord> lookupGcServers(String domainFqdn) throws DnsException;

	/**
	 * Looks up the GCs using a specific AD site
	 * 
	 * @param domainFqdn
	 *            - FQDN of the AD domain
	 * @param site
	 *            - site name
	 * @return SRV records of global servers belonging specific domain and site
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	SortedSet<DnsSrvRecord> lookupGcServers(String domainFqdn, String site) throws DnsException;

	/**
	 * Looks up the GCs using a specific AD site and specific DNS providers
	 * 
	 * 
	 * @param domainFqdn
	 *            - FQDN of the AD domain
	 * @param site
	 *            - site name
	 * @param dnsProviderUrls
	 *            - DNS providers, pass "dns:" for default provider(s).
	 * @return SRV records of global servers belonging specific domain and site
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	SortedSet<DnsSrvRecord> lookupGcServers(String domainFqdn, String site, String dnsProviderUrls)
			throws DnsException;

	/**
	 * Looks up the KDCs using a specific AD site and specific DNS providers
	 * 
	 * 
	 * @param domainFqdn
	 *            - FQDN of the AD domain
	 * @param site
	 *            - site name
	 * @param dnsProviderUrls
	 *            - DNS providers, pass "dns:" for default provider(s).
	 * @return SRV records of the KDCs belonging specific domain and site.
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	SortedSet<DnsSrvRecord> lookupKDCs(String domainFqdn, String site, String dnsProviderUrls) throws DnsException;

	/**
	 * Looks up IP addresses for GC servers within AD forest.
	 * 
	 * @param forestRootDns
	 *            the DNS name of the forest root domain.
	 * @return List of the ip addresses of GCs.
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	List<String> lookupGcIPAddresses(String forestRootDns) throws DnsException;

	/**
	 * Looks up InetAddresses for GC servers within AD forest.
	 * 
	 * @param forestRootDns
	 *            the DNS name of the forest root domain.
	 * @return List of InetAddesses for GCs.
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	InetAddress[] lookupGcInetAddresses(String forestRootDns) throws DnsException;

	/**
	 * Looks up IP addresses for hostName using default DNS providers.
	 * 
	 * @param hostName
	 *            the fully qualified host name.
	 * @return List of the ip addresses for hostName.
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	List<String> lookupIPAddresses(String hostName) throws DnsException;

	/**
	 * Looks up InetAddresses for hostName using default DNS providers
	 * 
	 * @param hostName
	 *            the fully qualified host name.
	 * @return List of InetAddesses for hostName.
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	InetAddress[] lookupInetAddresses(String hostName) throws DnsException;

	/**
	 * Looks up IP addresses for hostName using specific DNS providers
	 * 
	 * @param hostName
	 *            the fully qualified host name.
	 * @param dnsProviderUrls
	 *            - DNS providers, pass "dns:" for default provider(s).
	 * @return List of the ip addresses for hostName.
	 * @throws DnsException
	 *             if unable to successfully query the DNS records.
	 */
	List<String> lookupIPAddresses(String hostName, String dnsProviderUrls) throws DnsException;

}
