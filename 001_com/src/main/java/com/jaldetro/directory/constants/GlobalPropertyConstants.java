package com.jaldetro.directory.constants;

/**
 * standard location for global property keys and their default values
 */
public class GlobalPropertyConstants {

    public static final String DISABLE_GSSAPI_KEY = "fabric.ad.disable.gssapi";
    public static final Boolean DEFAULT_DISABLE_GSSAPI_VALUE = false;

    /**
     * This key string is identical to DISABLE_GC_SEARCH_KEY further down, so both constants read
     * the same property and one setting drives both. Both defaults are false.
     */
    public static final String DISABLE_GC_OPTIMIZATION_KEY = "fabric.ad.disable.gc.search";
    public static final Boolean DEFAULT_DISABLE_GC_OPTIMIZATION_VALUE = false;

    public static final String MAX_OPTIMIZED_ADDRESSES_KEY = "fabric.ad.optimizer.max.addresses";
    public static final Integer DEFAULT_MAX_OPTIMIZED_ADDRESSES_VALUE = 160;
    
    public static final String MAX_OPTIMIZED_TEMP_ADDRESSES_KEY = "fabric.ad.optimizer.max.temp.addresses";
    public static final Integer DEFAULT_MAX_OPTIMIZED_TEMP_ADDRESSES_VALUE = 2;

    /**
     * Unlike the other optimizer keys, this one has no fabric. prefix. The key prefixes vary
     * across this class, so always use the constant instead of composing key names.
     */
    public static final String MAX_OPTIMIZED_NCACHE_ADDRESSES_KEY = "ad.optimizer.max.ncache.addresses";
    /**
     * Zero by default, while the other optimizer address limits are 160 and 2.
     */
    public static final Integer DEFAULT_MAX_OPTIMIZED_NCACHE_ADDRESSES_VALUE = 0;

    public static final String OPTIMIZER_FAST_PORT_CHECK_TIMEOUT_MILLIS_KEY = "fabric.ad.optimizer.fast.timeout";
    /**
     * The fast check gets 100 ms, against 3500 ms for the normal port check below, a factor of 35.
     */
    public static final Integer DEFAULT_OPTIMIZER_FAST_PORT_CHECK_TIMEOUT_MILLIS_VALUE = 100;

    public static final String OPTIMIZER_PORT_CHECK_TIMEOUT_MILLIS_KEY = "fabric.ad.optimizer.timeout";
    public static final Integer DEFAULT_OPTIMIZER_PORT_CHECK_TIMEOUT_MILLIS_VALUE = 3500;
    
    public static final String OPTIMIZER_AUTHENTICATED_CONNECTION_TIMEOUT_MILLIS_KEY = "fabric.ad.authenticated.connection.timeout";
    /**
     * 10000 ms, roughly three times the 3500 ms port-check timeout.
     */
    public static final Integer DEFAULT_OPTIMIZER_AUTHENTICATED_CONNECTION_TIMEOUT_MILLIS_VALUE = 10000;
    
    public static final String OPTIMIZER_PERIOD_SECS_KEY = "fabric.ad.optimizer.period";
    /**
     * 600 seconds. The neighbouring timeouts are in milliseconds, so check the suffix on each key
     * name before mixing values.
     */
    public static final Long DEFAULT_OPTIMIZER_PERIOD_SECS_VALUE = 600L; // 10 minutes
    
    public static final String OPTIMIZER_THREAD_POOL_SIZE_KEY = "fabric.ad.optimizer.threadPoolSize";
    /**
     * Pool of 50 threads with a work queue of 100 below, so the queue holds twice the pool size.
     */
    public static final Integer DEFAULT_OPTIMIZER_THREAD_POOL_SIZE_VALUE = 50;
    
    /**
     * No property key goes with this value; it is tied to OPTIMIZER_THREAD_POOL_SIZE_KEY by name
     * only. The default pool size of 50 sits above it.
     */
    public static final Integer MIN_OPTIMIZER_THREAD_POOL_SIZE_VALUE = 30;
    
    public static final String OPTIMIZER_WORK_QUEUE_SIZE_KEY = "fabric.ad.optimizer.workQueueSize";
    public static final Integer DEFAULT_OPTIMIZER_WORK_QUEUE_SIZE_VALUE = 100;
    
    public static final String OPTIMIZER_MAX_CLOCK_SKEW_MILLIS_KEY = "fabric.ad.optimizer.maxClockSkew";
    /**
     * The L suffixes keep this as long arithmetic: 4 * 60 * 1000 = 240000 milliseconds.
     */
    public static final Long DEFAULT_OPTIMIZER_MAX_CLOCK_SKEW_MILLIS_VALUE = 4L * 60L * 1000L; // 4 minutes
    
    public static final String OPTIMIZER_VALIDATE_DNS_HOST_NAME_KEY = "fabric.ad.optimizer.validateDnsHostName";
    public static final Boolean DEFAULT_OPTIMIZER_VALIDATE_DNS_HOST_NAME_VALUE = true;    
    
    public static final String OPTIMIZER_ACCOUNT_STATUS_DELTA_TTL_SECS_KEY = "fabric.ad.optimizer.account.status.delta.ttl.secs";
    /**
     * This one is in seconds, not milliseconds: 4 * 60 = 240. It is the same four minutes as the
     * clock skew limit above, in a different unit.
     */
    public static final Long DEFAULT_OPTIMIZER_ACCOUNT_STATUS_DELTA_TTL_SECS_VALUE = 4L * 60L; // 4 minutes 
    
    public static final String BYPASS_JOIN_VALIDATION_KEY = "ad.join.bypass.validation";
    public static final Boolean DEFAULT_BYPASS_JOIN_VALIDATION_VALUE = false;
    
