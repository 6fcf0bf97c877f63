/*
 * Keeps per-domain lists of reachable Active Directory domain controller and global catalog
 * addresses. Each list is built by DNS lookups, then a parallel port check and LDAP ping of every
 * candidate on the discovery thread pool, then a sort. Foreground calls build a temporary list
 * under the domain key plus a suffix; background runs store the full list under the plain key and
 * drop the temporary one. Background runs and status updates coordinate through one ReentrantLock
 * per domain suffix, and background GC discovery reads the DC list that background DC discovery
 * stored. The same class tracks validation status for service, join and enrollment accounts and
 * caches org-unit results.
 */
package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdAccessManager;
import com.jaldetro.directory.api.AdGetOrgUnitRequest;
import com.jaldetro.directory.api.AdGetOrgUnitResponse;
import com.jaldetro.directory.api.AdLocationOptimizer;
import com.jaldetro.directory.api.AdLocationOptimizerResult;
import com.jaldetro.directory.config.AdAlertCallback;
import com.jaldetro.directory.config.AdDomainCallback;
import com.jaldetro.directory.config.AdGlobalConfigCallback;
import com.jaldetro.directory.constants.GlobalPropertyConstants;
import com.jaldetro.directory.dns.AdDnsLookup;
import com.jaldetro.directory.dns.DnsLookupFactory;
import com.jaldetro.directory.dns.DnsSrvRecord;
import com.jaldetro.directory.exception.DnsException;
import com.jaldetro.directory.exception.InvalidADDomainConfigException;
import com.jaldetro.directory.exception.KrbCodifiedLoginException;
import com.jaldetro.directory.krb5.KerberosRealmManager;
import com.jaldetro.directory.model.AccountType;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdCertificatePath;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccount;
import com.jaldetro.directory.model.AdDomainAccountStatus;
import com.jaldetro.directory.model.AdDomainConnectionInfo;
import com.jaldetro.directory.model.AdHostNameIpPair;
import com.jaldetro.directory.model.AdUser;
import com.jaldetro.directory.model.SubComponent;
import com.jaldetro.directory.parser.NetlogonResponse;
import com.jaldetro.directory.parser.NetlogonResponseParser;
import com.jaldetro.directory.pool.LdapContextPool;
import com.jaldetro.directory.util.ActiveDirectoryUtil;
import com.jaldetro.directory.util.AdCertContext;
import com.jaldetro.directory.util.AdCertificateCache;
import com.jaldetro.directory.util.AdNetUtils;
import com.jaldetro.directory.util.AdThreadFactory;
import com.jaldetro.directory.util.ExceptionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.solbevo.computer.ldap.ubid.UbidLdapConnectionPool;
import com.solbevo.rpc.auth.NativeKrb5Exception;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.LoginException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ActiveDirectoryLocationOptimizer discovers and maintains an optimized list of
 * DC and GC URIs, using DNS lookups and LDAP "ping". Discovery is performed on
 * demand and on a scheduled basis: DNS lookup, LDAP ping, then sorting of the list.
 */
public class ActiveDirectoryLocationOptimizer extends AbstractDirectoryLocationOptimizer implements AdLocationOptimizer {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Name given to AdThreadFactory for the discovery pool, and the label printed by logStats.
     */
    private static final String OPTIMIZER_THREADPOOL_NAME = "discovery";

    /**
     * Labels used only in log messages; GC_SERVER_TYPE is chosen whenever an isGC flag is true,
     * DC_SERVER_TYPE otherwise.
     */
    private static final String GC_SERVER_TYPE = "global catalog";
    private static final String DC_SERVER_TYPE = "domain controller";

    // Suffix appended to the domain key for temporary address and account lists
    private static final String TEMP_CACHE_SUFFIX = "-temp";
    /**
     * Passed as the site name to lookupAddresses to request the site-less, domain-wide or
     * forest-wide SRV records instead of a site's records.
     */
    private static final String NO_SITE = null;

    // No limit on the number of discovered addresses
    private static final int NO_ADDRESS_LIMIT = -1;

    // idle thread timeout in seconds
    private static final long IDLE_THREAD_TIMEOUT_SEC = 30;

    /**
     * Jitter factor passed with the forced full org-unit sync interval to applyJitter in
     * optimizeDomainOrgUnits.
     */
    private static final double OU_SYNC_JITTER_FACTOR = 0.1;

    // If false, GC discovery and GC-specific behavior is disabled
    private static boolean isGCSearchEnabled = !GlobalPropertyConstants.DEFAULT_DISABLE_GC_OPTIMIZATION_VALUE;

    // If true, a hostname resolution is performed during optimization
    private static boolean validateDnsHostname = GlobalPropertyConstants.DEFAULT_OPTIMIZER_VALIDATE_DNS_HOST_NAME_VALUE;

    // Set once a GC optimization has completed successfully
    private static boolean gcOptimizationEverRunSuccessfully = false;

    // Maximum number of addresses kept from a DNS lookup (0 disables the limit)
    private static Integer maxAddresses = GlobalPropertyConstants.DEFAULT_MAX_OPTIMIZED_ADDRESSES_VALUE;

    // Target number of valid addresses for the temporary list
    private static Integer maxTempAddresses = GlobalPropertyConstants.DEFAULT_MAX_OPTIMIZED_TEMP_ADDRESSES_VALUE;

    // If positive, this is the maximum number of old addresses that can be retained after repeated discovery errors
    private static Integer maxNcacheAddresses = GlobalPropertyConstants.DEFAULT_MAX_OPTIMIZED_NCACHE_ADDRESSES_VALUE;

    // This is the global socket connect timeout value in milliseconds used during optimization
    private static Integer connTimeout = GlobalPropertyConstants.DEFAULT_OPTIMIZER_PORT_CHECK_TIMEOUT_MILLIS_VALUE;

    // Socket connect timeout value in milliseconds used for the quick check during site discovery
    private static Integer fastConnTimeout = GlobalPropertyConstants.DEFAULT_OPTIMIZER_FAST_PORT_CHECK_TIMEOUT_MILLIS_VALUE;

    // This is the global socket connect timeout value in milliseconds used during LDAPS CRL checks
    private static Integer crlConnectTimeout = GlobalPropertyConstants.DEFAULT_AD_LDAPS_CRL_CONNECT_TIMEOUT_VALUE;

    // This is the global socket connect timeout value in milliseconds used to establish authenticated connections
    private static Integer authenticatedConnTimeout = GlobalPropertyConstants.DEFAULT_OPTIMIZER_AUTHENTICATED_CONNECTION_TIMEOUT_MILLIS_VALUE;

    // Adjust waiting times for executions such as LDAP connections that utilize a deadline
    private static Integer connDeadlineTimeoutSecs = GlobalPropertyConstants.DEFAULT_AD_CONNECTION_DEADLINE_TIMEOUT_SECS_VALUE;

    // Core and maximum pool size of the thread pool used for discovery and optimization
    private static Integer optimizerThreadPoolSize = GlobalPropertyConstants.DEFAULT_OPTIMIZER_THREAD_POOL_SIZE_VALUE;

    // Work queue size for discovery thread pool
    private static Integer optimizerWorkQueueSize = GlobalPropertyConstants.DEFAULT_OPTIMIZER_WORK_QUEUE_SIZE_VALUE;

    // Maximum allowable clock skew in milliseconds
    private static Long maxClockSkew = GlobalPropertyConstants.DEFAULT_OPTIMIZER_MAX_CLOCK_SKEW_MILLIS_VALUE;

    // The DNS resolver service name
    private static String adDnsResolverServiceName = "dnsjava";

    // The DNS timeout in seconds
    private static Integer adDnsTimeoutSecs = GlobalPropertyConstants.DEFAULT_AD_DNS_TIMEOUT_SECS_VALUE;

    // The DNS resolver timeout in seconds
    private static Integer adDnsResolverTimeoutSecs = GlobalPropertyConstants.DEFAULT_AD_DNS_RESOLVER_TIMEOUT_SECS_VALUE;

    // The number of DNS resolver retries
    private static Integer adDnsResolverRetries = GlobalPropertyConstants.DEFAULT_AD_DNS_RESOLVER_RETRIES_VALUE;

    // The max size of the DNS cache
    private static Integer adDnsMaxCacheSize = GlobalPropertyConstants.DEFAULT_AD_DNS_MAX_CACHE_SIZE_VALUE;

    // The max lifetime of a positive DNS response in secs
    private static Integer adDnsMaxCacheTtlSecs = GlobalPropertyConstants.DEFAULT_AD_DNS_MAX_CACHE_TTL_SECS_VALUE;

    // The max lifetime of a negative DNS response in secs
    private static Integer adDnsMaxNCacheTtlSecs = GlobalPropertyConstants.DEFAULT_AD_DNS_MAX_NCACHE_TTL_SECS_VALUE;

    // Disables EDNS
    private static Boolean adDnsDisableEdns = GlobalPropertyConstants.DEFAULT_AD_DNS_DISABLE_EDNS_VALUE;

    // Ignore truncated DNS responses
    private static Boolean adDnsIgnoreTruncated = GlobalPropertyConstants.DEFAULT_AD_DNS_IGNORE_TRUNCATED_VALUE;

    // The DNS SRV lookup protocol
    private static String adDnsSrvLookupProtocol = "default";

    // Overrides the global site discovery config for a domain
    private static Boolean enableSiteDiscoveryOverride = null;

    // Overrides the global srv record config for a domain
    private static Boolean useSrvRecordOverride = null;

    // Performs GC-capable DC discovery
    private static Boolean enableDcAsGcDiscovery = GlobalPropertyConstants.DEFAULT_AD_ENABLE_DC_AS_GC_DISCOVERY_VALUE;

    // The number of LDAPS handshake retries to perform
    private static Integer ldapsHandshakeRetryCount = GlobalPropertyConstants.DEFAULT_AD_LDAPS_HANDSHAKE_RETRY_COUNT_VALUE;

    // The account status object expiration time to live based on last update
    private static Long accountStatusTtlSecs =
            GlobalPropertyConstants.DEFAULT_OPTIMIZER_PERIOD_SECS_VALUE +
            GlobalPropertyConstants.DEFAULT_OPTIMIZER_ACCOUNT_STATUS_DELTA_TTL_SECS_VALUE;

    /**
     * DC address lists keyed by domain suffix, plus temporary lists keyed by suffix plus
     * TEMP_CACHE_SUFFIX. Callers receive the stored list object itself, so updates put a new list
     * under the key instead of reordering the stored one.
     */
    private Map<String, List<AdAddress>> domainUriMap = new ConcurrentHashMap<String, List<AdAddress>>(10, 0.75F, 2);
    /**
     * Root domain naming context from the latest LDAP ping that returned all three naming
     * contexts, keyed by the domain suffix that was pinged; written from discovery pool threads.
     */
    private Map<String, String> domainSuffixToRootContextMap = new ConcurrentHashMap<String, String>(10, 0.75F, 2);
    /**
     * Closest site per domain suffix, cached by getSortedServersFromDns only after a lookup in
     * that site returned an active server, and removed when a later reply shows the site is no
     * longer closest.
     */
    private Map<String, String> domainToSiteNameMap = new ConcurrentHashMap<String, String>(10, 0.75F, 2);

    /**
     * GC counterpart of domainUriMap with the same permanent and temporary keys;
     * discoverAndOptimizeGCs stores an empty list here when the domain has no DCs.
     */
    private Map<String, List<AdAddress>> domainGcUriMap = new ConcurrentHashMap<String, List<AdAddress>>(10, 0.75F, 2);

    /**
     * Account status maps, one per account type, each keyed by domain suffix or the temporary key
     * and then by account key; getAccountMapForType picks the map for a type.
     */
    private Map<String, Map<String, AdDomainAccountStatus>> domainSvcAccountMap = new ConcurrentHashMap<String, Map<String, AdDomainAccountStatus>>(10, 0.75F, 2);
    private Map<String, Map<String, AdDomainAccountStatus>> domainJoinAccountMap = new ConcurrentHashMap<String, Map<String, AdDomainAccountStatus>>(10, 0.75F, 2);
    private Map<String, Map<String, AdDomainAccountStatus>> domainEnrollAccountMap = new ConcurrentHashMap<String, Map<String, AdDomainAccountStatus>>(10, 0.75F, 2);

    /**
     * Last org-unit result per domain suffix; optimizeDomainOrgUnits replaces it only after a
     * successful full fetch.
     */
    private Map<String, AdGetOrgUnitResponse> domainOrgUnitMap = new ConcurrentHashMap<>(10, 0.75F, 2);

    /**
     * One lock per domain suffix, created lazily with putIfAbsent; callers that lock re-read the
     * map afterwards so all threads lock the same instance. getAddressesForNewConfig removes an
     * entry when a domain's suffix changes.
     */
    private ConcurrentHashMap<String, ReentrantLock> domainUpdateLockMap = new ConcurrentHashMap<String, ReentrantLock>(10, 0.75F, 2);

    private ScheduledExecutor se;

    // Thread pool for parallel execution
    private ThreadPoolExecutor discoveryThreadPoolExecutor;

    // Tracks the original thread pool thread name
    private static ThreadLocal<String> originalThreadPoolThreadName = ThreadLocal.withInitial(() -> Thread.currentThread().getName());

    // Number of tasks handled inline using the caller thread
    private static AtomicLong discoveryCallerRunCount = new AtomicLong();

    // The singleton object
    private static final ActiveDirectoryLocationOptimizer INSTANCE = new ActiveDirectoryLocationOptimizer();

    /**
     * INSTANCE is declared after every other static field, so the static defaults its constructor
     * reads and overwrites are already initialized when it runs.
     */
    @VisibleForTesting
    public static ActiveDirectoryLocationOptimizer getInstance() { return INSTANCE; }

    /**
     * Private constructor of the singleton.
     */
    private ActiveDirectoryLocationOptimizer() {
        // Static settings load first, and dynamic settings load with isReload false so that both
        // override values are logged once at startup.
        loadStaticPolicySettings();
        loadDynamicPolicySettings(false);
    }

    /**
     * Loads policy settings that are only loaded once on bootstrap
     */
    private void loadStaticPolicySettings() {
        // Each setting is read in its own try block, so a bad value for one falls back to its
        // default without touching the others. These values are read only here; the pool and queue
        // sizes take effect when start builds the ThreadPoolExecutor, which it does only while
        // none exists.
        final AdGlobalConfigCallback cb = adService.getAdGlobalConfigCallback();

        try {
            String gcPolicy = cb.getValue("fabric.ad.disable.gc.search", GlobalPropertyConstants.DEFAULT_DISABLE_GC_OPTIMIZATION_VALUE.toString());
            // The property disables GC search, so the flag is its negation: "true" (any case)
            // gives isGCSearchEnabled false, and any other non-blank text enables search. A blank
            // value leaves the current flag as it is.
            if (gcPolicy != null && gcPolicy.trim().length() > 0) {
                isGCSearchEnabled = !Boolean.valueOf(gcPolicy);
            }
            logger.info("Initialized AD global catalog search flag, isGCSearchEnabled = " + isGCSearchEnabled);
        } catch (Exception e) {
            logger.warn("Error initializing isGCSearchEnabled, will default to {}, Message: {}",
                    !GlobalPropertyConstants.DEFAULT_DISABLE_GC_OPTIMIZATION_VALUE, e.getMessage());
            isGCSearchEnabled = !GlobalPropertyConstants.DEFAULT_DISABLE_GC_OPTIMIZATION_VALUE;
        }

        try {
            String optimizerThreadPoolSizeStr = cb.getValue("fabric.ad.optimizer.threadPoolSize",
                    GlobalPropertyConstants.DEFAULT_OPTIMIZER_THREAD_POOL_SIZE_VALUE.toString());
            // The parsed size is floored at MIN_OPTIMIZER_THREAD_POOL_SIZE_VALUE, so a configured
            // value below the minimum becomes the minimum. A non-numeric value throws
            // NumberFormatException and the default below is used instead.
            optimizerThreadPoolSize = Math.max(Integer.parseInt(optimizerThreadPoolSizeStr),
                    GlobalPropertyConstants.MIN_OPTIMIZER_THREAD_POOL_SIZE_VALUE);

        } catch (Exception e) {
            logger.warn("Error initializing optimizerThreadPoolSize, will default to {}. Message: {}",
                    GlobalPropertyConstants.DEFAULT_OPTIMIZER_THREAD_POOL_SIZE_VALUE, e.getMessage());
            optimizerThreadPoolSize = GlobalPropertyConstants.DEFAULT_OPTIMIZER_THREAD_POOL_SIZE_VALUE;
        }
        logger.debug("Initialized optimizerThreadPoolSize={}", optimizerThreadPoolSize);

        try {
            String optimizerWorkQueueSizeStr = cb.getValue("fabric.ad.optimizer.workQueueSize",
                    GlobalPropertyConstants.DEFAULT_OPTIMIZER_WORK_QUEUE_SIZE_VALUE.toString());
            // No bound is applied; this value becomes the capacity of the ArrayBlockingQueue that
            // start creates.
            optimizerWorkQueueSize = Integer.parseInt(optimizerWorkQueueSizeStr);

        } catch (Exception e) {
            logger.warn("Error initializing optimizerWorkQueueSize, will default to {}. Message: {}",
                    GlobalPropertyConstants.DEFAULT_OPTIMIZER_WORK_QUEUE_SIZE_VALUE, e.getMessage());
            optimizerWorkQueueSize = GlobalPropertyConstants.DEFAULT_OPTIMIZER_WORK_QUEUE_SIZE_VALUE;
        }
        logger.debug("Initialized optimizerWorkQueueSize={}", optimizerWorkQueueSize);
    }

