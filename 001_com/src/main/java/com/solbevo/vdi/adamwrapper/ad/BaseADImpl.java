/*
 * Shared Active Directory logic for the directory query managers: subclasses supply the raw
 * searches (findADContainers, executeQuery, performComputersQuery), and this class turns domain
 * names into base DNs, builds LDAP filters, and converts raw attribute maps into container trees
 * and AdComputer objects. Domain lookups go through the process-wide DomainInfoCache singleton. An
 * unknown domain shows up as the "GC:" base-DN sentinel, which the container lookups check for and
 * reject with a DirectoryQueryException before searching. Container methods call findADContainers
 * and wrap the returned DNs in ADContainer, and postProcessADContainers is available to subclasses
 * for turning raw entries into ADContainerPO lists. Computer queries pass raw entries through
 * prepareQueryComputersResult and mapToAdComputerInfo, which keep only entries whose SID belongs
 * to a known domain.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.AdComputer;
import com.solbevo.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.solbevo.vdi.adamwrapper.objects.QueryResult;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.ad.WinAuthADUtils.SearchScope;
import com.solbevo.vdi.logger.Logger;
import com.unboundid.ldap.sdk.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;

/** 
 * Base class for common code of the {@link DirectoryQueryManager} interface implementations
 * based on Active Directory client API (DirectoryQueryManagerADImpl and NextGenDqmAdImpl).*/
public abstract class BaseADImpl implements DirectoryQueryManager {
    private static final Logger log = Logger.getLogger(BaseADImpl.class);
    protected static final String[] AD_QUERY_ATTRIBUTES_FULL = { "cn", "mail", "description", "canonicalName",
        "objectSid", "givenName", "sn", "objectClass", "sAMAccountName", "distinguishedName", "telephoneNumber",
        "groupType", "primaryGroupID", "userPrincipalName", "displayName", "objectGUID" };

protected static final String[] AD_QUERY_ATTRIBUTES_MINIMAL = { "cn", "objectSid", "objectClass" };

/**
 * Matches objects of either container class; DN_CONTAINER_FILTER and the name-prefix search in
 * getContainerTree embed it in larger filters.
 */
protected static final String CONTAINER_FILTER = "(|(objectClass=Container)(objectClass=organizationalUnit))";

/*
 * Matches a container or OU by its distinguished name; %s is the full DN
 */
protected static final String DN_CONTAINER_FILTER = "(&(distinguishedName=%s)".concat(CONTAINER_FILTER).concat(")");

/**
 * Just what postProcessADContainers needs, since it reads only distinguishedName from each entry.
 */
protected static final String[] AD_QUERY_ATTRIBUTES_OU = { "distinguishedName", "objectClass" };

/**
 * Covers every attribute that mapToAdComputerInfo and getCn read, including canonicalName for the
 * CN fallback.
 */
protected static final String[] AD_COMPUTER_QUERY_ATTRIBUTES = { "distinguishedName", "objectClass", "cn", "objectSid",
        "sAMAccountName", "dNSHostName", "operatingSystem", "operatingSystemVersion", "objectGUID", "canonicalName" };
    
    /**
     * Returns only the first value of a multi-valued attribute, or null when the key is absent; an
     * entry that maps the key to an empty list throws IndexOutOfBoundsException.
     */
    protected static String getVal(Map<String, List<String>> entry, String key) {
		List<String> list = entry.get(key);
		return list == null ? null : list.get(0);
	}

    /**
     * A null domain yields the "GC:" sentinel instead of a DN, so callers must compare the result
     * before using it as a search base.
     */
    protected String getDomainBaseDn(DomainInfo domainInfo) {
		if (domainInfo == null) {
			log.debug("getDomainBaseDn : Got null domainInfo returning, GC:");
			return "GC:";
		} else {
			return domainInfo.getFullBaseDn();
		}
	}

    protected String getLDAPDomainBaseDn(DomainInfo domainInfo) {
		if (domainInfo == null) {
			log.debug("getLDAPDomainBaseDn : Got null domainInfo returning, GC:");
			return "GC:";
		} else {
			return "LDAP://" + domainInfo.getBaseDn();
		}
	}

