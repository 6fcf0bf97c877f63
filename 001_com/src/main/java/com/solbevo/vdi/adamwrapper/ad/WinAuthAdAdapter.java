/*
 * Adapts directory, authentication and domain-list operations to the WinAuth service and keeps a
 * process-wide cache of trusted domains behind a lazily created singleton. Domain queries and
 * group lookups are wrapped in retrying WinAuth operations, and their failures are rethrown as
 * DirectoryQueryException. getDomains and the map getters call refreshDomainCache, which rebuilds
 * the cache inline on first use and afterwards on a background thread once the refresh interval
 * passes. WinAuthUtils config callbacks and SecondaryCreds reconfigure notifications rebuild it
 * directly. All cached fields are swapped together under domainCacheUpdateLock, and registered
 * listeners are told on separate threads.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.fsp.FSPUpdateTask;
import com.solbevo.vdi.common.winauth.DomainConfigListener;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.common.winauth.UserContextFactory;
import com.solbevo.vdi.common.winauth.WinAuthCodifiedException;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUserInfo;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.common.winauth.ad.WinAuthADUtils;
import com.solbevo.vdi.commonutils.RefCount;
import com.solbevo.vdi.commonutils.Truncate;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.domainauth.DomainAuthManager;
import com.solbevo.vdi.domainauth.adminutils.UpdateSingleUserFsp;
import com.solbevo.vdi.domainauth.winauthutils.BaseADQuery;
import com.solbevo.vdi.domainauth.winauthutils.GetEntitlementGroups;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.StringUtils;

public class WinAuthAdAdapter implements AdAdapter, DomainConfigListener, IReconfigureNotification {
	private static final Logger logger = Logger.getLogger(WinAuthAdAdapter.class);
	/**
	 * Guards the registered listener map and the joint replacement of the cached domain list and
	 * name maps, so readers never see a list from one refresh paired with maps from another.
	 */
	private Object domainCacheUpdateLock = new Object();

	/**
	 * Bit masks tested against an AD groupType value in keepGroup; SECURITY_GROUP_FLAG is the sign
	 * bit of an int, which the bitwise tests handle correctly.
	 */
	final static int SYSTEM_CREATED_GROUP_FLAG = 0x00000001;
	final static int GLOBAL_GROUP_FLAG = 0x00000002;
	final static int DOMAIN_LOCAL_GROUP_FLAG = 0x00000004;
	final static int UNIVERSAL_GROUP_FLAG = 0x00000008;
	final static int SECURITY_GROUP_FLAG = 0x80000000;
	private static volatile WinAuthAdAdapter instance;

	// Domains refresh interval property name
	private static final String DOMAINS_REFRESH_INTERVAL_ATTR = "cs-csDomainsRefreshInterval";
	private static final String LDAP_NOTIFICATION_CATEGORY = "SecondaryCreds";
	private static final int DOMAIN_CACHE_WAIT_TIME_IN_SECS = 30;
	private static final int DEFAULT_DOMAINS_REFRESH_INTERVAL_MIN = 10;

	/**
	 * Zero means the cache has never been filled, which makes the next refresh run synchronously
	 * on the caller's thread.
	 */
	private volatile long lastUpdatedTime = 0;

	/**
	 * Set while a rebuild is in progress, so that overlapping callers skip starting another one.
	 */
	private volatile boolean isCacheUpdateRunning = false;
	
	// If we are able to communicate to any domain controller through the WinAuth service then entries
	// in this list will be populated. Since it is read-only, using a shared instance we don't have to
	// bother about thread synchronization.
	private volatile List<DomainInfo> cachedDomainList = Collections.emptyList();
	
	/**
	 * Filtered maps built from the dnsBag sub-bag, holding only entries whose DNS name is not
	 * blank; the unfiltered original is kept separately for getUnfilteredNetbiosToDnsMap.
	 */
	private Map<String, String> dnsToNetbiosMap = Collections.emptyMap();
	private Map<String, String> netbiosToDnsMap = Collections.emptyMap();
	private Map<String, String> cachedUnFilteredNbToDnsMap = Collections.emptyMap();
	/**
	 * Case-insensitive keys, so registering "Foo" and then "foo" replaces the first listener
	 * rather than adding a second.
	 */
	private Map<String, DomainChangeListener> csDomainChangeListeners = new TreeMap<String, DomainChangeListener>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Derived once in the constructor; a later config change takes effect only when a new instance
	 * is created.
	 */
	private long domainsRefreshIntervalMillis;

	/**
	 * Double-checked locking: the volatile instance field makes the second null check and the
	 * publication of the constructed object visible across threads.
	 */
	public static WinAuthAdAdapter getInstance() {
		if (instance == null) {
			synchronized (WinAuthAdAdapter.class) {
				if (instance == null) {
					instance = new WinAuthAdAdapter();
				}
			}
		}
		return instance;
	}

	private WinAuthAdAdapter() {
		this.domainsRefreshIntervalMillis = TimeUnit.MINUTES.toMillis(readDomainRefreshInterval(DEFAULT_DOMAINS_REFRESH_INTERVAL_MIN));
		// The domain config listener is registered only when the feature is enabled; otherwise
		// trustedDomainListChanged is not wired to WinAuthUtils here.
		if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
			WinAuthUtils.setDomainConfigListener(this);
		}
	}

	@Override
	public List<Map<String, List<String>>> queryDirectory(VDIContext ctx, String filter, String baseDn,
			String[] attributes, int maxPlus, WinAuthADUtils.SearchScope searchScope, DomainInfo domainInfo)
			throws DirectoryQueryException {
		// The query object carries both the inputs and the result; it is run through the retry
		// helper and then read, so getResult depends on a successful run.
		BaseADQuery baseADQuery = new BaseADQuery(ctx, filter, baseDn, attributes, maxPlus, searchScope);
		try {
			DomainAuthManager.retryWinAuthOperation(ctx, baseADQuery);
		} catch (WinAuthException e) {
			String error = String.format("AD Query: error executing LDAP AD Query. %s", e.getMessage());
			logger.error(error);
			throw new DirectoryQueryException(error, e);
		}
		return baseADQuery.getResult();
	}

	@Override
	public List<Map<String, List<String>>> queryDirectory(VDIContext ctx, String searchBase, String filter,
			String baseDn, String[] attributes, int maxPlus, WinAuthADUtils.SearchScope searchScope, DomainInfo domainInfo)
			throws DirectoryQueryException {
		if (StringUtils.isNotBlank(searchBase)) {
			// Construct the search base dn.
			searchBase = BaseADImpl.escapeLDAPURLSearchBase(searchBase);
			String ldapPrefix = domainInfo.isInMyForest() ? "GC" : "LDAP";
			baseDn = String.format("%s://%s,%s", ldapPrefix, searchBase, domainInfo.getBaseDn());
			logger.debug("Search Base: {}", baseDn);
		}
		return queryDirectory(ctx, filter, baseDn, attributes, maxPlus, searchScope, domainInfo);
	}

	@Override
	public String escapeLdapFilter(String filter) {
		return Utility.escapeLdapFilter(filter);
	}

	/**
	 * Keeps only security groups that are global, universal, or domain-local in the broker's own
	 * domain, the last only if system-created or if the primary domain is in native mode.
	 */
	@Override
	public boolean keepGroup(String groupName, int groupType, String domain, String brokerPrimaryDomain) {
		boolean isSystem = ((groupType & SYSTEM_CREATED_GROUP_FLAG) != 0);
		boolean isSecurity = ((groupType & SECURITY_GROUP_FLAG) != 0);
		boolean isDomainLocal = ((groupType & DOMAIN_LOCAL_GROUP_FLAG) != 0);
		boolean isGlobal = ((groupType & GLOBAL_GROUP_FLAG) != 0);
		boolean isUniversal = ((groupType & UNIVERSAL_GROUP_FLAG) != 0);
		boolean isInLocalDomain = (domain.equalsIgnoreCase(brokerPrimaryDomain));
		// Defaults to mixed mode when the lookup fails, so on error a non-system domain-local
		// group is dropped.
		boolean isPrimaryDomainMixedMode = true;
		try {
			isPrimaryDomainMixedMode = WinAuthUtils.isMixedModeDomain();
		} catch (WinAuthException e) {
			logger.warn("Cannot determine primary domain mixed/native mode", e);
		}
		// Parsed as isSecurity && ((domainLocal && local && (system || native)) || global ||
		// universal). Example: 0x80000002 (security plus global) is kept in any domain; a security
		// domain-local, non-system group in the broker domain is dropped in mixed mode.
		boolean keepGroup = (isSecurity && ((isDomainLocal && isInLocalDomain)
				&& (isSystem || !isPrimaryDomainMixedMode) || isGlobal || isUniversal));
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("Group \"");
			sb.append(domain).append('/').append(groupName).append("\" type (").append(groupType).append(") ")
					.append((keepGroup ? "keep: " : "drop: ")).append((isSecurity ? "security " : "distribution "))
					.append((isSystem ? "system " : "")).append((isDomainLocal ? "domainLocal " : "")).append((isGlobal ? "global " : ""))
					.append((isUniversal ? "universal " : ""));
			sb.append((isInLocalDomain ? "inBrokerDomain " : "notInBrokerDomain ")).append(isPrimaryDomainMixedMode ? "mixedMode" : "nativeMode");
			logger.debug(sb.toString());
		}
		return keepGroup;
	}

	@Override
	public String convertSearchResultGuidToHexFormat(String objectGuidAttrVal) {
		return Utility.convertGuidToHexForm(objectGuidAttrVal);
	}

	@Override
	public String convertSearchResultGuidToRFC4122Format(String objectGuidAttrVal) {
		// The value is returned as received, without conversion.
		return objectGuidAttrVal;
	}

	@Override
	public String[] getGroupGuids(SecurityPrincipal securityPrincipal, VDIContext vdiCtx, DomainInfo domainInfo)
			throws DirectoryQueryException {
		try {
			// Differs from getGroupSids only in the flags passed to GetEntitlementGroups, and
			// returns the raw result array.
			GetEntitlementGroups getEntitlementGroups = new GetEntitlementGroups(vdiCtx, securityPrincipal.getObjectSid(), false, true, true);
			DomainAuthManager.retryWinAuthOperation(vdiCtx, getEntitlementGroups);
			return getEntitlementGroups.getResults();
		} catch (WinAuthException e) {
			String error = "AD Query: error executing LDAP AD Query. " + e.getMessage();
			logger.error(error);
			throw new DirectoryQueryException(error, e);
		}
	}

	@Override
	public List<String> getGroupSids(SecurityPrincipal securityPrincipal, boolean includeThisNode, VDIContext context,
			DomainInfo domainInfo) throws DirectoryQueryException {
		String sid = securityPrincipal.getObjectSid();
		try {
			GetEntitlementGroups getEntitlementGroups = new GetEntitlementGroups(context, sid, includeThisNode, securityPrincipal.isGroup(), false);
			DomainAuthManager.retryWinAuthOperation(context, getEntitlementGroups);
			String[] arr = getEntitlementGroups.getResults();
			// The returned list is fixed-size and backed by the result array, so add or remove on
			// it throws.
			return Arrays.asList(arr);
		} catch (WinAuthException ae) {
			logger.error("GetEntitlementGroups failed:" + ae.getMessage());
			throw new DirectoryQueryException("GetEntitlementGroups failed", ae);
		}
	}

	@Override
	public void updateFsp(VDIContext ctx, String sid, boolean forceUpdate) throws AdminException {
		UpdateSingleUserFsp updateSingleUserFsp = new UpdateSingleUserFsp(ctx, sid, forceUpdate);
		DomainAuthManager.retryAdminOperation(ctx, updateSingleUserFsp);
	}

	/**
	 * Listeners are called after each successful cache rebuild, not at registration time.
	 */
	public void addCsDomainChangeListener(String name, DomainChangeListener listener) {
		synchronized (domainCacheUpdateLock) {
			csDomainChangeListeners.put(name, listener);
		}
	}

	/**
	 * A rebuild is due when none is running and either the cache was never filled or the interval
	 * has elapsed; with the default 10 minutes, 600000 ms must pass since lastUpdatedTime.
	 */
	private boolean isCacheUpdateRequired() {
		long elapsedTime = System.currentTimeMillis() - lastUpdatedTime;
		return !isCacheUpdateRunning && (lastUpdatedTime == 0 || elapsedTime >= domainsRefreshIntervalMillis);
	}

	/**
	 * Rebuilds the domain cache from the WinAuth domain map. Any missing or erroneous part leaves
	 * the previous cache intact and lastUpdatedTime unchanged, so the next caller retries.
	 */
	private void updateCachedDomainList() {
		PropertyBag bag = WinAuthUtils.getDomainMap(false);
		if (bag == null) {
			return;
		}
		if (bag.getErrorText() != null) {
			logger.error("Got domain map with error, not updating cache");
			return;
		}
		Map<String, String> allDomainsMap = getMapFromBag(bag, "allDomains");
		if (allDomainsMap.isEmpty()) {
			logger.error("Got empty allDomainsMap, not updating cache");
			return;
		}
		Map<String, String> unFilteredNbToDnsMap = getMapFromBag(bag, "dnsBag");
		// Entries whose DNS name is blank are dropped before inverting, so such domains cannot be
		// matched below and are skipped.
		Map<String, String> netbiosTodnsMapLocal = stripNT4Domains(unFilteredNbToDnsMap);
		Map<String, String> dnsToNetBIOSMapLocal = Utility.inverseMap(netbiosTodnsMapLocal);
		if (dnsToNetBIOSMapLocal.isEmpty()) {
			logger.error("Got empty dnsToNetbiosMap, not updating cache");
			return;
		}
		Map<String, String> netBiosToSidMap = getMapFromBag(bag, "sidBag");
		if (netBiosToSidMap.isEmpty()) {
			logger.error("Got empty netBiosToSidMap, not updating cache");
			return;
		}
		List<DomainInfo> domainList = new ArrayList<DomainInfo>();
		// A domain enters the list only if its DNS name maps to a NetBIOS name, that name maps to
		// a SID, and its lookup URL starts with GC: or LDAP:; each failed step logs and skips that
		// domain alone.
		for (String dnsName : allDomainsMap.keySet()) {
			logger.trace("DNS name {}", dnsName);
			String netBios = dnsToNetBIOSMapLocal.get(dnsName);
			if (netBios != null) {
				String sid = netBiosToSidMap.get(netBios);
				if (sid != null) {
					String lookUpUrl = allDomainsMap.get(dnsName);
					Boolean inMyForest = getInMyForest(lookUpUrl, dnsName);
					if (inMyForest == null) {
						continue;
					}

					String domainBaseDn = Utility.convertDomainDnsToBaseDn(dnsName);

					DomainInfo domainInfo = new DomainInfo(domainBaseDn, dnsName, netBios, sid, inMyForest);
					domainList.add(domainInfo);
				} else {
					logger.warn("Got null sid for domain {}, ignored..", dnsName);
				}
			} else {
				logger.warn("Got null netbios for domain {}, ignored..", dnsName);
			}
		}
		if (!domainList.isEmpty()) {
			// synchronizing just to have all the instance variables update in sync.
			synchronized (domainCacheUpdateLock) {
				cachedDomainList = Collections.unmodifiableList(domainList);
				cachedUnFilteredNbToDnsMap = Collections.unmodifiableMap(unFilteredNbToDnsMap);
				dnsToNetbiosMap = dnsToNetBIOSMapLocal;
				netbiosToDnsMap = netbiosTodnsMapLocal;
				lastUpdatedTime = System.currentTimeMillis();
				logger.debug("Successfully cached - cachedDomainList: {}, cachedUnFilteredNbToDnsMap: {} ",
						cachedDomainList, cachedUnFilteredNbToDnsMap);
				for (final Map.Entry<String, DomainChangeListener> listener : csDomainChangeListeners.entrySet()) {
					String threadName = "notify-WinAuthAdAdapter-" + listener.getKey();
					new Thread(threadName) {
						@Override
						public void run() {
							listener.getValue().domainChanged();
						}
					}.start();
				}
			}

		} else {
			// An empty result keeps the old cache, so one bad refresh does not wipe out a
			// previously good domain list.
			logger.error("Got empty domainList, not updating cache");
		}
	}

	@Override
	public List<DomainInfo> getDomains() {
		// May block for up to DOMAIN_CACHE_WAIT_TIME_IN_SECS; on timeout or failure the previously
		// cached, possibly empty, list is returned.
		refreshDomainCache();
		return cachedDomainList;
	}

	private void refreshDomainCache() {
		if (isCacheUpdateRequired()) {
			// The first fill runs inline so that the first caller gets a populated list instead of
			// the initial empty one.
			if (lastUpdatedTime == 0) {
				try {
					isCacheUpdateRunning = true;
					updateCachedDomainList();
				} catch (Exception ex) {
					logger.debug("Failed to update the domain cache on first run: ", ex);
				} finally {
					isCacheUpdateRunning = false;
				}
			} else {
				// Later refreshes run on a dedicated thread; the check inside the callable skips
				// the work if another rebuild started after isCacheUpdateRequired was evaluated.
				Callable<Void> callable = () -> {
					if (isCacheUpdateRunning) {
						logger.trace("Domain cache is being updated now, returning");
						return null;
					}
					try {
						if (!isCacheUpdateRunning) {
							isCacheUpdateRunning = true;
						}
						updateCachedDomainList();
					} catch (Exception ex) {
						logger.debug("Failed to update the domain cache: ", ex);
					} finally {
						isCacheUpdateRunning = false;
					}
					return null;
				};

				FutureTask<Void> futureTask = new FutureTask<>(callable);
				Thread domainCacheThread = new Thread(futureTask, "DomainCache-WinAuthSync-" + UUID.randomUUID());
				domainCacheThread.start();
				try {
					// Waits at most 30 seconds; past that the caller proceeds with stale data
					// while the thread keeps running and swaps the cache in when it finishes.
					futureTask.get(DOMAIN_CACHE_WAIT_TIME_IN_SECS, TimeUnit.SECONDS);
				} catch (TimeoutException tex) {
					logger.debug("Domain cache update has exceeded wait time, async thread continues execution");
				} catch (Exception ex) {
					logger.debug("Failed to update the domain cache: ", ex);
				}
			}
		}
	}

	/**
	 * Includes entries with blank DNS names, unlike getTrustedNetbiosToDnsMap.
	 */
	public Map<String, String> getUnfilteredNetbiosToDnsMap() {
		refreshDomainCache();
		return cachedUnFilteredNbToDnsMap;
	}

	public Map<String, String> getTrustedNetbiosToDnsMap() {
		refreshDomainCache();
		return netbiosToDnsMap;
	}
	
	/**
	 * Tri-state result: true for a GC: URL, false for LDAP: (compared case-insensitively), null
	 * for a missing or unrecognised URL, which makes the caller skip that domain.
	 */
	private Boolean getInMyForest(String lookUpUrl, String dnsName) {
		if (lookUpUrl != null) {
			String lookUpUrlCaps = lookUpUrl.toUpperCase();
			if (lookUpUrlCaps.startsWith("GC:")) {
				return true;
			} else if (lookUpUrlCaps.startsWith("LDAP:")) {
				return false;
			} else {
				logger.error("Invalid look up URL {} for domain {}, ignored..", lookUpUrl, dnsName);
			}
		} else {
			logger.error("Null look up URL for domain {}, ignored..", dnsName);
		}
		return null;
	}

	/**
	 * A missing sub-bag yields an empty map, which the caller treats as a reason to abort the
	 * refresh.
	 */
	private Map<String, String> getMapFromBag(PropertyBag bag, String subBagName) {
		PropertyBag subBag = bag.getBag(subBagName);
		if (subBag != null) {
			return subBag.toStringMap(false);
		} else {
			return Collections.emptyMap();
		}
	}

	/**
	 * Returns an unmodifiable copy without the entries whose DNS value is blank; the input map is
	 * left unchanged.
	 */
	private static Map<String, String> stripNT4Domains(Map<String, String> nbtToDns) {
		Map<String, String> newMap = new HashMap<String, String>();
		for (String nbtName : nbtToDns.keySet()) {
			String dnsName = nbtToDns.get(nbtName);
			if (!Utility.isBlank(dnsName)) {
				newMap.put(nbtName, dnsName);
			}
		}
		return Collections.unmodifiableMap(newMap);
	}

	@Override
	public void trustedDomainListChanged() {
		// Triggered by WinAuthUtils for changes in the domain configuration.
		logger.debug("WinAuthUtils domain config change callback triggered...");
		// Runs synchronously on the notifying thread and ignores the refresh interval and the
		// running flag.
		updateCachedDomainList();
	}

	@Override
	public AdUserAuthInfo authenticate(String domain, String userName, DestroyableString password) throws Exception {
		// The returned wrapper holds a reference count on the user context; callers must call
		// release when done.
		return new UserInfoFromUserContext(
				UserContextFactory.userContext(domain, userName, password.getCipherString()));
	}

	@Override
	public void changeExpiredPassword(String domain, String userNameIn, DestroyableString oldPassword, DestroyableString newPassword) throws Exception {

		// A UPN is first resolved through its SID to the account's domain and user name,
		// overriding the domain argument.
		if (userNameIn != null && AdminUtils.isAUpn(userNameIn)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Attempting to authenticate user with upn " + Truncate.truncateUserName(userNameIn));
			}
			String sid = WinAuthUtils.upnToSID(userNameIn);
			if (logger.isDebugEnabled()) {
				logger.debug("The UPN " + Truncate.truncateUserName(userNameIn) + " has been found to have the sid " + sid);
			}
			WinAuthUserInfo info = WinAuthUtils.getUserInformationFromSid(sid);
			if (logger.isDebugEnabled()) {
				logger.debug("The UPN " + Truncate.truncateUserName(userNameIn) + " has been mapped to domain="
						+ info.getDomainName() + " ,username=" + info.getUserName());
			}
			userNameIn = info.getUserName();
			domain = info.getDomainName();
		}
		String userName = Utility.getLegacyUsername(userNameIn);

		if (logger.isDebugEnabled()) {
			logger.debug("Attempting to authenticate user '" + userName + "' in domain '" + domain + "'");
		}

		// Throws unless the old password is rejected with one of the expiry codes, so a password
		// change is attempted only for an expired or must-change password.
		verifyPasswordExpiring(userName, domain, oldPassword.getCipherString());

		UserContext.changePassword(userName, domain, oldPassword.getCipherString(), newPassword.getCipherString());
	}

	@Override
	public String getDomainNetBiosName(String domainDnsName) {
		// Reads the cached map without triggering a refresh; names not in the cache are resolved
		// through WinAuthUtils.
		String netBiosName = dnsToNetbiosMap.get(domainDnsName);
		if (netBiosName != null) {
			return netBiosName;
		} else {
			return WinAuthUtils.getDomainNetBiosName(domainDnsName);
		}
	}

	@Override
	public AdUserAuthInfo getUserByCertOrSamlParams(Set<String> upns, Set<String> subjectDns, Set<String> issuerDns,
			boolean includeSid, String userNameHint) throws Exception {
		WinAuthUserInfo userContextFromUpn = WinAuthUtils.getUserContextFromUpn(upns, subjectDns, issuerDns,
				includeSid, userNameHint);
		return new UserInfoFromWinAuthUserInfo(userContextFromUpn);
	}

	@Override
	public AdUserAuthInfo getUserByMatchingAltSecIds(Set<String> altSecIds, boolean includeSid, String userNameHint)
			throws Exception {

		WinAuthUserInfo userContextFromAltSecIds = WinAuthUtils.getUserContextFromAltSecIds(altSecIds, includeSid,
				userNameHint);
		return new UserInfoFromWinAuthUserInfo(userContextFromAltSecIds);
	}

	@Override
	public AdUserAuthInfo getUserInformationFromSid(String sid) throws Exception {
		WinAuthUserInfo winAuthUserInfo = WinAuthUtils.getUserContextFromSid(sid, true);
		return new UserInfoFromWinAuthUserInfo(winAuthUserInfo);
	}

	@Override
	public AdUserAccountInfo getUserInformationFromSid(String sid, String userCtxToken) throws Exception {
		// Limited-trust failures are tolerated only when no user context token is supplied.
		boolean allowAdLimitedTrustFailures = (userCtxToken == null);
		WinAuthUserInfo winAuthUserInfo = WinAuthUtils.getUserInformationFromSid(sid, userCtxToken, null, false, allowAdLimitedTrustFailures);
		// A null lookup result is returned as null instead of raising an exception.
		if(winAuthUserInfo == null) {
			logger.debug("Could not get user information for SID: " + sid);
			return null;
		}
		else
			return new UserAccountInfoFromWinAuthUserInfo(winAuthUserInfo);
	}

	/**
	 * Negative values fall back to the default; zero is kept and makes every getDomains call start
	 * a refresh when none is running. A value explicitly configured equal to the default is still
	 * logged as the default.
	 */
	private int readDomainRefreshInterval(int defVal) {
		int interval = CommonConfigCache.getInstance().getIntNVP(DOMAINS_REFRESH_INTERVAL_ATTR, defVal);
		if (interval < 0) {
			interval = defVal;
		}
		if (interval == defVal) {
			logger.debug("Invalid value or no value configured for {}, using default value [{}]", DOMAINS_REFRESH_INTERVAL_ATTR, defVal);
		} else {
			logger.debug("Configured value for {} [{}]", DOMAINS_REFRESH_INTERVAL_ATTR, interval);
		}
		return interval;
	}

	/**
	 * Authenticates with the old password and inverts the outcome: the expected codes return
	 * normally, success throws "Password not expiring", and any other WinAuth code is rethrown.
	 */
	private void verifyPasswordExpiring(String userName, String domain, String oldPassword) throws Exception {
		RefCount<UserContext> winUser = null;
		try {
			winUser = new RefCount<>(UserContextFactory.userContext(domain, userName, oldPassword));
		} catch (WinAuthCodifiedException e) {
			// 1907: password must be changed, 1330: password has expired
			if (e.getCode() == 1907
					|| e.getCode() == 1330) {
				return;
			}
			throw e;
		} finally {
			// Releases the context when authentication succeeded, since it is only a probe and is
			// not used further.
			RefCount.decRef(winUser);
		}
		throw new Exception("Password not expiring");
	}

	/**
	 * Owns one reference on a UserContext from construction until release; every getter reads
	 * through that reference, so none should be called after release.
	 */
	private static class UserInfoFromUserContext implements AdUserAuthInfo {
		private RefCount<UserContext> refCountedUserCtx;

		private UserInfoFromUserContext(UserContext userContext) {
			refCountedUserCtx = new RefCount<UserContext>(userContext);
		}

		@Override
		public String getUserName() {
			return refCountedUserCtx.get().getUserName();
		}

		@Override
		public String getUserDomain() {
			return refCountedUserCtx.get().getUserDomain();
		}

		@Override
		public String getUpn() {
			return refCountedUserCtx.get().getUPN();
		}

		@Override
		public String getResolvedUpn() {
			return refCountedUserCtx.get().getResolvedUPN();
		}

		@Override
		public Set<String> getUserSids() throws Exception {
			return refCountedUserCtx.get().getUserSIDs();
		}

		@Override
		public String getUserSid() throws Exception {
			return refCountedUserCtx.get().getUserSID();
		}

		@Override
		public void requestFspUpdate() {
			// Passes the reference-counted context itself, leaving FSPUpdateTask to manage its own
			// use of it.
			FSPUpdateTask.getInstance().requestFSPUpdate(refCountedUserCtx);
		}

		@Override
		public void release() {
			RefCount.decRef(refCountedUserCtx);
		}
	}

	/**
	 * Wraps a plain WinAuthUserInfo result; release does nothing because no reference count is
	 * held.
	 */
	private static class UserInfoFromWinAuthUserInfo implements AdUserAuthInfo {
		private WinAuthUserInfo winAuthUserInfo;

		private UserInfoFromWinAuthUserInfo(WinAuthUserInfo winAuthUserInfo) {
			this.winAuthUserInfo = winAuthUserInfo;
		}

		@Override
		public String getUserName() {
			return winAuthUserInfo.getUserName();
		}

		@Override
		public String getUserDomain() {
			return winAuthUserInfo.getDomainName();
		}

		@Override
		public String getUpn() {
			return winAuthUserInfo.getLogonUpn();
		}

		@Override
		public String getResolvedUpn() {
			// Returns the same logon UPN as getUpn, since this source has no separate resolved
			// value.
			return winAuthUserInfo.getLogonUpn();
		}

		@Override
		public Set<String> getUserSids() throws Exception {
			// Duplicate group SIDs in the array collapse into one set entry.
			return new HashSet<String>(Arrays.asList(winAuthUserInfo.getGroupList()));
		}

		@Override
		public String getUserSid() throws Exception {
			return winAuthUserInfo.getSid();
		}

		@Override
		public void requestFspUpdate() {
			try {
				// Failures are logged as warnings and not thrown, so callers continue even when
				// the FSP update request fails.
				FSPUpdateTask.getInstance().requestFSPUpdate(getUserName(), getUserDomain(), getUserSid(),
						getUserSids());
			} catch (Exception e) {
				String errMsg = String.format("Failed to update FSP for user %s in domain %s", getUserName(),
						getUserDomain());
				logger.warn(errMsg, e);
			}
		}

		@Override
		public void release() {
		}
	}

	/**
	 * Read-only view of the account details and status flags of a WinAuthUserInfo.
	 */
	private static class UserAccountInfoFromWinAuthUserInfo implements AdUserAccountInfo {
		private WinAuthUserInfo winAuthUserInfo;

		private UserAccountInfoFromWinAuthUserInfo(WinAuthUserInfo winAuthUserInfo) {
			this.winAuthUserInfo = winAuthUserInfo;
		}

		@Override
		public String getUserName() {
			return winAuthUserInfo.getUserName();
		}

		@Override
		public String getUserDomain() {
			return winAuthUserInfo.getDomainName();
		}

		@Override
		public String getUpn() {
			return winAuthUserInfo.getLogonUpn();
		}

		@Override
		public String getCn() {
			return winAuthUserInfo.getcn();
		}

		@Override
		public String getSn() {
			return winAuthUserInfo.getsn();
		}
		
		@Override
		public String getGivenName() {
			return winAuthUserInfo.getGivenName();
		}

		@Override
		public String getEmail() {
			return winAuthUserInfo.getEmail();
		}
		
		@Override
		public Set<String> getUserSids() throws Exception {
			// Builds a new mutable set on each call from the group list; duplicates collapse.
			return new HashSet<String>(Arrays.asList(winAuthUserInfo.getGroupList()));
		}

		@Override
		public String getUserSid() throws Exception {
			return winAuthUserInfo.getSid();
		}

		@Override
		public boolean isDisabled() {
			return winAuthUserInfo.isDisabled();
		}

		@Override
		public boolean isLockedOut() {
			return winAuthUserInfo.isLockedOut();
		}

		@Override
		public boolean isExpired() {
			return winAuthUserInfo.isExpired();
		}

		@Override
		public boolean isOutsideLogonHours() {
			return winAuthUserInfo.isOutsideLogonHours();
		}	
	}

	/**
	 * Subscribes this instance to onReconfigure callbacks; pair with
	 * deRegisterFromLdapNotifications to stop them.
	 */
	public void registerForLdapNotifications() {
		TomcatWorkItem.AddClient(this);
	}

	public void deRegisterFromLdapNotifications() {
		TomcatWorkItem.RemoveClient(this);
	}

	@Override
	public void onReconfigure(String eventName, PropertyBag parameters) {
		// A missing Category parameter reads as "" and so triggers nothing.
		String category = parameters.get("Category", "");

		if (LDAP_NOTIFICATION_CATEGORY.equals(category)) {
			logger.info("Secondary credentials change notification received");
			// Rebuilds immediately on the notifying thread, bypassing the refresh interval check.
			updateCachedDomainList();
		}
	}
}
