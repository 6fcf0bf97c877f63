/*
 * Keeps an in-memory map from lower-cased DN to the name/value pairs of each customization
 * specification stored one level under the CapacityServer properties container in LDAP. The
 * singleton fills the map with one search when it is first created. Once initialize has registered
 * it for reconfigure notifications, it updates or removes single entries as CapacityServer changes
 * arrive. Readers get a copy of the cached pairs for a DN, so changes a caller makes do not reach
 * the cache.
 */
package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.util.StringUtils;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

public class CustomSpecCache implements IReconfigureNotification {

	private static final Logger LOG = Logger.getLogger(CustomSpecCache.class);
	public static final String RDN_PROPERTIES = "OU=CapacityServer,OU=Properties"; 
	private static volatile boolean isLDAPNotifyRegistered = false;
	/**
	 * Keys are always lower-cased DNs, so every lookup and removal must lower-case too; the
	 * concurrent map lets notification updates run alongside reads.
	 */
	private Map<String, Map<String, String>> customSpecCacheMap = new ConcurrentHashMap<>();
	private static final LdapContextManager ldap = LdapContextManager.getInstance();
	public static final String ATTR_NVP = "pae-NameValuePair";

	/**
	 * Holder idiom: the instance, and with it the initial LDAP load, is built on first use of
	 * getInstance or initialize, and class initialization guards against double construction.
	 */
	private static class LazyInit {
		private static final CustomSpecCache instance = new CustomSpecCache();
	}

	private CustomSpecCache() {
		fetchCustomSpecs();
	}

	/**
	 * Returns an empty map for a null DN but null for a DN that is not cached, so callers must
	 * tell these two cases apart.
	 */
	public Map<String, String> getCustomSpecFromCache(String customSpecDn) {
		if (customSpecDn == null) {
			return Collections.emptyMap();
		}
		Map<String, String> cached = customSpecCacheMap.get(customSpecDn.toLowerCase());
		return cached != null ? new HashMap<>(cached) : null;
	}

	public static CustomSpecCache getInstance() {
		return LazyInit.instance;
	}

	@Override
	public void onReconfigure(String eventName, PropertyBag parameters) {
		String category = parameters.get("Category", StringUtils.EMPTY);
		if (!"CapacityServer".equalsIgnoreCase(category)) {
			return;
		}

		// The target is normalised and then lower-cased below to form the cache key.
		String targetDn = Util.normaliseDN(parameters.get("Target", StringUtils.EMPTY));
		String type = parameters.get("Type", StringUtils.EMPTY);

		// A delete drops the entry without querying LDAP; any other type refetches the spec.
		if ("delete".equalsIgnoreCase(type)) {
			customSpecCacheMap.remove(targetDn.toLowerCase());
			return;
		}

		try {
			Map<String, String> customSpec = fetchCustomSpec(targetDn);
			// An empty result, which fetchCustomSpec gives on failure or for an object that is not
			// a customization specification, leaves any existing entry in place rather than
			// clearing it.
			if (customSpec != null && !customSpec.isEmpty()) {
				customSpecCacheMap.put(targetDn.toLowerCase(), customSpec);
			}
		} catch (Exception e) {
			LOG.error("Failed to update custom spec cache for DN: {}", new Object[]{targetDn, e});
		}
	}

	/**
	 * Registers the singleton for reconfigure notifications; once the flag is set, later calls do
	 * nothing.
	 */
	public static void initialize() {
		if (!isLDAPNotifyRegistered) {
			LOG.debug("Registering for LDAP notifications to update CustomSpecCache");
			TomcatWorkItem.AddClient(LazyInit.instance);
			isLDAPNotifyRegistered = true;
		}
	}

	/**
	 * An error stops the loop and is logged only at debug level, keeping whatever entries were
	 * added before it.
	 */
	private void fetchCustomSpecs() {
		LdapContext ldapContext = null;
		try {
			ldapContext = ldap.getLdapContext();
			SearchControls cons = new SearchControls();
			cons.setReturningAttributes(new String[]{"objectClass", "distinguishedName", ATTR_NVP});
			cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			NamingEnumeration<SearchResult> results = ldapContext.search(
					RDN_PROPERTIES,
					"(objectClass=pae-CustomizationSpecification)",
					cons
			);
			while (results.hasMore()) {
				SearchResult result = results.next();
				String dn = Util.processStringAttr(result, "distinguishedName", false);
				Map<String, String> nvpLists = Util.processNameValuePairAttr(result.getAttributes(), null,
						ATTR_NVP, true, false, false);
				customSpecCacheMap.put(dn.toLowerCase(), nvpLists);
			}
		} catch (Exception e) {
			LOG.debug("Problem reading/updating custom spec configuration.", e);
		} finally {
			Util.closeContext(ldapContext, true);
		}
	}

	/**
	 * Reads one entry by converting the DN to a name relative to the base DN. Returns its pairs
	 * only when the entry has the customization specification object class, and an empty map
	 * otherwise or on any error.
	 */
	public Map<String, String> fetchCustomSpec(String customSpecDn) {
		DirContext context = null;
		try {
			context = ldap.getLdapContext();
			Attributes attributes = context.getAttributes(
					Util.dnToRdn(customSpecDn, ldap.getBaseDN()),
					new String[]{"objectClass", ATTR_NVP}
			);
			boolean customizationSpecification = Util.hasObjectClass(attributes, "pae-CustomizationSpecification");
			if (customizationSpecification) {
				return Util.processNameValuePairAttr(attributes, null, ATTR_NVP, true, false, false);
			}
		} catch (Exception e) {
			LOG.error("Unable to get the Custom Spec for pool {}", new Object[]{e.getMessage()});
			LOG.debug("Problem fetching the Custom Spec", e);
		} finally {
			Util.closeContext(context, false);
		}
		return Collections.emptyMap();
	}
}