    // Controls whether elements should attempt to use user principal names of the form
    // username@domainname or just canonical names sAMAccountName for representing user/group/computer names 
    // in accounts managed by them.
    public static final String USE_USER_PRINCIPAL_NAMES_KEY = "fabric.ad.use.userPrincipalNames";
    public static final Boolean DEFAULT_USE_USER_PRINCIPAL_NAMES_VALUE = true;
    
    /**
     * Same key string as DISABLE_GC_OPTIMIZATION_KEY. Editing either string turns one setting into
     * two separate ones.
     */
    public static final String DISABLE_GC_SEARCH_KEY = "fabric.ad.disable.gc.search";
    public static final Boolean DEFAULT_DISABLE_GC_SEARCH_VALUE = false;
    
    //Wait time in between user cache refresh (in millis)
    public static final String USER_CACHE_REFRESH_INTERVAL_KEY = "user.cache.refreshInterval";
    /**
     * Integer math: 15 * 60 * 1000 = 900000 milliseconds, well inside int range. The key name
     * itself carries no unit.
     */
    public static final Integer DEFAULT_USER_CACHE_REFRESH_INTERVAL_VALUE = 15 * 60 * 1000;
    
    //Wait time in between domain maps refresh (in millis)
    public static final String DOMAIN_MAPS_REFRESH_INTERVAL_KEY = "ad.domain.maps.refreshInterval";
    /**
     * Also 900000 milliseconds, the same interval as the user cache refresh.
     */
    public static final Integer DEFAULT_DOMAIN_MAPS_REFRESH_INTERVAL_VALUE = 15 * 60 * 1000;
    
    //Max size for the lookup cache
    public static final String LOOKUP_CACHE_SIZE_KEY = "fabric.ad.lookup.cache.max.size";
    public static final Integer DEFAULT_LOOKUP_CACHE_SIZE_VALUE = 300;

    // Enable ldap referral following feature
    public static final String ENABLE_FOLLOW_REFERRALS_KEY = "fabric.ad.follow.referrals";
    public static final Boolean DEFAULT_ENABLE_FOLLOW_REFERRALS_VALUE = false;

    public static final String USE_LDAP_PASSWORD_CHANGE_KEY = "fabric.ad.use.ldap.pwd.change";
    public static final Boolean DEFAULT_USE_LDAP_PASSWORD_CHANGE_VALUE = true;

    public static final String BYPASS_BIND_VALIDATION_KEY = "ad.bind.bypass.validation";
    public static final Boolean DEFAULT_BYPASS_BIND_VALIDATION_VALUE = false;

    public static final String VALIDATE_JOIN_PRIVILEGES_KEY = "fabric.ad.validateSysPrepUserPrivs";
    public static final Boolean DEFAULT_VALIDATE_JOIN_PRIVILEGES_VALUE = true;

    public static final String VALIDATE_JOIN_ACCOUNT_WITH_MIN_PRIVILEGES_KEY = "fabric.ad.validateAgainstMinJoinPermissions";
    /**
     * Pairs with VALIDATE_JOIN_ACCOUNT_WITH_MIN_PRIVILEGES_KEY. Unlike its neighbours, the name
     * has no _VALUE suffix.
     */
    public static final Boolean DEFAULT_VALIDATE_JOIN_ACCOUNT_WITH_MIN_PRIVILEGES = true;

    public static final String VALIDATE_JOIN_ACCOUNT_OU_KEY = "ad.join.validate.orgUnit";
    public static final Boolean DEFAULT_VALIDATE_JOIN_ACCOUNT_OU_VALUE = false;

    public static final String VALIDATE_JOIN_ACCOUNT_OU_CC_PRIVILEGES_KEY = "ad.join.validate.orgUnit.cc.privs";
    public static final Boolean DEFAULT_VALIDATE_JOIN_ACCOUNT_OU_CC_PRIVILEGES_VALUE = false;

    public static final String OU_MAX_OU_RESULTS_KEY = "ad.orgUnit.max.ou.results";
    /**
     * The OU result cap (20000) is separate from the overall search result cap below (250000).
     */
    public static final Integer DEFAULT_OU_MAX_OU_RESULTS_VALUE = 20000;

    public static final String OU_MAX_SEARCH_RESULTS_KEY = "ad.orgUnit.max.search.results";
    public static final Integer DEFAULT_OU_MAX_SEARCH_RESULTS_VALUE = 250000;

    // Specifies the amount of time to "throttle" the processing of search results pages, in an attempt to minimize the risk of
    // maxing the connection "get timeout" for highly saturated connection pools.
    public static final String OU_SEARCH_RESULTS_PAGE_THROTTLE_MILLIS_KEY = "ad.orgUnit.search.results.page.throttle.millis";
    public static final Integer DEFAULT_OU_SEARCH_RESULTS_PAGE_THROTTLE_MILLIS_VALUE = 20;

    public static final String OU_SYNC_ENABLED_KEY = "ad.orgUnit.sync.enabled";
    public static final Boolean DEFAULT_OU_SYNC_ENABLED_VALUE = false;

    // Specifies the minimum amount of time that must pass between full syncs, even if the USN-based cookie suggests that
    // there have been changes recently. This interval does not apply to the first sync, which must always be a full sync
    // (as there is no cookie to base a partial sync on).
    public static final String OU_MIN_FULL_SYNC_INTERVAL_MINS_KEY = "ad.orgUnit.min.full.sync.interval.mins";
    /**
     * Together with the forced interval below: a full sync is not repeated within 30 minutes, and
     * is forced after 360 minutes (6 hours), twelve times the minimum.
     */
    public static final Integer DEFAULT_OU_MIN_FULL_SYNC_INTERVAL_MINS_VALUE = 30;