    @Override
    protected void loadDynamicPolicySettings(boolean isReload) {
        // Runs at construction and on each reload, so the static fields it sets can change while
        // discovery runs on other threads. Every value falls back to its GlobalPropertyConstants
        // default.
        final AdGlobalConfigCallback cb = adService.getAdGlobalConfigCallback();

        maxAddresses = gpc.getValue("fabric.ad.optimizer.max.addresses", GlobalPropertyConstants.DEFAULT_MAX_OPTIMIZED_ADDRESSES_VALUE);
        maxTempAddresses = gpc.getValue("fabric.ad.optimizer.max.temp.addresses", GlobalPropertyConstants.DEFAULT_MAX_OPTIMIZED_TEMP_ADDRESSES_VALUE);
        maxNcacheAddresses = gpc.getValue("ad.optimizer.max.ncache.addresses", GlobalPropertyConstants.DEFAULT_MAX_OPTIMIZED_NCACHE_ADDRESSES_VALUE);
        connTimeout = gpc.getValue("fabric.ad.optimizer.timeout", GlobalPropertyConstants.DEFAULT_OPTIMIZER_PORT_CHECK_TIMEOUT_MILLIS_VALUE);
        fastConnTimeout = gpc.getValue("fabric.ad.optimizer.fast.timeout", GlobalPropertyConstants.DEFAULT_OPTIMIZER_FAST_PORT_CHECK_TIMEOUT_MILLIS_VALUE);
        crlConnectTimeout = gpc.getValue("ad.ldaps.crl.connect.timeout", GlobalPropertyConstants.DEFAULT_AD_LDAPS_CRL_CONNECT_TIMEOUT_VALUE);
        authenticatedConnTimeout = gpc.getValue("fabric.ad.authenticated.connection.timeout", GlobalPropertyConstants.DEFAULT_OPTIMIZER_AUTHENTICATED_CONNECTION_TIMEOUT_MILLIS_VALUE);
        connDeadlineTimeoutSecs = gpc.getValue("ad.connection.deadline.timeout.secs", GlobalPropertyConstants.DEFAULT_AD_CONNECTION_DEADLINE_TIMEOUT_SECS_VALUE);
        maxClockSkew = gpc.getValue("fabric.ad.optimizer.maxClockSkew", GlobalPropertyConstants.DEFAULT_OPTIMIZER_MAX_CLOCK_SKEW_MILLIS_VALUE);
        validateDnsHostname = gpc.getValue("fabric.ad.optimizer.validateDnsHostName", GlobalPropertyConstants.DEFAULT_OPTIMIZER_VALIDATE_DNS_HOST_NAME_VALUE);

        adDnsResolverServiceName = gpc.getValue("ad.dns.resolver.service.name", "dnsjava");
        adDnsTimeoutSecs = gpc.getValue("ad.dns.timeout.secs", GlobalPropertyConstants.DEFAULT_AD_DNS_TIMEOUT_SECS_VALUE);
        adDnsResolverTimeoutSecs = gpc.getValue("ad.dns.resolver.timeout.secs", GlobalPropertyConstants.DEFAULT_AD_DNS_RESOLVER_TIMEOUT_SECS_VALUE);
        adDnsResolverRetries = gpc.getValue("ad.dns.resolver.retries", GlobalPropertyConstants.DEFAULT_AD_DNS_RESOLVER_RETRIES_VALUE);
        adDnsMaxCacheSize = gpc.getValue("ad.dns.max.cache.size", GlobalPropertyConstants.DEFAULT_AD_DNS_MAX_CACHE_SIZE_VALUE);
        adDnsMaxCacheTtlSecs = gpc.getValue("ad.dns.max.cache.ttl.secs", GlobalPropertyConstants.DEFAULT_AD_DNS_MAX_CACHE_TTL_SECS_VALUE);
        adDnsMaxNCacheTtlSecs = gpc.getValue("ad.dns.max.ncache.ttl.secs", GlobalPropertyConstants.DEFAULT_AD_DNS_MAX_NCACHE_TTL_SECS_VALUE);
        adDnsDisableEdns = gpc.getValue("ad.dns.disable.edns", GlobalPropertyConstants.DEFAULT_AD_DNS_DISABLE_EDNS_VALUE);
        adDnsIgnoreTruncated = gpc.getValue("ad.dns.ignore.truncated", GlobalPropertyConstants.DEFAULT_AD_DNS_IGNORE_TRUNCATED_VALUE);
        adDnsSrvLookupProtocol = gpc.getValue("ad.dns.lookup.protocol", "default");

        // The DNS service is reconfigured on every load so resolver timeouts, retries, cache
        // limits, EDNS and truncation options take effect without a restart. If no service is
        // registered under the configured name, nothing is configured here.
        AdDnsLookup dnsLookup = DnsLookupFactory.getInstance().getService(adDnsResolverServiceName);
        if (dnsLookup != null) {
            dnsLookup.configure(adDnsTimeoutSecs, adDnsResolverTimeoutSecs, adDnsResolverRetries,
                    adDnsMaxCacheSize, adDnsMaxCacheTtlSecs, adDnsMaxNCacheTtlSecs,
                    adDnsDisableEdns, adDnsIgnoreTruncated, adDnsSrvLookupProtocol);
        }

        // The previous value is kept only to decide whether to log: on a reload the value is
        // logged only when it changed. A blank property clears the override, so
        // enableSiteDiscovery falls back to the per-domain setting.
        Boolean previousEnableSiteDiscoveryOverride = enableSiteDiscoveryOverride;
        try {
            String enableSiteDiscoveryOverrideStr = cb.getValue("ad.enable.site.discovery.override", "");
            if (StringUtils.isNotBlank(enableSiteDiscoveryOverrideStr)) {
                enableSiteDiscoveryOverride = Boolean.valueOf(enableSiteDiscoveryOverrideStr);

            } else {
                enableSiteDiscoveryOverride = null;
            }

        } catch (Throwable t) {
            logger.warn("Error initializing enableSiteDiscoveryOverride, will default to null, Message: {}",
                    t.getMessage());
            enableSiteDiscoveryOverride = null;
        }
        if (!isReload || !Objects.equals(enableSiteDiscoveryOverride, previousEnableSiteDiscoveryOverride)) {
            logger.info("Set enableSiteDiscoveryOverride={}", enableSiteDiscoveryOverride);
        }

        // Same pattern for the SRV-record override read by useSrvRecord; LDAPS domains use SRV
        // records whatever this holds.
        Boolean previousUseSrvRecordOverride = useSrvRecordOverride;
        try {
            String useSrvRecordOverrideStr = cb.getValue("ad.use.srv.record.override", "");
            if (StringUtils.isNotBlank(useSrvRecordOverrideStr)) {
                useSrvRecordOverride = Boolean.valueOf(useSrvRecordOverrideStr);

            } else {
                useSrvRecordOverride = null;
            }

        } catch (Throwable t) {
            logger.warn("Error initializing useSrvRecordOverride, will default to null, Message: {}",
                    t.getMessage());
            useSrvRecordOverride = null;
        }
        if (!isReload || !Objects.equals(useSrvRecordOverride, previousUseSrvRecordOverride)) {
            logger.info("Set useSrvRecordOverride={}", useSrvRecordOverride);
        }

        enableDcAsGcDiscovery = gpc.getValue("ad.enable.dc.as.gc.discovery", GlobalPropertyConstants.DEFAULT_AD_ENABLE_DC_AS_GC_DISCOVERY_VALUE);

        // The status TTL is the optimizer period plus a delta. For example, a 300 second period
        // and a 60 second delta give 360 seconds, one period plus the delta.
        accountStatusTtlSecs = gpc.getValue("fabric.ad.optimizer.period", GlobalPropertyConstants.DEFAULT_OPTIMIZER_PERIOD_SECS_VALUE);
        accountStatusTtlSecs += gpc.getValue("fabric.ad.optimizer.account.status.delta.ttl.secs", GlobalPropertyConstants.DEFAULT_OPTIMIZER_ACCOUNT_STATUS_DELTA_TTL_SECS_VALUE);
    }

    /**
     * Logs internal stats
     */
    @Override
    protected void logStats() {
        // The pool is null before start and after stop, so its stats are skipped then.
        // callerRunCount counts probes that ran on the caller thread because the pool rejected
        // them.
        if (discoveryThreadPoolExecutor != null) {
            logger.info("{} stats: maximumPoolSize={}, largestPoolSize={}, callerRunCount={}, taskCount={}",
                    OPTIMIZER_THREADPOOL_NAME,
                    discoveryThreadPoolExecutor.getMaximumPoolSize(),
                    discoveryThreadPoolExecutor.getLargestPoolSize(),
                    discoveryCallerRunCount.get(),
                    discoveryThreadPoolExecutor.getTaskCount());
        }

        AdDnsLookup dnsLookup = DnsLookupFactory.getInstance().getService(adDnsResolverServiceName);
        if (dnsLookup != null) {
            dnsLookup.logStats();
        }

        // Besides logging, clearOldest is called on both connection pools each time stats are
        // logged, so the stats schedule also drives that cleanup.
        LdapContextPool ldapCtxPool = LdapContextPool.getInstance();
        ldapCtxPool.logStats();
        ldapCtxPool.clearOldest();

        UbidLdapConnectionPool ubidConnPool = UbidLdapConnectionPool.getInstance();
        ubidConnPool.logStats();
        ubidConnPool.clearOldest();
    }

    /**
     * Starts background threads
     */
    public synchronized void start() {
        // Synchronized and idempotent: each resource is created only while its field is null. The
        // pool has equal core and maximum sizes and a bounded queue. Once all threads are busy and
        // the queue is full, the default abort policy throws RejectedExecutionException, and
        // getSortedServers then runs that probe inline.
        if (discoveryThreadPoolExecutor == null) {
            discoveryThreadPoolExecutor = new ThreadPoolExecutor(optimizerThreadPoolSize, optimizerThreadPoolSize,
                    IDLE_THREAD_TIMEOUT_SEC, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(optimizerWorkQueueSize),
                    new AdThreadFactory(OPTIMIZER_THREADPOOL_NAME));
            // Lets even core threads exit after IDLE_THREAD_TIMEOUT_SEC seconds idle, so an idle
            // optimizer holds no discovery threads.
            discoveryThreadPoolExecutor.allowCoreThreadTimeOut(true);
        }

        if (se == null) {
            logger.info("Starting {}", this.getClass().getSimpleName());
            se = new ScheduledExecutor();
            se.start();
        }
    }

    /**
     * Stops background threads
     */
    public synchronized void stop() {
        // shutdownNow interrupts running probes, and the field is nulled so a later start builds a
        // fresh pool. Discovery depends on start having run, because getSortedServers submits its
        // probes to this pool.
        if (discoveryThreadPoolExecutor != null) {
            discoveryThreadPoolExecutor.shutdownNow();
            discoveryThreadPoolExecutor = null;
        }

        if (se != null) {
            logger.info("Stopping {}", this.getClass().getSimpleName());
            se.stop();
            se = null;
        }
    }

    /**
     *
     * @param domain is of type AdDomainConnectionInfo which has the new domain name which DCs are to be attached.
     * oldDomainSuffix is the current domain for which the DCs must be removed
     * @return the new list of domain URIs
     * @throws InvalidADDomainConfigException
     */
    @Override
    public List<AdAddress> getAddressesForNewConfig(AdDomainConnectionInfo domain, String oldDomainSuffix) throws InvalidADDomainConfigException {
        // Replaces everything cached under the old suffix with a fresh foreground DC discovery for
        // the new config. isNewConfig is true, so discovery validates the suffix and throws if no
        // DC is reachable. Without an existing lock nothing was ever cached for the old suffix, so
        // the call goes straight to discovery.
        List<AdAddress> newDomainURIs = new ArrayList<AdAddress>();

        logger.info("getAddressesForNewConfig, replacing ADLocationOptimizer domainUriMap entry for domain " + oldDomainSuffix +
                    " with new URIs to be discovered; domain name: " + domain.getSuffix());

        // While the old lock is held, background runs for that suffix see it locked and skip, so
        // they cannot store lists built from the old config during the swap.
        ReentrantLock updateLock = domainUpdateLockMap.get(oldDomainSuffix);
        if (updateLock != null) {
            updateLock.lock();
            try {
                domainUriMap.remove(oldDomainSuffix);
                domainGcUriMap.remove(oldDomainSuffix);

                domainSvcAccountMap.remove(oldDomainSuffix);
                domainJoinAccountMap.remove(oldDomainSuffix);
                domainEnrollAccountMap.remove(oldDomainSuffix);

                String tempOldDomainKey = oldDomainSuffix + TEMP_CACHE_SUFFIX;
                domainUriMap.remove(tempOldDomainKey);
                domainGcUriMap.remove(tempOldDomainKey);

                domainSvcAccountMap.remove(tempOldDomainKey);
                domainJoinAccountMap.remove(tempOldDomainKey);
                domainEnrollAccountMap.remove(tempOldDomainKey);

                LdapContextPool.getInstance().clear();

                // Discovery runs while the old lock is still held. The maps were just cleared, so
                // getAddressesInternal cannot return a stale entry for the same suffix.
                newDomainURIs = getAddresses(domain, false, true);
                // The old lock entry is removed only when the suffix really changes, compared
                // case-insensitively. For example, "corp.example.com" to "CORP.example.com" keeps
                // it. The local reference still unlocks the removed lock in the finally block.
                if (!oldDomainSuffix.equalsIgnoreCase(domain.getSuffix())) {
                    domainUpdateLockMap.remove(oldDomainSuffix);
                }
            } finally {
                updateLock.unlock();
            }
        } else {
            logger.debug("getAddressesForNewConfig, did not find an existing lock for domain "+ oldDomainSuffix +
                     ", this means no URIs were ever found to begin with or they were already removed. Continuing with new search");
            newDomainURIs = getAddresses(domain, false, true);
        }

        return newDomainURIs;
    }

    /**
     * Returns a list of known good DC URIs for the given domain.
     *
     * @param domain the domain
     * @return list of all known DC URIs
     * @throws InvalidADDomainConfigException
     */
    @Override
    public List<AdAddress> getAddresses(AdDomainConnectionInfo domain) throws InvalidADDomainConfigException {
        // Shortcut for the DC list; it still goes through the three-argument overload, so the
        // LDAPS certificate refresh applies.
        return getAddresses(domain, false);
    }

    /**
     * Returns a list of known good writable addresses for the given domain.
     * The sites of the preferred IPs are tried first, then all other sites; the writable
     * addresses of the first site that has any are returned. If no site is found,
     * all writable addresses are returned.
     * @param domain the domain
     * @return list of writable addresses
     * @throws InvalidADDomainConfigException
     */
    @Override
    public List<AdAddress> getWritableAddresses(AdDomainConnectionInfo domain) throws InvalidADDomainConfigException {
        List<AdAddress> addresses = getAddresses(domain, false, false);
        List<AdAddress> writableAddresses = addresses.stream().filter(address ->
                address.isActive() && address.isWritable()).collect(Collectors.toList());

        LinkedHashSet<String> writableSites = new LinkedHashSet<>();
        // Only preferred writable addresses are indexed by IP, so a preferred IP whose DC is
        // inactive or not writable contributes no site.
        Map<String, AdAddress> writablePreferredIPs =
                writableAddresses.stream().filter(a -> a.isPreferred()).collect(Collectors.toMap(AdAddress::getIPAddress, Function.identity()));
        List<String> preferredIPs = domain.getPreferredIPs();
        preferredIPs.forEach(ip -> {
            AdAddress address = writablePreferredIPs.get(ip);
            if (address != null) {
                String dcSiteName = address.getDcSiteName();
                if (!StringUtils.isEmpty(dcSiteName)) {
                    dcSiteName = dcSiteName.toLowerCase();
                    if (!writableSites.contains(dcSiteName)) {
                        writableSites.add(dcSiteName);
                    }
                }
            }
        });
        writableAddresses.forEach(address -> {
            String dcSiteName = address.getDcSiteName();
            if (!StringUtils.isEmpty(dcSiteName)) {
                dcSiteName = dcSiteName.toLowerCase();
                if (!writableSites.contains(dcSiteName)) {
                    writableSites.add(dcSiteName);
                }
            }
        });
        // Returns the writable DCs of the first site that has any, matching site names
        // case-insensitively against the lower-cased set. A single DC in that site is logged at
        // WARN, more at DEBUG.
        for (String site : writableSites) {
            List<AdAddress> siteAddresses = writableAddresses.stream().
                    filter(address -> site.equalsIgnoreCase(address.getDcSiteName())).collect(Collectors.toList());
            int numDCs = siteAddresses.size();
            if (numDCs > 0) {
                Level logLevel = numDCs == 1 ? Level.WARN : Level.DEBUG;
                logger.log(logLevel, "getWritableAddresses, returning {} addresses in dcSiteName={}",
                           numDCs, siteAddresses.get(0).getDcSiteName());
                return siteAddresses;
            }
        }
        // Reached only when no writable address has a site name. If there are no writable
        // addresses at all, the returned list is empty.
        logger.warn("getWritableAddresses, no sites found in domain={}, returning all writable addresses",
                domain.getSuffix());
        return writableAddresses;
    }

