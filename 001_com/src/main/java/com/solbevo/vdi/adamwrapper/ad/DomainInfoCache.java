package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cache of Domain Info
 *
 */
public class DomainInfoCache {

  private static final Logger LOG = Logger.getLogger(DomainInfoCache.class);
  
  /**
   * lastUpdatedTime starts at 0, so the first read always loads. After that, reads rebuild once
   * 300000 ms have passed.
   */
  private static final long DOMAIN_CACHE_REFRESH_INTERVAL = 300000L; //5 minutes
  private volatile long lastUpdatedTime;
  private static DomainInfoCache instance = new DomainInfoCache();
  
  private DomainInfoCache() {
  }

  public static DomainInfoCache getInstance() {
    return instance;
  }
  
  private Map<String, DomainInfo> allDomainsMap = Collections.emptyMap();
  private List<DomainInfo> allDomains = Collections.emptyList();
  
  /**
   * 
   * @return AllDomain information.
   */
  public Map<String, DomainInfo> getAllDomainInfo() {
    updateDomainCache();
    return allDomainsMap;
  }

  /**
   * The cache is built in local collections and then swapped in as unmodifiable views, so callers
   * can never change the cached data.
   */
  private synchronized void updateDomainCache() {
    if (System.currentTimeMillis()- lastUpdatedTime >= DOMAIN_CACHE_REFRESH_INTERVAL) {
      // Lookups ignore case, so "CORP" and "corp" hit the same entry. A later put under an equal
      // key overwrites the earlier one.
      Map<String, DomainInfo> domainsMap = new TreeMap<String, DomainInfo>(String.CASE_INSENSITIVE_ORDER);
      List<DomainInfo> allDomainsLocal = new ArrayList<DomainInfo>();
      List<DomainInfo> trustedDomains = WinAuthAdAdapter.getInstance().getDomains();
      if (trustedDomains != null)
        allDomainsLocal.addAll(trustedDomains);
      
      if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
        List<DomainInfo> noTrustDomains = NoTrustAdAdapter.getInstance().getDomains();
        if (noTrustDomains != null) {
          for (DomainInfo domainInfo: noTrustDomains) {
            // contains() matches on DNS name only, so a no-trust domain whose DNS name equals a
            // trusted domain's is dropped. The trusted entry wins.
            if (!allDomainsLocal.contains(domainInfo)) 
              allDomainsLocal.add(domainInfo);
          }
          noTrustDomains = null; //clear the list for gc
        }
      }
      
      allDomains = Collections.unmodifiableList(allDomainsLocal);
      for (DomainInfo domainInfo: allDomainsLocal) {
        // Each domain is indexed under both its DNS and its NetBIOS name. The NetBIOS name must be
        // non-null, because the case-insensitive comparator rejects null keys.
        if (domainInfo.getDnsName() != null)
          domainsMap.put(domainInfo.getDnsName(), domainInfo);
        domainsMap.put(domainInfo.getNetBiosName(), domainInfo);
      }
      
      lastUpdatedTime = System.currentTimeMillis();   
      allDomainsMap = Collections.unmodifiableMap(domainsMap);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Cached domain keys: {}", domainsMap.keySet());
      }
    }
  }

  public synchronized void triggerSync () {
    LOG.trace("Enabled syncNow on domain info cache");
    // Zeroing the timestamp forces the next read to rebuild, whatever the age of the cache.
    lastUpdatedTime = 0L;
  }
  
  /**
   * 
   * @return the list of all discovered domains and there trust relationships.
   */
  public List<DomainInfo> getAllDomains() {
    updateDomainCache();
    return allDomains;
  }
  
  /**
   * Get domain information based on domain name. This seeks the information for both
   * DNS name and Netbios name.
   * 
   * @param domainName dns or netbios name
   * @return previously synced information for the domain name or null if unknown.
   */
  public DomainInfo getDomainInfoByNetbiosOrDnsName(String domainName) {
    // Returning early avoids passing a null key to the case-insensitive map.
    if (domainName == null) return null;
    Map<String, DomainInfo> map = getAllDomainInfo();
    return map.get(domainName);
  }
  
  
  public boolean hasDomainInfoByNetbiosOrDnsName(String domainName) {
    if (domainName == null) {
      return false;
    }
    Map<String, DomainInfo> allDomainsInfoMap = getAllDomainInfo();

    // if we don't have a match by dns or netbios name then we try to at least match
    // against the unfiltered netbios to dns map
    if (!allDomainsInfoMap.containsKey(domainName)) {
      // This fallback can report a name as known even when getDomainInfoByNetbiosOrDnsName returns
      // null for it.
      return WinAuthAdAdapter.getInstance().getUnfilteredNetbiosToDnsMap().get(domainName) != null;
    } 
     return true;
  }
  
  public Map<String, String> getTrustedNetBIOSDomainDnsMap() {
    return WinAuthAdAdapter.getInstance().getTrustedNetbiosToDnsMap();
  }
  
}