	/**
	 * Delegates unchanged, so a NetBIOS name works here as well as a DNS name.
	 */
	protected DomainInfo getDomainInfoByDnsName(String dnsName) {
        return getDomainInfoByNetbiosOrDnsName(dnsName);
    }

    @Override
    public DomainInfo getDomainInfoByNetbiosOrDnsName(String domainName) {
        // Served from the shared DomainInfoCache singleton; a null result is only logged and
        // returned, leaving the caller to reject it.
        DomainInfo domainInfo = DomainInfoCache.getInstance().getDomainInfoByNetbiosOrDnsName(domainName);
		if (domainInfo == null)
            log.warn("Cannot get domain information by DNS/NETBIOS name {}", domainName);

        return domainInfo;
    }

    /**
     * Static, log-free equivalent of getDomainBaseDn, used by the container methods for their
     * "GC:" check.
     */
    protected static String getDomainBaseDnByDomainInfo(DomainInfo domainInfo) {
		return domainInfo == null ? "GC:" : domainInfo.getFullBaseDn();
	}

    /**
     * Builds a tree rooted at the domain's base DN and adds each container DN found; an unknown
     * domain throws before any search runs.
     */
    private ADContainer getADContainerTree(VDIContext vdiContext, String domainName, String searchBase, String filter)
            throws DirectoryQueryException {
		DomainInfo domainInfo = getDomainInfoByDnsName(domainName);

        String baseDn = getDomainBaseDnByDomainInfo(domainInfo);
		if (baseDn.equalsIgnoreCase("GC:")) {
			throw new DirectoryQueryException(String.format("Cannot get domain information for %s", domainName));
		}

		// Uses the text after the last slash as the tree root, so a full base DN ending in
		// /DC=a,DC=b gives DC=a,DC=b; with no slash lastIndexOf returns -1 and the whole string is
		// used.
		String topDn = baseDn.substring(baseDn.lastIndexOf("/") + 1);

		ADContainer cTree = new ADContainer(topDn, true);
		// searchBase is null for whole-domain trees, or the caller's RDN when
		// getContainerTreeForRDN asks for a subtree.
		List<ADContainerPO> containers = findADContainers(filter, baseDn, searchBase, SearchScope.SUBTREE, vdiContext,
				0, AD_QUERY_ATTRIBUTES_OU, domainInfo);

        for (ADContainerPO container : containers) {
			cTree.addADContainer(container.getDn());
		}

        return cTree;
	}

	@Override
	public ADContainer getContainerTree(VDIContext vdiContext, String domainName) throws DirectoryQueryException {
		// Lists every container and OU in the domain as one tree.
		return getADContainerTree(vdiContext, domainName, /*searchBase*/ null, CONTAINER_FILTER);
	}
    
    @Override
	public boolean validateContainer(VDIContext vdiContext, String domainName, String containerRDN)
			throws DirectoryQueryException {
		// Lookup failures propagate as exceptions rather than turning into false.
		List<ADContainerPO> containers = getADContainerByRDN(vdiContext, domainName, containerRDN);
		// Found exactly one OU container
		return containers.size() == 1;
	}

	/**
	 * Exact-DN lookup: the RDN is joined to the domain base DN and matched against
	 * distinguishedName, using a subtree search with an empty search base.
	 */
	private List<ADContainerPO> getADContainerByRDN(VDIContext vdiContext, String domainName, String containerRDN)
            throws DirectoryQueryException {
		DomainInfo domainInfo = getDomainInfoByNetbiosOrDnsName(domainName);

		String baseDn = getDomainBaseDnByDomainInfo(domainInfo);
		if (baseDn.equalsIgnoreCase("GC:")) {
			throw new DirectoryQueryException(String.format("Cannot get domain information for %s", domainName));
		}

        // For RDN OU=Sales and base DN DC=ex,DC=com the filter becomes
        // (&(distinguishedName=OU=Sales,DC=ex,DC=com)(|(objectClass=Container)(objectClass=organizationalUnit)));
        // encodeValue escapes filter metacharacters such as * and parentheses, but not = or
        // commas.
        String filter = String.format(DN_CONTAINER_FILTER,
                String.join(",", Filter.encodeValue(containerRDN), domainInfo.getBaseDn()));
		return findADContainers(filter, baseDn, "", SearchScope.SUBTREE, vdiContext, 0, AD_QUERY_ATTRIBUTES_OU,
				domainInfo);
	}