    // Specifies the amount of time that must pass between full syncs, even if the USN-based cookie suggest that there have
    // been NO changes in the tree. This period will force a full sync reasonably often, without requiring that a very large
    // number of computer records be compared each time a sync is attempted.
    public static final String OU_FORCE_FULL_SYNC_INTERVAL_MINS_KEY = "ad.orgUnit.force.full.sync.interval.mins";
    /**
     * 360 minutes = 6 hours.
     */
    public static final Integer DEFAULT_OU_FORCE_FULL_SYNC_INTERVAL_MINS_VALUE = 360;

    public static final String BYPASS_ENROLL_VALIDATION_KEY = "ad.enrollment.bypass.validation";
    public static final Boolean DEFAULT_BYPASS_ENROLL_VALIDATION_VALUE = false;

    public static final String VALIDATE_ENROLL_PRIVILEGES_KEY = "ad.enrollment.validate.privs";
    public static final Boolean DEFAULT_VALIDATE_ENROLL_PRIVILEGES_VALUE = true;
    
    public static final String BYPASS_GROUP_VALIDATION_KEY = "ad.groups.bypass.validation";
    public static final Boolean DEFAULT_BYPASS_GROUP_VALIDATION_VALUE = false;
    
    // Flag to indicate the number of threads to make for the pool
    public static final String USER_THREAD_POOL_SIZE_KEY = "user.cache.threadPoolSize";
    public static final Integer DEFAULT_USER_THREAD_POOL_SIZE_VALUE = 5;

    // number of group fetchers to get memberships along with ldap query, optional
    public static final String USER_NUM_GROUP_FETCHERS_KEY = "user.cache.numGroupFetchers";
    public static final Integer DEFAULT_USER_NUM_GROUP_FETCHERS_VALUE = 3;
    
    // Flag to indicate the max time in milliseconds threads have to run
    public static final String USER_CACHE_THREAD_TIMEOUT_KEY = "user.cache.threadTimeout";
    /**
     * This is the default for USER_CACHE_THREAD_TIMEOUT_KEY even though the names differ. 15 * 60
     * * 1000 = 900000 milliseconds.
     */
    public static final Integer DEFAULT_MAX_THREAD_RUNNING_TIME_VALUE = 15 * 60 * 1000; // 15 minutes

    // Flag to indicate that the thread timeout check should be bypassed
    public static final String USER_CACHE_THREAD_TIMEOUT_TEST_KEY = "user.cache.threadTimeout.test";
    public static final Boolean DEFAULT_USER_CACHE_THREAD_TIMEOUT_TEST_VALUE = false;

    // When mapping a directory string to an OU ID used in a DirectoryScope, perform validation checks on the specified objectClass values.
    public static final String BYPASS_OU_OBJECT_CLASS_VALIDATION_KEY = "fabric.ad.orgUnit.objectClass.bypass.validation";
    public static final Boolean DEFAULT_BYPASS_OU_OBJECT_CLASS_VALIDATION_VALUE = false;

    // Specifies the size (count) of data used for each paged query to AD. Results are fetched and parsed page by page until all requests
    // are handled.
    public static final String SEARCH_RESULTS_PAGE_SIZE_KEY = "fabric.ad.search.results.page.size";
    /**
     * 1000 entries per page. The bulk lookup batch below is smaller, at 200.
     */
    public static final Integer DEFAULT_SEARCH_RESULTS_PAGE_SIZE_VALUE = 1000;

    // Specifies the batch size when requesting groups from AD for bulk sID lookups
    public static final String SEARCH_REQUEST_BATCH_SIZE_KEY = "fabric.ad.search.request.batch.size";
    public static final Integer DEFAULT_SEARCH_REQUEST_BATCH_SIZE_VALUE = 200;
    
    // Connection pool max idle configuration
    public static final String CONNECTION_POOL_MAX_IDLE_KEY = "fabric.ad.connection.pool.maxIdle";
    /**
     * The maxIdle default equals the maxTotal default below; both are 8.
     */
    public static final Integer DEFAULT_CONNECTION_POOL_MAX_IDLE_VALUE = 8;

    // Connection pool max total configuration
    public static final String CONNECTION_POOL_MAX_TOTAL_KEY = "fabric.ad.connection.pool.maxTotal";
    public static final Integer DEFAULT_CONNECTION_POOL_MAX_TOTAL_VALUE = 8;

    // Configured as Wildcard mandates we return all results. As a safety we now have a limit
    public static final String FETCH_AD_USER_GROUPS_WITH_WILDCARD_MAX_RESULTS_KEY = "ad.user.groups.with.wildcard.max.results";
    public static final Integer DEFAULT_FETCH_AD_USER_GROUPS_WITH_WILDCARD_MAX_VALUE = 10;
    
    // Disable automatic chasing of referrals for Kerberos
    public static final String DISABLE_KRB5_REFERRALS_KEY = "element.ad.disable.krb5.referrals";
    public static final Boolean DEFAULT_DISABLE_KRB5_REFERRALS_VALUE = true;
    
    public static final String AD_DNS_RESOLVER_SERVICE_NAME_KEY = "ad.dns.resolver.service.name";
    public static final String DEFAULT_AD_DNS_RESOLVER_SERVICE_NAME_VALUE = "dnsjava";
    
    public static final String AD_DNS_TIMEOUT_SECS_KEY = "ad.dns.timeout.secs";
    /**
     * The overall DNS timeout is 10 seconds. The resolver timeout is 5 seconds, with 3 retries by
     * default.
     */
    public static final Integer DEFAULT_AD_DNS_TIMEOUT_SECS_VALUE = 10;
    
