/*
 * Resolves Active Directory SRV and A records with dnsjava. Each public lookup builds a record
 * name from the domain, site or forest root through AdDnsQuery, splits the provider string, and
 * hands off to one of two private helpers. Each helper builds a fresh resolver from the fields
 * last stored by configure, runs the query, may retry once with the other transport, and converts
 * the answers. Loading the class registers an instance with DnsLookupFactory. configure also
 * writes limits into dnsjava's default cache for class IN, which every Lookup left on that cache
 * shares.
 */
package com.jaldetro.directory.dns;

import com.jaldetro.directory.exception.DnsException;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Implementation of AdDnsLookup using the open source dnsjava library.
 * 
 * 
 */

public class DnsjavaDnsLookup implements AdDnsLookup {
	private static final Logger logger = LogManager.getLogger();

	static {
		// static initializer registers an instance of this service with the factory.
		DnsLookupFactory.registerService(new DnsjavaDnsLookup());
	}

	/**
	 * lookups use this as default provider.
	 */
	private static final String DEFAULT_DNS_PROVIDER_URL = "dns:";

	/**
	 * name to identify service with.
	 */
	public static final String SERVICE_NAME = "dnsjava";

	/**
	 * total seconds to try before returning a timeout failure in DNS query.
	 */
	private int timeoutSecs;

	/**
	 * maximum time in seconds that a created Resolver will wait for an answer
	 * to a query (before retries).
	 */
	private int resolverTimeoutSecs;

	/**
	 * the number of retries for a resolver (when applicable).
	 */
	private int resolverRetries;

	/**
	 * maximum number of cache entries.
	 */
	private int maxCacheSize;

	/**
	 * the maximum number of seconds to cache records regardless of TTL
	 */
	private int maxCacheTtlSecs;

	/**
	 * the maximum number of seconds to cache failures regardless of TTL.
	 */
	private int maxNCacheTtlSecs;

	/**
	 * when set to true, disables EDNS in resolvers created by this class.
	 */
	private boolean disableEdns;

	/**
	 * when set to true, truncated responses are ignored by resolvers created
	 * from this class.
	 */
	private boolean ignoreTruncated;

	/**
	 * are flags set by lookupProtocol at configure.
	 */
	private boolean preferTCP;
	/**
	 * Both flags stay false when lookupProtocol matches neither keyword, as it does before
	 * configure has run; then the lookup helpers never retry with the other transport.
	 */
	private boolean preferUDP;

	/**
	 * can be either "preferTCP" or "preferUDP".
	 */
	private String lookupProtocol;

	/**
	 * If necessary, this method can be called to ensure that the static
	 * initializer for this class is executed within ClassLoader hierarchy (see
	 * factory class). This method should otherwise do nothing.
	 * 
	 */
	public static void registerService() {
	}

	@Override
	public String getName() {
		return SERVICE_NAME;
	}