    protected abstract List<ADContainerPO> findADContainers(String filter, String baseDn, String searchBase,
            SearchScope scope, VDIContext vdiContext, int maxPrincipalsToReturn,
            String[] requestedAttributes, DomainInfo domainInfo) throws DirectoryQueryException;

    /**
     * Null or empty input throws NO_RESULTS_FOUND_ERROR, but input whose entries are all skipped
     * returns an empty list without throwing.
     */
    protected List<ADContainerPO> postProcessADContainers(List<Map<String, List<String>>> results, String baseDN)
            throws DirectoryQueryException {
        if (results == null || results.isEmpty())
            throw new DirectoryQueryException(DirectoryQueryException.NO_RESULTS_FOUND_ERROR, "No results from Active Directory");

        log.debug("AD Query: returned {} items", results.size());

        List<ADContainerPO> containerObjects = new ArrayList<>();

        for (Map<String, List<String>> entry : results) {
            String dn = getVal(entry, "distinguishedName");
            // Uppercasing makes the CNF: check case-insensitive, so such conflicted entries are
            // dropped whatever their case.
            if (dn == null || dn.toUpperCase().contains("CNF:")) {
                log.trace("Skipping conflicted entry or null DN in AD results {}", dn);
                continue;
            }

            try {
                // The constructor parses the DN; a malformed one throws InvalidNameException and
                // only that entry is skipped.
                ADContainerPO adContainerPO = new ADContainerPO(dn);
                if (adContainerPO.isSameDomain(baseDN)) {
                    containerObjects.add(adContainerPO);
                }
            } catch (InvalidNameException ex) {
                log.warn("Skipping DN {} for InvalidNameException", dn);
            }
        }
        if (log.isTraceEnabled())
            log.trace("AD Query: executeQuery processed result = {}", containerObjects);

        return containerObjects;
    }

    /**
     * Debug logging only; vdiContext must be non-null because its user context is read
     * unconditionally.
     */
    protected void logADQueryInfo(String filter, String baseDn, VDIContext vdiContext, int maxPrincipalsToReturn,
            String[] attrsToReturn) {

        log.debug("AD query: filter = {}", filter);
        log.debug("AD query: baseDn = {}", baseDn);
        UserContext context = vdiContext.getUserContext();
        if (context != null) {
            log.debug("AD query: user = {}", context);
            // A failure to read the user SIDs is swallowed so that logging cannot abort the query.
            try {
                log.debug("AD query: userSIDs = {}", context.getUserSIDs());
            } catch (WinAuthException ex) { }
		}
        log.debug("AD query: maxPrincipalsToReturn = {}", maxPrincipalsToReturn);

    }

    	/**
	 * Find Container information based on RDN string
	 */
	@Override
	public ADContainer getContainerInfo(VDIContext vdiContext, String domainDNS, String containerRDN)
			throws DirectoryQueryException {
		// Resolves one container by exact DN and returns only that DN wrapped in ADContainer, not
		// a subtree.
		DomainInfo domainInfo = getDomainInfoByNetbiosOrDnsName(domainDNS);
		String baseDn = getDomainBaseDnByDomainInfo(domainInfo);

		if (baseDn.equalsIgnoreCase("GC:")) {
			throw new DirectoryQueryException(String.format("Cannot get domain information for %s", domainDNS));
		}
        int maxPrincipalToReturn = 0;
        // Same DN construction as getADContainerByRDN.
        String containerDN = String.join(",", Filter.encodeValue(containerRDN), domainInfo.getBaseDn());
        String filter = String.format(DN_CONTAINER_FILTER, containerDN);
		List<ADContainerPO> containers = findADContainers(filter, baseDn, "", SearchScope.SUBTREE, vdiContext,
				maxPrincipalToReturn, AD_QUERY_ATTRIBUTES_OU, domainInfo);
		// For now we are taking the first available container
		if (!containers.isEmpty()) {
			ADContainerPO adContainer = containers.get(0);
			String dn = adContainer.getDn();
			return new ADContainer(dn);
		}

		throw new DirectoryQueryException(DirectoryQueryException.NO_RESULTS_FOUND_ERROR,
				String.format("AD Container not found %s", containerRDN));
	}