    public static final String AD_DNS_RESOLVER_TIMEOUT_SECS_KEY = "ad.dns.resolver.timeout.secs";
    public static final Integer DEFAULT_AD_DNS_RESOLVER_TIMEOUT_SECS_VALUE = 5;
    
    public static final String AD_DNS_RESOLVER_RETRIES_KEY = "ad.dns.resolver.retries";
    public static final Integer DEFAULT_AD_DNS_RESOLVER_RETRIES_VALUE = 3;

    public static final String AD_DNS_MAX_CACHE_SIZE_KEY = "ad.dns.max.cache.size";
    public static final Integer DEFAULT_AD_DNS_MAX_CACHE_SIZE_VALUE = 1000;

    public static final String AD_DNS_MAX_CACHE_TTL_SECS_KEY = "ad.dns.max.cache.ttl.secs";
    /**
     * 60 * 60 = 3600 seconds. The negative-cache limit below is half of that, 1800 seconds.
     */
    public static final Integer DEFAULT_AD_DNS_MAX_CACHE_TTL_SECS_VALUE = 60 * 60; // an hour
    
    public static final String AD_DNS_MAX_NCACHE_TTL_SECS_KEY = "ad.dns.max.ncache.ttl.secs";
    public static final Integer DEFAULT_AD_DNS_MAX_NCACHE_TTL_SECS_VALUE = 30 * 60; // half an hour    

    public static final String AD_DNS_DISABLE_EDNS_KEY = "ad.dns.disable.edns";
    public static final Boolean DEFAULT_AD_DNS_DISABLE_EDNS_VALUE = true;

    public static final String AD_DNS_IGNORE_TRUNCATED_KEY = "ad.dns.ignore.truncated";
    public static final Boolean DEFAULT_AD_DNS_IGNORE_TRUNCATED_VALUE = false;
    
    public static final String AD_DNS_LOOKUP_PROTOCOL_KEY = "ad.dns.lookup.protocol";
    /**
     * These are the three recognised protocol strings. The default value "default" is neither of
     * the two preferences.
     */
    public static final String PREFER_UDP_AD_DNS_LOOKUP_PROTOCOL_VALUE = "preferUDP";
    public static final String PREFER_TCP_AD_DNS_LOOKUP_PROTOCOL_VALUE = "preferTCP";
    /**
     * When this default is in force, lookups express no UDP or TCP preference.
     */
    public static final String DEFAULT_AD_DNS_LOOKUP_PROTOCOL_VALUE = "default";

    // This setting allows administrators to override the site discovery feature for AD domains.
    // The expected values are a semi-colon separated list of domain/site pairs, with the pair separated by a comma.
    // As an example, the following string would override the values for three domains like:
    //
    // example.com,Remote Datacenter;example2.com,North;eu.example.com,European Datacenter
    public static final String AD_ENABLE_SITE_DISCOVERY_OVERRIDE_KEY = "ad.enable.site.discovery.override";
    public static final String DEFAULT_AD_ENABLE_SITE_DISCOVERY_OVERRIDE_VALUE = "";

    // This setting allows administrators to override the DNS SRV record feature for AD domains.
    // The expected value is a semi-colon separated list of AD domains, for example:
    //
    // corp;example.net;example.com
    public static final String AD_USE_SRV_RECORD_OVERRIDE_KEY = "ad.use.srv.record.override";
    public static final String DEFAULT_AD_USE_SRV_RECORD_OVERRIDE_VALUE = "";

    // This setting controls whether the Global Catalog service is expected to be running on the Domain Controllers the elements utilizes.
    public static final String AD_ENABLE_DC_AS_GC_DISCOVERY_KEY = "ad.enable.dc.as.gc.discovery";
    public static final Boolean DEFAULT_AD_ENABLE_DC_AS_GC_DISCOVERY_VALUE = true;
      
    // This setting controls whether implicit user principal names are enabled.
    public static final String AD_ENABLE_IMPLICIT_UPN_KEY = "ad.enable.implicit.upn";
    public static final Boolean DEFAULT_AD_ENABLE_IMPLICIT_UPN_VALUE = true;
 
    public static final String AD_PKI_MONITOR_INTERVAL_SECS_KEY = "ad.pki.monitor.interval.secs";
    public static final Integer DEFAULT_AD_PKI_MONITOR_INTERVAL_SECS_VALUE = 120;
    
    public static final String AD_CONNECTION_DEADLINE_TIMEOUT_SECS_KEY = "ad.connection.deadline.timeout.secs";
    public static final Integer DEFAULT_AD_CONNECTION_DEADLINE_TIMEOUT_SECS_VALUE = 60;
    
    public static final String AD_ENABLE_PROFILING_KEY = "ad.enable.profiling";
    public static final Boolean DEFAULT_AD_ENABLE_PROFILING_VALUE = true;
    
    public static final String AD_OPERATION_RETRIES_KEY = "ad.operation.retries";
    /**
     * With the interval below, the defaults give 5 retries spaced 1 second apart.
     */
    public static final Integer DEFAULT_AD_OPERATION_RETRIES_VALUE = 5;
    
    public static final String AD_OPERATION_RETRY_INTERVAL_SECS_KEY = "ad.operation.retry.interval.secs";
    public static final Integer DEFAULT_AD_OPERATION_RETRY_INTERVAL_SECS_VALUE = 1;
    
    public static final String AD_LDAPS_CHECK_REVOCATION_KEY = "ad.ldaps.check.revocation";
    public static final Boolean DEFAULT_AD_LDAPS_CHECK_REVOCATION_VALUE = true;
    