	@Override
	public void configure(int timeoutSecs, int resolverTimeoutSecs, int resolverRetries, int maxCacheSize,
			int maxCacheTtlSecs, int maxNCacheTtlSecs, boolean disableEdns, boolean ignoreTruncated,
			String lookupProtocol) {
		// Each new value is compared with the stored one, and the protocol is compared without
		// regard to case, so "PREFERTCP" after "preferTCP" counts as unchanged. Before the first
		// call the stored values are 0, false and null, so a first call with those same values
		// returns without touching the cache.
		boolean configChanged = (this.timeoutSecs != timeoutSecs || this.resolverTimeoutSecs != resolverTimeoutSecs
				|| this.resolverRetries != resolverRetries || this.maxCacheSize != maxCacheSize
				|| this.maxCacheTtlSecs != maxCacheTtlSecs || this.maxNCacheTtlSecs != maxNCacheTtlSecs
				|| this.disableEdns != disableEdns || this.ignoreTruncated != ignoreTruncated
				|| !StringUtils.equalsIgnoreCase(this.lookupProtocol, lookupProtocol));

		// Identical repeat calls leave the shared cache limits alone and log nothing.
		if (!configChanged) {
			return;
		}
		this.timeoutSecs = timeoutSecs;
		this.resolverTimeoutSecs = resolverTimeoutSecs;
		this.resolverRetries = resolverRetries;
		this.maxCacheSize = maxCacheSize;
		this.maxCacheTtlSecs = maxCacheTtlSecs;
		this.maxNCacheTtlSecs = maxNCacheTtlSecs;
		this.disableEdns = disableEdns;
		this.ignoreTruncated = ignoreTruncated;
		this.lookupProtocol = lookupProtocol;
		// A value such as "TCP" sets neither flag, so the first query does not force TCP and no
		// retry follows a failure.
		preferTCP = "preferTCP".equalsIgnoreCase(lookupProtocol);
		preferUDP = "preferUDP".equalsIgnoreCase(lookupProtocol);
		// The cache is dnsjava's static default for class IN, so these limits hold for every
		// Lookup in the JVM that uses it, not just this instance's queries.
		Cache cache = Lookup.getDefaultCache(DClass.IN);
		if (cache != null) {
			cache.setMaxEntries(this.maxCacheSize);
			cache.setMaxCache(this.maxCacheTtlSecs);
			cache.setMaxNCache(this.maxNCacheTtlSecs);
		}
		// toString lists the stored lookupProtocol text rather than the derived preference flags.
		logger.info("Configuration changed: {}", this);
	}

	@Override
	public void logStats() {
		// Reads the same shared default cache that configure limits; when there is none, nothing
		// is logged.
		Cache cache = Lookup.getDefaultCache(DClass.IN);
		if (cache != null) {
			logger.info("DnsjavaDnsLookup stats: size={}, maxEntries={}, maxCache={}, maxNCache={}", cache.getSize(),
					cache.getMaxEntries(), cache.getMaxCache(), cache.getMaxNCache());
		}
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
		String srvRecordName = AdDnsQuery.LDAP_DC.getSiteRecordName(domainFqdn, site);
		return lookupSrvRecords(srvRecordName, domainFqdn, dnsProviderUrls.split(" "));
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
		String srvRecordName = AdDnsQuery.LDAP_GC.getSiteRecordName(domainFqdn, site);
		return lookupSrvRecords(srvRecordName, domainFqdn, dnsProviderUrls.split(" "));
	}

	@Override
	public SortedSet<DnsSrvRecord> lookupKDCs(String domainFqdn, String site, String dnsProviderUrls)
			throws DnsException {
		String srvRecordName = AdDnsQuery.KDC.getSiteRecordName(domainFqdn, site);
		return lookupSrvRecords(srvRecordName, domainFqdn, dnsProviderUrls.split(" "));
	}

	@Override
	public List<String> lookupGcIPAddresses(String forestRootDns) throws DnsException {
		// The GC host name comes from the forest root, and it is resolved as an A record with the
		// default provider.
		String aRecordName = AdDnsQuery.GC.getRecordName(forestRootDns);
		return lookupIPAddresses(aRecordName, DEFAULT_DNS_PROVIDER_URL);
	}

	@Override
	public InetAddress[] lookupGcInetAddresses(String forestRootDns) throws DnsException {
		String aRecordName = AdDnsQuery.GC.getRecordName(forestRootDns);
		// ArrayUtils.toArray wraps the one default URL in an array, which selects the private
		// overload that returns ARecord objects rather than strings.
		List<ARecord> records = lookupIPAddresses(aRecordName, ArrayUtils.toArray(DEFAULT_DNS_PROVIDER_URL));
		List<InetAddress> addresses = records.stream().map(r -> r.getAddress()).collect(Collectors.toList());
		return addresses.toArray(new InetAddress[addresses.size()]);
	}

	@Override
	public List<String> lookupIPAddresses(String hostName) throws DnsException {
		return lookupIPAddresses(hostName, DEFAULT_DNS_PROVIDER_URL);
	}

	@Override
	public InetAddress[] lookupInetAddresses(String hostName) throws DnsException {
		List<ARecord> records = lookupIPAddresses(hostName, ArrayUtils.toArray(DEFAULT_DNS_PROVIDER_URL));
		List<InetAddress> addresses = records.stream().map(r -> r.getAddress()).collect(Collectors.toList());
		return addresses.toArray(new InetAddress[addresses.size()]);
	}