    /**
     * Returns a list of known good DC/GC URIs for the given domain.
     *
     * @param domain the domain
     * @param isGC true if the method should return list of GC URIs
     *             false if it should return only DC URIs
     * @return list of all known DC/GC URIs
     * @throws InvalidADDomainConfigException
     */
    @Override
    public List<AdAddress> getAddresses(AdDomainConnectionInfo domain, final boolean isGC)
        throws InvalidADDomainConfigException {
        return getAddresses(domain, isGC, false);
    }

    /**
     * Drops untrusted LDAPS addresses once the number of trusted addresses reaches the configured threshold.
     */
    private List<AdAddress> applyLdapsAddressFiltering(AdDomainConnectionInfo domain, List<AdAddress> adAddresses) {
        // Applies only to LDAPS, to a non-empty list, and when the current AdCertContext asks for
        // trust checks; a threshold of zero or less turns it off. Once the trusted count reaches
        // the threshold, untrusted addresses are dropped. For example, threshold 2 with 3 trusted
        // of 5 returns the 3, while 1 trusted of 5 keeps all 5.
        if (!ActiveDirectoryUtil.isLdaps(domain.getProtocol())) {
            return adAddresses;
        }
        if (CollectionUtils.isEmpty(adAddresses)) {
            return adAddresses;
        }

        boolean checkTrusted;
        // The context is opened only to read its flag and is closed by try-with-resources right
        // after.
        try (AdCertContext certCtx = AdCertContext.getContext()) {
            checkTrusted = certCtx.isCheckTrusted();
        }
        if (!checkTrusted) {
            logger.debug("applyLdapsAddressFiltering, not required");
            return adAddresses;
        }

        int trustedAddressThreshold = gpc.getValue("ad.ldaps.trusted.address.threshold",
                GlobalPropertyConstants.DEFAULT_AD_LDAPS_TRUSTED_ADDRESS_THRESHOLD_VALUE);
        if (trustedAddressThreshold <= 0) {
            logger.debug("applyLdapsAddressFiltering, disabled");
            return adAddresses;
        }

        List<AdAddress> trustedAddresses = adAddresses.stream().filter(
                a -> a.getCertPath() != null && a.getCertPath().isTrusted()).collect(Collectors.toList());
        int trustedAddressCount = trustedAddresses.size();
        if (trustedAddressCount < trustedAddressThreshold) {
            logger.debug("applyLdapsAddressFiltering, trusted address threshold not reached ({} < {})",
                    trustedAddressCount, trustedAddressThreshold);
            return adAddresses;
        }

        // If every address is already trusted, the original list object is returned rather than
        // the filtered copy.
        int removedCount = adAddresses.size() - trustedAddressCount;
        if (removedCount > 0) {
            logger.debug("applyLdapsAddressFiltering, filtered {} untrusted address", removedCount);
            return trustedAddresses;
        }

        return adAddresses;
    }

    // Clears the cached and temporary DC and GC addresses of the domain
    void clearAddresses(AdDomainConnectionInfo domain) {
        // Only the four DC and GC entries are removed; account maps stay, and the next
        // getAddressesInternal call runs a new foreground discovery.
        final String domainSuffix = domain.getSuffix();
        final String tempDomainSuffix = domainSuffix + TEMP_CACHE_SUFFIX;
        domainUriMap.remove(domainSuffix);
        domainGcUriMap.remove(domainSuffix);
        domainUriMap.remove(tempDomainSuffix);
        domainGcUriMap.remove(tempDomainSuffix);
    }

    /**
     * Returns a list of known good DC/GC URIs for the given domain.
     *
     * @param domain the domain
     * @param isGC true if the method should return list of GC URIs
     *             false if it should return only DC URIs
     * @param isNewConfig true if the config info is new for the domain
     * @return list of all known DC/GC URIs
     * @throws InvalidADDomainConfigException
     */
    public List<AdAddress> getAddresses(AdDomainConnectionInfo domain, final boolean isGC, boolean isNewConfig) throws InvalidADDomainConfigException {
        // For LDAPS, the certificate cache is refreshed against the returned addresses. When it
        // reports a change, all DC and GC lists for the domain are dropped and discovery runs once
        // more, so every address is probed again. The second result is not checked against the
        // cache again in this call.
        List<AdAddress> addresses = getAddressesInternal(domain, isGC, isNewConfig);

        // Apply certificate changes (applicable only to LDAPS)
        if (ActiveDirectoryUtil.isLdaps(domain.getProtocol())) {
            if (AdCertificateCache.getInstance().refresh(domain, addresses)) {
                logger.info("Re-optimizing addresses due to certificate changes");
                clearAddresses(domain);
                addresses = getAddressesInternal(domain, isGC, isNewConfig);
            }
        }

        return addresses;
    }

    private List<AdAddress> getAddressesInternal(AdDomainConnectionInfo domain, final boolean isGC, boolean isNewConfig) throws InvalidADDomainConfigException {
        // Returns the permanent list if cached, else a re-stamped copy of the temporary list.
        // Otherwise it builds a temporary list in the foreground: preferred servers first, then
        // DNS discovery when more are needed, then sort, LDAPS filtering and caching under the
        // temporary key. It only registers the domain lock for later callers and never takes it.
        final Map<String, List<AdAddress>> uriMap = isGC ? domainGcUriMap : domainUriMap;
        final String domainSuffix = domain.getSuffix();
        final String protocol = domain.getProtocol();

        final int port;
        final String serverType;

        if (isGC) {
            port = domain.getGcPort();
            serverType = GC_SERVER_TYPE;

        } else {
            port = domain.getDcPort();
            serverType = DC_SERVER_TYPE;
        }

        // putIfAbsent makes sure a lock exists for the suffix so background runs and status
        // updates share one instance; the new lock is simply discarded when one already exists.
        ReentrantLock updateLock = new ReentrantLock();
        domainUpdateLockMap.putIfAbsent(domainSuffix, updateLock);

        if (uriMap.containsKey(domainSuffix)) {
            return uriMap.get(domainSuffix);
        }

        final String tempDomainKey = domainSuffix + TEMP_CACHE_SUFFIX;
        // The temporary list is cloned and re-stamped with the domain's current protocol and the
        // port for this map (GC or DC), so a protocol or port change shows up without new
        // discovery. The clones replace the temporary entry unless the list is empty, in which
        // case the stored empty list is returned.
        if (uriMap.containsKey(tempDomainKey)) {
            List<AdAddress> domainURIs = new ArrayList<>();
            for (AdAddress address : uriMap.get(tempDomainKey)) {
                AdAddress newAddress = address.clone();
                newAddress.setProtocol(protocol);
                newAddress.setPort(Integer.toString(port));

                domainURIs.add(newAddress);
            }
            if (!domainURIs.isEmpty()) {
                uriMap.put(tempDomainKey, domainURIs);
            }
            return uriMap.get(tempDomainKey);
        }

        int validAddressCount = 0;
        List<AdAddress> domainURIs = new ArrayList<>();

        // Collects every probed address, active or not, and is reported to the alert callback in
        // the finally block even when discovery throws.
        final AdLocationOptimizerResult optimizerResult = new AdLocationOptimizerResult()
                .setDiscoveryType(AdLocationOptimizerResult.DiscoveryType.FOREGROUND)
                .setDirectoryType(isGC ? AdLocationOptimizerResult.DirectoryType.GC : AdLocationOptimizerResult.DirectoryType.DC)
                .setDnsDomainName(domainSuffix);

        logger.info(
                "The optimized list of {} server addresses for domain '{}' is not yet available, generating a temporary list.",
                serverType, domain.getSuffix());

        try {
            // Perform preferred connections
            if (!CollectionUtils.isEmpty(domain.getPreferredIPs())) {
                // Preferred servers are probed until a limit of at least maxTempAddresses and at
                // least the number of preferred entries is reached. For example, maxTempAddresses
                // 2 with 3 preferred entries gives a limit of 3.
                List<AdAddress> preferred = getSortedDirectoryServerIPs(domain, isGC,
                        Math.max(maxTempAddresses, domain.getPreferredIPs().size()));

                ActiveDirectoryAccessManager adam = (ActiveDirectoryAccessManager) adService.getAccessManager();
                // Suffix validation runs only for a new DC config with bind validation enabled. A
                // preferred DC whose port answered (response time set) but whose LDAP ping left
                // DsFlags at 0 fails the whole call with INVALID_DOMAIN_SUFFIX.
                if (!isGC && isNewConfig && !adam.isBypassBindValidation()) {

                    // A preferred DC that accepted the connection (response time recorded) but returned
                    // no LDAP ping response (DSFlags 0) means the configured domain suffix is invalid
                    final Optional<AdAddress> dcWithNoLdapPingResponse =
                            preferred.stream().filter(address -> address.getResponseTime() != null
                                    && address.getDsFlags() == 0).findAny();
                    if (dcWithNoLdapPingResponse.isPresent()) {
                        logger.error("No LDAP ping response received for {}. Failed to validate domain suffix.",
                                dcWithNoLdapPingResponse.get());
                        throw new InvalidADDomainConfigException(InvalidADDomainConfigException.ErrorCode.INVALID_DOMAIN_SUFFIX);
                    }
                }

                // Only active preferred addresses join the list. For LDAPS they count toward
                // validAddressCount only with a trusted certificate path, while plain LDAP counts
                // every active one. Inactive ones are still recorded in the result for reporting.
                for (AdAddress address : preferred) {
                    if (address.isActive()) {
                        logger.info("Adding preferred {} address for domain '{}': {}", serverType, domainSuffix, address);
                        domainURIs.add(address);
                        optimizerResult.trySetDnsForestName(address.getDnsForestName());

                        if (address.isLdaps()) {
                            AdCertificatePath certPath = address.getCertPath();
                            if (certPath != null && certPath.isTrusted()) {
                                validAddressCount++;
                            }
                        } else {
                            validAddressCount++;
                        }
                    }
                    optimizerResult.addAdAddress(address);
                }

                // For a new config, having no reachable preferred server is fatal at this point,
                // before DNS discovery is tried.
                if (isNewConfig && CollectionUtils.isEmpty(domainURIs)) {
                    logger.error("Unable to reach any {} servers for domain {}", serverType, domain.getSuffix());
                    throw new InvalidADDomainConfigException(InvalidADDomainConfigException.ErrorCode.UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS);
                }
            }

            // DNS discovery is skipped only when the config is not new, preferred servers gave at
            // least maxTempAddresses valid addresses and, for GC, a forest name is known. For
            // example, maxTempAddresses 2 with one valid preferred DC still runs discovery.
            if (isNewConfig || validAddressCount < maxTempAddresses || (isGC && optimizerResult.getDnsForestName() == null)) {
                final Level errLogLevel;
                if (!domainURIs.isEmpty()) {
                    // If a preferred IP exists and it's reachable, log all failures as informational so
                    // that it is clear that the preferred IP is in use
                    errLogLevel = Level.INFO;
                } else {
                    errLogLevel = Level.ERROR;
                }

                List<AdAddress> discovered = Collections.emptyList();
                // GC discovery first needs DCs to learn the forest name: the cached temporary DC
                // list is reused, else a DC lookup limited to maxTempAddresses runs. If no DC
                // reports a forest name, the forest-wide DNS GC lookup below is skipped.
                if (isGC) {
                    List<AdAddress> tempDcs = domainUriMap.get(tempDomainKey);
                    if (CollectionUtils.isEmpty(tempDcs)) {
                        // Perform site based DNS lookup only if temp entry is not cached
                        tempDcs = getSortedServersFromDns(domain, domainSuffix, false,
                                maxTempAddresses, null, errLogLevel);
                    }
                    Optional<AdAddress> dcAddress = tempDcs.stream().filter(
                            entry -> !StringUtils.isEmpty(entry.getDnsForestName())).findAny();
                    if (dcAddress.isPresent()) {
                        optimizerResult.trySetDnsForestName(dcAddress.get().getDnsForestName());
                        logger.info("Found dnsForestName={} for domain={}", dcAddress.get().getDnsForestName(), domainSuffix);
                    } else {
                        logger.error("Unable to find dnsForestName for domain={}", domainSuffix);
                    }
                    // With DC-as-GC discovery on, DCs that report GC capability are probed on the
                    // GC port with no limit.
                    if (enableDcAsGcDiscovery) {
                        logger.info("getAddressesInternal, attempting to discover GC-capable DCs.");
                        // try discovering a DC capable of GC service
                        List<AdAddress> gcCapableTempDcs = tempDcs.stream().filter(entry -> entry.isGC()).collect(Collectors.toList());
                        discovered = getActiveSortedServers(domain,
                                                            AdHostNameIpPair.fromAdAddresses(gcCapableTempDcs),
                                                            true,
                                                            NO_ADDRESS_LIMIT);
                    }
                    // The forest-wide GC SRV lookup is limited to the IPs returned by the domain's
                    // own site-less DC lookup, so only GCs that are DCs of this domain remain.
                    // When that DC lookup returns nothing, the allowed list stays null and every
                    // GC in the forest is kept.
                    if (dcAddress.isPresent() && CollectionUtils.isEmpty(discovered)) {
                        // perform site based GC lookups if no preferred domain controller responds to GC and
                        // there are no GC-capable domain controllers
                        logger.info("getAddressesInternal, attempting to discover GCs using DNS.");
                        List<String> allowedAddresses = null;

                        List<AdHostNameIpPair> hnIpPairList = lookupAddresses(domain,
                                                                              domainSuffix,
                                                                              NO_SITE,
                                                                              false,
                                                                              null,
                                                                              Level.ERROR);
                        if (!CollectionUtils.isEmpty(hnIpPairList)) {
                            allowedAddresses = new ArrayList<String>();
                            for (AdHostNameIpPair hnIpPair : hnIpPairList) {
                                allowedAddresses.add(hnIpPair.getIpAddress());
                            }
                        }

                        discovered = getSortedServersFromDns(domain,
                                                             dcAddress.get().getDnsForestName(),
                                                             true,
                                                             NO_ADDRESS_LIMIT,
                                                             allowedAddresses,
                                                             errLogLevel);
                    }
                    // Last resort, whatever enableDcAsGcDiscovery holds: a DC lookup with no
                    // limit, then a probe of every GC-capable DC on the GC port.
                    if (CollectionUtils.isEmpty(discovered)) {
                        logger.info("getAddressesInternal, attempting to discover GC-capable DCs with no address limit.");
                        // try discovering all GC-capable DCs
                        tempDcs = getSortedServersFromDns(domain, domainSuffix, false,
                                NO_ADDRESS_LIMIT, null, errLogLevel);
                        List<AdAddress> gcCapableTempDcs = tempDcs.stream().filter(entry -> entry.isGC()).collect(Collectors.toList());
                        discovered = getActiveSortedServers(domain,
                                                            AdHostNameIpPair.fromAdAddresses(gcCapableTempDcs),
                                                            true,
                                                            NO_ADDRESS_LIMIT);
                    }
                } else {
                    // DC discovery goes straight to DNS with no limit, unlike the limited
                    // temporary DC lookup used for GC above.
                    discovered = getSortedServersFromDns(domain, domainSuffix,
                            isGC, NO_ADDRESS_LIMIT, null, errLogLevel);
                }
                // Addresses already in the list by equals, such as a preferred DC that DNS also
                // returned, are not added or reported twice.
                for (AdAddress address : discovered) {
                    if (address.isActive()) {
                        optimizerResult.trySetDnsForestName(address.getDnsForestName());

                        if (!domainURIs.contains(address)) {
                            logger.info("Adding {} address for domain '{}': {}", serverType, domainSuffix, address);
                            domainURIs.add(address);
                            optimizerResult.addAdAddress(address);
                        }
                    }
                }
            }

            // Sorting uses AdAddress's natural order and happens before LDAPS filtering. An empty
            // result after filtering throws before anything is cached, so the next call tries
            // discovery again.
            Collections.sort(domainURIs);
            domainURIs = applyLdapsAddressFiltering(domain, domainURIs);

            if (domainURIs.size() == 0) {
                logger.error("Unable to reach any {} servers for domain {}", serverType, domain.getSuffix());
                throw new InvalidADDomainConfigException(InvalidADDomainConfigException.ErrorCode.UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS);
            }
            logger.info("Successfully completed temporary {} optimization for domain '{}', found {} address(es), preferred address is '{}'.",
                        serverType,
                        domain.getSuffix(),
                        domainURIs.size(),
                        domainURIs.get(0).getURI());
            // The list is stored under the temporary key only; background discovery later stores
            // the full list under the plain suffix and removes this entry.
            uriMap.put(tempDomainKey, domainURIs);

            // A Kerberos realm update failure is logged and does not fail the lookup.
            try {
                KerberosRealmManager.getInstance().addOrUpdateKerberosRealm(domainURIs);
            } catch(Exception e) {
                logger.error("getAddressesInternal, addOrUpdateKerberosRealm exception", e);
            }
        } finally {
            final AdAlertCallback cb = adService.getAdAlertCallback();
            if (cb != null) {
                // Runs even after an exception, so failed attempts are reported with every address
                // that was probed, sorted.
                Collections.sort(optimizerResult.getAdAddresses());
                cb.reportLocationOptimizerResult(optimizerResult);
            }
        }
        return domainURIs;
    }