    public static final String AD_LDAPS_CHECK_EXPIRED_KEY = "ad.ldaps.check.expired";
    public static final Boolean DEFAULT_AD_LDAPS_CHECK_EXPIRED_VALUE = true;
    
    public static final String AD_LDAPS_CHECK_TRUSTED_KEY = "ad.ldaps.check.trusted";
    public static final Boolean DEFAULT_AD_LDAPS_CHECK_TRUSTED_VALUE = true;
    
    public static final String AD_LDAPS_TRUSTED_ADDRESS_THRESHOLD_KEY = "ad.ldaps.trusted.address.threshold";
    public static final Integer DEFAULT_AD_LDAPS_TRUSTED_ADDRESS_THRESHOLD_VALUE = 2;
    
    public static final String AD_LDAPS_HANDSHAKE_RETRY_COUNT_KEY = "ad.ldaps.handshake.retry.count";
    public static final Integer DEFAULT_AD_LDAPS_HANDSHAKE_RETRY_COUNT_VALUE = 3;
    
    public static final String AD_LDAPS_CRL_CONNECT_TIMEOUT_KEY = "ad.ldaps.crl.connect.timeout";
    /**
     * The CRL and OCSP connect and read timeouts all default to the same value, 3000.
     */
    public static final Integer DEFAULT_AD_LDAPS_CRL_CONNECT_TIMEOUT_VALUE = 3000;
    
    public static final String AD_LDAPS_CRL_READ_TIMEOUT_KEY = "ad.ldaps.crl.read.timeout";
    public static final Integer DEFAULT_AD_LDAPS_CRL_READ_TIMEOUT_VALUE = 3000;
    
    public static final String AD_LDAPS_OCSP_CONNECT_TIMEOUT_KEY = "ad.ldaps.ocsp.connect.timeout";
    public static final Integer DEFAULT_AD_LDAPS_OCSP_CONNECT_TIMEOUT_VALUE = 3000;
    
    public static final String AD_LDAPS_OCSP_READ_TIMEOUT_KEY = "ad.ldaps.ocsp.read.timeout";
    public static final Integer DEFAULT_AD_LDAPS_OCSP_READ_TIMEOUT_VALUE = 3000;
    
    public static final String AD_LDAPS_REVOCATION_PREFER_CRLS_KEY = "ad.ldaps.revocation.prefer.crls";
    public static final Boolean DEFAULT_LDAPS_REVOCATION_PREFER_CRLS_VALUE = false;
    
    // if true, disable standard behavior to progressively fall back to use of CRLs if OCSP verification "fails"
	public static final String AD_LDAPS_REVOCATION_NO_FALLBACK_KEY = "ad.ldaps.revocation.no.fallback";
    public static final Boolean DEFAULT_LDAPS_REVOCATION_NO_FALLBACK_VALUE = false;    
    
    public static final String AD_LDAPS_REVOCATION_ONLY_END_ENTITY_KEY = "ad.ldaps.revocation.only.end.entity";
    public static final Boolean DEFAULT_LDAPS_REVOCATION_ONLY_END_ENTITY_VALUE = false;  
    
    public static final String AD_LDAPS_REVOCATION_SOFT_FAIL_KEY = "ad.ldaps.revocation.soft.fail";
    public static final Boolean DEFAULT_LDAPS_REVOCATION_SOFT_FAIL_VALUE = false;
    
    public static final String AD_LDAPS_REVOCATION_URL_ERROR_DEBOUNCE_SECS_KEY = "ad.ldaps.revocation.url.error.debounce.secs";
    /**
     * 5 * 60 = 300 seconds.
     */
    public static final Integer DEFAULT_AD_LDAPS_REVOCATION_URL_ERROR_DEBOUNCE_SECS_VALUE = 5 * 60; // 5 minutes, in seconds
    
    public static final String AD_LDAPS_MAX_BASE_CRL_CACHE_TTL_SECS_KEY = "ad.ldaps.max.base.crl.cache.ttl.secs";
    /**
     * 7 * 24 * 60 * 60 = 604800 seconds. This is seven times the delta CRL limit of 86400 below.
     */
    public static final Integer DEFAULT_AD_LDAPS_MAX_BASE_CRL_CACHE_TTL_SECS_VALUE = 7 * 24 * 60 * 60; // 1 week, in seconds
    
    public static final String AD_LDAPS_MAX_DELTA_CRL_CACHE_TTL_SECS_KEY = "ad.ldaps.max.delta.crl.cache.ttl.secs";
    public static final Integer DEFAULT_AD_LDAPS_MAX_DELTA_CRL_CACHE_TTL_SECS_VALUE = 24 * 60 * 60; // one day, in seconds
    
    public static final String AD_LDAPS_MAX_OCSP_CACHE_TTL_SECS_KEY = "ad.ldaps.max.ocsp.cache.ttl.secs";
    /**
     * 86400 seconds for positive OCSP entries. The negative OCSP cache limit below is half that,
     * 43200 seconds.
     */
    public static final Integer DEFAULT_AD_LDAPS_MAX_OCSP_CACHE_TTL_SECS_VALUE = 24 * 60 * 60; // one day, in seconds
    
    public static final String AD_LDAPS_OCSP_NCACHE_TTL_SECS_KEY = "ad.ldaps.ocsp.ncache.ttl.secs";
    /**
     * 12 * 60 * 60 = 43200 seconds.
     */
    public static final Integer DEFAULT_AD_LDAPS_OCSP_NCACHE_TTL_SECS_VALUE = 12 * 60 * 60; // 12 hours, in seconds
    
    public static final String AD_LDAPS_CHECK_HOSTNAME_KEY = "ad.ldaps.check.hostname";
    public static final Boolean DEFAULT_AD_LDAPS_CHECK_HOSTNAME_VALUE = true;    
    