	@Override
	public List<String> lookupIPAddresses(String hostName, String dnsProviderUrls) throws DnsException {
		List<ARecord> records = lookupIPAddresses(hostName, dnsProviderUrls.split(" "));
		return records.stream().map(r -> r.rdataToString()).collect(Collectors.toList());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DnsjavaDnsLookup [timeoutSecs=");
		builder.append(this.timeoutSecs);
		builder.append(", resolverTimeoutSecs=");
		builder.append(this.resolverTimeoutSecs);
		builder.append(", resolverRetries=");
		builder.append(this.resolverRetries);
		builder.append(", maxCacheSize=");
		builder.append(this.maxCacheSize);
		builder.append(", maxCacheTtlSecs=");
		builder.append(this.maxCacheTtlSecs);
		builder.append(", maxNCacheTtlSecs=");
		builder.append(this.maxNCacheTtlSecs);
		builder.append(", disableEdns=");
		builder.append(this.disableEdns);
		builder.append(", ignoreTruncated=");
		builder.append(this.ignoreTruncated);
		builder.append(", lookupProtocol=");
		builder.append(this.lookupProtocol);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Compares "provider" to the default DNS provider URLs ("dns:" and
	 * "dns://"). Ignores leading and trailing white space and letter case.
	 * 
	 * @param provider
	 * @return result of case-insensitive comparison
	 */
	private boolean isDefaultDnsProvider(String provider) {
		provider = provider.trim();
		return (provider.compareToIgnoreCase(DEFAULT_DNS_PROVIDER_URL) == 0
				|| provider.compareToIgnoreCase(DEFAULT_DNS_PROVIDER_URL + "//") == 0);
	}

	/**
	 * internal helper method, builds a resolver for the given providers that
	 * honors the configured timeouts, retries, EDNS and truncation settings.
	 */
	private Resolver getResolver(String[] dnsProviderUrls, boolean tcp) throws UnknownHostException {
		ExtendedResolver resolver;
		// Only a single default entry uses the no-argument ExtendedResolver, which takes the
		// system's configured servers. A "dns:" mixed with other entries becomes a plain
		// SimpleResolver in toResolvers.
		if (dnsProviderUrls.length == 1 && isDefaultDnsProvider(dnsProviderUrls[0])) {
			resolver = new ExtendedResolver();
		} else {
			resolver = new ExtendedResolver(toResolvers(dnsProviderUrls));
		}

		// timeoutSecs bounds the whole query on the extended resolver. The loop below gives each
		// member its own wait of resolverTimeoutSecs, so the two limits stay separate.
		resolver.setRetries(resolverRetries);
		resolver.setTimeout(Duration.ofSeconds(timeoutSecs));
		resolver.setIgnoreTruncation(ignoreTruncated);
		if (disableEdns) {
			// dnsjava treats EDNS level -1 as turning EDNS off.
			resolver.setEDNS(-1);
		}
		// When tcp is false the transport is left at its default, so the call is no guarantee of
		// UDP, only of not forcing TCP.
		if (tcp) {
			resolver.setTCP(true);
		}

		Resolver[] resolvers = resolver.getResolvers();
		if (resolvers != null) {
			for (Resolver r : resolvers) {
				r.setTimeout(Duration.ofSeconds(resolverTimeoutSecs));
			}
		}
		return resolver;
	}

	/**
	 * internal helper method, builds one resolver per provider. Entries in URL
	 * form ("dns://host[:port]") use the host and port of the URL; other
	 * entries are used as host names.
	 */
	private Resolver[] toResolvers(String[] dnsProviderUrls) throws UnknownHostException {
		// The resolvers are kept in the same order as the provider entries.
		Resolver[] resolvers = new Resolver[dnsProviderUrls.length];
		for (int i = 0; i < dnsProviderUrls.length; i++) {
			String provider = dnsProviderUrls[i];
			if (isDefaultDnsProvider(provider)) {
				resolvers[i] = new SimpleResolver();
			} else if (StringUtils.startsWithIgnoreCase(provider.trim(), DEFAULT_DNS_PROVIDER_URL)) {
				URI uri = URI.create(provider.trim());
				SimpleResolver simple = new SimpleResolver(uri.getHost() != null ? uri.getHost() : uri.getAuthority());
				if (uri.getPort() != -1) {
					simple.setPort(uri.getPort());
				}
				resolvers[i] = simple;
			} else {
				// Any other entry is taken as a host name or address. Resolving it may throw
				// UnknownHostException, which the callers also wrap.
				resolvers[i] = new SimpleResolver(provider);
			}
		}
		return resolvers;
	}

	/**
	 * internal helper method performs Active Directory SRV lookups via the
	 * dnsJava Lookup class.
	 * 
	 * @param srvRecordName
	 * @param domainFqdn
	 * @param dnsProviderUrls
	 */
	private SortedSet<DnsSrvRecord> lookupSrvRecords(String srvRecordName, String domainFqdn, String[] dnsProviderUrls)
			throws DnsException {

		logger.debug("Performing DNS SRV record lookup for host: {}, provider(s): {}", srvRecordName,
				Arrays.toString(dnsProviderUrls));
		// TreeSet orders the results by DnsSrvRecord's natural ordering and drops entries that
		// compare as equal.
		SortedSet<DnsSrvRecord> results = new TreeSet<DnsSrvRecord>();
		try {
			Lookup l = new Lookup(srvRecordName, Type.SRV);
			// The first attempt forces TCP only when preferTCP is set.
			l.setResolver(getResolver(dnsProviderUrls, preferTCP));
			l.run();
			// A retry happens only when a preference is set and the error is TRY_AGAIN or
			// UNRECOVERABLE, so HOST_NOT_FOUND and TYPE_NOT_FOUND fail at once. The second
			// resolver gets !preferTCP: preferTCP falls back to the default transport, and
			// preferUDP retries over TCP.
			if ((preferTCP || preferUDP)
					&& (l.getResult() == Lookup.TRY_AGAIN || l.getResult() == Lookup.UNRECOVERABLE)) {
				StringBuilder msg = new StringBuilder("DNS SRV record lookup failed for host: ").append(srvRecordName)
						.append(", provider(s): ").append(Arrays.toString(dnsProviderUrls)).append(", error: ")
						.append(l.getErrorString()).append(". Retrying with alternative protocol: ")
						.append(lookupProtocol);
				logger.info(msg.toString());
				l = new Lookup(srvRecordName, Type.SRV);
				l.setResolver(getResolver(dnsProviderUrls, !preferTCP));
				l.run();
			}
			// This checks whichever attempt ran last, so a successful retry hides the first
			// failure apart from the info log.
			if (l.getResult() != Lookup.SUCCESSFUL) {
				StringBuilder msg = new StringBuilder("DNS SRV record lookup failed for host: ").append(srvRecordName)
						.append(", provider(s): ").append(Arrays.toString(dnsProviderUrls)).append(", error: ")
						.append(l.getErrorString());
				logger.error(msg.toString());
				throw new DnsException(msg.toString());
			}

			org.xbill.DNS.Record[] records = l.getAnswers();
			// A successful result with no answers is still reported as an error.
			if (records == null || records.length <= 0) {
				StringBuilder msg = new StringBuilder("No SRV record for host: ").append(srvRecordName);
				throw new DnsException(msg.toString());
			}

			// Answers of other types are skipped, so a response with no SRV records returns an
			// empty set rather than throwing.
			for (org.xbill.DNS.Record r : records) {
				if (r instanceof SRVRecord) {
					SRVRecord srvRecord = (SRVRecord) r;
					results.add(new DnsSrvRecord(srvRecord.rdataToString(), srvRecord.getPriority(),
							srvRecord.getWeight(), srvRecord.getPort(), srvRecord.getTarget().toString()));

				}
			}

		} catch (Exception e) {
			// DnsException is rethrown as is so its message is not wrapped twice. Anything else,
			// such as TextParseException from the Lookup name, UnknownHostException or
			// IllegalArgumentException from building resolvers, is wrapped with its cause.
			if (e instanceof DnsException) {
				throw (DnsException) e;
			} else {
				StringBuilder msg = new StringBuilder("DNS SRV record lookup failed for host: ").append(srvRecordName)
						.append(", provider(s): ").append(Arrays.toString(dnsProviderUrls));
				logger.error(msg.toString());
				throw new DnsException(msg.toString(), e);
			}
		}

		// The summary string is built only when debug logging is on, which avoids the loop on
		// normal runs.
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			for (DnsSrvRecord result : results) {
				sb.append("(" + result.toString() + ")");
			}
			logger.debug("DNS SRV record lookup for host: {} found: {}", srvRecordName, sb.toString());
		}
		return results;
	}

	/**
	 * List of ARecords
	 * 
	 * @param hostName
	 * @param dnsProviderUrls
	 * @return IP addresses
	 * @throws DnsException
	 */
	private List<ARecord> lookupIPAddresses(String hostName, String[] dnsProviderUrls) throws DnsException {

		// Follows the same resolve, retry and check sequence as lookupSrvRecords but queries type
		// A and logs at trace level.
		logger.trace("Performing DNS A record lookup for host: {}, provider(s): {}", hostName,
				Arrays.toString(dnsProviderUrls));
		// An ArrayList keeps the answer order and any duplicate records, unlike the sorted set
		// used for SRV results.
		List<ARecord> results = new ArrayList<ARecord>();
		try {
			Lookup l = new Lookup(hostName, Type.A);
			l.setResolver(getResolver(dnsProviderUrls, preferTCP));
			l.run();
			// The retry rule matches the SRV helper: only TRY_AGAIN or UNRECOVERABLE with a
			// protocol preference triggers one more attempt on the other transport.
			if ((preferTCP || preferUDP)
					&& (l.getResult() == Lookup.TRY_AGAIN || l.getResult() == Lookup.UNRECOVERABLE)) {
				StringBuilder msg = new StringBuilder("DNS A record lookup failed for host: ").append(hostName)
						.append(", provider(s): ").append(Arrays.toString(dnsProviderUrls)).append(", error: ")
						.append(l.getErrorString()).append(". Retrying with alternative protocol: ")
						.append(lookupProtocol);
				logger.info(msg.toString());
				l = new Lookup(hostName, Type.A);
				l.setResolver(getResolver(dnsProviderUrls, !preferTCP));
				l.run();
			}
			if (l.getResult() != Lookup.SUCCESSFUL) {
				StringBuilder msg = new StringBuilder("DNS A record lookup failed for host: ").append(hostName)
						.append(", provider(s): ").append(Arrays.toString(dnsProviderUrls)).append(", error: ")
						.append(l.getErrorString());
				logger.error(msg.toString());
				throw new DnsException(msg.toString());
			}

			org.xbill.DNS.Record[] records = l.getAnswers();
			// A successful lookup with no answers becomes an error, as in the SRV helper.
			if (records == null || records.length <= 0) {
				StringBuilder msg = new StringBuilder("No A record for host: ").append(hostName);
				throw new DnsException(msg.toString());
			}

			for (org.xbill.DNS.Record r : records) {
				// Answers of other types are dropped, so a caller may get an empty list without an
				// exception.
				if (r instanceof ARecord) {
					results.add((ARecord) r);
				}
			}

		} catch (Exception e) {
			// Lookup and resolver-construction failures are wrapped with the provider list in the
			// message, while DnsException passes through unchanged.
			if (e instanceof DnsException) {
				throw (DnsException) e;
			} else {
				StringBuilder msg = new StringBuilder("DNS A record lookup failed for host: ").append(hostName)
						.append(", provider(s): ").append(Arrays.toString(dnsProviderUrls));
				logger.error(msg.toString());
				throw new DnsException(msg.toString(), e);
			}
		}

		// As in the SRV helper, the joined summary is built only when trace logging is enabled.
		if (logger.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder();
			for (ARecord result : results) {
				sb.append("(" + result.toString() + ")");
			}
			logger.trace("DNS A record lookup for host: {} found: {}", hostName, sb.toString());
		}
		return results;
	}
}