    @Override
    public List<AdAddress> getAllAddresses() {
        return getAllAddresses(false);
    }

    @Override
    public List<AdAddress> getAllAddresses(boolean isGC) {
        // Collects the addresses of every domain the domain callback lists, taking the permanent
        // list or else the temporary one, and never triggers discovery. A domain that cannot be
        // loaded is logged and skipped. A failure to list domains returns whatever was collected
        // so far.
        Map<String, List<AdAddress>> uriMap = isGC ? domainGcUriMap : domainUriMap;
        String serverType = isGC ? GC_SERVER_TYPE : DC_SERVER_TYPE;
        List<AdAddress> retAddressList = new ArrayList<AdAddress>();

        try {
            AdDomainCallback adDomainCallback = adService.getAdDomainCallback();
            List<String> domainNames = null;

            if (adDomainCallback != null) {
                domainNames = adDomainCallback.getDomainNames();
            }

            if (!CollectionUtils.isEmpty(domainNames)) {
                for (String domainName : domainNames) {
                    List<AdAddress> adAddresses = new ArrayList<AdAddress>();

                    try {
                        AdDomain domain = adDomainCallback.getDomain(domainName);
                        if (domain == null) {
                            logger.error("Domain lookup has failed for domain: {}", domainName);
                            continue;
                        }
                        String domainSuffix = domain.getSuffix();

                        if (uriMap.containsKey(domainSuffix)) {
                            adAddresses = uriMap.get(domainSuffix);
                        } else {
                            String tempDomainKey = domainSuffix + TEMP_CACHE_SUFFIX;

                            if (uriMap.containsKey(tempDomainKey)) {
                                logger.debug("getAllAddresses, found {} addresses in temporary list for domain '{}'", serverType, domainName);
                                adAddresses = uriMap.get(tempDomainKey);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("getAllAddresses, Unable to retrieve the domain '{}'", domainName,  e);
                    }

                    if (!CollectionUtils.isEmpty(adAddresses)) {
                        logger.debug("getAllAddresses, found '{}' {} addresses for domain '{}'", adAddresses.size(), serverType, domainName);
                        retAddressList.addAll(adAddresses);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("getAllAddresses, Unable to retrieve the list of domains",  e);
        }

        logger.debug("getAllAddresses, total '{}' {} addresses are found", retAddressList.size(), serverType);

        return retAddressList;
    }


    @Override
    protected void discoverAndOptimize(AdDomain domain) {
        // Background DC run. It skips when the domain lock is held and leaves the domain to the
        // next scheduled run. Otherwise it probes all preferred servers and DNS results with no
        // limit, stores the sorted, LDAPS-filtered list under the plain suffix, and drops the
        // temporary entry.
        String domainSuffix = domain.getSuffix();
        final AdLocationOptimizerResult optimizerResult = new AdLocationOptimizerResult()
                .setDiscoveryType(AdLocationOptimizerResult.DiscoveryType.BACKGROUND)
                .setDirectoryType(AdLocationOptimizerResult.DirectoryType.DC)
                .setDnsDomainName(domainSuffix);
        // A fresh lock is offered but the stored one is re-read, so every thread locks the same
        // instance for this suffix.
        ReentrantLock updateLock = new ReentrantLock();
        domainUpdateLockMap.putIfAbsent(domainSuffix, updateLock);
        updateLock = domainUpdateLockMap.get(domainSuffix);

        // isLocked is a non-blocking check; when any thread holds the lock, the run is skipped
        // rather than queued.
        if (updateLock.isLocked()) {
            // This thread will not automatically reattempt this optimization. The next scheduled one will handle it.
            logger.warn("Detected another thread is updating URIs for domain '" + domain.getNetbiosName()
                    + "', skipping optimization because the domain access info may have been changed");

            return;
        }

        updateLock.lock();
        try {
            List<AdAddress> linkedList = new LinkedList<>();

            // Perform preferred connections
            List<AdAddress> preferred = getSortedDirectoryServerIPs(domain, false, NO_ADDRESS_LIMIT);
            // Preferred servers are probed with no limit here, unlike the foreground path, which
            // stops at a count of valid ones.
            for (AdAddress address : preferred) {
                if (address.isActive()) {
                    logger.info("Adding preferred domain controller address for domain '" + domainSuffix +
                            "': " + address.toString());
                    linkedList.add(address);
                    optimizerResult.trySetDnsForestName(address.getDnsForestName());
                }
                optimizerResult.addAdAddress(address);
            }
            final Level errLogLevel;
            if (!linkedList.isEmpty()) {
                // If a preferred IP exists and it's reachable, log all failures as informational so
                // that it is clear that the preferred IP is in use
                errLogLevel = Level.INFO;
            } else {
                errLogLevel = Level.ERROR;
            }
            List<AdAddress> discovered = getSortedServersFromDns(domain, domainSuffix,
                    false, NO_ADDRESS_LIMIT, null, errLogLevel);
            for (AdAddress address : discovered) {
                if (address.isActive() && !linkedList.contains(address)) {
                    logger.info("Adding domain controller address for domain '" + domainSuffix +
                            "': " + address.toString());
                    linkedList.add(address);
                    optimizerResult.trySetDnsForestName(address.getDnsForestName());
                    optimizerResult.addAdAddress(address);
                }
            }

            Collections.sort(linkedList);
            linkedList = applyLdapsAddressFiltering(domain, linkedList);

            // Outage fallback: up to maxNcacheAddresses of the old addresses are kept, and each
            // gets a response time of Long.MAX_VALUE. For example, 6 old addresses with a limit of
            // 3 keep the first 3. If nothing was stored before, the map is left without an entry.
            if (linkedList.isEmpty()) {
                // keep old addresses to allow communication during outage
                logger.warn("Unable to discover any domain controller addresses to use for domain '" + domainSuffix + "'");
                List<AdAddress> existingAddressList = domainUriMap.get(domainSuffix);
                if (!CollectionUtils.isEmpty(existingAddressList)) {
                    int count = existingAddressList.size();

                    // limit the addresses and set max response time to sort last
                    existingAddressList = existingAddressList.stream()
                            .limit(maxNcacheAddresses)
                            .collect(Collectors.toList());
                    existingAddressList.forEach(address -> address.setResponseTime(Long.MAX_VALUE));

                    logger.warn("Keeping {} of {} existing {} addresses with max response time for domain '{}'", maxNcacheAddresses, count, DC_SERVER_TYPE, domainSuffix);
                    domainUriMap.put(domainSuffix, existingAddressList);
                }

            } else {
                logger.info("Successfully completed domain controller discovery and optimization for domain '" +
                        domain.getNetbiosName() +
                        "', found " + linkedList.size() + " address(es), preferred address is '" +
                        linkedList.get(0).getURI() + "'");
                domainUriMap.put(domainSuffix, linkedList);

                try {
                    KerberosRealmManager.getInstance().addOrUpdateKerberosRealm(linkedList);
                } catch(Exception e) {
                    logger.error("discoverAndOptimize, addOrUpdateKerberosRealm exception", e);
                }
            }

            // The temporary entry is removed on the fallback path too. Foreground callers then
            // read the kept old list or, if there is none, run a new foreground discovery.
            String tempDomainKey = domainSuffix + TEMP_CACHE_SUFFIX;
            domainUriMap.remove(tempDomainKey);
        } finally {
            // The lock is released before the result is reported, so the alert callback never runs
            // under it.
            updateLock.unlock();
            final AdAlertCallback cb = adService.getAdAlertCallback();
            if (cb != null) {
                Collections.sort(optimizerResult.getAdAddresses());
                cb.reportLocationOptimizerResult(optimizerResult);
            }
        }
    }

    @Override
    protected void discoverAndOptimizeGCs(AdDomain domain, Map<String, List<AdAddress>> visitedMap) {
        // Background GC run, skipped entirely when GC search is disabled. It reads the permanent
        // DC list stored by discoverAndOptimize, so it finds nothing until a DC run has stored one
        // for the domain. With no DCs it stores an empty GC list, which getAddressesInternal then
        // returns as is.
        if (!isGCSearchEnabled) {
            return;
        }

        String domainSuffix = domain.getSuffix();
        String tempDomainKey = domainSuffix + TEMP_CACHE_SUFFIX;
        final AdLocationOptimizerResult optimizerResult = new AdLocationOptimizerResult()
                .setDiscoveryType(AdLocationOptimizerResult.DiscoveryType.BACKGROUND)
                .setDirectoryType(AdLocationOptimizerResult.DirectoryType.GC)
                .setDnsDomainName(domainSuffix);
        ReentrantLock updateLock = new ReentrantLock();
        domainUpdateLockMap.putIfAbsent(domainSuffix, updateLock);
        updateLock = domainUpdateLockMap.get(domainSuffix);

        if (updateLock.isLocked()) {
            // This thread will not automatically reattempt this optimization. The next scheduled one will handle it.
            logger.warn("Detected another thread is updating URIs for domain '" + domain.getNetbiosName()
                    + "', skipping optimization because the domain access info may have been changed");
            return;
        }
        updateLock.lock();
        try {
            List<AdAddress> allDcURIs = domainUriMap.get(domainSuffix);

            if (CollectionUtils.isEmpty(allDcURIs)) {
                // There are no DCs for this domain
                logger.warn("Unable to discover any global catalog addresses to use for domain '" + domainSuffix
                        + "'. No domain controller addresses were discovered.");
                domainGcUriMap.put(domainSuffix, Collections.emptyList());
                domainGcUriMap.remove(tempDomainKey);

            } else {
                List<AdAddress> gcLinkedList = new LinkedList<>();
                List<AdAddress> discoveredGcServers = new ArrayList<>();

                // The forest name comes from any DC that reported one; without it the DNS GC
                // lookup is skipped.
                Optional<AdAddress> adAddress = allDcURIs.stream().filter(entry -> !StringUtils.isEmpty(entry.getDnsForestName())).findAny();
                if (adAddress.isPresent()) {
                    optimizerResult.trySetDnsForestName(adAddress.get().getDnsForestName());
                }
                // GC capability comes from each DC's stored ping data; this list feeds both the
                // DC-as-GC probe and the fallback probe below.
                List<AdAddress> gcCapableDcs = allDcURIs.stream().filter(entry -> entry.isGC()).collect(Collectors.toList());

                // Order of attempts: probe GC-capable DCs when DC-as-GC discovery is on. Then, if
                // nothing was found yet and the forest is known, run a forest GC SRV lookup
                // filtered to the IPs of known DCs. Finally, with DC-as-GC discovery off and still
                // nothing, run the GC-capable DC probe as a fallback.
                if (enableDcAsGcDiscovery) {
                    // try discovering a DC capable of GC service
                    logger.debug("discoverAndOptimizeGCs, attempting to discover GC-capable DCs.");
                    discoveredGcServers = getActiveSortedServers(domain,
                                                                 AdHostNameIpPair.fromAdAddresses(gcCapableDcs),
                                                                 true,
                                                                 NO_ADDRESS_LIMIT);
                }

                if (adAddress.isPresent() && CollectionUtils.isEmpty(discoveredGcServers)) {
                    // perform site based GC lookups if no preferred domain controller responds to GC and
                    // there are no GC-capable domain controllers
                    logger.debug("discoverAndOptimizeGCs, attempting to discover GCs using DNS.");
                    // Filter discovered GCs to only include IPs we know about
                    List<String> allowedAddresses = allDcURIs.stream().map(entry -> entry.getIPAddress()).collect(Collectors.toList());
                    discoveredGcServers = getSortedServersFromDns(domain, adAddress.get().getDnsForestName(),
                            true, NO_ADDRESS_LIMIT, allowedAddresses, Level.ERROR);
                }

                if (!enableDcAsGcDiscovery && CollectionUtils.isEmpty(discoveredGcServers)) {
                    // try discovering any GC-capable DCs
                    logger.debug("discoverAndOptimizeGCs, falling back to discover GC-capable DCs.");
                    discoveredGcServers = getActiveSortedServers(domain,
                                                                 AdHostNameIpPair.fromAdAddresses(gcCapableDcs),
                                                                 true,
                                                                 NO_ADDRESS_LIMIT);
                }

                // Ensure all preferred addresses are included
                List<AdAddress> finalDiscoveredGcServers = discoveredGcServers;
                // Preferred DCs that report GC capability but are missing from the result are
                // probed and appended, so a preferred GC left out by DNS filtering or limits still
                // gets checked.
                List<AdAddress> missingPreferredGcAddresses = allDcURIs.stream().filter(
                        entry -> entry.isGC() && entry.isPreferred() && !entry.isContainedIn(finalDiscoveredGcServers)).collect
                        (Collectors.toList());
                if (!CollectionUtils.isEmpty(missingPreferredGcAddresses)) {
                    // Perform a quick check of preferred addresses
                    logger.info("discoverAndOptimizeGCs, adding preferred addresses: {}", missingPreferredGcAddresses);
                    List<AdAddress> preferredGcServers = getActiveSortedServers(domain,
                                                                                AdHostNameIpPair.fromAdAddresses(missingPreferredGcAddresses),
                                                                                true,
                                                                                NO_ADDRESS_LIMIT);
                    discoveredGcServers.addAll(preferredGcServers);
                }

                // Only active probe results are kept and reported, so unreachable GCs never reach
                // the stored list.
                for (AdAddress address : discoveredGcServers) {
                    if (address.isActive()) {
                        logger.info("Adding global catalog address for domain '" + domainSuffix
                                + "': " + address.toString());
                        gcLinkedList.add(address);
                        optimizerResult.addAdAddress(address);
                    }
                }

                Collections.sort(gcLinkedList);
                gcLinkedList = applyLdapsAddressFiltering(domain, gcLinkedList);

                // Same outage fallback as for DCs, applied to the GC map. Success sets the static
                // flag returned by isGcOptimizationEverRunSuccessfully, which no code here resets.
                if (gcLinkedList.isEmpty()) {
                    // keep old addresses to allow communication during outage
                    logger.warn("Unable to discover any global catalog addresses to use for domain '" + domainSuffix + "'");
                    List<AdAddress> existingAddressList = domainGcUriMap.get(domainSuffix);
                    if (!CollectionUtils.isEmpty(existingAddressList)) {
                        int count = existingAddressList.size();

                        // limit the addresses and set max response time to sort last
                        existingAddressList = existingAddressList.stream()
                                .limit(maxNcacheAddresses)
                                .collect(Collectors.toList());
                        existingAddressList.forEach(address -> address.setResponseTime(Long.MAX_VALUE));

                        logger.warn("Keeping {} of {} existing {} addresses with max response time for domain '{}'", maxNcacheAddresses, count, GC_SERVER_TYPE, domainSuffix);

                        domainGcUriMap.put(domainSuffix, existingAddressList);
                    }

                } else {
                    logger.info("Successfully completed global catalog discovery and optimization for domain '" +
                            domain.getNetbiosName() +
                            "', found " + gcLinkedList.size() + " address(es), preferred address is '" +
                            gcLinkedList.get(0).getURI() + "'");
                    domainGcUriMap.put(domainSuffix, gcLinkedList);
                    gcOptimizationEverRunSuccessfully = true;
                }

                // removing this since we have map with full list
                domainGcUriMap.remove(tempDomainKey);
            }
        } finally {
            updateLock.unlock();
            final AdAlertCallback cb = adService.getAdAlertCallback();
            if (cb != null) {
                Collections.sort(optimizerResult.getAdAddresses());
                cb.reportLocationOptimizerResult(optimizerResult);
            }
        }
    }

    @Override
    public void updateAddressStatus(AdDomainConnectionInfo domain, AdAddress serverAddress,
            boolean isActive, boolean isGC) {

        // Unlike background runs, this waits for the domain lock. It looks in the permanent list
        // and then the temporary one, sets the active flag on the first address equal to
        // serverAddress, and stores a re-sorted copy under the same key. The flag is set on the
        // shared AdAddress object, so holders of the old list see the new flag but not the new
        // order. A missing list is only logged.
        final String domainSuffix = domain.getSuffix();
        final Map<String, List<AdAddress>> uriMap = isGC ? domainGcUriMap : domainUriMap;
        final String serverType = isGC ? GC_SERVER_TYPE : DC_SERVER_TYPE;
        ReentrantLock updateLock = new ReentrantLock();
        domainUpdateLockMap.putIfAbsent(domainSuffix, updateLock);
        updateLock = domainUpdateLockMap.get(domainSuffix);

        logger.info("updateAddressStatus, type: " + serverType +
                ", domain: " + domainSuffix +
                ", URI: " + serverAddress.getURI() +
                ", about to obtain update lock and rearrange list");

        updateLock.lock();
        try {
            String domainKey = domainSuffix;
            List<AdAddress> addressList = uriMap.get(domainKey);

            if (addressList == null) { // check if this domain address list is in temp cache
                domainKey = domainKey + TEMP_CACHE_SUFFIX;
                addressList = uriMap.get(domainKey);
            }
            if (addressList != null) {
                List<AdAddress> newAddressList = new LinkedList<>(addressList);

                // Set the active flag of the current server
                for (AdAddress address : newAddressList) {
                    if (address.equals(serverAddress)) {
                        address.setActive(isActive);
                        break;
                    }
                }

                Collections.sort(newAddressList);
                uriMap.put(domainKey, newAddressList);

                // The Kerberos realm is refreshed from the re-sorted list; a failure is logged and
                // the new list stays stored.
                try {
                    KerberosRealmManager.getInstance().addOrUpdateKerberosRealm(newAddressList);
                } catch(Exception e) {
                    logger.error("updateAddressStatus, addOrUpdateKerberosRealm exception", e);
                }

                logger.info("updateAddressStatus, type: " + serverType +
                        ", domain: " + domainSuffix +
                        ", URI: " + serverAddress.getURI() +
                        ", completed rearrangement of URI list");

            } else {
                logger.warn("updateAddressStatus, type: " + serverType +
                        ", domain: " + domainSuffix +
                        ", URI: " + serverAddress.getURI() +
                        ", URI list for domain not found, exiting");
            }
        } finally {
            updateLock.unlock();
        }
    }

    /**
     * Returns a sorted list of directory server URIs based on the (sorted) IP
     * addresses from the given list.
     * <p/>
     *
     * @param domain the domain info
     * @param isGC true if sorted server URIs for GCs must be returned
     *             false to return sorted server DC URIs
     * @return sorted list of server URIs based on the (sorted) IPs
     */

    private List<AdAddress> getSortedDirectoryServerIPs(AdDomainConnectionInfo domain, boolean isGC, int limit) {
        // Turns the preferred entries into host/IP pairs and probes them through getSortedServers
        // with connTimeout, returning active and inactive results sorted. IPv4 literals are used
        // as is for plain LDAP but skipped for LDAPS. An entry equal to the domain suffix is
        // skipped. Any other entry is resolved by DNS, and a failed resolution drops only that
        // entry.
        List<String> ipOrHostnames = domain.getPreferredIPs();

        if (CollectionUtils.isEmpty(ipOrHostnames)) {
            return Collections.emptyList();
        }

        boolean isLdaps = ActiveDirectoryUtil.isLdaps(domain.getProtocol());
        List<AdHostNameIpPair> hnIpPairList = new ArrayList<AdHostNameIpPair>();

        InetAddressValidator validator = InetAddressValidator.getInstance();
        final AdDnsLookup dnsLookup = DnsLookupFactory.getInstance().getService(adDnsResolverServiceName);
        for (String ipOrHostname : ipOrHostnames) {
            boolean isIPv4Address = validator.isValidInet4Address(ipOrHostname);

            if (isIPv4Address) {
                if (isLdaps) {
                    logger.warn("Ignoring IP address {} in preferred DC list {} for LDAPS protocol.", ipOrHostname, ipOrHostnames);
                } else {
                    // An IP literal gets a null host name, so discoverServer takes the host name
                    // from the netlogon reply instead.
                    hnIpPairList.add(new AdHostNameIpPair(ipOrHostname, null));
                }
            } else {
                if (StringUtils.equalsIgnoreCase(ipOrHostname, domain.getSuffix())) {
                    logger.warn("Ignoring domain FQDN {} in preferred DC list {}.", ipOrHostname, ipOrHostnames);
                } else {
                    try {
                        List<String> ipAddressList = dnsLookup.lookupIPAddresses(ipOrHostname);
                        hnIpPairList.addAll(AdHostNameIpPair.fromDnsLookup(ipAddressList, ipOrHostname));

                    } catch (DnsException e) {
                        logger.error("getSortedDirectoryServerIPs, unable to resolve {} : {}", ipOrHostname, e.getMessage());
                        logger.debug("Exception details:", e);
                    }
                }
            }
        }

        return getSortedServers(domain, hnIpPairList, isGC, limit, connTimeout);
    }

    /**
     * LDAPS always uses SRV records; otherwise a global override, when set, wins over the
     * per-domain setting.
     */
    private boolean useSrvRecord(AdDomainConnectionInfo domain) {
        if (ActiveDirectoryUtil.isLdaps(domain.getProtocol())) {
            return true;
        }
        if (useSrvRecordOverride != null) {
            return Boolean.TRUE.equals(useSrvRecordOverride);
        }
        return domain.getUseSrvRecord();
    }

    /**
     * A global override, when set, wins over the per-domain site discovery setting.
     */
    private boolean enableSiteDiscovery(AdDomainConnectionInfo domain) {
        if (enableSiteDiscoveryOverride != null) {
            return Boolean.TRUE.equals(enableSiteDiscoveryOverride);
        }
        return domain.getEnableSiteDiscovery();
    }

    /**
     *
     * @param domain the domain info
     * @param domainSuffix SRV lookup name
     * @param siteName DC site name (null for global site)
     * @param isGc whether this is for a GC server lookup
     * @param allowedAddresses a list of allowed addresses or null to include all addresses in the zone
     * @param errLogLevel the log level to use for lookup failure logging
     * @return List of address objects for DC/GC URIs
     */
    private List<AdHostNameIpPair> lookupAddresses(AdDomainConnectionInfo domain, String domainSuffix,
                                                   String siteName, boolean isGc, List<String> allowedAddresses,
                                                   Level errLogLevel) {
        // Returns host/IP pairs for DCs or GCs, filtered to allowedAddresses and cut to
        // maxAddresses. With neither SRV records nor site discovery enabled, it resolves the
        // name's address records directly and ignores siteName. Otherwise it looks up SRV records
        // for the site, or site-less ones for NO_SITE, and resolves each target. A DnsException is
        // logged at errLogLevel and leaves an empty or partial list instead of being thrown.
        final AdDnsLookup dnsLookup = DnsLookupFactory.getInstance().getService(adDnsResolverServiceName);
        List<AdHostNameIpPair> hnIpPairList = Collections.<AdHostNameIpPair>emptyList();
        String serverType;
        if (isGc) {
            serverType = GC_SERVER_TYPE;
        } else {
            serverType = DC_SERVER_TYPE;
        }
        if (!useSrvRecord(domain) && !enableSiteDiscovery(domain)) {
            try {
                if (isGc) {
                    hnIpPairList = AdHostNameIpPair.fromInetAddresses(dnsLookup.lookupGcInetAddresses(domainSuffix));
                } else {
                    hnIpPairList = AdHostNameIpPair.fromInetAddresses(dnsLookup.lookupInetAddresses(domainSuffix));
                }
            } catch (DnsException e) {
                StringBuilder sb = new StringBuilder("lookupAddresses, unable to resolve ");
                sb.append(serverType)
                  .append(" A record(s) for domain=")
                  .append(domainSuffix)
                  .append(". ")
                  .append(e.getMessage());
                logger.log(errLogLevel, sb.toString());
                logger.debug("Exception details:", e);
            }
        } else {
            try {
                SortedSet<DnsSrvRecord> srvRecords;
                if (isGc) {
                    srvRecords = dnsLookup.lookupGcServers(domainSuffix, siteName);
                } else {
                    srvRecords = dnsLookup.lookupDomainControllers(domainSuffix, siteName);
                }
                List<AdHostNameIpPair> srvHnIpPairList = new ArrayList<AdHostNameIpPair>();
                // Each SRV target is resolved on its own, so one unresolvable host leaves the
                // others in the list; targets are visited in the SortedSet's order.
                srvRecords.forEach(r -> {
                    try {
                        List<String> ipAddressList = dnsLookup.lookupIPAddresses(r.getAddress());
                        srvHnIpPairList.addAll(AdHostNameIpPair.fromDnsLookup(ipAddressList, r.getAddress()));

                    } catch (DnsException e1) {
                        StringBuilder sb1 = new StringBuilder("lookupAddresses, unable to resolve ");
                        sb1.append(serverType)
                                .append(" A record for hostname=")
                                .append(r.getAddress())
                                .append(". ")
                                .append(e1.getMessage());
                        logger.log(errLogLevel, sb1.toString());
                        logger.debug("Exception details:", e1);
                    }

                });
                hnIpPairList = srvHnIpPairList;

            } catch (DnsException e) {
                StringBuilder sb = new StringBuilder("lookupAddresses, unable to resolve ");
                sb.append(serverType)
                        .append(" SRV record(s) for domain=")
                        .append(domainSuffix)
                        .append(", site=")
                        .append(siteName)
                        .append(". ")
                        .append(e.getMessage());
                logger.log(errLogLevel, sb.toString());
                logger.debug("Exception details:", e);
            }
        }

        // Filtering runs before limiting, so maxAddresses counts only allowed addresses.
        List<AdHostNameIpPair> filteredHnIpPairList = filterURIs(hnIpPairList, allowedAddresses);
        return limitAddressList(filteredHnIpPairList);
    }

    /**
     * Returns a sorted list of directory server URIs by querying the DNS server.
     *
     * @param dnsDomainOrForestName the dns domain or forest name to use for discovery
     * @param isGC true if sorted server URIs for GCs must be returned
     *             false to return sorted server URIs for DCs
     * @param limit the maximum number of valid directory servers to retrieve
     * @param allowedAddresses a list of allowed addresses or null to include all addresses in the zone
     * @param errLogLevel the log level to use for lookup failure logging
     * @return sorted list of server URIs
     */
    private List<AdAddress> getSortedServersFromDns(AdDomainConnectionInfo domain,
                                                    String dnsDomainOrForestName,
                                                    boolean isGC,
                                                    int limit,
                                                    List<String> allowedAddresses,
                                                    Level errLogLevel) {
        // Returns active servers only. With site discovery, it tries the cached closest site,
        // re-derives the closest and next closest sites from one probed DC when needed, then falls
        // back to the next closest site and finally the site-less records. With SRV records only,
        // it tries the preferred site and then site-less records. Otherwise it does one site-less
        // lookup.
        String domainSuffix = domain.getSuffix();
        List<AdHostNameIpPair> hnIpPairList = Collections.<AdHostNameIpPair>emptyList();
        List<AdAddress> discovered = Collections.<AdAddress>emptyList();
        String serverType;
        if (isGC) {
            serverType = GC_SERVER_TYPE;
        } else {
            serverType = DC_SERVER_TYPE;
        }

        if (enableSiteDiscovery(domain)) {
            boolean rediscoveredSiteNames = false;
            // The site cache is keyed by domain suffix even when the lookup name is a forest name,
            // so a GC lookup reuses the site learned for the domain's DCs.
            String closestSite = domainToSiteNameMap.get(domainSuffix);
            String nextClosestSite = null;
            if (StringUtils.isEmpty(closestSite)) {
                // Perform full DNS look up the first time for domain
                logger.info("Cached site not found for domain={}", domainSuffix);
            } else {
                logger.debug("Found cached site={}, for domain={}", closestSite, domainSuffix);
                // Try DNS look up in cached site
                hnIpPairList = lookupAddresses(domain,
                                               dnsDomainOrForestName,
                                               closestSite,
                                               isGC,
                                               allowedAddresses,
                                               errLogLevel);

                discovered = getActiveSortedServers(domain, hnIpPairList, isGC, limit);
                if (CollectionUtils.isEmpty(discovered)) {
                    logger.warn("Cached site={}, for domain={}, has no available servers", closestSite, domainSuffix);
                } else {
                    // The first sorted active server decides whether the cached site still holds.
                    // It holds when that server is flagged closest and sits in the site, when its
                    // client site equals the site, or when it reports no client site and sits in
                    // the site. For example, cached East with a first server not flagged closest
                    // and reporting client site West moves to West without the global lookup.
                    AdAddress firstServer = discovered.iterator().next();
                    // Check if cached site is still closest
                    if (firstServer.isClosest() && closestSite.equals(firstServer.getDcSiteName())) {
                        logger.debug("Cached site={}, is still closest to DC site for domain={}. AdAddress={}",
                                closestSite, domainSuffix, firstServer);
                        return discovered;
                    } else if (closestSite.equals(firstServer.getClientSiteName()) ||
                            (StringUtils.isBlank(firstServer.getClientSiteName()) &&
                            closestSite.equals(firstServer.getDcSiteName()))) {
                        logger.debug("Cached site={}, is still closest to client site for domain={}. AdAddress={}",
                                closestSite, domainSuffix, firstServer);
                        return discovered;
                    } else {
                        logger.info("Cached site={}, is no longer closest for domain={}. Re-discovery is required. AdAddress={}",
                                closestSite, domainSuffix, firstServer);
                        // Rediscover sites from the first server's response
                        if (!firstServer.isClosest() && !StringUtils.isBlank(firstServer.getClientSiteName())) {
                            closestSite = firstServer.getClientSiteName();
                        } else {
                            closestSite = firstServer.getDcSiteName();
                        }
                        nextClosestSite = firstServer.getNextClosestSiteName();
                        logger.info("Site rediscovery complete. Closest site={}, next closest site={}, for domain={}",
                                closestSite, nextClosestSite, domainSuffix);
                        rediscoveredSiteNames = true;

                        // Remove the old site
                        domainToSiteNameMap.remove(domainSuffix);
                    }
                }
            }

            // The site-learning lookup is a site-less DC lookup by domain suffix, also for GC
            // calls, since sites come from a DC's netlogon reply. One reachable DC is enough:
            // fastConnTimeout is tried first, then connTimeout.
            if (!rediscoveredSiteNames) {
                // Perform global look up the first time (or failed site lookup) and cache closest and next closest site
                hnIpPairList = lookupAddresses(domain,
                                               domainSuffix,
                                               NO_SITE,
                                               false,
                                               allowedAddresses,
                                               errLogLevel);

                // Quick check to find a single reachable server
                List<AdAddress> tempDcs = getActiveSortedServers(domain, hnIpPairList, false, 1, fastConnTimeout);
                if (CollectionUtils.isEmpty(tempDcs)) {
                    // Try again with full connTimeout value if fastConnTimeout failed
                    tempDcs = getActiveSortedServers(domain, hnIpPairList, false, 1, connTimeout);
                }

                // Get the client site or server preferred client site from sorted list of addresses
                if (CollectionUtils.isEmpty(tempDcs)) {
                    logger.error("Unable to reach any {} servers for domain={}.", serverType, domainSuffix);
                    // With no reachable DC in the site-less lookup, the method returns empty
                    // without trying any site or forest lookup.
                    return Collections.emptyList();
                } else {
                    // Extract closest site and next closest site.
                    AdAddress firstServer = tempDcs.iterator().next();
                    // When the server is not flagged closest and reports a client site, that
                    // client site is used; otherwise the server's own DC site is used.
                    if (!firstServer.isClosest() && !StringUtils.isBlank(firstServer.getClientSiteName())) {
                        closestSite = firstServer.getClientSiteName();
                    } else {
                        closestSite = firstServer.getDcSiteName();
                    }
                    nextClosestSite = firstServer.getNextClosestSiteName();
                    logger.info("Site rediscovery complete. Closest site={}, next closest site={}, for domain={}",
                            closestSite, nextClosestSite, domainSuffix);
                }
            }

            // The site is cached only after a lookup in it returned an active server, so a site
            // with no reachable servers is not cached here.
            discovered = Collections.emptyList();
            if (!StringUtils.isEmpty(closestSite)) {
                hnIpPairList = lookupAddresses(domain,
                                               dnsDomainOrForestName,
                                               closestSite,
                                               isGC,
                                               allowedAddresses,
                                               errLogLevel);
                discovered = getActiveSortedServers(domain, hnIpPairList, isGC, limit);
                if (CollectionUtils.isEmpty(discovered)) {
                    // Try next closest if new server in same site fails
                    logger.warn("Unable to reach any {} servers for domain={} in site={}, falling back to next closest site={}.",
                                serverType, domainSuffix, closestSite, nextClosestSite);
                } else {
                    AdAddress address = discovered.iterator().next();
                    logger.info("Caching closest site={}, for domain={}. AdAddress={}", closestSite, domainSuffix, address);
                    domainToSiteNameMap.put(domainSuffix, closestSite);
                }
            }

            // The next closest site is used only when the closest site gave nothing and a next
            // closest name was reported.
            if (CollectionUtils.isEmpty(discovered) && !StringUtils.isEmpty(nextClosestSite)) {
                hnIpPairList = lookupAddresses(domain,
                                               dnsDomainOrForestName,
                                               nextClosestSite,
                                               isGC,
                                               allowedAddresses,
                                               errLogLevel);
                discovered = getActiveSortedServers(domain, hnIpPairList, isGC, limit);
            }

            // The final site-less lookup uses the domain or forest name passed in, unlike the
            // site-learning lookup above, which always uses the domain suffix.
            if (CollectionUtils.isEmpty(discovered)) {
                // Global DNS look up should work in this case
                logger.warn("Unable to reach any {} servers for domain={} in closest sites, falling back to global SRV lookup.",
                            serverType, domainSuffix);
                hnIpPairList = lookupAddresses(domain,
                                               dnsDomainOrForestName,
                                               NO_SITE,
                                               isGC,
                                               allowedAddresses,
                                               errLogLevel);
                discovered = getActiveSortedServers(domain, hnIpPairList, isGC, limit);
            }

        } else if (useSrvRecord(domain)) {
            // With SRV records but no site discovery, the configured preferred site is tried
            // first; the site-less fallback runs only when a preferred site is set and gave
            // nothing.
            hnIpPairList = lookupAddresses(domain,
                                           dnsDomainOrForestName,
                                           domain.getPreferredSiteName(),
                                           isGC,
                                           allowedAddresses,
                                           errLogLevel);
            discovered = getActiveSortedServers(domain, hnIpPairList, isGC, limit);
            if (CollectionUtils.isEmpty(discovered) && !StringUtils.isEmpty(domain.getPreferredSiteName())) {
                // Global DNS look up should work in this case
                logger.warn("Unable to reach any {} servers for domain={} in site={}, falling back to global SRV lookup.",
                            serverType, domainSuffix, domain.getPreferredSiteName());
                hnIpPairList = lookupAddresses(domain,
                                               dnsDomainOrForestName,
                                               NO_SITE,
                                               isGC,
                                               allowedAddresses,
                                               errLogLevel);
                discovered = getActiveSortedServers(domain, hnIpPairList, isGC, limit);
            }
        } else {
            hnIpPairList = lookupAddresses(domain,
                                           dnsDomainOrForestName,
                                           NO_SITE,
                                           isGC,
                                           allowedAddresses,
                                           errLogLevel);
            discovered = getActiveSortedServers(domain, hnIpPairList, isGC, limit);
        }

        return discovered;
    }

    /**
     * Sets the host name, then checks that it resolves if validateDnsHostname is set. An empty
     * name, an empty resolution or a DnsException propagates to discoverServer, which logs it and
     * leaves the address inactive.
     */
    private void processDnsHostName(AdAddress address, String dnsHostName) throws Exception {
        if (StringUtils.isEmpty(dnsHostName)) {
            throw new Exception("DnsHostName is empty for " + address.getURI());

        } else {
            address.setDnsHostName(dnsHostName);
            if (validateDnsHostname) {
                final AdDnsLookup dnsLookup = DnsLookupFactory.getInstance().getService(adDnsResolverServiceName);
                List<String> ipAddressList = dnsLookup.lookupIPAddresses(dnsHostName);
                if (CollectionUtils.isEmpty(ipAddressList)) {
                    throw new Exception("Failed to resolve dnsHostName for " + address.getURI());
                }
            }
        }
    }

    /**
     * Absolute difference, so a server 3500 ms ahead or 3500 ms behind both give 3500.
     */
    private long calculateClockSkew(Date adServerDate) {
        return Math.abs(adServerDate.getTime() - System.currentTimeMillis());
    }

    /**
     * A maxClockSkew of -1 turns both checks off. Otherwise a missing server time fails, and a
     * skew of, for example, 3500 ms against a limit of 3000 ms fails. The skew is stored before
     * the check, so a failing address still records it.
     */
    private void processClockSkew(AdAddress address, Date adServerDate) throws Exception {
        if (adServerDate != null) {
            address.setClockSkew(calculateClockSkew(adServerDate));
            if (maxClockSkew != -1 && address.getClockSkew() > maxClockSkew) {
                throw new Exception("Clock skew is too large for " + address.getURI());
            }
        } else {
            if (maxClockSkew != -1) {
                throw new Exception("Failed to get currentTime for " + address.getURI());
            }
        }
    }

    /**
     * Probes one host/IP pair. A TCP port check gives the response time, then an anonymous LDAP
     * ping (a base-scope rootDSE search filtered on the domain and NtVer) returns naming contexts,
     * server time and the netlogon reply. Every failure is caught and logged, and an address is
     * always returned; it is active only when the reply had opcode 23 or 24 and all later checks
     * passed.
     */
    private AdAddress discoverServer(final AdDomainConnectionInfo domain,
                                     final AdHostNameIpPair hnIpPair,
                                     final boolean isGC,
                                     int portCheckTimeoutMs) {
        boolean connectSuccess = false;

        String domainSuffix = domain.getSuffix();

        List<String> preferred = domain.getPreferredIPs();
        boolean isLdaps = ActiveDirectoryUtil.isLdaps(domain.getProtocol());

        int port;
        String serverType;
        if (isGC) {
            port = domain.getGcPort();
            serverType = GC_SERVER_TYPE;
        } else {
            port = domain.getDcPort();
            serverType = DC_SERVER_TYPE;
        }

        AdAddress address = new AdAddress();
        address.setDnsDomainName(domainSuffix);
        address.setDnsHostName(hnIpPair.getHostName());
        address.setIPAddress(hnIpPair.getIpAddress());
        address.setProtocol(domain.getProtocol());
        address.setPort(Integer.toString(port));
        // Preferred is decided by the pair matching a configured preferred entry. DsFlags starts
        // at 0, so a failed ping leaves 0, which processResult and the new-config suffix check
        // treat as no ping response.
        address.setPreferred(hnIpPair.isContainedIn(preferred));
        address.setDsFlags(0);

        String uri = address.getURI();

        long startTime = System.currentTimeMillis();

        try {
            // The response time covers only the port check, measured before any LDAP work, and
            // stays unset when the port is closed.
            if (AdNetUtils.isPortListening(hnIpPair.getIpAddress(), Integer.valueOf(port), portCheckTimeoutMs)) {
                long endTime = System.currentTimeMillis();
                long responseTime = endTime - startTime;
                address.setResponseTime(responseTime);
                address.setLastUpdated(endTime);

                DirContext ldapCtx = null;
                NamingEnumeration<SearchResult> searchEnum = null;

                String[] attrIDs = {
                        "netlogon",
                        "configurationNamingContext",
                        "defaultNamingContext",
                        "rootDomainNamingContext",
                        "currentTime"
                };
                SearchControls searchControls = new SearchControls();
                searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
                searchControls.setReturningAttributes(attrIDs);
                int ntVerFlags = 0x16; // NtVer flags sent with the LDAP ping

                StringBuffer ldapPingfilter = new StringBuffer("(&(DnsDomain=");
                ldapPingfilter.append(domainSuffix);
                ldapPingfilter.append(")(NtVer=");
                ldapPingfilter.append(ActiveDirectoryUtil.escapeBytesForSearchFilter(ntVerFlags));
                ldapPingfilter.append("))");

                try (AdCertContext certCtx = AdCertContext.getDiscoveryContext(hnIpPair, port)) {
                    // LDAPS gets ldapsHandshakeRetryCount extra attempts, so a count of 2 allows
                    // 3; plain LDAP gets one. An attempt is retried only when the certificate path
                    // is missing or has an empty chain. If every attempt hits that, the loop ends
                    // without a search and the address stays inactive.
                    int maxAttempts = Math.max(1, isLdaps ? ldapsHandshakeRetryCount + 1 : 1);
                    for (int attempt = 1; attempt <= maxAttempts; ++attempt) {
                        ldapCtx = AdContextSource.getAnonymousLdapContext(uri);
                        if (ldapCtx != null) {
                            final AdCertificatePath certPath = certCtx.getCertPath();
                            if (isLdaps && (certPath == null || CollectionUtils.isEmpty(certPath.getChain()))) {
                                // LDAPS session resumption detected retry is required for session id certificate path
                                logger.debug("Session resumption detected. Attempt {} of {}.",
                                             attempt, maxAttempts);
                                ActiveDirectoryUtil.closeContext(ldapCtx);
                                ldapCtx = null;
                                continue;
                            }
                            address.setCertPath(certPath);

                            searchEnum = ldapCtx.search("", ldapPingfilter.toString(), searchControls);
                            if (searchEnum.hasMoreElements()) {
                                final Attributes attribs = searchEnum.next().getAttributes();

                                final byte[] netlogonResponse = (byte[]) ActiveDirectoryUtil.getAttribute(attribs, "netlogon");
                                final String configNc = (String) ActiveDirectoryUtil.getAttribute(attribs, "configurationNamingContext");
                                final String defaultNc = (String) ActiveDirectoryUtil.getAttribute(attribs, "defaultNamingContext");
                                final String rootDomainNc = (String) ActiveDirectoryUtil.getAttribute(attribs, "rootDomainNamingContext");
                                final Date adServerDate = ActiveDirectoryUtil.getDateAttrInUTC(attribs, "currentTime");

                                // All three naming contexts are required; a missing one throws and
                                // leaves the address inactive even though its port answered.
                                if (StringUtils.isEmpty(configNc)) {
                                    throw new Exception("failed to get configurationNamingContext");
                                }
                                if (StringUtils.isEmpty(defaultNc)) {
                                    throw new Exception("failed to get defaultNamingContext");
                                }
                                if (StringUtils.isEmpty(rootDomainNc)) {
                                    throw new Exception("failed to get rootDomainNamingContext");
                                }

                                address.setConfigurationNamingContext(configNc);
                                address.setDefaultNamingContext(defaultNc);

                                // The root context map is written before the netlogon reply is
                                // checked, so any server returning all naming contexts updates it.
                                domainSuffixToRootContextMap.put(domainSuffix, rootDomainNc);

                                NetlogonResponseParser parser = new NetlogonResponseParser(ntVerFlags, netlogonResponse);

                                NetlogonResponse response = parser.parse();

                                logger.debug("Retrieved netlogon response for {} {} in domain {} : {}", serverType, uri, domainSuffix, response);

                                // Only opcodes 23 and 24 fill in the address; any other opcode
                                // leaves DsFlags 0 and the address inactive. The pair's own host
                                // name wins over the reply's. A host name or clock check that
                                // throws here leaves DsFlags set but the address inactive.
                                if (response.getOpcode() == 23 || response.getOpcode() == 24) {
                                    address.setDsFlags(response.getFlags());
                                    address.setDnsForestName(response.getDnsForestName());
                                    address.setNetbiosDomainName(response.getNetbiosDomainName());
                                    address.setDcSiteName(response.getDcSiteName());
                                    address.setClientSiteName(response.getClientSiteName());
                                    address.setNextClosestSiteName(response.getNextClosestSiteName());
                                    processDnsHostName(address, hnIpPair.getHostName() != null ?
                                            hnIpPair.getHostName() : response.getDnsHostName());
                                    processClockSkew(address, adServerDate);

                                    connectSuccess = true;
                                }
                                // Opcode 24 keeps the address active but gives it a Long.MAX_VALUE
                                // response time, which processResult excludes from the limit
                                // count.
                                if (response.getOpcode() == 24) {
                                    // Netlogon is paused
                                    logger.info("Netlogon is paused for {} {} in domain {}, marking as slowest responder.", serverType, uri, domainSuffix);
                                    address.setResponseTime(Long.MAX_VALUE);
                                }
                            } else {
                                logger.debug("No search result for address: {}", address.getURI());
                            }
                            // The loop ends after the first attempt that got a context and passed
                            // the certificate check; a null context also ends it without a retry.
                            break;
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Unable to perform LDAP ping for {} {} in domain {}: {}", serverType, uri, domainSuffix, e.getMessage());
                    logger.debug("Exception details:", e);
                } finally {
                    ActiveDirectoryUtil.closeNamingEnumeration(searchEnum);
                    ActiveDirectoryUtil.closeContext(ldapCtx);
                }

            } else {
                logger.info("Unable to reach {} {} in domain {}", serverType, uri, domainSuffix);
            }
        } catch (Exception e) {
            logger.warn("Unable to reach {} {} in domain {}: {}", serverType, uri, domainSuffix, e.getMessage());
            logger.debug("Exception details:", e);
        }

        address.setActive(connectSuccess);
        return address;
    }

    /**
     * Adds every non-null result, active or not, but counts it toward limit only when it is
     * active, its response time is not Long.MAX_VALUE, and, for DCs, its DsFlags is non-zero.
     * Returns true once a positive limit is reached; for example, limit 3 returns true on the
     * third counted address. A limit of 0 or below never stops early.
     */
    private boolean processResult(List<AdAddress> addresses,
                                  AtomicInteger activeCount,
                                  AdAddress address,
                                  boolean isGC,
                                  int limit) {
        if (address != null) {
            addresses.add(address);

            if (address.isActive() && address.getResponseTime() != Long.MAX_VALUE &&
                    (isGC || (address.getDsFlags() != 0))) {
                // an address returning Long.MAX_VALUE must be ignored

                // netlogon is paused or ping failed if DsFlags == 0
                // we must ignore these addresses
                int count = activeCount.incrementAndGet();
                if ((limit > 0) && (count >= limit)) {
                    // we reached the desired number of valid directory servers
                    logger.trace("Reached limit of {} servers", limit);
                    return true;
                }
            }
        }
        return false;
    }

    private List<AdAddress> getActiveSortedServers(AdDomainConnectionInfo domain,
                                                   List<AdHostNameIpPair> hnIpPairList,
                                                   boolean isGC,
                                                   int limit) {
        return getActiveSortedServers(domain, hnIpPairList, isGC, limit, connTimeout);
    }

    private List<AdAddress> getActiveSortedServers(AdDomainConnectionInfo domain, List<AdHostNameIpPair> hnIpPairList,
            boolean isGC, int limit, int portCheckTimeoutMs) {
        // Inactive addresses are dropped after sorting, so the result keeps the sorted order.
        List<AdAddress> addresses = getSortedServers(domain, hnIpPairList, isGC, limit, portCheckTimeoutMs);
        return addresses.stream().filter(entry -> entry.isActive()).collect(Collectors.toList());
    }

    /**
     * Probes all pairs in parallel and reads results through an ExecutorCompletionService in
     * completion order, then sorts them. It stops reading once limit counted addresses are in;
     * probes still running are left to finish, but their results are not read. Polling lasts at
     * most twice the effective connect timeout, and results arriving later are dropped.
     */
    private List<AdAddress> getSortedServers(AdDomainConnectionInfo domain, List<AdHostNameIpPair> hnIpPairList,
                                             boolean isGC, int limit, int portCheckTimeoutMs) {
        if (CollectionUtils.isEmpty(hnIpPairList)) {
            logger.info("getSortedServers, no addresses to optimise.");
            return Collections.emptyList();
        }

        final AtomicInteger activeCount = new AtomicInteger();
        int callerRunCount = 0;
        int completedCount = 0;
        int effectiveConnTimeout = getEffectiveConnectionTimeout(ActiveDirectoryUtil.isLdaps(domain.getProtocol()));
        long startTime = System.currentTimeMillis();
        boolean atLimit = false;
        String callerThreadName = Thread.currentThread().getName();

        List<AdAddress> addresses = new ArrayList<>();
        ExecutorCompletionService<AdAddress> ecs = new ExecutorCompletionService<>(discoveryThreadPoolExecutor);
        // The retry count is refreshed on the caller thread before any probe starts, so
        // discoverServer reads the current setting.
        ldapsHandshakeRetryCount = gpc.getValue("ad.ldaps.handshake.retry.count",
                GlobalPropertyConstants.DEFAULT_AD_LDAPS_HANDSHAKE_RETRY_COUNT_VALUE);

        for (AdHostNameIpPair hnIpPair : hnIpPairList) {
            try {
                // Pool threads are renamed to show the caller. originalThreadPoolThreadName holds
                // each pool thread's name from its first task, so repeated renames start from the
                // pool name instead of growing.
                ecs.submit(() -> {
                    String threadName = originalThreadPoolThreadName.get();
                    Thread.currentThread().setName(callerThreadName + "-async-" + threadName);
                    return discoverServer(domain, hnIpPair, isGC, portCheckTimeoutMs);
                });

            } catch (RejectedExecutionException e) {
                // If all threads are busy, discoverServer() will execute in this thread
                callerRunCount++;
                completedCount++;

                AdAddress address = discoverServer(domain, hnIpPair, isGC, portCheckTimeoutMs);
                atLimit = processResult(addresses, activeCount, address, isGC, limit);
                if (atLimit) {
                    break;
                }
            }
        }

        if (callerRunCount > 0) {
            discoveryCallerRunCount.addAndGet(callerRunCount);
        }

        if (!atLimit) {
            long asyncStartTime = System.currentTimeMillis();
            // Start checking for completions at 10% intervals
            long pollTimeoutMs = Math.max(10, effectiveConnTimeout / 10);

            // For example, an effective timeout of 2000 ms polls every 200 ms for up to 4000 ms;
            // the 10 ms floor applies to timeouts under 100 ms.
            try {
                do {
                    Future<AdAddress> future = ecs.poll(pollTimeoutMs, TimeUnit.MILLISECONDS);
                    if (future != null) {
                        try {
                            completedCount++;
                            // The future is already done when poll returns it, so a zero wait is
                            // enough. A failed probe is counted as completed, logged, and adds no
                            // address.
                            AdAddress address = future.get(0L, TimeUnit.MILLISECONDS);
                            atLimit = processResult(addresses, activeCount, address, isGC, limit);
                            if (atLimit) {
                                break;
                            }
                        } catch (ExecutionException e) {
                            logger.warn("getSortedServers, caught ExecutionException for domain={}: {}",
                                    domain.getSuffix(), e.getMessage());
                            logger.debug("Exception details:", e);
                        } catch (CancellationException e) {
                            logger.warn("getSortedServers, caught CancellationException for domain={}: {}",
                                    domain.getSuffix(), e.getMessage());
                            logger.debug("Exception details:", e);
                        } catch (TimeoutException e) {
                            // This should not occur at this stage, ignore
                        }
                    }
                } while (completedCount < hnIpPairList.size() &&
                         System.currentTimeMillis() - asyncStartTime < effectiveConnTimeout * 2);

            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the addresses collected so far are returned
                // sorted.
                Thread.currentThread().interrupt();
                logger.warn("getSortedServers, caught InterruptedException.");
            }
        }

        long execTime = System.currentTimeMillis() - startTime;
        Level logLevel = limit > 0 ? Level.INFO : Level.DEBUG;
        logger.log(logLevel, "getSortedServers, domain={}, isGC={}, requested={}, limit={}, active={}, inline={}, completed={} took {} ms",
                domain.getSuffix(), isGC, hnIpPairList.size(), limit, activeCount, callerRunCount, completedCount, execTime);
        Collections.sort(addresses);
        return addresses;
    }

    /**
     * Limits the address list to the configured maximum number of addresses.
     *
     * @param hnIpPairList the addresses to limit
     * @return the limited list of addresses
     */
    private List<AdHostNameIpPair> limitAddressList(List<AdHostNameIpPair> hnIpPairList) {
        // process only if specified
        if (maxAddresses != 0 && hnIpPairList.size() > maxAddresses) {
            if (logger.isDebugEnabled()) {
                logger.debug("limitAddressList, reduced address records from " + hnIpPairList.size() + " to " + maxAddresses);
            }
            // Keeps the first maxAddresses pairs as a subList view of the input; for example, 12
            // pairs with a maximum of 5 keep the first 5. A maximum of 0 skips this step.
            hnIpPairList = hnIpPairList.subList(0, maxAddresses);
        }

        return hnIpPairList;
    }

    /**
     * If specified, filter the discovered URIs so that only the allowed
     * addresses are left in the list.
     */
    private List<AdHostNameIpPair> filterURIs(List<AdHostNameIpPair> hnIpPairList, List<String> allowedAddresses) {
        // With no allowed list, every pair is kept. Otherwise pairs are keyed by IP, keeping the
        // first pair for a duplicate IP, and only allowed IPs remain; the result is built from the
        // map's values rather than the input order.
        if (CollectionUtils.isEmpty(hnIpPairList)) {
            return Collections.emptyList();
        }
        if (CollectionUtils.isEmpty(allowedAddresses)) {
            // allow all hosts
            return hnIpPairList;
        }

        Map<String, AdHostNameIpPair> map = hnIpPairList.stream().collect(
                Collectors.toMap(AdHostNameIpPair::getIpAddress, Function.identity(), (o1, o2) -> o1));
        map.keySet().retainAll(allowedAddresses);

        List<AdHostNameIpPair> filteredAddresses = new ArrayList<AdHostNameIpPair>(map.values());
        if (logger.isDebugEnabled() && (hnIpPairList.size() != filteredAddresses.size())) {
            logger.debug("filterURIs, filtered {} to {} addresses: {}", hnIpPairList.size(), filteredAddresses.size(),
                    filteredAddresses.stream().map(a -> a.getIpAddress()).collect(Collectors.joining(",")));
        }
        return filteredAddresses;
    }

    @Override
    public boolean isGcOptimizationEverRunSuccessfully() {
        return gcOptimizationEverRunSuccessfully;
    }

    @Override
    public Integer getEffectiveConnectionTimeout(boolean isLdaps) {
        // LDAPS adds the CRL connect timeout; for example, 2000 plus 3000 gives 5000 ms.
        // getSortedServers uses this sum for its poll interval and its wait bound.
        if (!isLdaps) {
            return connTimeout;
        }
        return connTimeout + crlConnectTimeout;
    }

    @Override
    public Integer getAuthenticatedConnectionTimeout() {
        return authenticatedConnTimeout;
    }

    @Override
    public Integer getConnectionDeadlineTimeoutSecs() {
        return connDeadlineTimeoutSecs;
    }

    @Override
    protected void optimizeServiceAccounts(AdDomain domain) {
        optimizeDomainAccounts(domain, AccountType.SVC);
    }

    /**
     * Returns list of DB service accounts sorted in the following manner:
     * </br> 1. Active + primary account (excluding unknown/erroneous accounts)
     * </br> 2. Active (excluding unknown/erroneous accounts)
     * </br> 3. Unknown and erroneous accounts
     *
     * @param domain the domain
     * @return list of all known domain accounts
     */
    @Override
    public List<AdDomainAccount> getServiceAccounts(AdDomain domain) {
        return getServiceAccounts(domain, false);
    }

    @Override
    public List<AdDomainAccount> getServiceAccounts(AdDomain domain, final boolean shuffleInactiveAccounts) {
        return getDomainAccounts(domain, AccountType.SVC, shuffleInactiveAccounts);
    }

    /**
     * Returns all service account statuses in domain object.
     *
     * @param domain the domain
     * @return list of all known domain service account statuses
     * @throws InvalidADDomainConfigException
     */
    @Override
    public List<AdDomainAccountStatus> getServiceAccountStatuses(AdDomain domain) throws InvalidADDomainConfigException {
        return getDomainAccountStatuses(domain, AccountType.SVC);
    }

    /**
     * Marks account status in memory.
     *
     * @param domain the domain
     * @param svcAcct the service account to update
     * @param isActive true if the account is known to be active
     * @param e error if the account is not active
     */
    @Override
    public void updateServiceAccountStatus(AdDomain domain, AdDomainAccount svcAcct, boolean isActive, Exception e) {
        updateDomainAccountStatus(domain, AccountType.SVC, svcAcct, isActive, e);
    }

    @Override
    protected void optimizeDomainJoinAccounts(AdDomain domain) {
        optimizeDomainAccounts(domain, AccountType.JOIN);
    }

    @Override
    public List<AdDomainAccount> getDomainJoinAccounts(AdDomain domain) {
        return getDomainJoinAccounts(domain, false);
    }

    @Override
    public List<AdDomainAccount> getDomainJoinAccounts(AdDomain domain, final boolean shuffleInactiveAccounts) {
        return getDomainAccounts(domain, AccountType.JOIN, shuffleInactiveAccounts);
    }

    @Override
    public List<AdDomainAccountStatus> getDomainJoinAccountStatuses(AdDomain domain) throws InvalidADDomainConfigException {
        return getDomainAccountStatuses(domain, AccountType.JOIN);
    }

    @Override
    public void updateDomainJoinAccountStatus(AdDomain domain, AdDomainAccount domainJoinAcct, boolean isActive) {
        updateDomainAccountStatus(domain, AccountType.JOIN, domainJoinAcct, isActive, null);
    }

    @Override
    public void updateDomainJoinAccountStatus(AdDomain domain, AdDomainAccount domainJoinAcct, boolean isActive, Exception e) {
        updateDomainAccountStatus(domain, AccountType.JOIN, domainJoinAcct, isActive, e);
    }

    @Override
    public void updateDomainJoinAccountStatus(String domainSuffix, AdDomainAccountStatus domainJoinAcct,
            boolean isActive, Exception e) {
        updateDomainAccountStatus(domainSuffix, AccountType.JOIN, domainJoinAcct, isActive, e);
    }

    @Override
    protected void optimizeDomainEnrollAccounts(AdDomain domain) {
        optimizeDomainAccounts(domain, AccountType.ENROLL);
    }

    @Override
    public List<AdDomainAccount> getDomainEnrollmentAccounts(AdDomain domain) {
        return getDomainEnrollmentAccounts(domain, false);
    }

    @Override
    public List<AdDomainAccount> getDomainEnrollmentAccounts(AdDomain domain, boolean shuffleInactiveAccounts) {
        return getDomainAccounts(domain, AccountType.ENROLL, shuffleInactiveAccounts);
    }

    @Override
    public List<AdDomainAccountStatus> getDomainEnrollmentAccountStatuses(AdDomain domain) throws InvalidADDomainConfigException {
        return getDomainAccountStatuses(domain, AccountType.ENROLL);
    }

    @Override
    public void updateDomainEnrollmentAccountStatus(AdDomain domain, AdDomainAccount enrollmentAcct, boolean isActive, Exception e) {
        updateDomainAccountStatus(domain, AccountType.ENROLL, enrollmentAcct, isActive, e);
    }

    @Override
    public void updateDomainEnrollmentAccountStatus(String domainSuffix, AdDomainAccountStatus enrollmentAcct,
            boolean isActive, Exception e) {
        updateDomainAccountStatus(domainSuffix, AccountType.ENROLL, enrollmentAcct, isActive, e);
    }

    @Override
    protected AdGetOrgUnitResponse optimizeDomainOrgUnits(AdDomain domain) {
        // A cached result that supports delta sync is checked with a one-result query from its
        // highest USN. A full sync follows when changes are found, when the delta query fails, or
        // when the jittered forced interval has passed since the last completion. Changes and
        // errors still wait for the minimum full sync interval, and the cached result is returned
        // meanwhile. If the full fetch fails, the returned value may be null while the map keeps
        // its old entry.
        AdAccessManager adam = adService.getAccessManager();
        String domainSuffix = domain.getSuffix();
        AdGetOrgUnitResponse response = domainOrgUnitMap.get(domainSuffix);

        try {
            if (response != null && response.supportsDeltaSync()) {
                boolean dsChangesDetected = false;
                boolean dsError = false;
                boolean fsForced = false;
                try {
                    // Check if any changes are detected from the given USN
                    AdGetOrgUnitResponse deltaResp = adam.getOrganizationUnits(domain,
                            new AdGetOrgUnitRequest()
                                    .setConnectionUri(response.getConnectionUri())
                                    .setHighestUsn(response.getHighestUsn())
                                    .setAccountPrincipal(response.getAccountPrincipal())
                                    .setMaxResults(1));
                    // Any result from the highest cached USN onward counts as a change; the count
                    // itself is not needed, so one result is enough.
                    if (deltaResp.getNumResults() > 0) {
                        dsChangesDetected = true;

                    } else {
                        // Check if full sync is forced
                        int forceFullSyncIntervalMins = gpc.getValue("ad.orgUnit.force.full.sync.interval.mins",
                                GlobalPropertyConstants.DEFAULT_OU_FORCE_FULL_SYNC_INTERVAL_MINS_VALUE);
                        forceFullSyncIntervalMins =
                                ActiveDirectoryUtil.applyJitter(forceFullSyncIntervalMins, OU_SYNC_JITTER_FACTOR);
                        // For example, a forced interval of 60 minutes and a result completed at
                        // minute 0 forces a full sync on the first run after minute 60, moved by
                        // the jitter.
                        if (System.currentTimeMillis() > response.getCompletedTimeMs() + TimeUnit.MINUTES.toMillis(forceFullSyncIntervalMins)) {
                            fsForced = true;
                        }
                    }

                } catch(Exception e) {
                    logger.info("OrgUnit delta sync failed for domain {}. Message: {}", domainSuffix, e.getMessage());
                    logger.debug("Exception details:", e);
                    dsError = true;
                }

                if (dsChangesDetected || dsError || fsForced) {
                    // Check if minimum full sync interval is reached
                    if (!fsForced) {
                        int minFullSyncIntervalMins = gpc.getValue("ad.orgUnit.min.full.sync.interval.mins",
                                GlobalPropertyConstants.DEFAULT_OU_MIN_FULL_SYNC_INTERVAL_MINS_VALUE);
                        // For example, a minimum interval of 15 minutes and a change found 5
                        // minutes after the last full sync returns the cached result; a later run
                        // picks up the change.
                        if (System.currentTimeMillis() < response.getCompletedTimeMs() + TimeUnit.MINUTES.toMillis(minFullSyncIntervalMins)) {
                            return response;
                        }
                    }

                    // Sync conditions are satisfied. Trigger a full sync.
                    logger.info("Triggering full OrgUnit sync. dsChangesDetected={}, dsError={}, fsForced={}",
                            dsChangesDetected, dsError, fsForced);
                    response = null;
                }
            }

            // Results without delta-sync support are always fetched in full, capped by the max OU
            // and max search result settings.
            if (response == null || !response.supportsDeltaSync()) {
                int maxOrgUnits = gpc.getValue("ad.orgUnit.max.ou.results",
                        GlobalPropertyConstants.DEFAULT_OU_MAX_OU_RESULTS_VALUE);
                int maxSearchResults = gpc.getValue("ad.orgUnit.max.search.results",
                        GlobalPropertyConstants.DEFAULT_OU_MAX_SEARCH_RESULTS_VALUE);
                response = adam.getOrganizationUnits(domain,
                        new AdGetOrgUnitRequest().setMaxOrgUnits(maxOrgUnits).setMaxResults(maxSearchResults));
                domainOrgUnitMap.put(domainSuffix, response);
            }

        } catch(Exception e) {
            logger.error("Unable to optimize OrgUnits for domain {}. Message: {}", domainSuffix, e.getMessage());
            logger.debug("Exception details:", e);
        }

        return response;
    }

    @Override
    public AdGetOrgUnitResponse getDomainOrgUnits(AdDomain domain) {
        return domainOrgUnitMap.get(domain.getSuffix());
    }

    /**
     * Any type other than JOIN or ENROLL, SVC included, maps to the service account map.
     */
    private Map<String, Map<String, AdDomainAccountStatus>> getAccountMapForType(AccountType accountType) {
        if (AccountType.JOIN.equals(accountType)) {
            return domainJoinAccountMap;

        } else if (AccountType.ENROLL.equals(accountType)) {
            return domainEnrollAccountMap;

        } else {
            return domainSvcAccountMap;
        }
    }

    /**
     * Same type mapping as getAccountMapForType: anything not JOIN or ENROLL gets the service
     * accounts.
     */
    private List<AdDomainAccount> getDbAccountsForType(AdDomain domain, AccountType accountType) {
        if (AccountType.JOIN.equals(accountType)) {
            return domain.getJoinAccounts();

        } else if (AccountType.ENROLL.equals(accountType)) {
            return domain.getEnrollAccounts();

        } else {
            return domain.getServiceAccounts();
        }
    }

    /**
     * Default error code used when a failure carries no InvalidADDomainConfigException; non-JOIN,
     * non-ENROLL types get the service account code.
     */
    private InvalidADDomainConfigException.ErrorCode getDefaultErrorCodeForType(AccountType accountType) {
        if (AccountType.JOIN.equals(accountType)) {
            return InvalidADDomainConfigException.ErrorCode.INVALID_SYSPREP_USER_CREDENTIAL;

        } else if (AccountType.ENROLL.equals(accountType)) {
            return InvalidADDomainConfigException.ErrorCode.INVALID_ENROLL_ACCOUNT;

        } else {
            return InvalidADDomainConfigException.ErrorCode.INVALID_SERVICE_ACCOUNT;
        }
    }

    /**
     * Updates the status (isActive) flag for the given account.
     * @param accountType the type of account used for logging
     * @param account the account to update
     * @param isActive true represents an active account else inactive
     * @param e exception if account was inactive
     * @return true if the active status of the account changed
     */
    private boolean updateAccountStatus(AccountType accountType, AdDomainAccountStatus account, boolean isActive, Exception e) {
        // An active result clears the error fields and renews the TTL. For a failure with a
        // connectivity cause, the status is left as it was. Otherwise the error code comes from an
        // InvalidADDomainConfigException cause or the type default, and the sub-component from the
        // first LoginException, NativeKrb5Exception or LDAPException cause, checked in that order.
        // Returns true only when the active flag flips.
        boolean updated = false;
        InvalidADDomainConfigException adEx;

        if (isActive) {
            updated = isActive != account.isActive();
            account.setActive(true);
            account.setErrorCode(InvalidADDomainConfigException.ErrorCode.NONE);
            account.setSubComponent(SubComponent.NONE);
            account.setSubComponentErrorCode(0);
            account.updateValidUntil(accountStatusTtlSecs);

            return updated;
        }

        // Examine exception to determine status and reason
        Exception ce = ExceptionUtils.findConnectivityException(e);
        // On a connectivity failure, false is returned and the prior flag, codes and TTL are all
        // kept.
        if (ce != null) {
            // Don't change status for connectivity exceptions
            logger.info("Not updating status for account {} in domain {} due to connectivity error: {}",
                    account.getLoginName(), account.getNetbiosName(), ce.getMessage());

            return updated;
        }

        adEx = (InvalidADDomainConfigException) ExceptionUtils.findCause(e, InvalidADDomainConfigException.class);
        InvalidADDomainConfigException.ErrorCode errorCode = adEx != null ?
                adEx.getErrorCode() : getDefaultErrorCodeForType(accountType);
        account.setErrorCode(errorCode);

        LoginException le = (LoginException) ExceptionUtils.findCause(e, LoginException.class);
        // When none of the three causes is found, the previous sub-component and its code are left
        // as they were.
        if (le != null) {
            KrbCodifiedLoginException kcle = new KrbCodifiedLoginException(le);
            account.setSubComponent(SubComponent.KRB5_JAVA);
            account.setSubComponentErrorCode(kcle.getErrorCode());

        } else {
            NativeKrb5Exception nativeKrb5Ex = (NativeKrb5Exception) ExceptionUtils.findCause(e, NativeKrb5Exception.class);
            if (nativeKrb5Ex != null) {
                account.setSubComponent(SubComponent.KRB5_NATIVE);
                account.setSubComponentErrorCode(nativeKrb5Ex.getErrCode());

            } else {
                LDAPException ldapEx = (LDAPException) ExceptionUtils.findCause(e, LDAPException.class);
                if (ldapEx != null) {
                    account.setSubComponent(SubComponent.UBID_LDAP);
                    account.setSubComponentErrorCode(ldapEx.getResultCode().intValue());
                }
            }
        }

        updated = isActive != account.isActive();
        account.setActive(false);
        account.updateValidUntil(accountStatusTtlSecs);

        return updated;
    }

    /**
     * Validates each account of the given type for the given domain to determine
     * if it is active, and stores the resulting account statuses. Requires at least
     * one active cached domain controller address.
     *
     * @param domain the domain
     */
    private void optimizeDomainAccounts(AdDomain domain, AccountType accountType) {
        // Validates each configured account of the type and replaces the domain's status map with
        // the results, then drops the temporary map. It needs at least one active DC; active
        // addresses are cloned under the domain lock so the validation loop runs without holding
        // it. Existing status objects are reused, so a connectivity failure keeps an account's
        // previous state.
        List<AdDomainAccount> accts = getDbAccountsForType(domain, accountType);
        Map<String, Map<String, AdDomainAccountStatus>> domainAccountMap = getAccountMapForType(accountType);

        if (CollectionUtils.isEmpty(accts)) {
            logger.debug("No {} accounts to optimize for domain={}", accountType, domain.getNetbiosName());
            return;
        }

        String domainSuffix = domain.getSuffix();
        String tempDomainKey = domainSuffix + TEMP_CACHE_SUFFIX;
        ReentrantLock updateLock = new ReentrantLock();
        domainUpdateLockMap.putIfAbsent(domainSuffix, updateLock);
        updateLock = domainUpdateLockMap.get(domainSuffix);

        List<AdAddress> addresses = new ArrayList<AdAddress>();

        // Clone the active addresses
        updateLock.lock();
        try {
            // The permanent DC list is preferred; the temporary one is used before the first
            // background run. Only active entries are cloned.
            List<AdAddress> cachedAddresses = domainUriMap.get(domainSuffix);
            if (CollectionUtils.isEmpty(cachedAddresses)) {
                cachedAddresses = domainUriMap.get(tempDomainKey);
            }

            if (CollectionUtils.isNotEmpty(cachedAddresses)) {
                for (AdAddress cachedAddress : cachedAddresses) {
                    if (cachedAddress.isActive()) {
                        addresses.add(cachedAddress.clone());
                    }
                }
            }
        } finally {
            updateLock.unlock();
        }

        if (CollectionUtils.isEmpty(addresses)) {
            logger.warn("Unable to perform {} account optimization for domain: {}. No {} servers are available.",
                    accountType, domain.getNetbiosName(), DC_SERVER_TYPE);
            return;
        }

        Map<String, AdDomainAccountStatus> adDomainAccts = new ConcurrentHashMap<String, AdDomainAccountStatus>();
        // Previous statuses come from the permanent map, or from the temporary one before the
        // first optimization, so statuses recorded before optimization carry over.
        Map<String, AdDomainAccountStatus> previousAdDomainAccts = domainAccountMap.get(domainSuffix);

        if (previousAdDomainAccts == null) {
            previousAdDomainAccts = domainAccountMap.get(tempDomainKey);
        }

        AdDomainAccount primaryAccount = AdDomainAccount.findPrimaryAccount(accts);
        // The first active address is only passed to the account failure alert.
        AdAddress address = addresses.get(0);

        for (AdDomainAccount acct : accts) {
            AdDomainAccountStatus newDomainAcct = null;

            if (previousAdDomainAccts != null) {
                newDomainAcct = previousAdDomainAccts.get(acct.getKey());
            }
            if (newDomainAcct == null) {
                newDomainAcct = new AdDomainAccountStatus(accountStatusTtlSecs);
            }

            // Identity fields and the primary flag are refreshed from the configured account on
            // every run, including for reused statuses.
            newDomainAcct.setNetbiosName(acct.getNetbiosName())
                    .setLoginName(acct.getLoginName())
                    .setImageOrgUnit(acct.getImageOrgUnit())
                    .setPrimary(acct.equals(primaryAccount));

            try {
                AdAccessManager adam = adService.getAccessManager();
                AdUser adUser;
                if (AccountType.JOIN.equals(accountType)) {
                    adUser = adam.validateDomainJoinAccountV2(domain, acct);

                } else if (AccountType.ENROLL.equals(accountType)) {
                    adUser = adam.validateDomainEnrollmentAccountV2(domain, acct);

                } else {
                    adUser = adam.validateServiceAccountV2(domain, acct);
                }
                newDomainAcct.setAdUser(adUser);
                // Success stores the AD user and marks the status active. A failure alerts only
                // when the status ends inactive, so a connectivity error on a previously active
                // account raises no alert.
                updateAccountStatus(accountType, newDomainAcct, true, null);

            } catch (Exception e) {
                logger.debug("Unable to validate {} account {} for domain {} : {}",
                        accountType, acct.getLoginName(), domainSuffix, e.getMessage(), e);
                updateAccountStatus(accountType, newDomainAcct, false, e);

                if (!newDomainAcct.isActive()) {
                    // Report the account failure
                    final AdAlertCallback cb = adService.getAdAlertCallback();
                    if (cb != null) {
                        cb.alertAccountFailure(domain, address, accountType, newDomainAcct, e);
                    }
                }

            } finally {
                logger.info("Adding {} account in optimized list for domain {} : {}", accountType, domainSuffix, newDomainAcct);
                // The finally block stores the status even when validation throws, so every
                // configured account has an entry in the new map.
                adDomainAccts.put(newDomainAcct.getKey(), newDomainAcct);
            }
        }

        logger.info("Successfully completed {} account optimization for domain: {}", accountType, domain.getNetbiosName());
        domainAccountMap.put(domainSuffix, adDomainAccts);

        // The DB account credentials are updated so we can remove the temp credential set
        domainAccountMap.remove(tempDomainKey);
    }

    /**
     * Returns list of DB accounts sorted in the following manner:
     * </br> 1. Active + primary account (excluding unknown/erroneous accounts)
     * </br> 2. Active (excluding unknown/erroneous accounts)
     * </br> 3. Unknown and erroneous accounts
     *
     * @param domain the domain
     * @return list of all known domain accounts
     */
    public List<AdDomainAccount> getDomainAccounts(AdDomain domain, AccountType accountType,
                                                    final boolean shuffleInactiveAccounts) {
        // Orders the configured accounts by their cached status: the active primary first, other
        // active accounts in input order, then stale (unknown), failed (error) and unmatched
        // (unknown) accounts, with that tail optionally shuffled. Status strings and error fields
        // are written onto the configured account objects. An empty cached map returns the
        // configured list unchanged.
        List<AdDomainAccount> dbAccts = getDbAccountsForType(domain, accountType);
        Map<String, Map<String, AdDomainAccountStatus>> domainAccountMap = getAccountMapForType(accountType);
        String domainSuffix = domain.getSuffix();
        String tempDomainKey = domainSuffix + TEMP_CACHE_SUFFIX;

        Map<String, AdDomainAccountStatus> optimizedAccts = domainAccountMap.get(domainSuffix);

        if (optimizedAccts == null) {
            optimizedAccts = domainAccountMap.get(tempDomainKey);
        }

        if (optimizedAccts != null) {
            // If optimized list is empty, probably domain is not configured with service accounts
            if (optimizedAccts.size() == 0) {
                return dbAccts;
            }

            LinkedList<AdDomainAccount> activeAccts = new LinkedList<AdDomainAccount>();
            LinkedList<AdDomainAccount> inactiveAccts = new LinkedList<AdDomainAccount>();

            for (AdDomainAccount dbAcct : dbAccts) {
                // Statuses are matched by the key computed from the configured account.
                AdDomainAccountStatus adDomainAcct = optimizedAccts.get(AdDomainAccountStatus.getKey(dbAcct));

                if (adDomainAcct != null) {
                    dbAcct.setErrorCode(adDomainAcct.getErrorCode());
                    dbAcct.setSubComponent(adDomainAcct.getSubComponent());
                    dbAcct.setSubComponentErrorCode(adDomainAcct.getSubComponentErrorCode());

                    // Staleness is checked before the active flag, so an expired status is marked
                    // unknown and placed with the inactive accounts even if it was active.
                    if (adDomainAcct.isStale()) {
                        dbAcct.setStatus("unknown");
                        inactiveAccts.addLast(dbAcct);

                    } else if (!adDomainAcct.isActive()) {
                        dbAcct.setStatus("error");
                        inactiveAccts.addLast(dbAcct);

                    } else if (adDomainAcct.isPrimary()) {
                        dbAcct.setStatus("active");
                        // addFirst puts the primary ahead of any active accounts already added,
                        // whatever its position in the configured list.
                        activeAccts.addFirst(dbAcct);

                    } else {
                        dbAcct.setStatus("active");
                        activeAccts.addLast(dbAcct);
                    }

                } else {
                    dbAcct.setStatus("unknown");
                    inactiveAccts.addLast(dbAcct);
                }
            }
            // Only the inactive tail is shuffled; the order of active accounts is kept.
            if (shuffleInactiveAccounts) {
                Collections.shuffle(inactiveAccts);
            }
            activeAccts.addAll(inactiveAccts);

            return activeAccts;
        }

        // We haven't completed service account optimization for the first time yet,
        // therefore, return an unmodified list (all accounts must be considered active)
        logger.info("The optimized list of {} accounts for domain {} is not yet available, will use an unoptimized list.",
                accountType, domainSuffix);
        // Before the first optimization, every configured account is recorded as active in a
        // temporary map, and the configured list is returned unchanged.
        Map<String, AdDomainAccountStatus> adDomainAccts = new ConcurrentHashMap<String, AdDomainAccountStatus>();

        AdDomainAccount primaryAccount = AdDomainAccount.findPrimaryAccount(dbAccts);

        for (AdDomainAccount dbAcct : dbAccts) {
            AdDomainAccountStatus newAdAcct = new AdDomainAccountStatus(accountStatusTtlSecs)
                    .setNetbiosName(dbAcct.getNetbiosName())
                    .setLoginName(dbAcct.getLoginName())
                    .setImageOrgUnit(dbAcct.getImageOrgUnit())
                    .setActive(true)
                    .setPrimary(dbAcct.equals(primaryAccount));

            logger.info("Adding {} account for domain {} : {}", accountType, domainSuffix, newAdAcct);
            adDomainAccts.put(newAdAcct.getKey(), newAdAcct);
        }

        domainAccountMap.put(tempDomainKey, adDomainAccts);

        return dbAccts;
    }

    /**
     * Returns all known account statuses, performing a foreground optimization
     * when they don't match the configured accounts.
     *
     * @return list of all known domain account statuses
     */
    public List<AdDomainAccountStatus> getDomainAccountStatuses(AdDomain domain, AccountType accountType)
            throws InvalidADDomainConfigException {
        // Returns cached statuses, sorted, when their keys match the configured accounts exactly;
        // with no accounts and no statuses both sets are empty and an empty list is returned.
        // Otherwise it runs a foreground optimization. Only the permanent map is compared, so
        // temporary statuses always lead to optimization. For example, adding an account to the
        // config changes the key set and triggers it.
        String domainSuffix = domain.getSuffix();
        List<AdDomainAccount> dbAccts = getDbAccountsForType(domain, accountType);
        Set<String> dbAcctKeys = Collections.<String>emptySet();
        if (CollectionUtils.isNotEmpty(dbAccts)) {
            dbAcctKeys = dbAccts.stream().map(acct -> acct.getKey()).collect(Collectors.toSet());
        }
        Map<String, Map<String, AdDomainAccountStatus>> domainAccountMap = getAccountMapForType(accountType);
        Map<String, AdDomainAccountStatus> optimizedAccts = domainAccountMap.get(domainSuffix);
        Set<String> optimizedAcctKeys = Collections.<String>emptySet();
        if (MapUtils.isNotEmpty(optimizedAccts)) {
            optimizedAcctKeys = optimizedAccts.keySet();
        }

        if (dbAcctKeys.equals(optimizedAcctKeys)) {
            if (optimizedAccts == null) {
                return Collections.<AdDomainAccountStatus>emptyList();
            }
            return optimizedAccts.values().stream()
                                  .sorted(AdDomainAccountStatus.COMPARATOR)
                                  .collect(Collectors.toList());
        }

        // Perform the optimization
        logger.info("Performing foreground optimization of {} accounts for domain {}.", accountType, domainSuffix);
        // Called for its effect of building a DC list that optimizeDomainAccounts can read; it can
        // throw InvalidADDomainConfigException when no DC is reachable.
        getAddressesInternal(domain, false, false);
        optimizeDomainAccounts(domain, accountType);

        optimizedAccts = domainAccountMap.get(domainSuffix);
        if (MapUtils.isNotEmpty(optimizedAccts)) {
            return optimizedAccts.values().stream()
                                  .sorted(AdDomainAccountStatus.COMPARATOR)
                                  .collect(Collectors.toList());
        }

        return Collections.<AdDomainAccountStatus>emptyList();
    }

    /**
     * Updates the active flag for the given account.
     * @param domain the domain
     * @param accountType the account being updated
     * @param domainAcct the account to update
     * @param isActive true if active else false
     * @param e the cause if the account is not active
     */
    public void updateDomainAccountStatus(AdDomain domain, AccountType accountType, AdDomainAccount domainAcct,
            boolean isActive, Exception e) {
        // Looks up the permanent map, then the temporary one. A known account is updated in place.
        // An unknown one is added as non-primary, and the map is then stored under the plain
        // suffix, which also places a temporary map there. With no map at all, a new temporary map
        // holding only this account is created. Any exception is logged and swallowed.
        Map<String, Map<String, AdDomainAccountStatus>> domainAccountMap = getAccountMapForType(accountType);

        try {
            String domainSuffix = domain.getSuffix();
            String tempDomainKey = domainSuffix + TEMP_CACHE_SUFFIX;
            Map<String, AdDomainAccountStatus> optimizedAccts = domainAccountMap.get(domainSuffix);

            if (optimizedAccts == null) {
                optimizedAccts = domainAccountMap.get(tempDomainKey);
            }

            if (optimizedAccts != null) {
                AdDomainAccountStatus adAcct = optimizedAccts.get(AdDomainAccountStatus.getKey(domainAcct));

                if (adAcct != null) {
                    if (updateAccountStatus(accountType, adAcct, isActive, e)) {
                        logger.info("updateDomainAccountStatus, updated {} account status for domain {}: {}",
                                accountType, domainSuffix, adAcct);
                    }

                } else {
                    logger.info("updateDomainAccountStatus, adding {} account {} for domain '{}'",
                            accountType, domainAcct.getLoginName(), domainSuffix);
                    AdDomainAccountStatus newAdAcct = new AdDomainAccountStatus(accountStatusTtlSecs)
                            .setNetbiosName(domainAcct.getNetbiosName())
                            .setLoginName(domainAcct.getLoginName())
                            .setImageOrgUnit(domainAcct.getImageOrgUnit())
                            .setPrimary(false);
                    updateAccountStatus(accountType, newAdAcct, isActive, e);
                    // When optimizedAccts came from the temporary key, this put stores the same
                    // map object under the plain suffix as well.
                    optimizedAccts.put(newAdAcct.getKey(), newAdAcct);
                    domainAccountMap.put(domainSuffix, optimizedAccts);
                }

            } else {
                logger.info("updateDomainAccountStatus, The optimized list of {} accounts for domain {} is not yet available, will use an unoptimized list.",
                        accountType, domainSuffix);
                AdDomainAccountStatus newAdAcct = new AdDomainAccountStatus(accountStatusTtlSecs)
                        .setNetbiosName(domainAcct.getNetbiosName())
                        .setLoginName(domainAcct.getLoginName())
                        .setImageOrgUnit(domainAcct.getImageOrgUnit())
                        .setPrimary(false);
                updateAccountStatus(accountType, newAdAcct, isActive, e);

                logger.info("updateDomainAccountStatus, adding {} account (unoptimized) for domain  {} : {}",
                        accountType, domainSuffix, newAdAcct);
                Map<String, AdDomainAccountStatus> adDomainAccts = new ConcurrentHashMap<String, AdDomainAccountStatus>();
                adDomainAccts.put(newAdAcct.getKey(), newAdAcct);
                domainAccountMap.put(tempDomainKey, adDomainAccts);
            }

        } catch (Exception ex) {
            logger.error("updateDomainAccountStatus, failed to update {} account {} status for domain {}",
                    accountType, domainAcct.getLoginName(), domain.getNetbiosName());
        }
    }

    /**
     * Unlike the AdDomain overload, this only updates an account already in the permanent or
     * temporary map; unknown accounts and missing maps are left alone.
     */
    private void updateDomainAccountStatus(String domainSuffix, AccountType accountType, AdDomainAccountStatus domainAcct,
            boolean isActive, Exception e) {
        Map<String, Map<String, AdDomainAccountStatus>> domainAccountMap = getAccountMapForType(accountType);
        Map<String, AdDomainAccountStatus> optimizedAccts = domainAccountMap.get(domainSuffix);

        if (optimizedAccts == null) {
            String tempDomainKey = domainSuffix + TEMP_CACHE_SUFFIX;
            optimizedAccts = domainAccountMap.get(tempDomainKey);
        }

        if (optimizedAccts != null) {
            AdDomainAccountStatus adAcct = optimizedAccts.get(domainAcct.getKey());
            if (adAcct != null) {
                if (updateAccountStatus(accountType, adAcct, isActive, e)) {
                    logger.info("updateDomainAccountStatus, updated {} account status for domain {}: {}",
                            accountType, domainSuffix, adAcct);
                }
            }
        }
    }

    @Override
    public void reschedule() {
        doReschedule();
    }
}