    	/**
	 * Get Default Container based on domainName information provided
	 */
	@Override
	public ADContainer getDefaultADContainerInfo(VDIContext vdiContext, String domainName)
			throws DirectoryQueryException {
		DomainInfo domainInfo = getDomainInfoByNetbiosOrDnsName(domainName);

		String baseDn = getDomainBaseDnByDomainInfo(domainInfo);

		// This check must come before the try below: that block swallows every exception, so an
		// unknown domain would otherwise be masked and the fallback search would run against the
		// "GC:" sentinel.
		if (baseDn.equalsIgnoreCase("GC:")) {
			throw new DirectoryQueryException(String.format("Cannot get domain information for %s", domainName));
		}

		// Any failure, including not found, falls through to the generic search below.
		try {
			// Get Computers Container CN=Computers by default
			return getContainerInfo(vdiContext, domainName, "CN=Computers");
		} catch (Exception ex) {
			log.debug("Computers container not found", ex);
		}
        // Only one result is requested, and the first container of either class becomes the
        // default.
        int maxPrincipalToReturn = 1;
		List<ADContainerPO> containers = findADContainers(CONTAINER_FILTER, baseDn, "", SearchScope.SUBTREE, vdiContext,
				maxPrincipalToReturn, AD_QUERY_ATTRIBUTES_OU, domainInfo);
		// For now we are taking the first available container
		if (!containers.isEmpty()) {
			ADContainerPO adContainer = containers.get(0);
			return new ADContainer(adContainer.getDn());
		}
		throw new DirectoryQueryException(2,"No Container or Organizational Unit Found.");
	}

    @Override
    public ADContainer getContainerTreeForRDN(VDIContext vdiContext, String domainName, String containerRDN,
            boolean subTreeSearch) throws DirectoryQueryException {
		// A blank RDN is rejected here because the joined DN would otherwise be little more than
		// the domain base.
		if (Utility.isBlank(containerRDN)) {
			throw new DirectoryQueryException(DirectoryQueryException.INVALID_INPUT_ERROR,
					"Container Name or RDN is null or empty.");
		}
		// Checked directly for null here; getADContainerTree repeats both the lookup and the
		// sentinel check.
		DomainInfo domainInfo = getDomainInfoByNetbiosOrDnsName(domainName);
		if (domainInfo == null) {
			throw new DirectoryQueryException(String.format("Cannot get domain information for %s", domainName));
		}
        String containerDN = String.join(",", Filter.encodeValue(containerRDN), domainInfo.getBaseDn());
		String filter = null;
		// True searches every container beneath containerRDN as search base; false matches only
		// the exact DN from the server base, so only containers with that DN are added to the
		// tree.
		if (subTreeSearch) {
			// Return all the containers available in directory
			filter = CONTAINER_FILTER;
		} else {
			// Container specific query
			filter = String.format(DN_CONTAINER_FILTER, containerDN);
			// Invalidating this so that the base will be all set as the LDAP server base
			containerRDN = "";
		}
		return getADContainerTree(vdiContext, domainName, containerRDN, filter);
	}

