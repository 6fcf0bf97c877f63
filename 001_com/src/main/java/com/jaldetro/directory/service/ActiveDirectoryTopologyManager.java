/*
 * Discovers the Active Directory domains reachable from each registered domain and caches them for
 * lookups by name, SID, root context and UPN suffix. For each registered domain, getDomainMap
 * calls buildTrustedDomains, which merges three sources: the forest's own partitions
 * (getForestDomains), external trusts (getExternalTrustDomains) and forest trusts with their child
 * domains (getForestTrustDomains). postProcessDomains then fills in each entry's SID, naming
 * context and forest root context by LDAP. Every cache has a valid-until timestamp set
 * refreshInterval milliseconds ahead. updateDomainMaps refreshes all registered domains, either
 * when a lookup finds the caches empty or on a thread started by the notify methods, and the
 * single instance shares its ConcurrentHashMaps across those threads.
 */
package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.api.AdTopologyManager;
import com.jaldetro.directory.config.AdDomainCallback;
import com.jaldetro.directory.config.AdGlobalConfigCallback;
import com.jaldetro.directory.constants.GlobalPropertyConstants;
import com.jaldetro.directory.model.ActiveDirectoryDomain;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.ForestTrustDomain;
import com.jaldetro.directory.model.ForestTrustInfo;
import com.jaldetro.directory.parser.ForestTrustInfoParser;
import com.jaldetro.directory.pool.LdapContextPool;
import com.jaldetro.directory.util.ActiveDirectoryUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for discovering an Active Directory topology and
 * maintaining/providing topology information from/to other modules.
 */

public class ActiveDirectoryTopologyManager implements AdTopologyManager
{
    private static final Logger logger = LogManager.getLogger();
    
    /**
     * A full updateDomainMaps pass that takes longer than 2000 ms is logged at INFO, and a faster
     * one only at DEBUG, so slow discovery shows up in normal logs.
     */
    private static final long UPDATE_DOMAIN_MAPS_LOG_INFO_THRESHOLD_MS = TimeUnit.SECONDS.toMillis(2);

    /**
     * The service is fetched once when the singleton is built and supplies both callbacks used
     * here: global configuration for the refresh interval and the registry of configured domains.
     */
    private final AdService adService = AdServiceFactory.getInstance().getAdService();
    /**
     * Milliseconds added to the current time to produce every valid-until timestamp. It starts at
     * 0 and is set by loadDynamicPolicySettings from the constructor, so a configured value of 0
     * makes each entry expire on the next check after any time has passed.
     */
    private int refreshInterval;

    /**
     * These three maps are keyed by the lower-case DNS name of a domain. postProcessDomains fills
     * all three together, and only when the SID, context and forest root context are all
     * non-blank. Later rebuilds then skip the LDAP lookups for that domain, and only clearAllMaps
     * empties these maps.
     */
    private final Map<String, String> domainDnsNameToSidMap = new ConcurrentHashMap<>();
    private final Map<String, String> domainDnsNameToContextMap = new ConcurrentHashMap<>();
    private final Map<String, String> domainDnsNameToForestRootContextMap = new ConcurrentHashMap<>();

    /**
     * Keyed by the lower-case NetBIOS name of a registered domain. Each value maps the lower-case
     * NetBIOS name of every domain reachable from it to its entry, and this includes the
     * registered domain itself, which comes from its own forest's partitions.
     */
    private Map<String, Map<String, ActiveDirectoryDomain>> trustedDomains =
            new ConcurrentHashMap<>();
    /**
     * Clearing this map without clearing trustedDomains forces a rebuild on the next pass while
     * keeping the old maps, so getDomainMap can still fall back to them if the rebuild fails.
     */
    private Map<String, Date> trustedDomainsValidUntil = new ConcurrentHashMap<>();

    /**
     * Keyed by the lower-case rootDomainNamingContext. All registered domains of one forest share
     * a single entry, so the partition search runs at most once per refresh interval for each
     * forest.
     */
    private Map<String, Map<String, ActiveDirectoryDomain>> forestDomains =
            new ConcurrentHashMap<>();
    private Map<String, Date> forestDomainsValidUntil = new ConcurrentHashMap<>();

    /**
     * Keyed by the context string of the registered forest root domain exactly as returned by
     * getContext(), without lower-casing, unlike forestDomains.
     */
    private Map<String, Map<String, ActiveDirectoryDomain>> forestTrustDomains =
            new ConcurrentHashMap<>();
    private Map<String, Date> forestTrustDomainsValidUntil = new ConcurrentHashMap<>();

    /**
     * Created eagerly when the class loads, so the constructor's call to AdServiceFactory and the
     * configuration callback happen at that moment.
     */
    private static final ActiveDirectoryTopologyManager INSTANCE = new ActiveDirectoryTopologyManager();

    static ActiveDirectoryTopologyManager getInstance()
    {
        return INSTANCE;
    }

    private ActiveDirectoryTopologyManager()
    {
        // isReload is false here, so the initial interval is always logged.
        loadDynamicPolicySettings(false);
    }

    /**
     * Reads ad.domain.maps.refreshInterval through the global config callback. Any Throwable
     * raised inside the try falls back to the default value: a callback that returns non-numeric
     * text such as "abc", or a null callback whose getValue call throws a NullPointerException.
     * Negative or zero numbers are accepted as parsed. When isReload is true, the value is logged
     * only if it differs from the previous one.
     */
    public void loadDynamicPolicySettings(boolean isReload)
    {
        AdGlobalConfigCallback cb = adService.getAdGlobalConfigCallback();

        // read the refresh interval
        int previousRefreshInterval = this.refreshInterval;
        try
        {
            String refreshIntervalStr =
                    cb.getValue("ad.domain.maps.refreshInterval",
                            GlobalPropertyConstants.DEFAULT_DOMAIN_MAPS_REFRESH_INTERVAL_VALUE
                                    .toString());
            this.refreshInterval = Integer.parseInt(refreshIntervalStr);
        }
        catch (Throwable t)
        {
            logger.warn("Error initializing refreshInterval, will default to {}",
                    GlobalPropertyConstants.DEFAULT_DOMAIN_MAPS_REFRESH_INTERVAL_VALUE, t);
            this.refreshInterval =
                    GlobalPropertyConstants.DEFAULT_DOMAIN_MAPS_REFRESH_INTERVAL_VALUE;
        }
        // always log on the initial load, on reload only when the value changed
        if (!isReload || this.refreshInterval != previousRefreshInterval)
        {
            logger.info("Set refreshInterval={}", this.refreshInterval);
        }
    }

    /**
     * Invalidates the cached topology and re-discovers it on a separate
     * thread.
     * 
     * @param domainName - not used
     */
    @Override
    @Deprecated
    public void notifyNewDomain(String domainName)
    {
        // trigger re-fetching of all trusted domains
        trustedDomainsValidUntil.clear();
        forestDomainsValidUntil.clear();
        forestTrustDomainsValidUntil.clear();
        
        // re-fetch all maps on a separate thread
        new Thread("notifyNewDomain-updateDomainMaps")
        {
            @Override
            public void run()
            {
                updateDomainMaps();
            }
        }.start();
    }
    
    
    @Override
    public void notifyNewDomainV2()
    {
        // trigger re-fetching of all trusted domains
        trustedDomainsValidUntil.clear();
        forestDomainsValidUntil.clear();
        forestTrustDomainsValidUntil.clear();
        
        // re-fetch all maps on a separate thread
        final Object parent = this;
        new Thread("notifyNewDomain-updateDomainMaps")
        {
            @Override
            public void run()
            {
                Thread thread = Thread.currentThread();
                ClassLoader currentClassLoader = thread.getContextClassLoader();
                try
                {
                    thread.setContextClassLoader(parent.getClass().getClassLoader());
                    updateDomainMaps();
                }
                finally
                {
                    thread.setContextClassLoader(currentClassLoader);
                }
            }
        }.start();
    }


