/*
 * Supplies configuration values as strings from one in-memory map. The constructor fills the map
 * with defaults, most taken from GlobalPropertyConstants and turned to text with String.valueOf.
 * getValue looks a key up and falls back to the caller's default only when the key has no stored
 * value. setValue adds or replaces an entry, and because every method works on the same map, a
 * change is seen by later getValue calls. Values are kept only as text, so callers parse numbers
 * and booleans back themselves.
 */
package com.jaldetro.directory.config;

import com.jaldetro.directory.constants.GlobalPropertyConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * An instance is usable as soon as it is built, because every default entry is loaded in the
 * constructor rather than on first lookup.
 */
public class DefaultAdGlobalConfigCallback implements AdGlobalConfigCallback
{
	/**
	 * Keyed by property name with text values; a key holds one value, so a second put for the same
	 * key replaces the first.
	 */
	private Map<String, String> configMap = new HashMap<String, String>();

	/**
	 * Runs the puts in order, which matters only where a key repeats, since the last put for a key
	 * wins. String.valueOf gives the decimal text of a number and "true" or "false" for a boolean,
	 * so a boolean constant of false is stored as "false".
	 */
	public DefaultAdGlobalConfigCallback()
	{
	    // Keys that name a unit, such as millis, secs or period, carry that unit only in the key;
	    // the stored text is the bare value with no unit attached.
	    configMap.put("fabric.ad.disable.gssapi", String.valueOf(GlobalPropertyConstants.DEFAULT_DISABLE_GSSAPI_VALUE));    
	    // The same key is put again further down, which replaces this entry, so the value read
	    // back for it comes from DEFAULT_DISABLE_GC_SEARCH_VALUE and not from this constant.
	    configMap.put("fabric.ad.disable.gc.search", String.valueOf(GlobalPropertyConstants.DEFAULT_DISABLE_GC_OPTIMIZATION_VALUE));
	    configMap.put("fabric.ad.optimizer.max.addresses", String.valueOf(GlobalPropertyConstants.DEFAULT_MAX_OPTIMIZED_ADDRESSES_VALUE));
	    configMap.put("fabric.ad.optimizer.max.temp.addresses", String.valueOf(GlobalPropertyConstants.DEFAULT_MAX_OPTIMIZED_TEMP_ADDRESSES_VALUE));
	    configMap.put("ad.optimizer.max.ncache.addresses", String.valueOf(GlobalPropertyConstants.DEFAULT_MAX_OPTIMIZED_NCACHE_ADDRESSES_VALUE));
	    configMap.put("fabric.ad.optimizer.fast.timeout", String.valueOf(GlobalPropertyConstants.DEFAULT_OPTIMIZER_FAST_PORT_CHECK_TIMEOUT_MILLIS_VALUE));
	    configMap.put("fabric.ad.optimizer.timeout", String.valueOf(GlobalPropertyConstants.DEFAULT_OPTIMIZER_PORT_CHECK_TIMEOUT_MILLIS_VALUE));
	    configMap.put("fabric.ad.authenticated.connection.timeout", String.valueOf(GlobalPropertyConstants.DEFAULT_OPTIMIZER_AUTHENTICATED_CONNECTION_TIMEOUT_MILLIS_VALUE));
	    configMap.put("fabric.ad.optimizer.period", String.valueOf(GlobalPropertyConstants.DEFAULT_OPTIMIZER_PERIOD_SECS_VALUE));
	    configMap.put("fabric.ad.optimizer.threadPoolSize", String.valueOf(GlobalPropertyConstants.DEFAULT_OPTIMIZER_THREAD_POOL_SIZE_VALUE));
	    configMap.put("fabric.ad.optimizer.workQueueSize", String.valueOf(GlobalPropertyConstants.DEFAULT_OPTIMIZER_WORK_QUEUE_SIZE_VALUE));
	    configMap.put("fabric.ad.optimizer.maxClockSkew", String.valueOf(GlobalPropertyConstants.DEFAULT_OPTIMIZER_MAX_CLOCK_SKEW_MILLIS_VALUE));
	    configMap.put("fabric.ad.optimizer.validateDnsHostName", String.valueOf(GlobalPropertyConstants.DEFAULT_OPTIMIZER_VALIDATE_DNS_HOST_NAME_VALUE));
	    configMap.put("fabric.ad.optimizer.account.status.delta.ttl.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_OPTIMIZER_ACCOUNT_STATUS_DELTA_TTL_SECS_VALUE));
	    // Flag stored as text; a reader compares or parses the text, since nothing here converts
	    // it back to a boolean.
	    configMap.put("ad.join.bypass.validation", String.valueOf(GlobalPropertyConstants.DEFAULT_BYPASS_JOIN_VALIDATION_VALUE));

	    configMap.put("fabric.ad.use.userPrincipalNames", String.valueOf(GlobalPropertyConstants.DEFAULT_USE_USER_PRINCIPAL_NAMES_VALUE));
	    // This second put overwrites the earlier entry for the same key, so this constant is the
	    // one getValue returns until setValue changes it.
	    configMap.put("fabric.ad.disable.gc.search", String.valueOf(GlobalPropertyConstants.DEFAULT_DISABLE_GC_SEARCH_VALUE));   
	    configMap.put("user.cache.refreshInterval", String.valueOf(GlobalPropertyConstants.DEFAULT_USER_CACHE_REFRESH_INTERVAL_VALUE)); 
        // Cache size limit kept as decimal text, like the other numeric defaults.
        configMap.put("fabric.ad.lookup.cache.max.size", String.valueOf(GlobalPropertyConstants.DEFAULT_LOOKUP_CACHE_SIZE_VALUE));
	    configMap.put("fabric.ad.follow.referrals", String.valueOf(GlobalPropertyConstants.DEFAULT_ENABLE_FOLLOW_REFERRALS_VALUE));
	    configMap.put("fabric.ad.use.ldap.pwd.change", String.valueOf(GlobalPropertyConstants.DEFAULT_USE_LDAP_PASSWORD_CHANGE_VALUE));
	    configMap.put("ad.bind.bypass.validation", String.valueOf(GlobalPropertyConstants.DEFAULT_BYPASS_BIND_VALIDATION_VALUE));
	    configMap.put("fabric.ad.validateSysPrepUserPrivs", String.valueOf(GlobalPropertyConstants.DEFAULT_VALIDATE_JOIN_PRIVILEGES_VALUE));
	    configMap.put("fabric.ad.validateAgainstMinJoinPermissions", String.valueOf(GlobalPropertyConstants.DEFAULT_VALIDATE_JOIN_ACCOUNT_WITH_MIN_PRIVILEGES));
	    // Organizational-unit settings: validation flags, result limits, a paging throttle and
	    // sync timing. The two sync interval keys name minutes in their key, unlike the millis and
	    // secs keys elsewhere.
	    configMap.put("ad.join.validate.orgUnit", String.valueOf(GlobalPropertyConstants.DEFAULT_VALIDATE_JOIN_ACCOUNT_OU_VALUE));
	    configMap.put("ad.join.validate.orgUnit.cc.privs", String.valueOf(GlobalPropertyConstants.DEFAULT_VALIDATE_JOIN_ACCOUNT_OU_CC_PRIVILEGES_VALUE));
	    configMap.put("ad.orgUnit.max.ou.results", String.valueOf(GlobalPropertyConstants.DEFAULT_OU_MAX_OU_RESULTS_VALUE));
	    configMap.put("ad.orgUnit.max.search.results", String.valueOf(GlobalPropertyConstants.DEFAULT_OU_MAX_SEARCH_RESULTS_VALUE));
	    configMap.put("ad.orgUnit.search.results.page.throttle.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_OU_SEARCH_RESULTS_PAGE_THROTTLE_MILLIS_VALUE));
	    configMap.put("ad.orgUnit.sync.enabled", String.valueOf(GlobalPropertyConstants.DEFAULT_OU_SYNC_ENABLED_VALUE));
	    configMap.put("ad.orgUnit.min.full.sync.interval.mins", String.valueOf(GlobalPropertyConstants.DEFAULT_OU_MIN_FULL_SYNC_INTERVAL_MINS_VALUE));
	    configMap.put("ad.orgUnit.force.full.sync.interval.mins", String.valueOf(GlobalPropertyConstants.DEFAULT_OU_FORCE_FULL_SYNC_INTERVAL_MINS_VALUE));
        // Enrollment, group and object-class bypass flags, each copied from its own constant.
        configMap.put("ad.enrollment.bypass.validation", String.valueOf(GlobalPropertyConstants.DEFAULT_BYPASS_ENROLL_VALIDATION_VALUE));
        configMap.put("ad.enrollment.validate.privs", String.valueOf(GlobalPropertyConstants.DEFAULT_VALIDATE_ENROLL_PRIVILEGES_VALUE));
        configMap.put("ad.groups.bypass.validation", String.valueOf(GlobalPropertyConstants.DEFAULT_BYPASS_GROUP_VALIDATION_VALUE));
        configMap.put("fabric.ad.orgUnit.objectClass.bypass.validation", String.valueOf(GlobalPropertyConstants.DEFAULT_BYPASS_OU_OBJECT_CLASS_VALIDATION_VALUE));
        // Search page and batch sizes and connection-pool limits, stored as decimal text for the
        // caller to parse.
        configMap.put("fabric.ad.search.results.page.size", String.valueOf(GlobalPropertyConstants.DEFAULT_SEARCH_RESULTS_PAGE_SIZE_VALUE));
        configMap.put("fabric.ad.search.request.batch.size", String.valueOf(GlobalPropertyConstants.DEFAULT_SEARCH_REQUEST_BATCH_SIZE_VALUE));
        configMap.put("fabric.ad.connection.pool.maxIdle", String.valueOf(GlobalPropertyConstants.DEFAULT_CONNECTION_POOL_MAX_IDLE_VALUE));
        configMap.put("fabric.ad.connection.pool.maxTotal", String.valueOf(GlobalPropertyConstants.DEFAULT_CONNECTION_POOL_MAX_TOTAL_VALUE));
        configMap.put("element.ad.disable.krb5.referrals", String.valueOf(GlobalPropertyConstants.DEFAULT_DISABLE_KRB5_REFERRALS_VALUE));
        // Refresh interval for domain maps, taken from its constant like the cache refresh
        // interval set above.
        configMap.put("ad.domain.maps.refreshInterval", String.valueOf(GlobalPropertyConstants.DEFAULT_DOMAIN_MAPS_REFRESH_INTERVAL_VALUE));
        // A literal rather than a constant; getValue returns this exact text for the key.
        configMap.put("ad.dns.resolver.service.name", "dnsjava");
        // DNS timeouts, retry count and cache limits; the cache TTL keys state seconds in the key
        // name.
        configMap.put("ad.dns.timeout.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_DNS_TIMEOUT_SECS_VALUE));
        configMap.put("ad.dns.resolver.timeout.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_DNS_RESOLVER_TIMEOUT_SECS_VALUE));
        configMap.put("ad.dns.resolver.retries", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_DNS_RESOLVER_RETRIES_VALUE));
        configMap.put("ad.dns.max.cache.size", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_DNS_MAX_CACHE_SIZE_VALUE));
        configMap.put("ad.dns.max.cache.ttl.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_DNS_MAX_CACHE_TTL_SECS_VALUE));
        configMap.put("ad.dns.max.ncache.ttl.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_DNS_MAX_NCACHE_TTL_SECS_VALUE));
        configMap.put("ad.dns.disable.edns", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_DNS_DISABLE_EDNS_VALUE));
        configMap.put("ad.dns.ignore.truncated", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_DNS_IGNORE_TRUNCATED_VALUE));
        // String.valueOf on a String returns that same text, so this stores "default" exactly as a
        // plain literal would.
        configMap.put("ad.dns.lookup.protocol", String.valueOf("default"));
        // An empty string is a non-null value, so for these two keys getValue returns the empty
        // text, never the caller's defaultValue, unless setValue replaces it.
        configMap.put("ad.enable.site.discovery.override", "");
        configMap.put("ad.use.srv.record.override", "");
        // Discovery, profiling and retry settings, each converted from its constant with
        // String.valueOf.
        configMap.put("ad.enable.dc.as.gc.discovery", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_ENABLE_DC_AS_GC_DISCOVERY_VALUE));
        configMap.put("ad.enable.implicit.upn", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_ENABLE_IMPLICIT_UPN_VALUE));
        configMap.put("ad.pki.monitor.interval.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_PKI_MONITOR_INTERVAL_SECS_VALUE));
        configMap.put("ad.connection.deadline.timeout.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_CONNECTION_DEADLINE_TIMEOUT_SECS_VALUE));
        configMap.put("ad.enable.profiling", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_ENABLE_PROFILING_VALUE));
        configMap.put("ad.operation.retries", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_OPERATION_RETRIES_VALUE));
        configMap.put("ad.operation.retry.interval.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_OPERATION_RETRY_INTERVAL_SECS_VALUE));
        // LDAPS certificate checks: revocation, expiry, trust and hostname flags, plus CRL and
        // OCSP timeouts and cache lifetimes. All are stored as text like every other entry.
        configMap.put("ad.ldaps.check.revocation", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_CHECK_REVOCATION_VALUE));
        configMap.put("ad.ldaps.check.expired", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_CHECK_EXPIRED_VALUE));
        configMap.put("ad.ldaps.check.trusted", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_CHECK_TRUSTED_VALUE));
        configMap.put("ad.ldaps.trusted.address.threshold", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_TRUSTED_ADDRESS_THRESHOLD_VALUE));
        configMap.put("ad.ldaps.handshake.retry.count", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_HANDSHAKE_RETRY_COUNT_VALUE));
        configMap.put("ad.ldaps.crl.connect.timeout", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_CRL_CONNECT_TIMEOUT_VALUE));
        configMap.put("ad.ldaps.crl.read.timeout", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_CRL_READ_TIMEOUT_VALUE));
        configMap.put("ad.ldaps.ocsp.connect.timeout", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_OCSP_CONNECT_TIMEOUT_VALUE));
        configMap.put("ad.ldaps.ocsp.read.timeout", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_OCSP_READ_TIMEOUT_VALUE));
        // Revocation behaviour flags, kept as "true" or "false" text if the constants are
        // booleans.
        configMap.put("ad.ldaps.revocation.prefer.crls", String.valueOf(GlobalPropertyConstants.DEFAULT_LDAPS_REVOCATION_PREFER_CRLS_VALUE));
        configMap.put("ad.ldaps.revocation.no.fallback", String.valueOf(GlobalPropertyConstants.DEFAULT_LDAPS_REVOCATION_NO_FALLBACK_VALUE));
        configMap.put("ad.ldaps.revocation.only.end.entity", String.valueOf(GlobalPropertyConstants.DEFAULT_LDAPS_REVOCATION_ONLY_END_ENTITY_VALUE));
        configMap.put("ad.ldaps.revocation.soft.fail", String.valueOf(GlobalPropertyConstants.DEFAULT_LDAPS_REVOCATION_SOFT_FAIL_VALUE));
        configMap.put("ad.ldaps.revocation.url.error.debounce.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_REVOCATION_URL_ERROR_DEBOUNCE_SECS_VALUE));
        configMap.put("ad.ldaps.max.base.crl.cache.ttl.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_MAX_BASE_CRL_CACHE_TTL_SECS_VALUE));
        configMap.put("ad.ldaps.max.delta.crl.cache.ttl.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_MAX_DELTA_CRL_CACHE_TTL_SECS_VALUE));
        configMap.put("ad.ldaps.max.ocsp.cache.ttl.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_MAX_OCSP_CACHE_TTL_SECS_VALUE));
        configMap.put("ad.ldaps.ocsp.ncache.ttl.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_OCSP_NCACHE_TTL_SECS_VALUE));
        configMap.put("ad.ldaps.check.hostname", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_LDAPS_CHECK_HOSTNAME_VALUE));
        // Native library names given as bare names with no path or extension, one krb5 and one
        // gssapi entry for each platform in the key names.
        configMap.put("native.linux.krb5.lib", "krb5");
        configMap.put("native.linux.gssapi.lib", "gssapi_krb5");
        configMap.put("native.win.krb5.lib", "heimdal");
        configMap.put("native.win.gssapi.lib", "gssapi");
        // RPC timeouts, fragment sizes and retry and logging flags, converted from constants.
        configMap.put("rpc.connect.timeout.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_RPC_CONNECT_TIMEOUT_MILLIS_VALUE));
        configMap.put("rpc.so.timeout.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_RPC_SO_TIMEOUT_MILLIS_VALUE));
        configMap.put("rpc.ping.timer.interval.secs", String.valueOf(GlobalPropertyConstants.DEFAULT_RPC_PING_TIMER_INTERVAL_SECS_VALUE));
        configMap.put("rpc.max.xmit.frag", String.valueOf(GlobalPropertyConstants.DEFAULT_RPC_MAX_XMIT_FRAG_VALUE));
        configMap.put("rpc.max.xmit.frag.override", String.valueOf(GlobalPropertyConstants.DEFAULT_RPC_MAX_XMIT_FRAG_OVERRIDE_VALUE));
        configMap.put("rpc.max.recv.frag", String.valueOf(GlobalPropertyConstants.DEFAULT_RPC_MAX_RECV_FRAG_VALUE));
        configMap.put("rpc.retry.on.io.error", String.valueOf(GlobalPropertyConstants.DEFAULT_RPC_RETRY_ON_IO_ERROR_VALUE));
        configMap.put("rpc.enable.pdu.fragment.logging", String.valueOf(GlobalPropertyConstants.DEFAULT_RPC_ENABLE_PDU_FRAGMENT_LOGGING_VALUE));
        // PKI options: two compatibility and policy flags and an expiration period, read from
        // constants.
        configMap.put("ad.pki.enable.wnes.compatibility", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_PKI_ENABLE_WNES_COMPATIBILITY_VALUE));
        configMap.put("ad.pki.allow.issuance.policy.in.certs", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_PKI_ALLOW_ISSUANCE_POLICY_IN_CERTS_VALUE));
        configMap.put("ad.pki.max.optimal.expiration.period", String.valueOf(GlobalPropertyConstants.DEFAULT_AD_PKI_MAX_OPTIMAL_EXPIRATION_PERIOD_VALUE));
        // Certificate-server submission settings: thresholds, throttling, retry delays and limits,
        // plus the intervals for the manage, reconnect, ping, validate and stats tasks. Most keys
        // give millis in the name.
        configMap.put("certsrv.ca.submit.threshold", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_SUBMIT_THRESHOLD_VALUE));
        configMap.put("certsrv.ca.submit.throttle.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_SUBMIT_THROTTLE_MILLIS_VALUE));
        configMap.put("certsrv.ca.submit.retry.delay.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_SUBMIT_RETRY_DELAY_MILLIS_VALUE));
        configMap.put("certsrv.ca.submit.max.retry.delay.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_SUBMIT_MAX_RETRY_DELAY_MILLIS_VALUE));
        configMap.put("certsrv.ca.slow.submit.time.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_SLOW_SUBMIT_TIME_MILLIS_VALUE));
        configMap.put("certsrv.ca.max.submit.retry", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_MAX_SUBMIT_RETRY_VALUE));
        configMap.put("certsrv.ca.max.submit.retry.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_MAX_SUBMIT_RETRY_MILLIS_VALUE));
        configMap.put("certsrv.ca.min.submit.retry", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_MIN_SUBMIT_RETRY_MILLIS_VALUE));
        configMap.put("certsrv.ca.manage.interval.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_MANAGE_INTERVAL_MILLIS_VALUE));
        configMap.put("certsrv.ca.reconnect.interval.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_RECONNECT_INTERVAL_MILLIS_VALUE));
        configMap.put("certsrv.ca.ping.interval.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_PING_INTERVAL_MILLIS_VALUE));
        configMap.put("certsrv.ca.validate.interval.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_VALIDATE_INTERVAL_MILLIS_VALUE));
        configMap.put("certsrv.ca.log.stats.interval.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_LOG_STATS_INTERVAL_MILLIS_VALUE));
        // Connection and queue limits and startup timings for the same certificate-server group.
        configMap.put("certsrv.ca.max.connections", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_MAX_CONNECTIONS_VALUE));
        configMap.put("certsrv.ca.request.queue.size", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_REQUEST_QUEUE_SIZE_VALUE));
        configMap.put("certsrv.ca.thread.pool.startup.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_THREAD_POOL_STARTUP_MILLIS_VALUE));
        configMap.put("certsrv.ca.min.initial.connect.millis", String.valueOf(GlobalPropertyConstants.DEFAULT_CERTSRV_CA_MIN_INITIAL_CONNECT_MILLIS_VALUE));
        // Final default; anything not put here is absent until setValue adds it, so getValue
        // returns the caller's default for it.
        configMap.put("ad.user.groups.with.wildcard.max.results", String.valueOf(GlobalPropertyConstants.DEFAULT_FETCH_AD_USER_GROUPS_WITH_WILDCARD_MAX_VALUE));
	}

	/**
	 * Returns the stored text whenever the key maps to a non-null value, even when that text is
	 * empty; otherwise returns defaultValue. For example, getValue("ad.dns.lookup.protocol",
	 * "tcp") gives "default", while getValue("no.such.key", "tcp") gives "tcp". A null key also
	 * yields defaultValue, because HashMap accepts a null key and none is stored unless setValue
	 * puts one.
	 */
	@Override
	public String getValue(String key, String defaultValue)
	{
		String value = configMap.get(key);
		if (value != null)
			return value;
		else
			return defaultValue;
	}
	
	/**
	 * Adds a new key or overwrites a built-in default, and there is no removal. Putting a null
	 * value makes later getValue calls for that key return the caller's defaultValue, because get
	 * then returns null.
	 */
	public void setValue(String key, String value)
	{
		configMap.put(key, value);
	}
}