    @Override
    public ADContainer getContainerTree(VDIContext vdiContext, String domainName, String containerName)
            throws DirectoryQueryException {
		if (Utility.isBlank(containerName)) {
			throw new DirectoryQueryException(DirectoryQueryException.INVALID_INPUT_ERROR,
					"Container Name is null or empty.");
		}
        // encodeValue escapes any * in the name (a*b becomes a\2ab), so only the appended trailing
        // * acts as a wildcard: name Sales matches OU or CN values starting with Sales.
        String normalizedStr = Filter.encodeValue(containerName);
        String filter = String.format("(&(|(OU=%s*)(CN=%s*))%s)", normalizedStr, normalizedStr, CONTAINER_FILTER);
        return getADContainerTree(vdiContext, domainName, /* searchBase */ null, filter);
	}

protected abstract boolean executeQuery(String baseDn, String filter, SearchScope scope, List<SecurityPrincipal> list,
            VDIContext vdiContext, int maxPrincipalsToReturn, String[] requestedAttributes, DomainInfo domainInfo,
            boolean pagedResultsSupported) throws DirectoryQueryException;

	/**
	 * Drops the last dash-separated component of the SID and compares the rest case-insensitively
	 * with getDomainSID of each known domain; for S-1-5-21-1-2-3-1104 the value S-1-5-21-1-2-3 is
	 * compared.
	 */
	public DomainInfo getDomainInfoByUserSid(String sid) {

		if (!Utility.isBlank(sid)) {
            int pos = sid.length() - 1;
			while (pos >= 0 && sid.charAt(pos) != '-')
				pos--;

			// pos > 0 rules out a SID with no dash or only a leading dash; such input falls
			// through to the null return.
			if (pos > 0) {
                String domainSid = sid.substring(0, pos);
				for (DomainInfo di : getKnownDomains()) {
					if (di.getDomainSID().equalsIgnoreCase(domainSid))
						return di;
				}
			}
		}

		log.debug("Coudn't find domain by SID " + sid);
		return null;
	}

