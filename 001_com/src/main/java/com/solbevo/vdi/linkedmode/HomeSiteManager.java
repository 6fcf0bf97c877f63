/*
 * Resolves which sites act as a user's home sites for a global entitlement, using home site
 * mappings fetched from the TopologyManager. Each public resolve method checks its arguments and
 * fetches the mappings. It then either returns the single best mapping, or returns the whole list
 * with the best one moved to the front and turns it into site names, mapping ids or object GUIDs.
 * The best mapping is chosen first by how specific it is (user plus GE, GE only, user only,
 * neither) and then by the alphabetically earliest site display name. readHomeSites adds a cache
 * per entitlement and user, and enforces the entitlement's require-home-site rule.
 */
package com.solbevo.vdi.linkedmode;

import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementManager;
import com.solbevo.vdi.linkedmode.data.GlobalMapping;
import com.solbevo.vdi.linkedmode.data.Site;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.vipa.Breadcrumbs;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class HomeSiteManager {
	private static Logger logger = Logger.getLogger(HomeSiteManager.class.getName());

	/**
	 * Thrown by readHomeSites when an entitlement requires a home site but none resolves; it
	 * carries no message, and only code in this package can construct it.
	 */
	public static class InvalidHomePolicyException extends Exception {
		InvalidHomePolicyException() {
		}
	}
	
	/**
	 * Keyed by the effective GE id and the user SID, so each user gets their own result for that
	 * GE. It is a plain HashMap that is never cleared.
	 */
	private final Map<String, List<String>> HOME_SITES_CACHE = new HashMap<>();
	/**
	 * Supplies both the home site assignments and the site lookup used to order by display name;
	 * replacing it through the setter does not clear HOME_SITES_CACHE, so results cached under the
	 * earlier topology stay in use.
	 */
	private TopologyManager topologyManager = null;
	
	public HomeSiteManager() {
		this(new TopologyManager());
	}
	
	public HomeSiteManager(TopologyManager topologyManager) {
		this.topologyManager = topologyManager;
	}
	
	public void setTopologyManager(TopologyManager topologyManager) {
		this.topologyManager = topologyManager;
	}

    /**
     * Returns the home site to use for a specific user/GE.
     *
     * @param userSid User SID
     * @param userSiteIds User home site ids
     * @param globalEntitlementId Global entitlement ID
     * @return Home site mapping to use
     * @throws IllegalArgumentException Invalid arguments
     */
	public GlobalMapping.HomeSiteMapping resolveEffectiveHomeSite(String userSid, List<String> userSiteIds, String globalEntitlementId) throws IllegalArgumentException {
		// A blank SID or entitlement id is rejected before any topology lookup;
		// resolveAllHomeSites repeats the same check.
		if (StringUtils.isBlank(userSid) || StringUtils.isBlank(globalEntitlementId) || !userSiteIds.contains(userSid)) {
			throw new IllegalArgumentException("Invalid home site resolution arguments");
		}
		
		List<GlobalMapping.HomeSiteMapping> mappings = topologyManager.getHomeSiteAssignments(userSiteIds, globalEntitlementId);
		// No assignments means no home site, signalled by null rather than by an exception.
		if (mappings.isEmpty()) {
			return null;
		}
		
		// Can still return null when no mapping's site DN resolves to a known site.
		return pickHomeSiteMapping(mappings, userSid, globalEntitlementId);
	}

    public List<String> resolveAllHomeSitesBySiteId(String userSid, List<String> userSiteIds, String globalEntitlementId) throws IllegalArgumentException {
        List<GlobalMapping.HomeSiteMapping> homeSiteMappings = resolveAllHomeSites(userSid, userSiteIds, globalEntitlementId);
        List<String> homeSiteIds = new ArrayList<>();
        for (GlobalMapping.HomeSiteMapping homeSiteMapping : homeSiteMappings) {        	
        	// Keeps only the name part of each site DN; null names are dropped and duplicates are
        	// kept once, so two mappings on the same site give one entry, in first-seen order with
        	// the picked mapping first.
        	String siteName = Util.nameFromDn(homeSiteMapping.getSiteDN());
            if (siteName != null && !homeSiteIds.contains(siteName)) {
                homeSiteIds.add(siteName);
            }
        }
        return homeSiteIds;
    }
    
    public List<String> resolveAllHomeSitesByHomeSiteId(String userSid, List<String> userSiteIds, String globalEntitlementId) throws IllegalArgumentException {
        List<GlobalMapping.HomeSiteMapping> homeSiteMappings = resolveAllHomeSites(userSid, userSiteIds, globalEntitlementId);
        List<String> homeSiteIds = new ArrayList<>();
        for (GlobalMapping.HomeSiteMapping homeSiteMapping : homeSiteMappings) {        	
        	// Unlike the by-site-id variant, this keeps one id per mapping, with no deduplication.
        	homeSiteIds.add(homeSiteMapping.getId());
        }
        return homeSiteIds;
    }

    public List<String> resolveAllHomeSitesByHomeSiteGUID(String userSid, List<String> userSiteIds, String globalEntitlementId) {

        GlobalEntitlementManager globalEntitlementManager = new GlobalEntitlementManager();
        GlobalEntitlement globalEntitlement = globalEntitlementManager.getGlobalEntitlementByGUID(globalEntitlementId);
        if (globalEntitlement != null) {
            // A backup entitlement gives null here, as does an unknown GUID; readHomeSites instead
            // redirects a backup GE to its primary.
            if (Boolean.TRUE.equals(globalEntitlement.isBackupGe())) {
                return null;
            } else {
                // The GUID only locates the entitlement; resolution runs on the entitlement's id,
                // and an IllegalArgumentException from resolveAllHomeSites can still escape.
                return resolveAllHomeSites(userSid, userSiteIds, globalEntitlement.getId()).stream().map(GlobalMapping.HomeSiteMapping::getObjectGUID).collect(Collectors.toList());
            }
        }
        return null;
    }

    public List<GlobalMapping.HomeSiteMapping> resolveAllHomeSites(String userSid, List<String> userSiteIds, String globalEntitlementId) throws IllegalArgumentException {
        if (StringUtils.isBlank(userSid) || StringUtils.isBlank(globalEntitlementId) || !userSiteIds.contains(userSid)) {
            throw new IllegalArgumentException("Invalid home site resolution arguments");
        }

        List<GlobalMapping.HomeSiteMapping> mappings = topologyManager.getHomeSiteAssignments(userSiteIds, globalEntitlementId);
        if (mappings.isEmpty()) {
            return mappings;
        }

        GlobalMapping.HomeSiteMapping selectedMapping = pickHomeSiteMapping(mappings, userSid, globalEntitlementId);
        if (selectedMapping != null) {
            // Moves the picked mapping to index 0 while the others keep the order the topology
            // returned, e.g. [A, B, C] with B picked becomes [B, A, C]; this edits the list from
            // getHomeSiteAssignments in place.
            mappings.remove(selectedMapping);
            mappings.add(0, selectedMapping);
        }

        return mappings;
    }
	
	private GlobalMapping.HomeSiteMapping pickHomeSiteMapping(List<GlobalMapping.HomeSiteMapping> mappings, String userSid, String globalEntitlementId) {
		List<GlobalMapping.HomeSiteMapping> mappings_user_and_ge = new ArrayList<>();
		List<GlobalMapping.HomeSiteMapping> mappings_ge = new ArrayList<>();
		List<GlobalMapping.HomeSiteMapping> mappings_user = new ArrayList<>();
		List<GlobalMapping.HomeSiteMapping> mappings_nothing = new ArrayList<>();
		// Sorts each mapping into one of four buckets by whether its SID matches the user,
		// ignoring case, and whether it names a GE; the buckets are then tried in the order user
		// and GE, GE only, user only, neither.
		for (GlobalMapping.HomeSiteMapping mapping : mappings) {
			boolean hasGe = StringUtils.isNotBlank(mapping.getGlobalEntitlementDN());
			if (mapping.getUserSID().equalsIgnoreCase(userSid)) {
				if (hasGe) {
					mappings_user_and_ge.add(mapping);
				} else {
					mappings_user.add(mapping);
				}
			} else {//Any user
				if (hasGe) {
					mappings_ge.add(mapping);
				} else {
					mappings_nothing.add(mapping);
				}
			}
		}
		
		GlobalMapping.HomeSiteMapping retval = null;
		
		if (!mappings_user_and_ge.isEmpty()) {
			if (mappings_user_and_ge.size() > 1) {
				logger.warn("LMV: Found multiple home site mappings for user '" + userSid + "' and GE '" + globalEntitlementId);
			}
			retval = pickEarliestSiteMapping(mappings_user_and_ge);
		}
		
		// A bucket whose sites all fail to resolve leaves retval null, so the search falls through
		// to the next bucket instead of stopping.
		if (null == retval && !mappings_ge.isEmpty()) {
			retval = pickEarliestSiteMapping(mappings_ge);
		}
		
		if (null == retval && !mappings_user.isEmpty()) {
			retval = pickEarliestSiteMapping(mappings_user);
		}
		
		if (null == retval && !mappings_nothing.isEmpty()) {
			retval = pickEarliestSiteMapping(mappings_nothing);
		}
		
		return retval;
	}
	
	/**
	 * Returns the mapping whose site has the lexicographically smallest display name, e.g. sites
	 * named 'Paris' and 'London' give the London mapping; the comparison is case-sensitive, ties
	 * keep the first mapping seen, and mappings whose site DN is unknown are skipped.
	 */
	private GlobalMapping.HomeSiteMapping pickEarliestSiteMapping(List<GlobalMapping.HomeSiteMapping> mappings) {
		GlobalMapping.HomeSiteMapping retval = null;
		String earliestDisplayName = null;
		for (GlobalMapping.HomeSiteMapping mapping : mappings) {
			Site site = topologyManager.getSiteByDn(mapping.getSiteDN());
			if (null != site) {
				if (null == earliestDisplayName) {
					earliestDisplayName = site.getDisplayName();
					retval = mapping;
				} else if (earliestDisplayName.compareTo(site.getDisplayName()) > 0) {
					earliestDisplayName = site.getDisplayName();
					retval = mapping;
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Reads the users desktop home sites for the given entitlement, caching the result per entitlement and user.
	 *
	 * @param ge Global Entitlements to which user has been entitled
	 * @param sid SID for user whose home mapping is checked
	 * @param userSiteDns Dns of the user's sites
	 * @param crumbs Current crumbs
	 * @throws InvalidHomePolicyException
	 * @return List of site names
	 */
	public List<String> readHomeSites(GlobalEntitlement ge, String sid, Set<String> userSiteDns, Breadcrumbs crumbs) throws InvalidHomePolicyException {
		//Proxy down to the primary GE if this is a backup
		GlobalEntitlement effectiveGe = ge.isBackupGe() ? ge.getPrimaryGE() : ge;
		
		List<String> homeSites = null;
		// The key joins the effective GE id and the SID with a pipe, e.g. GE 'ge1' and SID
		// 'S-1-5-21-7' give 'ge1|S-1-5-21-7', so a backup GE shares entries with its primary.
		String cacheKey = effectiveGe.getId() + "|" + sid;
		// A hit skips the requirement check because only lists that passed it are stored; every
		// caller gets the same cached list instance.
		if (HOME_SITES_CACHE.containsKey(cacheKey)) {
			homeSites = HOME_SITES_CACHE.get(cacheKey);
		} else {
			homeSites = resolveAllHomeSitesBySiteId(sid, new ArrayList<>(userSiteDns), effectiveGe.getId());
			// A failing result is not cached, so each later call with the same key resolves again
			// and throws again.
			if (!isHomeSiteRequirementMet(homeSites, effectiveGe, crumbs)) {
				throw new InvalidHomePolicyException();
			}
			HOME_SITES_CACHE.put(cacheKey, homeSites);
		}
		
		return homeSites;
	}
	
	private boolean isHomeSiteRequirementMet(List<String> homeSites, GlobalEntitlement ge, Breadcrumbs crumbs) {
		// Fails only when the entitlement requires a home site and the list is null or empty; any
		// other result, including an empty list for an entitlement without that requirement, is
		// accepted.
		if (ge.isRequireHomeSite() && (null == homeSites || homeSites.isEmpty())) {
			// The breadcrumb text is added only when crumbs are present and enabled, while the
			// debug line is written whenever debug logging is on.
			if (crumbs != null && crumbs.isEnabled()) {
				crumbs.getCrumbs().add("Entitlement '" + ge.getFriendlyName() + "' requires a home site for this user, but there aren't any configured. "
						+ "Unable to broker a desktop for this user and entitlement until a home site has been configured.");
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("LMV: requireHomeSite is set for entitlement '" + ge.getFriendlyName() + "' but unable to find any home sites.");
			}
			
			return false;
		}
		
		return true;
	}
}