    /**
     * Drops every cache, including the DNS-keyed SID and context caches, so the next pass repeats
     * every LDAP lookup from scratch.
     */
    private void clearAllMaps()
    {
        domainDnsNameToSidMap.clear();
        domainDnsNameToContextMap.clear();
        domainDnsNameToForestRootContextMap.clear();
        trustedDomains.clear();
        trustedDomainsValidUntil.clear();
        forestDomains.clear();
        forestDomainsValidUntil.clear();
        forestTrustDomains.clear();
        forestTrustDomainsValidUntil.clear();
    }

    /**
     * Rebuilds the map of each registered domain whose entry is missing or expired, one domain at
     * a time. If any cached key is no longer registered, every cache is cleared first. A failure
     * for one domain is logged and the loop moves on. Only a failure to list the domains ends the
     * pass early.
     */
    void updateDomainMaps()
    {
        Date now = new Date();
        AdDomainCallback cb = adService.getAdDomainCallback();
        try
        {
            // The case-insensitive TreeSet collapses names that differ only in case, so "CORP" and
            // "corp" become one entry. It also lets contains() match the lower-case keys of
            // trustedDomains.
            Set<String> dbDomainNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (String domainName : cb.getDomainNames())
            {
                dbDomainNames.add(domainName);
            }
            // The ConcurrentHashMap key iterator is weakly consistent, so calling clearAllMaps
            // inside this loop does not throw ConcurrentModificationException.
            for (String cachedDomainName : trustedDomains.keySet())
            {
                if (!dbDomainNames.contains(cachedDomainName))
                {
                    logger.info("Clearing all maps due to domain changes. {} != {}", dbDomainNames,
                            trustedDomains.keySet());
                    clearAllMaps();
                }
            }
            for (String domainName : dbDomainNames)
            {
                // This key comes from the name the callback lists, while getDomainMap stores
                // entries under getNetbiosName(). The expiry check skips work only when the two
                // names match ignoring case.
                String domainNameKey = domainName.toLowerCase();
                Date validUntil = trustedDomainsValidUntil.get(domainNameKey);
                if (!trustedDomains.containsKey(domainNameKey) || validUntil == null
                        || now.after(validUntil))
                {
                    try
                    {
                        logger.debug("updateDomainMaps, loading map for domain={} ...", domainName);
                        AdDomain domain = cb.getDomain(domainName);
                        if (domain == null)
                        {
                            logger.error("updateDomainMaps, failed to load domain={}", domainName);
                            continue;
                        }
                        // A domain without service accounts never gets an entry, so it is loaded
                        // and skipped again on every pass.
                        if (CollectionUtils.isEmpty(domain.getServiceAccounts()))
                        {
                            logger.debug(
                                    "updateDomainMaps, ignoring domain={} not having any service accounts",
                                    domainName);
                            continue;
                        }
                        // Called only to refresh the caches as a side effect. getDomainMap checks
                        // the expiry again itself, so this call is harmless if another thread has
                        // just refreshed the entry.
                        getDomainMap(domain);
                        logger.debug("updateDomainMaps, finished loading map for domain={}",
                                domainName);
                    }
                    catch (Exception e)
                    {
                        logger.error(
                                "updateDomainMaps, exception caught processing domain={}, exception={}",
                                domainName, e.getMessage());
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error("updateDomainMaps, Unable to retrieve the list of domains", e);
        }
        finally
        {
            // Measured from the same timestamp used for the expiry checks, so the reported time
            // includes listing and loading every domain.
            long execTime = System.currentTimeMillis() - now.getTime();
            Level logLevel = execTime > UPDATE_DOMAIN_MAPS_LOG_INFO_THRESHOLD_MS ? Level.INFO : Level.DEBUG;
            logger.log(logLevel, "updateDomainMaps, took {} ms", execTime);
        }
    }

    /**
     * Refreshes only when nothing has been cached yet, or after a notify call has cleared the
     * valid-until map. Entries that have merely expired are not refreshed here, so lookups that
     * call only this method can return data older than refreshInterval.
     */
    void ensureDomainMapsAreInitialized()
    {
        if (trustedDomains.isEmpty() || trustedDomainsValidUntil.isEmpty())
        {
            updateDomainMaps();
        }
    }

    /**
     * Returns the cached map of reachable domains for a registered domain, rebuilding it when it
     * is absent or expired. If a rebuild fails, the previous map is returned and only a warning is
     * logged. The exception is rethrown only when there is no previous map to fall back on.
     */
    private Map<String, ActiveDirectoryDomain> getDomainMap(AdDomain domain) throws Exception
    {
        String name = domain.getNetbiosName().toLowerCase();
        boolean doUpdate = false;
        boolean firstTime = false;
        Map<String, ActiveDirectoryDomain> domains = trustedDomains.get(name);
        Date validUntil = trustedDomainsValidUntil.get(name);
        Date now = new Date();

        // A rebuild is needed in three cases: nothing has been cached, there is no expiry, or the
        // expiry has passed.
        if (domains == null || validUntil == null || now.after(validUntil))
        {
            doUpdate = true;
            // firstTime is true only when no map has ever been cached under this name. It makes
            // postProcessDomains drop entries it cannot complete instead of throwing.
            firstTime = (domains == null);
            // When an old map exists, moving the expiry ahead before rebuilding means a failed
            // rebuild is not retried until the interval passes. For example, with an interval of
            // 600000 ms, a failure at time t allows the next attempt only after t+600000. Callers
            // during that window get the old map.
            if (domains != null)
            {
                // update validUntil even if the update fails in order to prevent reattempting the update too often
                trustedDomainsValidUntil.put(name, new Date(new Date().getTime() + this.refreshInterval));
            }
        }

        if (doUpdate)
        {
            try
            {
                // On the first build the expiry is written only after success. A failure therefore
                // leaves nothing cached, and the next call tries again.
                domains = buildTrustedDomains(domain, firstTime);
                // overwrite the domains map
                trustedDomains.put(name, domains);
                // set the updated validUntil
                trustedDomainsValidUntil.put(name, new Date(
                        new Date().getTime() + this.refreshInterval));
            }
            catch (Exception e)
            {
                // A fresh read of the shared map, so a map stored by another thread in the
                // meantime is used as the fallback.
                domains = trustedDomains.get(name);
                if (domains == null)
                {
                    String msg =
                            "getDomainMap, failed to get domain map for " + domain.getNetbiosName()
                                    + " due to error: " + e.getMessage();
                    logger.error(msg, e);
                    throw e;
                }
                String msg =
                        "getDomainMap, using stale domain map for " + domain.getNetbiosName()
                                + " due to error: " + e.getMessage();
                logger.warn(msg);
                logger.debug(msg, e);
            }
        }
        // The shared map is read again instead of returning the local variable. A concurrent
        // clearAllMaps can therefore make this return null.
        return trustedDomains.get(name);
    }

    /**
     * Filters the cached map by bitmask, using the same bits the trust searches read: 1 for
     * inbound and 2 for outbound. For example, trustDirection 2 keeps entries whose direction is 2
     * or 3 and drops 1. Forest partitions are stored with 3, so they always pass. A value of 3
     * returns the cached map itself, while other values return a new HashMap. A value of 0 yields
     * an empty map.
     */
    private Map<String, ActiveDirectoryDomain> getDomainMap(AdDomain domain, int trustDirection)
            throws Exception
    {
        Map<String, ActiveDirectoryDomain> domainMap = getDomainMap(domain);

        // Filter trusted domains based on trust direction (3 = both directions)
        if (null != domainMap && trustDirection != 3)
        {
            Map<String, ActiveDirectoryDomain> filteredMap = new HashMap<>();
            Set<Map.Entry<String, ActiveDirectoryDomain>> entrySet = domainMap.entrySet();
            for (Map.Entry<String, ActiveDirectoryDomain> entry : entrySet)
            {
                if ((entry.getValue().getTrustDirection() & trustDirection) != 0)
                {
                    filteredMap.put(entry.getKey(), entry.getValue());
                }
            }
            return filteredMap;
        }
        else
        {
            return domainMap;
        }
    }

    /**
     * Linear scan that returns the first entry whose naming context matches rootCtx under
     * compareDn, or null. Every surviving entry has a non-blank context, because
     * postProcessDomains removes entries it cannot complete.
     */
    ActiveDirectoryDomain getDomain(AdDomain domain, String rootCtx) throws Exception
    {
        Map<String, ActiveDirectoryDomain> trustedDomainMap = getDomainMap(domain);
        for (ActiveDirectoryDomain adDomain : trustedDomainMap.values())
        {
            if (ActiveDirectoryUtil.compareDn(adDomain.getContext(), rootCtx))
            {
                return adDomain;
            }
        }
        return null;
    }

    /**
     * Returns the first entry flagged as forest root, or null when none is flagged. The caller
     * treats null as "no forest trusts".
     */
    private ActiveDirectoryDomain getForestRootDomain(Map<String, ActiveDirectoryDomain> forestDomainMap)
    {
        for (ActiveDirectoryDomain adDomain : forestDomainMap.values())
        {
            if (adDomain.isForestRootDomain())
            {
                return adDomain;
            }
        }
        return null;
    }

    /**
     * Returns display names in their stored case, in the map's iteration order. When includeSelf
     * is false, the entry whose name equals the registered domain's NetBIOS name, ignoring case,
     * is skipped.
     */
    private List<String> getTrustedDomains(AdDomain domain, int trustDirection, boolean includeSelf)
            throws Exception
    {
        Map<String, ActiveDirectoryDomain> trustedDomainMap = getDomainMap(domain, trustDirection);

        ArrayList<String> trustedDomainNames = new ArrayList<>();
        for (ActiveDirectoryDomain adDomain : trustedDomainMap.values())
        {
            if (!includeSelf && adDomain.getName().equalsIgnoreCase(domain.getNetbiosName()))
            {
                continue;
            }
            trustedDomainNames.add(adDomain.getName());
        }

        return trustedDomainNames;
    }

    /**
     * Completes each entry that lacks a SID, context or forest root context, and removes from
     * domainMap in place any entry it cannot complete. Completion needs a registered domain with
     * the same NetBIOS name, at least one service account and a suffix equal to the entry's DNS
     * name. The values come from the DNS-keyed caches or from LDAP through that registered
     * domain's connection. On a first build, failures only remove entries; on a refresh, a
     * recorded exception is thrown instead.
     */
    private void postProcessDomains(Map<String, ActiveDirectoryDomain> domainMap, boolean firstTime)
            throws Exception
    {
        String objSid = "objectSID";
        // The same attribute list is reused for every objectSID read in the loop.
        String[] domainAttrIDs = new String[] { objSid };

        AdDomain partitionDomain = null;
        DirContext partitionDirWoRootCtx = null;
        Attributes dcAttrs = null;

        Iterator<ActiveDirectoryDomain> it = domainMap.values().iterator();
        AdDomainCallback cb = adService.getAdDomainCallback();

        while (it.hasNext())
        {
            ActiveDirectoryDomain adDomain = it.next();
            // Entries that are already complete are left unchanged. This is how forest partitions
            // processed in an earlier pass skip the lookups.
            if (StringUtils.isBlank(adDomain.getDomainSid())
                    || StringUtils.isBlank(adDomain.getContext())
                    || StringUtils.isBlank(adDomain.getForestRootContext()))
            {
                Exception lastException = null;
                // 1. check to see if there is a registered domain
                partitionDomain = null;
                try
                {
                    partitionDomain = cb.getDomain(adDomain.getName());
                         // Three outcomes: no registered domain, a registered domain without
                         // service accounts, or a candidate that must still pass the DNS suffix
                         // check. Only the last one can keep partitionDomain non-null.
                         if (partitionDomain == null)
                             logger.debug("postProcessDomains, unable to find registered domain for: {}", adDomain.getName());
                         else if (CollectionUtils.isEmpty(partitionDomain.getServiceAccounts()))
                         {
                        	 partitionDomain = null;
                        	 logger.debug("postProcessDomains, ignoring domain: {} not having any service accounts", adDomain.getName());
                         }
                         else
                         {
                        String registeredDnsName = partitionDomain.getSuffix();
                        // Two domains can share a NetBIOS name. For example, a registered CORP
                        // with suffix corp.a.test does not complete a trusted CORP whose DNS name
                        // is corp.b.test, and that entry is removed.
                        if (!registeredDnsName.equalsIgnoreCase(adDomain.getDnsName()))
						{
							logger.debug(
									"postProcessDomains, NETBIOS name clash detected for registered domain with name = {}, suffix = {}. The AD domain with suffix = {} will be excluded.",
									adDomain.getName(), registeredDnsName,
									adDomain.getDnsName());
							partitionDomain = null;
                             }
                         }
                }
                catch (Exception e)
                {
                    logger.error("postProcessDomains, failed to get registered domain for: {}",
                            adDomain.getName());
                    lastException = e;
                }
                // On a refresh, throwing here aborts the whole build, so getDomainMap keeps the
                // previous map instead of one with entries silently removed.
                if (partitionDomain == null)
                {
                    // throw the exception only if this is not the first time we
                    // are building trusted domains
                    if (!firstTime && lastException != null)
                    {
                        throw lastException;
                    }
                    it.remove();
                    continue;
                }

                // 2. retrieve the domain SID and domain context
                String key = adDomain.getDnsName().toLowerCase();
                String domainSidStr = domainDnsNameToSidMap.get(key);
                String domainContextStr = domainDnsNameToContextMap.get(key);
                String domainForestRootContextStr = domainDnsNameToForestRootContextMap.get(key);

                if (StringUtils.isNotBlank(domainSidStr) && StringUtils.isNotBlank(domainContextStr)
                        && StringUtils.isNotBlank(domainForestRootContextStr))
                {
                    // cache hit
                    logger.debug("postProcessDomains, got cached domain info for: {}",
                            adDomain.getName());
                }
                else
                {
                    // Cleared so that values from the previous entry cannot leak into the
                    // completeness check below if a lookup fails partway through.
                    dcAttrs = null;
                    partitionDirWoRootCtx = null;
                    domainSidStr = null;
                    domainContextStr = null;
                    domainForestRootContextStr = null;
                    logger.info("postProcessDomains, retrieving domain info for: {}",
                            adDomain.getName());
                    try
                    {
                        // The connection belongs to the registered domain found above, not to the
                        // entry being completed. Reading the empty name "" returns the server's
                        // root entry, which holds rootdomainnamingcontext.
                        partitionDirWoRootCtx = LdapContextPool.getInstance().getLdapConnection(
                                partitionDomain, false, false);
                        // fetch the rootdomainnamingcontext attrib
                        Attributes attrs =
                                partitionDirWoRootCtx.getAttributes("",
                                        new String[] { "rootdomainnamingcontext" });
                        domainForestRootContextStr =
                                (String) ActiveDirectoryUtil.getAttribute(attrs,
                                        "rootdomainnamingcontext");

                        // fetch the domain SID
                        domainContextStr = partitionDomain.getContext();
                        dcAttrs = partitionDirWoRootCtx.getAttributes(domainContextStr, domainAttrIDs);
                        // objectSID is read as raw bytes and converted to its string form. If the
                        // attribute is absent, Attributes.get returns null, and the resulting
                        // exception is caught below like any other lookup failure.
                        byte[] domainSid = (byte[]) dcAttrs.get(objSid).get();
                        domainSidStr = ActiveDirectoryUtil.getSidAsString(domainSid);
                        if (StringUtils.isNotBlank(domainSidStr)
                                && StringUtils.isNotBlank(domainContextStr)
                                && StringUtils.isNotBlank(domainForestRootContextStr))
                        {
                            // Only a complete triple is cached, so the cache-hit branch above can
                            // rely on all three values being present.
                            domainDnsNameToSidMap.put(key, domainSidStr);
                            domainDnsNameToContextMap.put(key, domainContextStr);
                            domainDnsNameToForestRootContextMap
                                    .put(key, domainForestRootContextStr);
                        }
                    }
                    catch (Exception e)
                    {
                        logger.error("postProcessDomains, failed to get domain info -> {}",
                                adDomain.toString(), e);
                        lastException = e;
                    }
                    finally
                    {
                        // Closed whether or not the lookups succeeded, so a failing entry does not
                        // hold a pooled connection.
                        ActiveDirectoryUtil.closeContext(partitionDirWoRootCtx);
                    }
                    // Any recorded exception removes the entry even if some values were read
                    // before the failure, because the three values are only ever used together.
                    if (StringUtils.isBlank(domainSidStr)
                            || StringUtils.isBlank(domainContextStr)
                            || StringUtils.isBlank(domainForestRootContextStr)
                            || lastException != null)
                    {
                        // throw the exception only if this is not the first
                        // time we are building trusted domains
                        if (!firstTime && lastException != null)
                        {
                            throw lastException;
                        }
                        it.remove();
                        continue;
                    }
                }
                // These setters change the entry objects themselves, which are shared by whichever
                // cached maps hold them, so the completed values appear in all of those maps.
                adDomain.setDomainSid(domainSidStr);
                adDomain.setContext(domainContextStr);
                adDomain.setForestRootContext(domainForestRootContextStr);
            }
            logger.debug("postProcessDomains, {}", adDomain.toString());
        }
    }

    /**
     * Merges the three sources into one map keyed by lower-case NetBIOS name, in order of
     * precedence. Forest partitions come first, then external trusts, then forest trusts and the
     * child domains listed in their trust info. A later source never replaces a key that already
     * exists. Only the forest-trust additions are post-processed here, because the first two
     * getters already post-process their own results.
     */
    private Map<String, ActiveDirectoryDomain> buildTrustedDomains(AdDomain domain, boolean firstTime)
            throws Exception
    {
        logger.debug("buildTrustedDomains, Getting domains for: {}", domain.getNetbiosName());
        Map<String, ActiveDirectoryDomain> forestDomains = getForestDomains(domain, firstTime);
        Map<String, ActiveDirectoryDomain> externalDomains =
                getExternalTrustDomains(domain, firstTime);
        Map<String, ActiveDirectoryDomain> forestTrustDomains =
                getForestTrustDomains(forestDomains, firstTime);

        // A copy, so the puts below never change the forestDomains cache. The entry objects
        // themselves are still shared with it.
        Map<String, ActiveDirectoryDomain> allDomains =
                new ConcurrentHashMap<>(forestDomains);
        for (Map.Entry<String, ActiveDirectoryDomain> entry : externalDomains.entrySet())
        {
            ActiveDirectoryDomain forestDomain = allDomains.get(entry.getKey());
            ActiveDirectoryDomain trustedDomain = entry.getValue();
            // On a key collision, the earlier entry always wins. When the DNS names also match, it
            // is the same domain and is skipped silently. When they differ, the clash is logged at
            // DEBUG.
            if (forestDomain != null)
            {
                if (!forestDomain.getDnsName().equalsIgnoreCase(trustedDomain.getDnsName()))
				{
					logger.debug(
							"buildTrustedDomains, NETBIOS name clash detected for external trust domain with name = {}, suffix = {}. The trusted AD domain with suffix = {} will be excluded.",
							forestDomain.getName(),
							forestDomain.getDnsName(),
							trustedDomain.getDnsName());
                }
                continue;
            }
            allDomains.put(entry.getKey(), trustedDomain);
        }
        Map<String, ActiveDirectoryDomain> forestTrustInfoDomains =
                new ConcurrentHashMap<>();
        String matchingNamespace = "";
        boolean childDomainExcluded = false;
        for (Map.Entry<String, ActiveDirectoryDomain> entry : forestTrustDomains.entrySet())
        {
            ActiveDirectoryDomain forestDomain = allDomains.get(entry.getKey());
            ActiveDirectoryDomain trustedDomain = entry.getValue();
            if (forestDomain != null)
            {
                if (!forestDomain.getDnsName().equalsIgnoreCase(trustedDomain.getDnsName()))
				{
					logger.debug(
							"buildTrustedDomains, NETBIOS name clash detected for forest trust domain with name = {}, suffix = {}. The trusted AD domain with suffix = {} will be excluded.",
							forestDomain.getName(),
							forestDomain.getDnsName(),
							trustedDomain.getDnsName());
                }
                continue;
            }
            // The trust object itself is added before its child domains, so a child with the same
            // key overwrites it in this map.
            forestTrustInfoDomains.put(entry.getKey(), trustedDomain);

            ForestTrustInfo info = trustedDomain.getForestTrustInfo();
            if (info != null)
            {
                for (ForestTrustDomain ftDomain : info.getForestTrustDomains())
                {
                    // Children are checked against allDomains, which does not yet hold the
                    // forest-trust additions. Among forest trusts, a later child with the same key
                    // therefore replaces an earlier one.
                    forestDomain = allDomains.get(ftDomain.getDomainNetbiosName().toLowerCase());
                    if (forestDomain != null)
                    {
                        if (!forestDomain.getDnsName().equalsIgnoreCase(
                                ftDomain.getDomainDnsName()))
						{
							logger.debug(
									"buildTrustedDomains, NETBIOS name clash detected for forest child domain with name = {}, suffix = {}. The trusted AD domain with suffix = {} will be excluded.",
									forestDomain.getName(),
									forestDomain.getDnsName(),
									ftDomain.getDomainDnsName());
                        }
                        continue;
                    }
                    matchingNamespace = "";
                    childDomainExcluded =
                            info.isNamespaceExcluded(ftDomain.getDomainDnsName(), matchingNamespace);
                    if (childDomainExcluded)
                    {
                        logger.debug(
                                "buildTrustedDomains, Forest trust child domain with name = {}, suffix = {} is excluded by name suffix = {}",
                                ftDomain.getDomainNetbiosName(), ftDomain.getDomainDnsName(),
                                matchingNamespace);
                        continue;
                    }
                    // A child gets its SID from the parsed trust info, but its context and forest
                    // root context are filled in only by postProcessDomains. A child without a
                    // matching registered domain is therefore removed.
                    ActiveDirectoryDomain adDomain = new ActiveDirectoryDomain();
                    adDomain.setInSameForest(false);
                    adDomain.setName(ftDomain.getDomainNetbiosName());
                    adDomain.setDnsName(ftDomain.getDomainDnsName());
                    adDomain.setDomainSid(ftDomain.getDomainSid());
                    // note: add the TDO trust attributes and direction to
                    // the discovered child domains
                    adDomain.setTrustAttributes(trustedDomain.getTrustAttributes());
                    adDomain.setTrustDirection(trustedDomain.getTrustDirection());
                    forestTrustInfoDomains.put(ftDomain.getDomainNetbiosName().toLowerCase(),
                            adDomain);
                }
            }
        }

        // Post-processed before merging, so only completed forest-trust entries reach allDomains.
        // On a refresh, an exception here propagates to getDomainMap's fallback.
        postProcessDomains(forestTrustInfoDomains, firstTime);
        allDomains.putAll(forestTrustInfoDomains);

        logger.info("buildTrustedDomains, returning " + allDomains.size() + " for domain = "
                + domain.getNetbiosName());

        if (logger.isDebugEnabled())
        {
            for (ActiveDirectoryDomain adDomain : allDomains.values())
            {
                logger.debug("buildTrustedDomains, " + domain.getNetbiosName() + " -> "
                        + adDomain.toString());
            }
        }

        return allDomains;
    }

    /**
     * Lists every partition of the forest that contains the given domain, cached per lower-case
     * root naming context. The root server entry is read on every call to find the cache key. Only
     * a refresh searches the Partitions container for crossRef entries and reads the forest's UPN
     * suffixes. Entries are post-processed before being cached, and an error from that step leaves
     * the old cache in place.
     */
    private Map<String, ActiveDirectoryDomain> getForestDomains(AdDomain domain, boolean firstTime)
            throws Exception
    {
        LdapContext connWoRootCtx = null;
        NamingEnumeration<SearchResult> searchEnum = null;

        logger.debug("getForestDomains, Getting forest domains for: {}", domain.getNetbiosName());
        try
        {
            String domainContext = domain.getContext();

            // fetch the rootdomainnamingcontext attrib
            connWoRootCtx = LdapContextPool.getInstance().getLdapConnection(domain, false, false);
            Attributes attrs =
                    connWoRootCtx.getAttributes("", new String[] { "rootdomainnamingcontext",
                            "configurationnamingcontext" });
            String rootNc = (String) ActiveDirectoryUtil.getAttribute(attrs,
                    "rootdomainnamingcontext");
            rootNc = rootNc.toLowerCase();

            boolean doUpdate = false;
            Map<String, ActiveDirectoryDomain> domainMap =
                    forestDomains.get(rootNc);
            Date validUntil = forestDomainsValidUntil.get(rootNc);
            Date now = new Date();
            // The same three refresh cases apply as in getDomainMap. When an old map exists, its
            // expiry is moved forward first so that a failure is not retried until the interval
            // passes.
            if (domainMap == null || validUntil == null || now.after(validUntil))
            {
                doUpdate = true;
                if (domainMap != null)
                {
                    // update validUntil even if the update fails in order to prevent reattempting the update too often
                    forestDomainsValidUntil.put(rootNc, new Date(
                            new Date().getTime() + this.refreshInterval));
                }
            }

            if (!doUpdate)
            {
                logger.debug("getForestDomains, using cached forest domains for: {}",
                        domain.getNetbiosName());
            }
            else
            {
                String configRootCtx =
                        (String) ActiveDirectoryUtil.getAttribute(attrs,
                                "configurationnamingcontext");

                String filter = "(& (objectclass=crossRef) (systemFlags=3))";
                String[] attrIds =
                        new String[] { "nETBIOSName", "dnsRoot", "nCName" };
                SearchControls sc = new SearchControls();
                sc.setReturningAttributes(attrIds);
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // LdapName.add appends at the leftmost, most specific position. For example,
                // "CN=Configuration,DC=a,DC=test" becomes
                // "CN=Partitions,CN=Configuration,DC=a,DC=test".
                Name configCtx = new LdapName(configRootCtx);
                configCtx.add("CN=Partitions");

                // get the set of UPN suffixes
                List<String> upnSuffixes = new ArrayList<String>();
                attrs =
                        connWoRootCtx.getAttributes(configCtx.toString(),
                                new String[] { "uPNSuffixes" });
                if (attrs != null)
                {
                    Attribute attr = attrs.get("uPNSuffixes");
                    if (attr != null)
                    {
                        for (int x = 0; x < attr.size(); x++)
                        {
                            String suffix = (String) attr.get(x);
                            if (StringUtils.isNotEmpty(suffix))
                            {
                                upnSuffixes.add(suffix.toLowerCase());
                            }
                        }
                    }
                }

                // search the forest for all domains
                searchEnum = connWoRootCtx.search(configCtx.toString(), filter, sc);

                domainMap =
                        new ConcurrentHashMap<>();
                while (searchEnum.hasMoreElements())
                {
                    attrs = searchEnum.next().getAttributes();
                    String netBIOSNameAttrib = (String) attrs.get("nETBIOSName").get();
                    String dnsRootAttrib = (String) attrs.get("dnsRoot").get();
                    String ncNameAttrib = (String) attrs.get("nCName").get();

                    logger.debug(
                            "getForestDomains, found partition : name = {}, dnsName = {}, namingContext = {}",
                            netBIOSNameAttrib, dnsRootAttrib, ncNameAttrib);

                    ActiveDirectoryDomain adDomain = new ActiveDirectoryDomain();
                    adDomain.setInSameForest(true);
                    adDomain.setName(netBIOSNameAttrib);
                    adDomain.setDnsName(dnsRootAttrib);
                    adDomain.setContext(ncNameAttrib);
                    // 32 is 0x20, the bit getExternalTrustDomains reads as isWithinForest.
                    // Direction 3 sets both the inbound and the outbound bit, so getDomainMap's
                    // direction filter always keeps forest partitions.
                    adDomain.setTrustAttributes(32);
                    adDomain.setTrustDirection(3);
                    adDomain.setUpnSuffixes(upnSuffixes);

                    domainMap.put(netBIOSNameAttrib.toLowerCase(), adDomain);
                    
                    // A configured NetBIOS name that differs from the one AD reports for the same
                    // naming context is only logged. Both entries stay, keyed by the AD name.
                    if (ActiveDirectoryUtil.compareDn(domainContext, ncNameAttrib)
                            && !StringUtils.equalsIgnoreCase(domain.getNetbiosName(), netBIOSNameAttrib))
                    {
                        logger.error(
                                "getForestDomains, NETBIOS name mismatch detected for context: {}, AD name: {}, configured name: {}",
                                ncNameAttrib, netBIOSNameAttrib, domain.getNetbiosName());
                    }
                }
                // If this throws during a refresh, nothing below runs. The cache keeps its
                // previous map, and the error reaches getDomainMap, which falls back.
                postProcessDomains(domainMap, firstTime);
                forestDomains.put(rootNc, domainMap);
                forestDomainsValidUntil.put(rootNc, new Date(
                        new Date().getTime() + this.refreshInterval));
            }
            String msg =
                    "getForestDomains, returning " + domainMap.size() + " for domain = "
                            + domain.getNetbiosName();
            // Logged at ERROR when no partitions are found, because every forest should list at
            // least the domain that was queried.
            if (domainMap.size() == 0)
            {
                logger.error(msg);
            }
            else
            {
                logger.info(msg);
            }
            return domainMap;
        }
        finally
        {
            // Both resources are closed even when the search or post-processing throws.
            ActiveDirectoryUtil.closeNamingEnumeration(searchEnum);
            ActiveDirectoryUtil.closeContext(connWoRootCtx);
        }
    }

    /**
     * Finds trust objects of the given domain that are neither within its forest nor
     * forest-transitive and that have at least one direction bit set. The search uses the relative
     * name CN=System on the pooled connection requested with the first flag true. Objects with a
     * blank flatName or an unparseable trustAttributes or trustDirection are logged and skipped. A
     * later object with the same flatName overwrites an earlier one.
     */
    private Map<String, ActiveDirectoryDomain> getExternalTrustDomains(AdDomain domain, boolean firstTime)
            throws Exception
    {
        LdapContext conn = null;
        NamingEnumeration<SearchResult> searchEnum = null;

        String filter = "(objectclass=trustedDomain)";
        String flatName = "flatName";
        String trustAttributes = "trustAttributes";
        String trustDirection = "trustDirection";
        String trustPartner = "trustPartner";
        String[] attrIds =
                new String[] { flatName, trustAttributes, trustDirection, trustPartner };

        logger.debug("getExternalTrustDomains, Getting domains for: {}", domain.getNetbiosName());
        try
        {
            conn = LdapContextPool.getInstance().getLdapConnection(domain, true, false);

            // begin searching domains in this forest-excluding forest trust
            // domains
            SearchControls sc = new SearchControls();
            sc.setReturningAttributes(attrIds);
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

            Name systemDn = new LdapName("CN=System");

            searchEnum = conn.search(systemDn.toString(), filter, sc);

            Map<String, ActiveDirectoryDomain> domainMap =
                    new ConcurrentHashMap<>();
            while (searchEnum.hasMoreElements())
            {
                Attributes attribs = searchEnum.next().getAttributes();
                String flatNameAttrib = (String) ActiveDirectoryUtil.getAttribute(attribs, flatName);
                String trustAttributesAttrib =
                        (String) ActiveDirectoryUtil.getAttribute(attribs, trustAttributes);
                String trustDirectionAttrib =
                        (String) ActiveDirectoryUtil.getAttribute(attribs, trustDirection);
                String trustPartnerAttrib =
                        (String) ActiveDirectoryUtil.getAttribute(attribs, trustPartner);

                if (StringUtils.isBlank(flatNameAttrib))
                {
                    logger.warn(
                            "getExternalTrustDomains, Invalid flatNameAttrib attribute found for trustPartner = {}",
                            trustPartnerAttrib);
                    continue;
                }

                // The -1 values are never used: each parse failure skips the object with continue.
                int trustAttributesVal = -1;
                int trustDirectionVal = -1;
                try
                {
                    trustAttributesVal = Integer.parseInt(trustAttributesAttrib);
                }
                catch (NumberFormatException nfe)
                {
                    logger.error(
                            "getExternalTrustDomains, Invalid trustAttributes attribute '{}' for domain - {}",
                            trustAttributesAttrib, flatNameAttrib);
                    continue;
                }

                boolean isWithinForest;
                boolean isForestTransitive;
                boolean isInbound;
                boolean isOutbound;
                try
                {
                    trustDirectionVal = Integer.parseInt(trustDirectionAttrib);
                    // For example, trustAttributes "4" with trustDirection "3" gives 4&0x20=0 and
                    // 4&0x08=0 with both direction bits set, so the trust is kept. "8" is
                    // forest-transitive and is left to getForestTrustDomains. "40" (0x28) is
                    // within the forest and is dropped.
                    isWithinForest = ((trustAttributesVal & 0x20) != 0);
                    isForestTransitive = ((trustAttributesVal & 0x00000008) != 0);
                    isInbound = ((trustDirectionVal & 0x01) != 0);
                    isOutbound = ((trustDirectionVal & 0x02) != 0);
                }
                catch (NumberFormatException nfe)
                {
                    logger.error(
                            "getExternalTrustDomains, Invalid trustDirection attribute '{}' for domain - {}",
                            trustDirectionAttrib, flatNameAttrib);
                    continue;
                }

                // do not match forest transitive trust or intra forest trust
                if (!isWithinForest && !isForestTransitive && (isInbound || isOutbound))
                {
                    logger.debug(
                            "getExternalTrustDomains, found TDO : name = {}, dnsName = {}, trustAttributes = 0x{}, trustDirection = 0x{}",
                            flatNameAttrib, trustPartnerAttrib,
                            Integer.toHexString(trustAttributesVal),
                            Integer.toHexString(trustDirectionVal));
                    ActiveDirectoryDomain adDomain = new ActiveDirectoryDomain();
                    adDomain.setInSameForest(false);
                    adDomain.setName(flatNameAttrib);
                    adDomain.setDnsName(trustPartnerAttrib);
                    adDomain.setTrustAttributes(trustAttributesVal);
                    adDomain.setTrustDirection(trustDirectionVal);

                    domainMap.put(flatNameAttrib.toLowerCase(), adDomain);
                }
            }

            // Each kept trust needs a registered domain whose NetBIOS name and suffix match the
            // trust; otherwise postProcessDomains removes it.
            postProcessDomains(domainMap, firstTime);

            Level logLevel = domainMap.size() > 0 ? Level.INFO : Level.DEBUG;
            logger.log(logLevel, "getExternalTrustDomains, returning {} for domain = {}",
                    domainMap.size(), domain.getNetbiosName());
            return domainMap;
        }
        finally
        {
            ActiveDirectoryUtil.closeNamingEnumeration(searchEnum);
            ActiveDirectoryUtil.closeContext(conn);
        }
    }

    /**
     * Reads forest-transitive trusts from the root domain of the forest rather than from the given
     * domain, so the root must itself be a registered domain. Results are cached under the root's
     * context, and the trust info blob of each trust is parsed so that buildTrustedDomains can add
     * the child domains. If no root is flagged or the root is not registered, an empty, uncached
     * map is returned.
     */
    private Map<String, ActiveDirectoryDomain> getForestTrustDomains(
            Map<String, ActiveDirectoryDomain> forestDomains, boolean firstTime) throws Exception
    {
        AdDomainCallback cb = adService.getAdDomainCallback();
        Map<String, ActiveDirectoryDomain> domainMap =
                new ConcurrentHashMap<>();

        ActiveDirectoryDomain rootAdDomain = getForestRootDomain(forestDomains);
        if (rootAdDomain == null)
        {
            logger.warn("getForestTrustDomains, Failed to find forest root domain");
            return domainMap;
        }

        AdDomain rootDomain = cb.getDomain(rootAdDomain.getName());
        if (rootDomain == null)
        {
            logger.debug("getForestTrustDomains, Failed to find registered domain for name = {}",
                    rootAdDomain.getName());
            return domainMap;
        }

        logger.debug("getForestTrustDomains, Getting domains for: {}", rootDomain.getNetbiosName());

        boolean doUpdate = false;
        String rootNc = rootDomain.getContext();
        // The new map created above is replaced by the cached one, which may be null. In that case
        // a refresh always follows, so domainMap is set again before it is used.
        domainMap = forestTrustDomains.get(rootNc);
        Date validUntil = forestTrustDomainsValidUntil.get(rootNc);
        Date now = new Date();
        if (domainMap == null || validUntil == null || now.after(validUntil))
        {
            doUpdate = true;
            if (domainMap != null)
            {
                // update validUntil even if the update fails in order to prevent reattempting the update too often
                forestTrustDomainsValidUntil.put(rootNc, new Date(
                        new Date().getTime() + this.refreshInterval));
            }
        }

        if (!doUpdate)
        {
            logger.debug("getForestTrustDomains, using cached forest trust domains for: {}",
                    rootDomain.getNetbiosName());
        }
        else
        {
            LdapContext conn = null;
            NamingEnumeration<SearchResult> searchEnum = null;

            String filter = "(objectclass=trustedDomain)";
            String flatName = "flatName";
            String trustAttributes = "trustAttributes";
            String trustDirection = "trustDirection";
            String trustPartner = "trustPartner";
            String forestTrustInfo = "msDS-TrustForestTrustInfo";
            String[] attrIds =
                    new String[] { flatName, trustAttributes, trustDirection, trustPartner,
                            forestTrustInfo };

            try
            {
                conn = LdapContextPool.getInstance().getLdapConnection(rootDomain, true, false);

                // begin searching domains in this forest-excluding forest trust
                // domains
                SearchControls sc = new SearchControls();
                sc.setReturningAttributes(attrIds);
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                Name systemDn = new LdapName("CN=System");

                searchEnum = conn.search(systemDn.toString(), filter, sc);

                domainMap =
                        new ConcurrentHashMap<>();
                while (searchEnum.hasMoreElements())
                {
                    Attributes attribs = searchEnum.next().getAttributes();
                    String flatNameAttrib =
                            (String) ActiveDirectoryUtil.getAttribute(attribs, flatName);
                    String trustAttributesAttrib =
                            (String) ActiveDirectoryUtil.getAttribute(attribs, trustAttributes);
                    String trustDirectionAttrib =
                            (String) ActiveDirectoryUtil.getAttribute(attribs, trustDirection);
                    String trustPartnerAttrib =
                            (String) ActiveDirectoryUtil.getAttribute(attribs, trustPartner);
                    // Read as bytes, because the forest trust info is a binary structure handed to
                    // ForestTrustInfoParser.
                    byte[] forestTrustInfoAttrib =
                            (byte[]) ActiveDirectoryUtil.getAttribute(attribs, forestTrustInfo);

                    int trustAttributesVal = -1;
                    int trustDirectionVal = -1;
                    try
                    {
                        trustAttributesVal = Integer.parseInt(trustAttributesAttrib);
                    }
                    catch (NumberFormatException nfe)
                    {
                        logger.error(
                                "getForestTrustDomains, Invalid trustAttributes attribute '{}' for domain - {}",
                                trustAttributesAttrib, flatNameAttrib);
                        continue;
                    }

                    boolean isForestTransitive;
                    boolean isInbound;
                    boolean isOutbound;
                    try
                    {
                        trustDirectionVal = Integer.parseInt(trustDirectionAttrib);
                        isForestTransitive = ((trustAttributesVal & 0x00000008) != 0);
                        isInbound = ((trustDirectionVal & 0x01) != 0);
                        isOutbound = ((trustDirectionVal & 0x02) != 0);
                    }
                    catch (NumberFormatException nfe)
                    {
                        logger.error(
                                "getForestTrustDomains, Invalid trustDirection attribute '{}' for domain - {}",
                                trustDirectionAttrib, flatNameAttrib);
                        continue;
                    }

                    // Unlike getExternalTrustDomains, the within-forest bit is not tested here.
                    // Only the forest-transitive bit and at least one direction bit decide.
                    if (isForestTransitive && (isInbound || isOutbound))
                    {
                        logger.debug(
                                "getForestTrustDomains, found TDO : name = {}, dnsName = {}, trustAttributes = 0x{}, trustDirection = 0x{}",
                                flatNameAttrib, trustPartnerAttrib,
                                Integer.toHexString(trustAttributesVal),
                                Integer.toHexString(trustDirectionVal));
                        ActiveDirectoryDomain adDomain = new ActiveDirectoryDomain();
                        adDomain.setInSameForest(false);
                        adDomain.setName(flatNameAttrib);
                        adDomain.setDnsName(trustPartnerAttrib);
                        adDomain.setTrustAttributes(trustAttributesVal);
                        adDomain.setTrustDirection(trustDirectionVal);

                        // A missing or unparseable blob only logs. The trust is still added
                        // without trust info, and buildTrustedDomains then adds no child domains
                        // for it.
                        if (forestTrustInfoAttrib != null && forestTrustInfoAttrib.length != 0)
                        {
                            try
                            {
                                ForestTrustInfoParser parser =
                                        new ForestTrustInfoParser(forestTrustInfoAttrib);
                                ForestTrustInfo info = parser.parse();
                                if (info != null)
                                    adDomain.setForestTrustInfo(info);
                            }
                            catch (Exception e)
                            {
                                String errorMsg = "Failed to parse forestTrustInfo: ";
                                logger.error(errorMsg + e.getMessage());
                                logger.debug(errorMsg + e.getMessage(), e);
                            }
                        }
                        else
                        {
                            logger.warn(
                                    "getForestTrustDomains, forestTrustInfo attribute is empty for name = {}",
                                    flatNameAttrib);
                        }
                        domainMap.put(flatNameAttrib.toLowerCase(), adDomain);
                    }
                }

                // Post-processed before caching, so the cache holds only trusts that were
                // completed. An error on a refresh leaves the earlier map cached, with its expiry
                // already moved forward.
                postProcessDomains(domainMap, firstTime);
                forestTrustDomains.put(rootNc, domainMap);
                forestTrustDomainsValidUntil.put(rootNc, new Date(
                        new Date().getTime() + this.refreshInterval));
            }
            finally
            {
                ActiveDirectoryUtil.closeNamingEnumeration(searchEnum);
                ActiveDirectoryUtil.closeContext(conn);
            }
        }
        Level logLevel = domainMap.size() > 0 ? Level.INFO : Level.DEBUG;
        logger.log(logLevel, "getForestTrustDomains, returning {} for domain = {}",
                domainMap.size(), rootDomain.getNetbiosName());
        return domainMap;
    }

    /**
     * A blank or null argument returns a representative name for every known forest. Otherwise it
     * returns names for the forests other than that domain's own.
     */
    Set<String> getForests(String domain) throws Exception
    {
        if (!StringUtils.isBlank(domain))
        {
            return getOtherForests(domain);
        }
        else
        {
            return getAllForests();
        }
    }

    /**
     * Returns one domain name for each forest root context that differs, by compareDn, from the
     * given domain's forest root. The argument must be a registered NetBIOS name, because it is
     * the key into both trustedDomains and that domain's own map. An unknown domain, or one
     * without a forest root context, yields an empty set.
     */
    Set<String> getOtherForests(String domain)
    {
        ensureDomainMapsAreInitialized();

        Set<String> otherForestDomains = new HashSet<String>();
        Set<String> otherForestRootDomains = new HashSet<String>();
        String forestRootContext = null;
        Iterator<ActiveDirectoryDomain> adDomainItr;
        ActiveDirectoryDomain adDomain;

        String domainKey = domain.toLowerCase();
        Map<String, ActiveDirectoryDomain> trustedDomainMap =
                trustedDomains.get(domainKey);
        if (trustedDomainMap == null)
        {
            logger.error("getOtherForests, domain: {} not found.", domain);
            return otherForestDomains;
        }

        // The registered domain appears in its own map under the same key, because its forest's
        // partitions are always part of that map.
        adDomain = trustedDomainMap.get(domainKey);
        if (adDomain != null)
        {
            forestRootContext = adDomain.getForestRootContext();
        }
        if (forestRootContext == null)
        {
            logger.warn("getOtherForests, could not determine forest root for domain: {}", domain);
            return otherForestDomains;
        }

        // first add domains from the same domain map
        adDomainItr = trustedDomainMap.values().iterator();
        while (adDomainItr.hasNext())
        {
            adDomain = adDomainItr.next();
            // check adDomainRoot against forest root distinguished name
            if (!otherForestRootDomains.contains(adDomain.getForestRootContext())
                    && !ActiveDirectoryUtil.compareDn(adDomain.getForestRootContext(), forestRootContext))
            {
                otherForestDomains.add(adDomain.getName());
                otherForestRootDomains.add(adDomain.getForestRootContext());
            }
        }

        // second add domains from all domain maps
        Iterator<Map<String, ActiveDirectoryDomain>> trustedDomainsItr =
                trustedDomains.values().iterator();
        while (trustedDomainsItr.hasNext())
        {
            adDomainItr = trustedDomainsItr.next().values().iterator();
            while (adDomainItr.hasNext())
            {
                adDomain = adDomainItr.next();
                // check adDomainRoot against forest root distinguished name
                if (!otherForestRootDomains.contains(adDomain.getForestRootContext())
                        && !ActiveDirectoryUtil.compareDn(adDomain.getForestRootContext(), forestRootContext))
                {
                    otherForestDomains.add(adDomain.getName());
                    otherForestRootDomains.add(adDomain.getForestRootContext());
                }
            }
        }

        logger.debug("getOtherForests, {} -> {}", domain, otherForestDomains.toString());

        return otherForestDomains;
    }

    /**
     * Collects one representative name for each distinct forest root context across all cached
     * maps. Which name represents a forest depends on map iteration order. Duplicates are detected
     * by exact string match on the root context.
     */
    Set<String> getAllForests()
    {
        ensureDomainMapsAreInitialized();

        Set<String> allForestDomains = new HashSet<String>();
        Set<String> allForestRootDomains = new HashSet<String>();
        Iterator<ActiveDirectoryDomain> adDomainItr;
        ActiveDirectoryDomain adDomain;

        Iterator<Map<String, ActiveDirectoryDomain>> trustedDomainsItr =
                trustedDomains.values().iterator();
        while (trustedDomainsItr.hasNext())
        {
            adDomainItr = trustedDomainsItr.next().values().iterator();
            while (adDomainItr.hasNext())
            {
                adDomain = adDomainItr.next();
                // check adDomainRoot against forest root distinguished name
                if (!allForestRootDomains.contains(adDomain.getForestRootContext()))
                {
                    allForestDomains.add(adDomain.getName());
                    allForestRootDomains.add(adDomain.getForestRootContext());
                }
            }
        }

        logger.debug("getAllForests, {}", allForestDomains.toString());

        return allForestDomains;
    }

    /**
     * @see com.jaldetro.directory.api.AdTopologyManager#getTrustedDomains(com.jaldetro.directory.model.AdDomain,
     *      int)
     */
    @Override
    public List<String> getTrustedDomains(AdDomain domain, int trustDirection) throws Exception
    {
        // The public form always leaves out the registered domain itself.
        return getTrustedDomains(domain, trustDirection, false);
    }

    /**
     * Matches by prefix on the upper-cased SID, so a user or group SID finds the domain whose SID
     * starts it. The first match in map iteration order wins. Every entry has a non-blank SID
     * after post-processing.
     */
    ActiveDirectoryDomain getDomainForSid(AdDomain domain, String sid) throws Exception
    {
        String sidUpperCase = sid.toUpperCase();
        Map<String, ActiveDirectoryDomain> trustedDomainMap = getDomainMap(domain);
        for (ActiveDirectoryDomain adDomain : trustedDomainMap.values())
        {
            if (sidUpperCase.startsWith(adDomain.getDomainSid()))
            {
                return adDomain;
            }
        }
        return null;
    }

    /**
     * @see com.jaldetro.directory.api.AdTopologyManager#getDomainForName(String)
     */
    @Override
    public ActiveDirectoryDomain getDomainForName(String netbiosOrDnsDomainName) throws Exception
    {
        // Only forestDomains is searched, so domains reached solely through external or forest
        // trusts are never returned here. The search accepts either the NetBIOS or the DNS name,
        // ignoring case.
        ensureDomainMapsAreInitialized();

        for (Map<String, ActiveDirectoryDomain> domainMap : forestDomains.values())
        {
            for (ActiveDirectoryDomain adDomain : domainMap.values())
            {
                if (adDomain.getName().equalsIgnoreCase(netbiosOrDnsDomainName)
                        || adDomain.getDnsName().equalsIgnoreCase(netbiosOrDnsDomainName))
                {
                    return adDomain;
                }
            }
        }
        return null;
    }

    /**
     * @see com.jaldetro.directory.api.AdTopologyManager#getDomainForSid(String)
     */
    @Override
    public ActiveDirectoryDomain getDomainForSid(String sid) throws Exception
    {
        String sidUpperCase = sid.toUpperCase();

        // Like getDomainForName, this covers only forest partitions, not trusted external domains.
        // The first prefix match across all forests is returned.
        ensureDomainMapsAreInitialized();

        for (Map<String, ActiveDirectoryDomain> domainMap : forestDomains.values())
        {
            for (ActiveDirectoryDomain adDomain : domainMap.values())
            {
                if (sidUpperCase.startsWith(adDomain.getDomainSid()))
                {
                    return adDomain;
                }
            }
        }
        return null;
    }

    @Override
    public ActiveDirectoryDomain getDomainForSuffix(String upnSuffix)
    {
        String upnSuffixLowerCase = upnSuffix.toLowerCase();

        ensureDomainMapsAreInitialized();

        ActiveDirectoryDomain firstMatch = null;
        for (Map<String, ActiveDirectoryDomain> domainMap : forestDomains.values())
        {
            // all domains of a forest share the same UPN suffixes, so only one
            // domain per forest is checked
            Iterator<ActiveDirectoryDomain> adDomainItr = domainMap.values().iterator();
            if (adDomainItr.hasNext())
            {
                ActiveDirectoryDomain adDomain = adDomainItr.next();
                if (adDomain.getUpnSuffixes().contains(upnSuffixLowerCase))
                {
                    if (firstMatch == null)
                    {
                        firstMatch = adDomain;
                    }
                    else
                    {
                        logger.warn(
                                "getDomainForSuffix, found duplicate match for suffix: {} -> first match: {}, duplicate match: {}",
                                upnSuffix, firstMatch.toString(), adDomain.toString());
                    }
                }
            }
        }
        // Both outcomes are logged only at DEBUG; a caller receiving null must handle the missing
        // match itself.
        if (firstMatch == null)
        {
            logger.debug("getDomainForSuffix, no match found for suffix: {}", upnSuffix);
        }
        else
        {
            logger.debug("getDomainForSuffix, found match for suffix: {} -> {}", upnSuffix,
                    firstMatch.toString());
        }

        return firstMatch;
    }
}