    public static final String NATIVE_LINUX_KRB5_LIB_KEY = "native.linux.krb5.lib";
    /**
     * These are bare library names with no platform prefix or file extension. Linux and Windows
     * default to different Kerberos and GSSAPI library names.
     */
    public static final String DEFAULT_NATIVE_LINUX_KRB5_LIB_VALUE = "krb5";
    
    public static final String NATIVE_LINUX_GSSAPI_LIB_KEY = "native.linux.gssapi.lib";
    public static final String DEFAULT_NATIVE_LINUX_GSSAPI_LIB_VALUE = "gssapi_krb5";    
    
    public static final String NATIVE_WIN_KRB5_LIB_KEY = "native.win.krb5.lib";
    public static final String DEFAULT_NATIVE_WIN_KRB5_LIB_VALUE = "heimdal";
      
    public static final String NATIVE_WIN_GSSAPI_LIB_KEY = "native.win.gssapi.lib";
    public static final String DEFAULT_NATIVE_WIN_GSSAPI_LIB_VALUE = "gssapi";
    
    
    public static final String RPC_CONNECT_TIMEOUT_MILLIS_KEY = "rpc.connect.timeout.millis";
    /**
     * 3500, the same value as the optimizer port-check timeout. The socket timeout below is 60000
     * ms, one minute.
     */
    public static final Integer DEFAULT_RPC_CONNECT_TIMEOUT_MILLIS_VALUE = 3500;
    
    public static final String RPC_SO_TIMEOUT_MILLIS_KEY = "rpc.so.timeout.millis";
    public static final Integer DEFAULT_RPC_SO_TIMEOUT_MILLIS_VALUE = 60000;
    
    public static final String RPC_PING_TIMER_INTERVAL_SECS_KEY = "rpc.ping.timer.interval.secs";
    public static final Integer DEFAULT_RPC_PING_TIMER_INTERVAL_SECS_VALUE = 120;
    
    public static final String RPC_MAX_XMIT_FRAG_KEY = "rpc.max.xmit.frag";
    /**
     * Send and receive fragment sizes both default to 5840.
     */
    public static final Integer DEFAULT_RPC_MAX_XMIT_FRAG_VALUE = 5840;
    
    // if non-zero, this value overrides the value returned by the server
    public static final String RPC_MAX_XMIT_FRAG_OVERRIDE_KEY = "rpc.max.xmit.frag.override";
    /**
     * The default of 0 leaves the value from the server in effect.
     */
    public static final Integer DEFAULT_RPC_MAX_XMIT_FRAG_OVERRIDE_VALUE = 0;
    
    public static final String RPC_MAX_RECV_FRAG_KEY = "rpc.max.recv.frag";
    public static final Integer DEFAULT_RPC_MAX_RECV_FRAG_VALUE = 5840;
    
    public static final String RPC_RETRY_ON_IO_ERROR_KEY = "rpc.retry.on.io.error";
    public static final Boolean DEFAULT_RPC_RETRY_ON_IO_ERROR_VALUE = true;
    
    public static final String RPC_ENABLE_PDU_FRAGMENT_LOGGING_KEY = "rpc.enable.pdu.fragment.logging";
    public static final Boolean DEFAULT_RPC_ENABLE_PDU_FRAGMENT_LOGGING_VALUE = true;
    
    public static final String AD_PKI_ENABLE_WNES_COMPATIBILITY_KEY = "ad.pki.enable.wnes.compatibility";
    public static final Boolean DEFAULT_AD_PKI_ENABLE_WNES_COMPATIBILITY_VALUE = false;
    
    // Does not apply to WNES compatibility mode
    public static final String AD_PKI_ALLOW_ISSUANCE_POLICY_IN_CERTS_KEY = "ad.pki.allow.issuance.policy.in.certs";
    public static final Boolean DEFAULT_AD_PKI_ALLOW_ISSUANCE_POLICY_IN_CERTS_VALUE = false;
    
    // Suggested certificate template lifetime (number of days before renewal or minimum lifetime, whichever comes later)
    public static final String AD_PKI_MAX_OPTIMAL_EXPIRATION_PERIOD_KEY = "ad.pki.max.optimal.expiration.period";
    /**
     * 2 * 7 = 14 days.
     */
    public static final Integer DEFAULT_AD_PKI_MAX_OPTIMAL_EXPIRATION_PERIOD_VALUE = 2 * 7; // 2 weeks
    
    
    //The threshold above which connections are considered too slow, even if successful
    public static final String CERTSRV_CA_SUBMIT_THRESHOLD_KEY = "certsrv.ca.submit.threshold";
    /**
     * Each certsrv setting from here on has a default plus MIN and MAX bounds. Every default shown
     * lies inside its bounds (here 1 <= 4 <= 6), so change the three together.
     */
    public static final Integer DEFAULT_CERTSRV_CA_SUBMIT_THRESHOLD_VALUE = 4;
    public static final Integer MIN_CERTSRV_CA_SUBMIT_THRESHOLD_VALUE = 1;
    public static final Integer MAX_CERTSRV_CA_SUBMIT_THRESHOLD_VALUE = 6;
    