    /**
     * Replaces !, /, ? and : with backslash hex escapes of their character codes and copies other
     * characters as they are; a/b:c becomes a\2fb\3ac. A null value throws NullPointerException.
     */
    public static String escapeLDAPURLSearchBase(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char b : value.toCharArray()) {
            switch (b) {
                case '!':
                    sb.append("\\21");
                    break;
                case '/':
                    sb.append("\\2f");
                    break;
                case '?':
                    sb.append("\\3f");
                    break;
                case ':':
                    sb.append("\\3a");
                    break;
                default:
                    sb.append(b);
            }
        }
        return sb.toString();
    }

    @Override
    public Map<String, String> getTrustedNetBIOSDomainDnsMap() {
        return DomainInfoCache.getInstance().getTrustedNetBIOSDomainDnsMap();
    }

    @Override
    public QueryResult<AdComputer> queryComputers(DirectoryQueryParams queryParams, VDIContext vdiContext)
            throws DirectoryQueryException {
        // An unknown location maps to null, so the set can hold a null element that is queried
        // with a null domainInfo.
        Set<DomainInfo> selectedDomainInfos = getDomainInfos(queryParams);

        int maxItems = queryParams.getMaxPrincipalsToReturn();
        // Example: maxItems 10 asks for 10 + 5 + 1 = 16, and 0 or a negative value stays 0. This
        // changes the caller's queryParams object.
        int adjustedMaxItems = maxItems > 0
                ? maxItems + maxItems / 2 + 1 // Adjust max items to account for possible filtering
                : 0;
        queryParams.setMaxPrincipalsToReturn(adjustedMaxItems);

        Map<String, DomainInfo> domainSidMap = getDomainSidMap();
        if (selectedDomainInfos.isEmpty()) {
            // No specific locations, search all known domains
            List<Map<String, List<String>>> results = performComputersQuery(queryParams, vdiContext, null);

            // Trimmed to the original maxItems, not the adjusted count.
            return prepareQueryComputersResult(results, maxItems, domainSidMap);
        }

        boolean hasMore = false;
        List<AdComputer> computers = new ArrayList<>();
        DirectoryQueryException lastAdError = null;
        for (DomainInfo domainInfo : selectedDomainInfos) {
            // The stop check uses maxItems, and each domain's results are cut to the count still
            // wanted, so the total across domains stays within maxItems.
            if (maxItems > 0 && computers.size() >= maxItems) {
                // We collected requested max items, no need to query further domains
                break;
            }

            try {
                List<Map<String, List<String>>> results = performComputersQuery(queryParams, vdiContext, domainInfo);

                // When maxItems is 0 the remaining count is zero or negative, for example 0 - 5 =
                // -5 after five computers, and prepareQueryComputersResult treats that as no
                // limit.
                QueryResult<AdComputer> result = prepareQueryComputersResult(results, maxItems - computers.size(),
                        domainSidMap);

                computers.addAll(result.getResults());
                hasMore = hasMore || result.hasMore();
            } catch (DirectoryQueryException e) {
                if (e.getErrorCode() == DirectoryQueryException.NO_RESULTS_FOUND_ERROR)
                    continue; // No results for this domain, move to next

                log.debug("Error processing computer query for domain {}: {}",
                        domainInfo == null ? null : domainInfo.getDnsName(), e.getMessage(), e);
                // Only the latest error that is not a no-results error is kept, and it is thrown
                // only when no domain produced any computers, so a partial success hides errors.
                lastAdError = e;
            }
        }

        if (!computers.isEmpty())
            return new QueryResult<>(computers, hasMore);

        if (lastAdError != null) {
            throw lastAdError;
        }

        // Reached when every queried domain returned nothing usable.
        throw new DirectoryQueryException(DirectoryQueryException.NO_RESULTS_FOUND_ERROR, "No results found for computer query");
    }

    /**
     * Keyed by domain SID for the exact-match lookup in getDomainInfo; Collectors.toMap throws
     * IllegalStateException if two known domains share a SID.
     */
    private Map<String, DomainInfo> getDomainSidMap() {
        return getKnownDomains().stream()
                .collect(Collectors.toMap(DomainInfo::getDomainSID, Function.identity()));
    }

    /**
     * An empty set tells queryComputers to search without a specific domain.
     */
    protected Set<DomainInfo> getDomainInfos(DirectoryQueryParams queryParams) {
        if (queryParams.getLocations() == null || queryParams.getLocations().isEmpty())
            return Collections.emptySet();

        return queryParams.getLocations().stream()
                .map(this::getDomainInfoByDnsName)
                .collect(Collectors.toSet());
    }

    protected abstract List<Map<String, List<String>>> performComputersQuery(DirectoryQueryParams queryParams,
            VDIContext vdiContext, DomainInfo domainInfo) throws DirectoryQueryException;

    /**
     * limit counts raw entries before unmappable ones are filtered out, so fewer than maxResults
     * computers may come back. For example, 20 entries with maxResults 16 map the first 16 and set
     * hasMore, while maxResults 0 maps all 20 with hasMore false.
     */
    protected QueryResult<AdComputer> prepareQueryComputersResult(List<Map<String, List<String>>> results,
            int maxResults, Map<String, DomainInfo> domainSidMap) throws DirectoryQueryException {
        if (results == null || results.isEmpty())
            throw new DirectoryQueryException(DirectoryQueryException.NO_RESULTS_FOUND_ERROR, "No results found for computer query");

        List<AdComputer> computers = results.stream()
                .limit(maxResults > 0 ? maxResults : results.size())
                .map(entry -> mapToAdComputerInfo(entry, domainSidMap))
                .filter(Objects::nonNull)
                .toList();

        boolean hasMore = maxResults > 0 && results.size() > maxResults;

        return new QueryResult<>(computers, hasMore);
    }

    /**
     * Returns null, and the entry is dropped, when there is no CN or no DN-derived values, or
     * when objectSid is missing or its domain part is not in domainSidMap.
     */
    private AdComputer mapToAdComputerInfo(Map<String, List<String>> entry, Map<String, DomainInfo> domainSidMap) {
        String cn = getCn(entry);
        if (cn == null) {
            log.debug("No CN attribute found in entry: {}", entry);
            return null;
        }

        String dn = getVal(entry, "distinguishedName");
        String objectSid = getVal(entry, "objectSid");

        // The domain comes from the objectSid prefix, not from the DN.
        DomainInfo domainInfo = getDomainInfo(objectSid, domainSidMap);
        if (domainInfo == null) {
            log.debug("No known domain for objectSid {} in entry: {}", objectSid, entry);
            return null;
        }
        String objectGuid = getObjectGuid(getVal(entry, "objectGUID"), domainInfo);
        String loginName = getVal(entry, "sAMAccountName");
        Map<String, String> dnDerivedValues = new HashMap<>();
        // Fills dnDerivedValues from the DN, CN, login name and domain; only its inFolder value is
        // used here.
        Utility.calculateDnDerivedAttributes(dn, cn, loginName, domainInfo.getDnsName(), dnDerivedValues);
        if (dnDerivedValues.isEmpty())
            return null;

        AdComputer adComputer = new AdComputer(cn, objectSid, domainInfo.getDnsName(), loginName,
                dn, objectGuid, domainInfo.getNetBiosName(), dnDerivedValues.get("inFolder"));

        adComputer.setOperatingSystem(getVal(entry, "operatingSystem"));
        adComputer.setOperatingSystemVersion(getVal(entry, "operatingSystemVersion"));
        adComputer.setDnsHostName(getVal(entry, "dNSHostName"));

        return adComputer;
    }

    /**
     * Unlike getDomainInfoByUserSid, this uses an exact, case-sensitive map lookup, and a SID with
     * no dash after position 0 is looked up whole.
     */
    private DomainInfo getDomainInfo(String objectSid, Map<String, DomainInfo> domainSidMap) {
        if (objectSid == null)
            return null;
        int pos = objectSid.lastIndexOf('-');
        String domainSid = pos > 0 ? objectSid.substring(0, pos) : objectSid;

        return domainSidMap.get(domainSid);
    }

    protected String getObjectGuid(String objectGuid, DomainInfo domain) {
        // Returned unchanged here; subclasses may convert the format
        return objectGuid;
    }

    /**
     * Unlike getLDAPDomainBaseDn, a null domain gives the bare "LDAP:" prefix rather than "GC:".
     */
    protected String getBaseDnForComputersQuery(DomainInfo domainInfo) {
        String baseDn = "LDAP:";
        if (domainInfo != null) {
            baseDn = "LDAP://" + domainInfo.getBaseDn();
        } else {
            // No domain info found for the provided locations,
            log.trace("No domain info found for the provided locations, using default LDAP base DN.");
        }

        return baseDn;
    }

    /**
     * Falls back to the last path segment of canonicalName, so ex.com/Computers/PC01 gives PC01;
     * returns null when both attributes are missing.
     */
    static String getCn(Map<String, List<String>> entry) {
        String cn = getVal(entry, "cn");
		if (cn == null) {
            if (log.isTraceEnabled())
                log.trace("No CN attribute for object \""
                    + getVal(entry, "distinguishedName") + "\"");
			cn = getVal(entry, "canonicalName");
			if (cn != null)
				cn = cn.substring(cn.lastIndexOf("/") + 1);
		}
        return cn;
    }

    @Override
    public AdComputer getComputerBySid(String sid, VDIContext vdiContext) throws DirectoryQueryException {
        // Asks for one computer matching the SID, scoped to the SID's domain when it is known;
        // otherwise domainInfo stays null and no location is set.
        DirectoryQueryParams queryParams = new DirectoryQueryParams();
        queryParams.addSidToMatch(sid);
        queryParams.setMaxPrincipalsToReturn(1);
        queryParams.setMatchComputers(true);

        DomainInfo domainInfo = getDomainInfoByUserSid(sid);
        if (domainInfo != null) {
            queryParams.setLocation(domainInfo.getDnsName());
        }

        List<Map<String, List<String>>> results = performComputersQuery(queryParams, vdiContext, domainInfo);
        QueryResult<AdComputer> computerResult = prepareQueryComputersResult(results, 1, getDomainSidMap());
        // Covers the case where an entry came back but was dropped by mapToAdComputerInfo.
        if (computerResult.getResults().isEmpty())
            throw new DirectoryQueryException(DirectoryQueryException.NO_RESULTS_FOUND_ERROR, "No results found for computer query");
        if (computerResult.getResults().size() > 1) {
            log.warn("Multiple results found for computer ID {}: {}", sid, computerResult.getResults().size());
        }

        return computerResult.getResults().get(0);
    }
}