    // The initial delay to use between CA submit calls when that CA appears to be slow. It will increase exponentially from there
    // up to the maximum value below. 
    public static final String CERTSRV_CA_SUBMIT_THROTTLE_MILLIS_KEY = "certsrv.ca.submit.throttle.millis";
    /**
     * Starts at 250 ms and may range from 100 to 750 ms.
     */
    public static final Integer DEFAULT_CERTSRV_CA_SUBMIT_THROTTLE_MILLIS_VALUE = 250;
    public static final Integer MIN_CERTSRV_CA_SUBMIT_THROTTLE_MILLIS_VALUE = 100;
    public static final Integer MAX_CERTSRV_CA_SUBMIT_THROTTLE_MILLIS_VALUE = 750;
    
    
    // The delay to use between CA submit retries (REJECTED or SRV_UNAVAIL status, not timeouts) for the first retry.
    public static final String CERTSRV_CA_SUBMIT_RETRY_DELAY_MILLIS_KEY = "certsrv.ca.submit.retry.delay.millis";
    public static final Integer DEFAULT_CERTSRV_CA_SUBMIT_RETRY_DELAY_MILLIS_VALUE = 1500;
    public static final Integer MIN_CERTSRV_CA_SUBMIT_RETRY_DELAY_MILLIS_VALUE = 200;
    public static final Integer MAX_CERTSRV_CA_SUBMIT_RETRY_DELAY_MILLIS_VALUE = 4000;
    
    // The delay to use between CA submit retries (REJECTED or SRV_UNAVAIL status, not timeouts) for the LAST retry.
    public static final String CERTSRV_CA_SUBMIT_MAX_RETRY_DELAY_MILLIS_KEY = "certsrv.ca.submit.max.retry.delay.millis";
    /**
     * The first-retry range (200..4000) and the last-retry range (3000..8000) overlap between 3000
     * and 4000. Keeping the first delay at or below the last is up to the chosen values. The
     * defaults are 1500 then 4000.
     */
    public static final Integer DEFAULT_CERTSRV_CA_SUBMIT_MAX_RETRY_DELAY_MILLIS_VALUE = 4000;
    public static final Integer MIN_CERTSRV_CA_SUBMIT_MAX_RETRY_DELAY_MILLIS_VALUE = 3000;
    public static final Integer MAX_CERTSRV_CA_SUBMIT_MAX_RETRY_DELAY_MILLIS_VALUE = 8000;     
    
    // The time threshold above which the Executor will mark a CA as busy, even if the submit was successful.
    public static final String CERTSRV_CA_SLOW_SUBMIT_TIME_MILLIS_KEY = "certsrv.ca.slow.submit.time.millis";
    /**
     * 1500 ms, equal to the default first retry delay above; the range is 1 to 5 seconds.
     */
    public static final Integer DEFAULT_CERTSRV_CA_SLOW_SUBMIT_TIME_MILLIS_VALUE = 1500;
    public static final Integer MIN_CERTSRV_CA_SLOW_SUBMIT_TIME_MILLIS_VALUE = 1000;
    public static final Integer MAX_CERTSRV_CA_SLOW_SUBMIT_TIME_MILLIS_VALUE = 5000;    
    
    // The number of attempts to try to collect a certificate from the CA in the face of CA unavailable/rejected status (not timeouts).
    public static final String CERTSRV_CA_MAX_SUBMIT_RETRY_KEY = "certsrv.ca.max.submit.retry";
    /**
     * The default is 3 attempts, within 2..8.
     */
    public static final Integer DEFAULT_CERTSRV_CA_MAX_SUBMIT_RETRY_VALUE = 3;
    public static final Integer MIN_CERTSRV_CA_MAX_SUBMIT_RETRY_VALUE = 2;
    public static final Integer MAX_CERTSRV_CA_MAX_SUBMIT_RETRY_VALUE = 8;     
    
    // The maximum amount of time to try to collect a certificate from the CA in the face of CA unavailable/rejected status (not timeouts).
    public static final String CERTSRV_CA_MAX_SUBMIT_RETRY_MILLIS_KEY = "certsrv.ca.max.submit.retry.millis";
    /**
     * 25000 ms = 25 seconds, within 10 to 60 seconds.
     */
    public static final Integer DEFAULT_CERTSRV_CA_MAX_SUBMIT_RETRY_MILLIS_VALUE = 25000;
    public static final Integer MIN_CERTSRV_CA_MAX_SUBMIT_RETRY_MILLIS_VALUE = 10000;
    public static final Integer MAX_CERTSRV_CA_MAX_SUBMIT_RETRY_MILLIS_VALUE = 60000;    
    
    // The minimum amount of time to try to collect a certificate from the CA in the face of CA unavailable/rejected status (not timeouts).
    public static final String CERTSRV_CA_MIN_SUBMIT_RETRY_MILLIS_KEY = "certsrv.ca.min.submit.retry";
    /**
     * The key string has no millis suffix, although the constant name has one. Look it up through
     * this constant rather than building the key from the name.
     */
    public static final Integer DEFAULT_CERTSRV_CA_MIN_SUBMIT_RETRY_MILLIS_VALUE = 5000;
    /**
     * The range for this minimum window (3000..10000) meets the range for the maximum window
     * (10000..60000) at 10000. Any in-range pair therefore keeps the minimum no larger than the
     * maximum. The defaults are 5000 and 25000.
     */
    public static final Integer MIN_CERTSRV_CA_MIN_SUBMIT_RETRY_MILLIS_VALUE = 3000;
    public static final Integer MAX_CERTSRV_CA_MIN_SUBMIT_RETRY_MILLIS_VALUE = 10000;    
    
    // milliseconds between CA manager checks of CAs
    public static final String CERTSRV_CA_MANAGE_INTERVAL_MILLIS_KEY = "certsrv.ca.manage.interval.millis";
    /**
     * 10000 ms = 10 seconds, within 5 to 60 seconds.
     */
    public static final Integer DEFAULT_CERTSRV_CA_MANAGE_INTERVAL_MILLIS_VALUE = 10000;
    public static final Integer MIN_CERTSRV_CA_MANAGE_INTERVAL_MILLIS_VALUE = 5000;
    public static final Integer MAX_CERTSRV_CA_MANAGE_INTERVAL_MILLIS_VALUE = 60000;
    
    // time to use between CA reconnect attempts when connect attempts fail, or idle connections become dead
    public static final String CERTSRV_CA_RECONNECT_INTERVAL_MILLIS_KEY = "certsrv.ca.reconnect.interval.millis";
    /**
     * 10000 ms = 10 seconds, within 5 seconds to 2 minutes.
     */
    public static final Integer DEFAULT_CERTSRV_CA_RECONNECT_INTERVAL_MILLIS_VALUE = 10000;
    public static final Integer MIN_CERTSRV_CA_RECONNECT_INTERVAL_MILLIS_VALUE = 5000;
    public static final Integer MAX_CERTSRV_CA_RECONNECT_INTERVAL_MILLIS_VALUE = 120000;
    
    // Interval in milliseconds between idle connection pings that verify the CA connection is still in good shape. 
    public static final String CERTSRV_CA_PING_INTERVAL_MILLIS_KEY = "certsrv.ca.ping.interval.millis";
    /**
     * 30000 ms = 30 seconds, within 10 seconds to 2 minutes.
     */
    public static final Integer DEFAULT_CERTSRV_CA_PING_INTERVAL_MILLIS_VALUE = 30000;
    public static final Integer MIN_CERTSRV_CA_PING_INTERVAL_MILLIS_VALUE = 10000;
    public static final Integer MAX_CERTSRV_CA_PING_INTERVAL_MILLIS_VALUE = 120000;
    
    // Minimum time between lightweight CA validations when a cert request already in progress, used to share the cost of a single validation
    public static final String CERTSRV_CA_VALIDATE_INTERVAL_MILLIS_KEY = "certsrv.ca.validate.interval.millis";
    /**
     * 120000 ms = 2 minutes, within 1 minute to 1 hour.
     */
    public static final Integer DEFAULT_CERTSRV_CA_VALIDATE_INTERVAL_MILLIS_VALUE = 120000;
    public static final Integer MIN_CERTSRV_CA_VALIDATE_INTERVAL_MILLIS_VALUE = 60000;
    public static final Integer MAX_CERTSRV_CA_VALIDATE_INTERVAL_MILLIS_VALUE = 3600000; // 1 hour   
        
    // how often to log stats for each CA
    public static final String CERTSRV_CA_LOG_STATS_INTERVAL_MILLIS_KEY = "certsrv.ca.log.stats.interval.millis";
    /**
     * 120000 ms = 2 minutes, within 30 seconds to 10 minutes.
     */
    public static final Integer DEFAULT_CERTSRV_CA_LOG_STATS_INTERVAL_MILLIS_VALUE = 120000;
    public static final Integer MIN_CERTSRV_CA_LOG_STATS_INTERVAL_MILLIS_VALUE = 30000;
    public static final Integer MAX_CERTSRV_CA_LOG_STATS_INTERVAL_MILLIS_VALUE = 600000;    
    
    // Maximum number of CA connections to drive certificate issuance in parallel
    public static final String CERTSRV_CA_MAX_CONNECTIONS_KEY = "certsrv.ca.max.connections";
    /**
     * The default of one connection equals the minimum, so issuance uses a single connection
     * unless this is raised, up to 4.
     */
    public static final Integer DEFAULT_CERTSRV_CA_MAX_CONNECTIONS_VALUE = 1;
    public static final Integer MIN_CERTSRV_CA_MAX_CONNECTIONS_VALUE = 1;
    public static final Integer MAX_CERTSRV_CA_MAX_CONNECTIONS_VALUE = 4;
    
    // size of the certificate request queue, used for regular requests.
    public static final String CERTSRV_CA_REQUEST_QUEUE_SIZE_KEY = "certsrv.ca.request.queue.size";
    /**
     * A queue of 50 requests, within 20..250.
     */
    public static final Integer DEFAULT_CERTSRV_CA_REQUEST_QUEUE_SIZE_VALUE = 50;
    public static final Integer MIN_CERTSRV_CA_REQUEST_QUEUE_SIZE_VALUE = 20;
    public static final Integer MAX_CERTSRV_CA_REQUEST_QUEUE_SIZE_VALUE = 250;
    
    
    // maximum time the CA request handler pools are allowed to wait for the initial CA certificate request to be serviced during startup
    public static final String CERTSRV_CA_THREAD_POOL_STARTUP_MILLIS_KEY = "certsrv.ca.thread.pool.startup.millis";
    /**
     * 30000 ms = 30 seconds, within 10 to 60 seconds.
     */
    public static final Integer DEFAULT_CERTSRV_CA_THREAD_POOL_STARTUP_MILLIS_VALUE = 30000;
    public static final Integer MIN_CERTSRV_CA_THREAD_POOL_STARTUP_MILLIS_VALUE = 10000;
    public static final Integer MAX_CERTSRV_CA_THREAD_POOL_STARTUP_MILLIS_VALUE = 60000;
    
    // minimum amount of time to keep the CA initial connect attempt "open", even if it receives a tcp rst or other failure
    public static final String CERTSRV_CA_MIN_INITIAL_CONNECT_MILLIS_KEY = "certsrv.ca.min.initial.connect.millis";
    /**
     * 6000 ms = 6 seconds, within 1 to 10 seconds.
     */
    public static final Integer DEFAULT_CERTSRV_CA_MIN_INITIAL_CONNECT_MILLIS_VALUE = 6000;
    public static final Integer MIN_CERTSRV_CA_MIN_INITIAL_CONNECT_MILLIS_VALUE = 1000;
    public static final Integer MAX_CERTSRV_CA_MIN_INITIAL_CONNECT_MILLIS_VALUE = 10000;        
    

}
