/*
 * Runs Active Directory searches and turns the raw LDAP attribute maps into SecurityPrincipal
 * objects or domain and container lists. buildFilter turns DirectoryQueryParams into an LDAP
 * filter string. executeQuery runs that filter through BaseADQuery with DomainAuthManager's retry
 * wrapper and hands each raw result list to processQueryResults, which drops unusable entries and
 * non-entitleable groups. The public entry points (QueryDirectory, getKnownDomains, the SID
 * lookups and the membership queries) all pick a base DN first, which is a domain's LDAP path or
 * "GC:" for the Global Catalog, and then call executeQuery. Domain lookups, attribute lists and
 * container post-processing come from BaseADImpl.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.common.winauth.ad.WinAuthADUtils.SearchScope;
import com.solbevo.vdi.domainauth.DomainAuthManager;
import com.solbevo.vdi.domainauth.winauthutils.BaseADQuery;
import com.solbevo.vdi.domainauth.winauthutils.GetEntitlementGroups;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The class is final and its constructor is protected, so instances can only be created from
 * within this package.
 */
@Deprecated
public final class DirectoryQueryManagerADImpl extends BaseADImpl {

    private static final Logger log = Logger.getLogger(DirectoryQueryManagerADImpl.class);
    /**
     * Matches domain objects; getKnownDomains runs it against the Global Catalog to list the
     * domains of the forest.
     */
    private static final String DOMAIN_FILTER = "(objectCategory=domain)";

    /**
     * Bit masks tested against an entry's groupType value in isGroupEntitleable.
     */
    private static final int SYSTEM_CREATED_GROUP_FLAG = 0x1;
    private static final int GLOBAL_GROUP_FLAG = 0x2;
    private static final int DOMAIN_LOCAL_GROUP_FLAG = 0x4;
    private static final int UNIVERSAL_GROUP_FLAG = 0x8;
    /**
     * As a Java int this is the sign bit, so any security group parses to a negative groupType;
     * the attribute must arrive in signed decimal form, because a larger unsigned number makes
     * parseInt fail and the group is then treated as type 0.
     */
    private static final int SECURITY_GROUP_FLAG = 0x80000000;

    protected DirectoryQueryManagerADImpl() {
    }

    /**
     * Returns null when no object kind is selected. Callers treat that as "nothing to search".
     * When users or groups are selected, the computer flag is ignored because the object kinds are
     * checked in this priority order.
     */
    String buildFilter(DirectoryQueryParams query) {
        String matchObject;
        if (query.isMatchUsers() && query.isMatchGroups()) {
            // Users and groups are ORed inside one term so that a single search returns both
            // kinds.
            matchObject = "(|(&(objectCategory=user)(objectClass=user))(&(objectCategory=group)(objectClass=group)))";
        } else if (query.isMatchUsers()) {
            // These two terms have no operator of their own. They are ANDed because they are
            // placed directly inside the outer "(&" built at the end.
            matchObject = "(objectCategory=user)(objectClass=user)";
        } else if (query.isMatchGroups()) {
            matchObject = "(objectCategory=group)(objectClass=group)";
        } else if (query.isMatchComputers()) {
            matchObject = "(objectCategory=computer)";
        } else {
            return null;
        }
        final String descMatch = query.getDescriptionMatch();
        final String nameMatch = query.getNameMatch();
        StringBuilder matchNameDescription = new StringBuilder();

        // The contains flag adds a leading wildcard and the partial flag adds a trailing one; for
        // example "Sales" with both set gives "(description=*Sales*)". The user text is escaped
        // first so that LDAP special characters in it match literally.
        if (!Utility.isBlank(descMatch)) {
            matchNameDescription.append("(description=")
                .append(query.isDescriptionMatchContains() ? "*" : "")
                .append(Utility.escapeLdapFilter(descMatch))
                .append(query.isDescriptionMatchPartial() ? "*" : "")
                .append(")");
        }

        if (!Utility.isBlank(nameMatch)) {
            // The same substring is matched against cn or sAMAccountName. For example, "jo" with
            // only the partial flag gives "(|(cn=jo*)(sAMAccountName=jo*))".
            StringBuffer substr = new StringBuffer()
                    .append(query.isNameMatchContains() ? "*" : "")
                    .append(Utility.escapeLdapFilter(nameMatch))
                    .append(query.isNameMatchPartial() ? "*" : "");
            matchNameDescription.append("(|(cn=").append(substr)
                    .append(")(sAMAccountName=").append(substr).append("))");
        }

        final String phoneMatch = query.getPhoneMatch();
        StringBuilder matchPhoneNumber = new StringBuilder();
        if (!Utility.isBlank(phoneMatch)) {
            matchPhoneNumber.append("(telephoneNumber=")
                .append(query.isPhoneMatchContains() ? "*" : "")
                .append(Utility.escapeLdapFilter(phoneMatch))
                .append(query.isPhoneMatchPartial() ? "*" : "")
                .append(")");
        }

        final String emailMatch = query.getEmailMatch();
        StringBuilder matchEmail = new StringBuilder();

        if (!Utility.isBlank(emailMatch)) {
            matchEmail.append("(mail=")
                .append(query.isEmailMatchContains() ? "*" : "")
                .append(Utility.escapeLdapFilter(emailMatch))
                .append(query.isEmailMatchPartial() ? "*" : "")
                .append(")");
        }

        final String memberMatch = query.getMemberMatch();
        StringBuilder matchMember = new StringBuilder();
        if (!Utility.isBlank(memberMatch)) {
            matchMember.append("(member=")
                .append(query.isMemberMatchContains() ? "*" : "")
                .append(Utility.escapeLdapFilter(memberMatch))
                .append(query.isMemberMatchPartial() ? "*" : "")
                .append(")");
        }

        final String upnMatch = query.getUpnMatch();
        StringBuilder matchUpn = new StringBuilder();

        if (!Utility.isBlank(upnMatch)) {
            matchUpn.append("(userPrincipalName=")
                .append(query.isUpnMatchContains() ? "*" : "")
                .append(Utility.escapeLdapFilter(upnMatch))
                .append(query.isUpnMatchPartial() ? "*" : "")
                .append(")");
        }

        // The GUID is converted to filter form rather than escaped, and it is appended only when
        // the conversion yields a non-blank value.
        final String guidMatch = Utility.convertGuidToFilterForm(query.getGuidMatch());
        StringBuilder matchGuid = new StringBuilder();
        if (!Utility.isBlank(guidMatch)) {
            matchGuid.append("(objectGUID=").append(guidMatch).append(")");
        }

        final Set<String> sidsToMatch = query.getSidsToMatch();
        StringBuilder matchSid = new StringBuilder();

        // Each SID in the set becomes one objectSid term, and they are ORed; two SIDs give
        // "(|(objectSid=..)(objectSid=..))". A null or empty set adds nothing.
        if (sidsToMatch != null && !sidsToMatch.isEmpty()) {
            // Match OR of all SIDs in the list
            matchSid.append("(|");
            sidsToMatch.forEach(
                sid -> matchSid.append("(").append("objectSid").append("=")
                    .append(Utility.convertSidToLdapFilterForm(sid)).append(")"));

            matchSid.append(")");
        }

        // The GUID and SID terms are not part of this check, so a search by GUID or SID alone
        // still gets "(cn=*)". That term only requires a cn to be present.
        if (matchNameDescription.length() == 0 &&
            matchPhoneNumber.length() == 0 &&
            matchEmail.length() == 0 &&
            matchMember.length() == 0 &&
            matchUpn.length() == 0) {
            // When user hasn't selected to filter by a name, description, email, phone, member, UPN text,
            // the filter should default to "(cn=*)"
            matchNameDescription.append("(cn=*)");
        }

        // All non-empty parts are ANDed together. With isEmailOrUpn set, the mail and
        // userPrincipalName terms are wrapped in an OR, so either one may match. For example,
        // users-only with name "jo" partial gives
        // "(&(objectCategory=user)(objectClass=user)(|(cn=jo*)(sAMAccountName=jo*)))".
        String filter = new StringBuilder()
            .append("(&")
            .append(matchObject)
            .append(matchNameDescription)
            .append(matchPhoneNumber)
            .append(query.isEmailOrUpn() ? "(|" : "")
            .append(matchEmail)
            .append(matchUpn)
            .append(query.isEmailOrUpn() ? ")" : "")
            .append(matchMember)
            .append(matchGuid)
            .append(matchSid)
            .append(")")
            .toString();
        log.debug("FILTER: " + filter);
        return filter;
    }

    /**
     * Test whether group name should be retained for further processing
     */
    private static boolean isGroupEntitleable(String sGroupType, String domain, String brokerPrimaryDomain, String groupName) {
        // Group is OK by default, unless its type says otherwise
        boolean keepGroup = true;
        // A missing or unparsable groupType leaves 0, and the type checks below are skipped, so
        // such a group is kept. Integer.parseInt rejects null with NumberFormatException.
        int groupType = 0;
        try {
            groupType = Integer.parseInt(sGroupType);
        } catch (NumberFormatException e) {
            log.error("Bad group type value " + sGroupType);
        }
        // Found name and group type
        if (groupType != 0) {
            // For example, -2147483646 (0x80000002) is a global security group and is kept. 2 is a
            // global distribution group and is dropped because it lacks the security bit.
            boolean isSystem = ((groupType & SYSTEM_CREATED_GROUP_FLAG) != 0);
            boolean isSecurity = ((groupType & SECURITY_GROUP_FLAG) != 0);
            boolean isDomainLocal = ((groupType & DOMAIN_LOCAL_GROUP_FLAG) != 0);
            boolean isGlobal = ((groupType & GLOBAL_GROUP_FLAG) != 0);
            boolean isUniversal = ((groupType & UNIVERSAL_GROUP_FLAG) != 0);
            // The broker domain comparison ignores case, so "Corp.Example.com" and
            // "corp.example.com" count as the same domain.
            boolean isInLocalDomain = domain.equalsIgnoreCase(brokerPrimaryDomain);
            // If the mode query fails, the default of mixed mode means that non-system
            // domain-local groups are dropped. The mode is queried again for every group that has
            // a type.
            boolean isPrimaryDomainMixedMode = true; // use the more restrictive flag by default
            try {
                isPrimaryDomainMixedMode = WinAuthUtils.isMixedModeDomain();
            } catch (WinAuthException e) {
                log.warn("Cannot determine primary domain mixed/native mode", e);
            }
            // Only security groups are kept.
            // Domain-local groups are allowed only in the broker domain, and only if they
            // are system-created or the primary domain is in native mode.
            // Global and universal groups are allowed always.
            keepGroup = isSecurity &&
                (((isDomainLocal && isInLocalDomain && (isSystem || !isPrimaryDomainMixedMode)) ||
                    isGlobal ||
                    isUniversal)
                );
            // The description is built only when debug logging is on, which avoids the string work
            // for every group in large results.
            if (log.isDebugEnabled()) {
                StringBuffer gr = new StringBuffer("Group \"");
                gr.append(domain).append('/').append(groupName)
                    .append("\" type (").append(groupType).append(") ")
                    .append(keepGroup ? "keep: " : "drop: ")
                    .append(isSecurity ? "security " : "distribution ")
                    .append(isSystem ? "system " : "")
                    .append(isDomainLocal ? "domainLocal " : "")
                    .append(isGlobal ? "global " : "")
                    .append(isUniversal ? "universal" : "");
                gr.append(isInLocalDomain ? "inBrokerDomain " : "notInBrokerDomain ");
                gr.append(isPrimaryDomainMixedMode ? "mixedMode" : "nativeMode");
                log.debug(gr.toString());
            }
        }
        return keepGroup;
    }

    /**
     * Appends the accepted principals to usersAndGroups and returns true only when the limit was
     * reached while at least one more raw entry remained. A limit of 0 or less means every entry
     * is processed.
     */
    private static boolean processQueryResults(List<Map<String, List<String>>> results, List<SecurityPrincipal> usersAndGroups, int maxPrincipalsToReturn, DomainInfo domainInfo)
        throws DirectoryQueryException {
        int count = 0;
        boolean hasMore = false;
        // The broker's primary domain is read once per call and reused for every group test in the
        // loop.
        String brokerPrimaryDomain = WinAuthUtils.getPrimaryDomainDnsName();
        String requiredDomain = domainInfo == null ? null : domainInfo.getDnsName();
        for (Map<String, List<String>> entry : results) {
            // The limit is checked at the start of the next iteration. hasMore therefore means a
            // further raw entry exists, even if that entry would have been filtered out.
            if (maxPrincipalsToReturn > 0 && count >= maxPrincipalsToReturn) {
                hasMore = true;
                break;
            }
            boolean isGroup = false;
            // Figure out what kind of entry we got
            List<String> classes = entry.get("objectClass");
            if (classes == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Null object class returned for dn = " + entry.get("distinguishedName"));
                }
                continue;
            }
            // "user" is tested before "group". An entry whose classes include both is therefore
            // treated as a user.
            if (classes.contains("user")) {
                isGroup = false;
            } else if (classes.contains("group")) {
                isGroup = true;
            } else if (!classes.contains("domain") && !classes.contains("container") && !classes.contains("organizationalUnit")) {
                // Domains, containers and organizational units are processed further
                String msg = "Unidentified object class " + classes.toString() + " returned for cn = " + entry.get("cn");
                log.debug(msg);
                continue;
            }
            boolean disabled = false;
            boolean initialized = true;

            String loginName = getVal(entry, "sAMAccountName");
            String cn = getCn(entry);
            // An entry without a CN cannot be named or placed, so it is skipped without counting
            // toward the limit.
            if (cn == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Cannot find CN/canonicalName attribute for the object " + entry);
                }
                continue;
            }
            String dn = getVal(entry, "distinguishedName");
            // Distinguished names containing "CNF:" are skipped; the check upper-cases the DN
            // first, so the marker is matched in any case.
            if (dn != null
                && dn.toUpperCase().contains("CNF:")) {
                log.trace("Skipping conflicted entry in AD results {}", dn);
                continue;
            }
            Map<String, String> dnDerivedValues = new HashMap<String, String>();
            // This fills the map with inFolder, displayName, domain and computedCanonicalName,
            // derived from the DN, CN, login name and the required domain.
            Utility.calculateDnDerivedAttributes(dn, cn, loginName, requiredDomain, dnDerivedValues);
            String inFolder = dnDerivedValues.get("inFolder");
            String displayName = dnDerivedValues.get("displayName");
            String domain = dnDerivedValues.get("domain");
            String computedCanonicalName = dnDerivedValues.get("computedCanonicalName");
            String nbDomain = null;

            // Override with non-computed values if available
            String canonicalName = getVal(entry, "canonicalName");
            // AD's own canonicalName takes precedence. For example,
            // "corp.example.com/Sales/Users/jdoe" gives folder "corp.example.com/Sales/Users",
            // domain "corp.example.com" and displayName "corp.example.com\" plus the login name.
            // In this branch the required-domain check is skipped and nbDomain stays null.
            if ( canonicalName!=null && !canonicalName.equals(computedCanonicalName)) {
                log.debug("Computed canonicalName \"" +
                    computedCanonicalName +
                    "\" is different from AD attribute \"" +
                    canonicalName +
                    "\" for DN = \"" +
                    dn +
                    "\"");
                // get canonicalName parsed into folder and domain
                int lastBS = canonicalName.lastIndexOf('/');
                int firstBS = canonicalName.indexOf('/');
                if (lastBS > 0) {
                    inFolder = canonicalName.substring(0, lastBS);
                }
                if (firstBS > 0) {
                    domain = canonicalName.substring(0, firstBS);
                }
                //sAMAccountName specific displayName
                if (domain != null && loginName != null) {
                    displayName = new StringBuilder(domain).append('\\').append(loginName).toString();
                }
            } else {
                //Additional check when processing Repeated Query results.
                if (requiredDomain != null) {
                    // When a specific domain was searched, entries from any other domain are
                    // dropped. Entries that match it, or that have no derived domain, take that
                    // domain's NetBIOS name from the cached domainInfo.
                    if (domain != null && !requiredDomain.equalsIgnoreCase(domain)) {
                        continue;
                    } else {
                        //Assign Netbios name from cached domainInfo if present.
                        nbDomain = domainInfo.getNetBiosName();
                    }
                }
            }

            // Process groups and determine non-filtered groups
            if (isGroup) {
                String sGroupType = getVal(entry, "groupType");
                // Only groups are subject to the group-type rules; users and containers pass
                // straight through.
                boolean keepGroup = isGroupEntitleable(sGroupType, domain, brokerPrimaryDomain, cn);
                if (!keepGroup) {
                    continue;
                }
            }
            // disabled is always false and initialized always true here. userPrincipalName is kept
            // only for non-groups. objectGUID is passed both as converted hex and in its raw form.
            SecurityPrincipal principal = new SecurityPrincipal(
                cn,
                getVal(entry, "mail"),
                getVal(entry, "description"),
                inFolder,
                getVal(entry, "objectSid"),
                getVal(entry, "givenName"),
                getVal(entry, "sn"),
                disabled,
                displayName,
                domain,
                isGroup,
                loginName,
                dn,
                getVal(entry, "telephoneNumber"),
                isGroup ? null : getVal(entry, "userPrincipalName"),
                getVal(entry, "displayName"),
                Utility.convertGuidToHexForm(getVal(entry, "objectGUID")),
                initialized,
                getVal(entry, "objectGUID"),
                nbDomain);

            String sPrimaryGroupID = getVal(entry, "primaryGroupID");
            Integer primaryGroupID = null;
            // A blank or non-numeric primaryGroupID leaves the value null. A bad value is only
            // logged and does not reject the entry.
            if (!Utility.isBlank(sPrimaryGroupID)) {
                try {
                    primaryGroupID = Integer.parseInt(sPrimaryGroupID);
                }
                catch (NumberFormatException nfe) {
                    log.warn("Unexpected value " + sPrimaryGroupID + " in the primaryGroupId for " + dn);
                }
            }
            principal.setPrimaryGroupID(primaryGroupID);
            usersAndGroups.add(principal);
            // Only accepted principals count toward the limit, so skipped entries do not use up
            // the caller's quota.
            count++;
        } // for loop on query results

        return hasMore;
    }

    /**
     * Convenience form with no domain restriction and with sorting enabled.
     */
    private boolean executeQuery(String filter, String baseDn, SearchScope searchScope,
                                 List<SecurityPrincipal> usersAndGroups, VDIContext vdiContext, int maxPrincipalsToReturn,
                                 String[] attributes)
        throws DirectoryQueryException {
        return executeQuery(filter, baseDn, searchScope, usersAndGroups, vdiContext, maxPrincipalsToReturn, attributes, null, true);
    }

    @Override
    protected boolean executeQuery(String filter, String baseDn, SearchScope searchScope,
                                   List<SecurityPrincipal> usersAndGroups, VDIContext vdiContext, int maxPrincipalsToReturn,
                                   String[] attributes, DomainInfo domainInfo, boolean isSortResultsEnabled)
        throws DirectoryQueryException {

        // These are assert statements, so the checks run only when assertions are enabled in the
        // JVM.
        assert vdiContext != null;
        assert usersAndGroups != null;

        logADQueryInfo(filter, baseDn, vdiContext, maxPrincipalsToReturn, attributes);

        // Query extra items to calculate hasMore correctly
        int maxPlus = maxPrincipalsToReturn > 0 ? maxPrincipalsToReturn * 2 + 1 : 0;
        int baseADQueryResultSize = 0;

        List<SecurityPrincipal> queriedUsersAndGroups = new ArrayList<>();
        boolean hasMore = false;
        boolean reQueryAD = false;

        do {
            // A new query object is built on each pass because the pass size changes between
            // passes.
            BaseADQuery baseADQuery = new BaseADQuery(vdiContext, filter, baseDn, attributes, maxPlus, searchScope);
            try {
                DomainAuthManager.retryWinAuthOperation(vdiContext, baseADQuery);
            } catch (WinAuthException e) {
            	String error = String.format("AD Query: error executing LDAP AD Query. %s", e.getMessage());
                log.error(error);
                throw new DirectoryQueryException(error, e);
            }

            List<Map<String, List<String>>> ret = baseADQuery.getResult();
            // A null result is turned into a NO_RESULTS_FOUND_ERROR exception rather than an empty
            // list.
            if (ret == null) {
            	String error = "Null result from baseADQuery()";
                log.warn(error);
                throw new DirectoryQueryException(DirectoryQueryException.NO_RESULTS_FOUND_ERROR, error);
            }
            baseADQueryResultSize = ret.size();
            log.debug("AD Query: returned {} items", baseADQueryResultSize);
            // Results go into a local list first so that a re-query can discard them without
            // touching the caller's list.
            hasMore = processQueryResults(ret, queriedUsersAndGroups, maxPrincipalsToReturn, domainInfo);

            // Re-issue query if we queried maxPlus number of results and did not
            // fill up our array completely.
            int usersAndGroupsReturnedSize = queriedUsersAndGroups.size();

            int usersAndGroupsAdded = usersAndGroupsReturnedSize;
            log.debug("AD Query: maxPlus = {}, baseADQueryResultSize = {}, hasMore = {}, usersAndGroupsAdded = {}",
                maxPlus, baseADQueryResultSize, hasMore, usersAndGroupsAdded);

            // A re-query happens only when the raw result was exactly the requested size, and so
            // may be truncated, and filtering left fewer principals than the limit. For example,
            // with a limit of 100, AD returns 201 and 60 are kept, so the next pass asks for 402.
            // The loop stops once a pass returns fewer raw rows or the limit is reached.
            reQueryAD = (maxPlus > 0 && baseADQueryResultSize == maxPlus) && !hasMore && (usersAndGroupsAdded < maxPrincipalsToReturn);
            if (reQueryAD) {
                // double the query size
                maxPlus = maxPlus * 2;
                // clear queriedUsersAndGroups to avoid adding duplicates in future loop iterations
                queriedUsersAndGroups.clear();
                log.debug("AD Query: re-query needed as records not sufficient");
            } else {
                log.trace("AD Query: re-query NOT needed");
            }
        } while (reQueryAD);

        // Add queried users and groups to the list of users and group passed by caller
        usersAndGroups.addAll(queriedUsersAndGroups);
        if (isSortResultsEnabled) {
            //sort the result
            log.trace("AD Query: Sorting the results ");
            Collections.sort(usersAndGroups, SecurityPrincipal.NAME_COMPARATOR);
        }

        if (log.isTraceEnabled()) {
            log.trace("AD Query: executeQuery processed result = {}", usersAndGroups.toString());
        }

        // The flag comes from the final pass only.
        return hasMore;
    }

    /**
     * This method first requires the DirectoryQueryParams object that is built when the AdminUI
     * passes the query parameter. The  built filter would have the filter depending on the search
     * criteria selected on the Admin UI by the user.
     * The next step is to get the baseDn based on the domain selected by the user (from the location passed) OR
     * try to execute a query on GC.
     * The executeQuery is used here with the parameter of sorting results enabled.
     * <p>
     * The executeQuery first executes the AD query using the baseADQuery in order to get the base set of
     * results. This result is then processed by filtering on various fields.
     */
    @Override
    public boolean QueryDirectory(DirectoryQueryParams query, List<SecurityPrincipal> usersAndGroups, VDIContext vdiContext)
        throws DirectoryQueryException {
        // This is an assert statement and is active only when assertions are enabled.
        assert query != null;

        // No selected object kind means no search: false is returned and the caller's list is left
        // unchanged.
        String filter = this.buildFilter(query);
        if (filter == null) {
            return false;
        }

        String location = query.getLocation();
        boolean hasMore;

        DomainInfo selectedDomainInfo = null;
        List<SecurityPrincipal> savedUsersAndGroups = null;
        // A non-empty locations set overrides the single location. One entry is used as the
        // location; two or more switch to a per-domain search.
        if (query.getLocations() != null && query.getLocations().size() > 0) {
            // more than one location means a multi domain search
            if (query.getLocations().size() == 1) {
                location = query.getLocations().iterator().next();
            } else {
                return multiDomainSearch(query, usersAndGroups, vdiContext);
            }
        }

        String baseDn;
        // A blank location searches the Global Catalog. Results are collected in a temporary list
        // so they can be filtered by domain before reaching the caller's list.
        if (Utility.isBlank(location)) {
            baseDn = "GC:";
            savedUsersAndGroups = usersAndGroups;
            usersAndGroups = new ArrayList<>();
        } else {
            selectedDomainInfo = getDomainInfoByDnsName(location);
            baseDn = getDomainBaseDnByDomainInfo(selectedDomainInfo);
        }

        hasMore = executeQuery(filter, baseDn, SearchScope.SUBTREE, usersAndGroups, vdiContext,
            query.getMaxPrincipalsToReturn(), AD_QUERY_ATTRIBUTES_FULL, selectedDomainInfo, query.isSortResultsEnabled());

        // Only principals whose domain matches a known domain, ignoring case, are copied to the
        // caller's list. hasMore still reflects the unfiltered search. getKnownDomains runs its
        // own Global Catalog query here.
        if (baseDn != null && baseDn.equals("GC:")) {
            List<DomainInfo> domainInfoList = getKnownDomains();
            List<String> domainList = new ArrayList<>();
            for (DomainInfo domainInfo : domainInfoList) {
                domainList.add(domainInfo.getDnsName().toLowerCase());
            }
            if (savedUsersAndGroups != null) {
                for (SecurityPrincipal userOrGroup : usersAndGroups) {
                    if (userOrGroup.getDomain() != null
                            && domainList.contains(userOrGroup.getDomain().toLowerCase())) {
                        savedUsersAndGroups.add(userOrGroup);
                    }
                }
            }
        }

        return hasMore;
    }

    /**
     * Each domain gets its own limit, so the combined list can hold up to the limit times the
     * number of domains. The result is true if any domain reported more.
     */
    private boolean multiDomainSearch(DirectoryQueryParams query, List<SecurityPrincipal> usersAndGroups, VDIContext vdiContext)
        throws DirectoryQueryException {
        // The set drops duplicate domains according to DomainInfo equality. Locations that cannot
        // be resolved are skipped silently.
        Set<DomainInfo> selectedDomainInfos = new HashSet<DomainInfo>();
        for (String location : query.getLocations()) {
            DomainInfo info = getDomainInfoByDnsName(location);
            if (info != null) {
                selectedDomainInfos.add(info);
            }
        }

        boolean hasMoreOverAll = false;
        for (DomainInfo domainInfo : selectedDomainInfos) {
            String baseDn = getDomainBaseDnByDomainInfo(domainInfo);
            String filter = buildFilter(query);
            // Any failure in one domain is logged and skipped, so the remaining domains are still
            // searched and their results kept.
            try {
                boolean hasMore = executeQuery(filter, baseDn, SearchScope.SUBTREE, usersAndGroups, vdiContext,
                    query.getMaxPrincipalsToReturn(), AD_QUERY_ATTRIBUTES_FULL, domainInfo, query.isSortResultsEnabled());
                if (hasMore) {
                    hasMoreOverAll = true;
                }
            } catch (Exception e) {
                log.error("failed to search user or group in basedn : " + baseDn, e);
            }
        }

        return hasMoreOverAll;
    }

    /**
     * Eliminates entries that have empty value strings. For example { "MYDOMAIN", "" }.
     */
    private static Map<String, String> stripNT4Domains(Map<String, String> nbtToDns) {
        // Returns an unmodifiable copy that keeps only entries with a non-blank DNS name; the
        // input map is not changed.
        Map<String, String> newMap = new HashMap<String, String>();
        for (String nbtName : nbtToDns.keySet()) {
            String dnsName = nbtToDns.get(nbtName);
            if (Utility.isBlank(dnsName)) {
                continue;
            }
            newMap.put(nbtName, dnsName);
        }
        return Collections.unmodifiableMap(newMap);
    }

    /**
     * Static synchronized, so calls are serialized on the class lock rather than on an instance.
     */
    private static synchronized void addDomains(List<DomainInfo> _domainList, List<String> dnsNames, boolean inMyForest) {
        final Map<String, String> nbtToDns = stripNT4Domains(WinAuthUtils.getNetbiosToDnsDomainNameMap());
        // The DNS names in the list must match the map's keys exactly, since the lookup is a plain
        // map get.
        final Map<String, String> dnsToNbt = Utility.inverseMap(nbtToDns);
        final Map<String, String> nbtToSid = WinAuthUtils.getNetbiosNameToDomainSidMap();

        // For each DNS domain name get netbios name
        // and use it to look up a domain SID in the map of domains trusted by the broker.
        // Only trusted domains are added to the list.
        for (String dnsName : dnsNames) {
            String nbtName = dnsToNbt.get(dnsName);
            String domainSid = nbtToSid.get(nbtName);
            // A domain is added only when both its NetBIOS name and its domain SID are known to
            // the broker.
            if (domainSid == null || nbtName == null) {
                if (log.isTraceEnabled()) {
                    log.trace("Not a trusted domain: " + dnsName);
                }
            } else {
                String domainBaseDn = Utility.convertDomainDnsToBaseDn(dnsName);
                DomainInfo domainInfo = new DomainInfo(domainBaseDn, dnsName, nbtName, domainSid, inMyForest);
                // Whether a domain already added is skipped depends on DomainInfo.equals, which
                // decides duplicates across both passes.
                if (!_domainList.contains(domainInfo)) {
                    log.debug("AdminUI: Adding " + dnsName + " to the domain location list.");
                    _domainList.add(domainInfo);
                }
            }
        }
    }

    /**
     * Queries the Global Catalog for domains and returns the list of known trusted domains,
     * followed by the other reachable domains.
     */
    @Override
    public synchronized List<DomainInfo> getKnownDomains() {
        log.debug("AdminUI: Getting domain list.");
        VDIContext ctx = null;
        List<DomainInfo> _domainList = new ArrayList<>();

        List<SecurityPrincipal> domains = new ArrayList<>();
        try {
            // The context is acquired here and released in the finally block, even if the query
            // fails. On failure only the second pass below supplies domains.
            ctx = VDIContextFactory.defaultVDIContextUnchecked();
            // Use global catalog to get official domain list.
            executeQuery(DOMAIN_FILTER,
                "GC:",
                SearchScope.SUBTREE,
                domains,
                ctx,
                0,
                AD_QUERY_ATTRIBUTES_FULL);

        } catch (DirectoryQueryException e) {
            log.error("Failed to query Global Catalog for the list of domains: " + e.getMessage());
        } finally {
            VDIContext.release(ctx);
            ctx = null;
        }

        // Mark domains that are active directory domains
        List<String> dnsNames = new ArrayList<>();
        // For domain entries the DNS name is read from the principal's domain field, which
        // processQueryResults derived from the DN or canonicalName.
        for (SecurityPrincipal d : domains) {
            // Sanity check: the DNS name of domain must be known.
            if (d.getDomain() == null) {
                log.warn("Unknown domain " + d.toString());
                continue;
            }
            dnsNames.add(d.getDomain());
        }
        // Domains found in the Global Catalog are added first and marked as in this forest.
        addDomains(_domainList, dnsNames, true);

        // Then mark domains that are reachable but not in this forest.
        final Map<String, String> nbtToDns = stripNT4Domains(WinAuthUtils.getNetbiosToDnsDomainNameMap());
        addDomains(_domainList, new ArrayList<String>(nbtToDns.values()), false);

        // The list is returned unmodifiable, so callers cannot change it.
        List<DomainInfo> domainList = Collections.unmodifiableList(_domainList);
        log.debug("AdminUI: list of known domains: " + domainList.toString());
        return domainList;
    }

    /**
     * Given a SID of a user or a group, calculate a suitable baseDn as follows:
     * - Find domain by SID prefix and return domain's full base DN
     * - If no domain is found, return "GC:" that stands for the Global Catalog
     * <p>
     * Informally, baseDn looks as follows:
     * LDAP://DC=example,DC=com
     * GC:
     */
    private String getDomainBaseDnBySid(String sid) {
        // Falls back to the Global Catalog when no known domain matches the SID.
        DomainInfo domainInfo = getDomainInfoByUserSid(sid);

        if (domainInfo == null) {
            log.debug("Cannot get domain base DN by SID " + sid);
            return "GC:";
        }
        return domainInfo.getFullBaseDn();
    }


    private String getLDAPDomainBaseDnBySid(String sid) {
        DomainInfo domainInfo = getDomainInfoByUserSid(sid);

        if (domainInfo == null) {
            log.debug("Cannot get domain base DN by SID " + sid);
            return "GC:";
        }
        return "LDAP://" + domainInfo.getBaseDn();
    }

    /**
     * Function returns just one security principal as long as ONLY ONE principal is returned from the executeQuery
     */
    @Override
    public SecurityPrincipal getPrincipalById(String id, VDIContext vdiContext) throws DirectoryQueryException {
        // This is an assert statement and is active only when assertions are enabled.
        assert id != null;

        // The SID string is converted to the form used inside an objectSid filter term.
        String hexString = Utility.convertSidToLdapFilterForm(id);
        if (log.isDebugEnabled()) {
            log.debug("getPrincipalById: id = " + id + ", LDAP String = " + hexString);
        }

        String filter = new StringBuilder()
            .append("(&(|(objectCategory=user)(objectCategory=group))(objectSid=")
            .append(hexString)
            .append("))").toString();

        // Choose baseDn: for a domain SID, query the domain by SID prefix
        String baseDn = null;

        // Length is used to tell SIDs apart: a domain SID such as "S-1-5-21-…" is longer than 20
        // characters, while "S-1-5-32-544" is 12 and is searched in the default domain.
        if (id.length() > 20) {
            // query internal SID
            baseDn = getDomainBaseDnBySid(id);
        } else {
            // This is a well-known standard SID, look it up in the default domain.
            baseDn = "LDAP:";
            log.warn("AdminUI: Requested information about user/group with a well-known SID " +
                id + ", looking up in a default domain.");
        }

        List<SecurityPrincipal> usersAndGroups = new ArrayList<SecurityPrincipal>();
        // The search is unlimited. Zero results give null, and more than one result is logged and
        // also gives null.
        executeQuery(filter, baseDn, SearchScope.SUBTREE, usersAndGroups, vdiContext, 0, AD_QUERY_ATTRIBUTES_FULL);

        if (usersAndGroups.isEmpty()) {
            return null;
        }

        if (usersAndGroups.size() > 1) {
            log.error("Too many objects returned when searching by SID from baseADQuery.");
            return null;
        }
        return usersAndGroups.get(0);
    }

    @Override
    public String[] getGuidsOfBelongsToList(String id, VDIContext vdiCtx) throws DirectoryQueryException {
        // The principal lookup acts as an existence check. An unknown SID returns null before any
        // group expansion is attempted.
        SecurityPrincipal principal = getPrincipalById(id, vdiCtx);
        if (principal == null) {
            log.warn("Failed to retrieve child security principal with SID = {}", id);
            return null;
        }

        GetEntitlementGroups getEntitlementGroups;

        try {
            getEntitlementGroups = new GetEntitlementGroups(vdiCtx, id, false, true, true);
            // The operation runs under the shared retry wrapper. A final WinAuthException is
            // rethrown as DirectoryQueryException with its message.
            DomainAuthManager.retryWinAuthOperation(vdiCtx, getEntitlementGroups);
            return getEntitlementGroups.getResults();
        } catch (WinAuthException e) {
        	String error = "AD Query: error executing LDAP AD Query. " + e.getMessage();
            log.error(error);
            throw new DirectoryQueryException(error, e);
        }
    }

    @Override
    public List<String> getBelongsToList(String id, boolean includeThisNode, VDIContext vdiContext)
        throws DirectoryQueryException {
        SecurityPrincipal principal = getPrincipalById(id, vdiContext);
        if (principal == null) {
            log.warn("Failed to retrieve child security principal with SID = " + id);
            return null;
        }

        GetEntitlementGroups getEntitlementGroups;
        try {
            // Whether the principal is a group is passed through from the looked-up principal.
            getEntitlementGroups = new GetEntitlementGroups(vdiContext, id, includeThisNode, principal.isGroup(), false);
            DomainAuthManager.retryWinAuthOperation(vdiContext, getEntitlementGroups);
            String[] arr = getEntitlementGroups.getResults();
            // Arrays.asList gives a fixed-size list, so callers cannot add to this result, unlike
            // the fallback list below.
            return Arrays.asList(arr);
        } catch (WinAuthException ae) {
            // The fallback finds only direct memberships plus the primary group, so nested groups
            // are missing from its result.
            log.warn("getEntitlementGroups failed. Nested groups might not work with SID = " + id);
            // Fall back to an LDAP query for the groups this principal is a direct member of.

            StringBuilder primaryGroupFilter = new StringBuilder();
            // If a user has a primary group id set, find it here.
            if ((principal.getPrimaryGroupID() != null) && (principal.getObjectSid() != null)) {
                DomainInfo di = getDomainInfoByUserSid(principal.getObjectSid());
                if (di != null) { // domain info is available
                    // The primary group's SID is the principal's domain SID plus "-" and the RID;
                    // for example, domain "S-1-5-21-1-2-3" and ID 513 give "S-1-5-21-1-2-3-513".
                    String groupSid = di.getDomainSID() + '-' + principal.getPrimaryGroupID();
                    primaryGroupFilter.append("(objectSid=")
                        .append(Utility.convertSidToLdapFilterForm(groupSid))
                        .append(")");
                }
            }

            // Matches objects listing the principal's DN as a member, or the primary group by SID.
            // The DN is escaped for the filter.
            String filter = new StringBuilder()
                .append("(&(|(objectCategory=user)(objectCategory=group))(|(member=")
                .append(Utility.escapeLdapFilter(principal.getDistinguishedName()))
                .append(")")
                .append(primaryGroupFilter)
                .append("))")
                .toString();
            String baseDn = getLDAPDomainBaseDnBySid(id);

            List<SecurityPrincipal> usersAndGroups = new ArrayList<>();
            executeQuery(filter, baseDn, SearchScope.SUBTREE, usersAndGroups, vdiContext, 0, AD_QUERY_ATTRIBUTES_FULL);

            List<String> groupSids = new ArrayList<String>();
            for (SecurityPrincipal groupPrincipal : usersAndGroups) {
                groupSids.add(groupPrincipal.getObjectSid());
            }
            // Make sure we properly show memberships for the user if it was explicitly requested.
            if (includeThisNode) {
                // When the caller asks for the node itself, its own SID is appended after the
                // group SIDs.
                groupSids.add(principal.getObjectSid());
            }
            return groupSids;
        }
    }

    @Override
    public List<SecurityPrincipal> getMemberList(String id, boolean includeThisNode, VDIContext vdiContext)
        throws DirectoryQueryException {
        // An unknown SID returns null rather than an empty list.
        SecurityPrincipal principal = getPrincipalById(id, vdiContext);
        if (principal == null) {
            log.warn("Failed to retrieve parent security principal with SID = " + id);
            return null;
        }

        StringBuilder primaryGroupFilter = new StringBuilder();
        // Also match members whose primary group is this group, by its RID.
        if (!Utility.isBlank(principal.getObjectSid())) {
            // The last dash-separated part is used as the RID; for example,
            // "S-1-5-21-11-22-33-512" gives "(primaryGroupID=512)". This catches members for whom
            // this group is the primary group, since those are matched through primaryGroupID
            // rather than memberOf.
            String[] parts = principal.getObjectSid().split("-");
            // if SID is not a well-known SID
            if (parts.length > 3) {
                primaryGroupFilter.append("(primaryGroupID=")
                    .append(parts[parts.length - 1])
                    .append(")");
            }
        }

        // Select all specified groups, as well as user objects.
        // Exclude all other kinds of objects even if thay have memberOf attribute.
        StringBuilder filter = new StringBuilder()
            .append("(&(|(objectCategory=user)(objectCategory=group))(|(memberOf=")
            .append(Utility.escapeLdapFilter(principal.getDistinguishedName()))
            .append(")")
            .append(primaryGroupFilter)
            .append("))");
        String baseDn = getLDAPDomainBaseDnBySid(id);
        List<SecurityPrincipal> usersAndGroups = new ArrayList<>();
        // The minimal attribute set is requested, so the returned members carry fewer fields than
        // principals loaded by getPrincipalById.
        executeQuery(filter.toString(), baseDn, SearchScope.SUBTREE, usersAndGroups, vdiContext, 0, AD_QUERY_ATTRIBUTES_MINIMAL);
        // The group itself is appended after executeQuery has sorted the list, so it always comes
        // last.
        if (includeThisNode) {
            usersAndGroups.add(principal);
        }
        return usersAndGroups;
    }

    @Override
    protected List<ADContainerPO> findADContainers(String filter, String baseDn, String searchBase, SearchScope searchScope,
                                                   VDIContext vdiContext, int maxPrincipalsToReturn, String[] attributes, DomainInfo domainInfo)
        throws DirectoryQueryException {

        assert vdiContext != null;

        // Query extra items to calculate hasMore correctly
        int maxPlus = maxPrincipalsToReturn > 0 ? maxPrincipalsToReturn * 2 + 1 : 0;
        if (StringUtils.isNotBlank(searchBase)) {
            String prefix = "LDAP";
            if (domainInfo.isInMyForest()) {
                prefix = "GC";
            }
            searchBase = escapeLDAPURLSearchBase(searchBase);
            baseDn = String.format("%s://%s,%s", prefix, searchBase, domainInfo.getBaseDn());
        }

        logADQueryInfo(filter, baseDn, vdiContext, maxPrincipalsToReturn, attributes);
        BaseADQuery baseADQuery = new BaseADQuery(vdiContext, filter, baseDn, attributes, maxPlus, searchScope);
        try {
            DomainAuthManager.retryWinAuthOperation(vdiContext, baseADQuery);
        } catch (WinAuthException e) {
        	String error = String.format("AD Query: error executing LDAP AD Query. %s", e.getMessage());
            log.error(error);
            throw new DirectoryQueryException(error, e);
        }

        List<Map<String, List<String>>> results = baseADQuery.getResult();
        return postProcessADContainers(results, domainInfo.getBaseDn());
    }

    @Override
    protected List<Map<String, List<String>>> performComputersQuery(DirectoryQueryParams queryParams, VDIContext vdiContext,
                                                                    DomainInfo domainInfo) throws DirectoryQueryException {
        // buildFilter is used unchanged, so the computer term applies only when neither users nor
        // groups are selected in the params.
        String baseDn = getBaseDnForComputersQuery(domainInfo);
        String filter = this.buildFilter(queryParams);

        // Here the caller's limit is passed as is, without the doubling used for principal
        // searches.
        BaseADQuery query = new BaseADQuery(vdiContext,
            filter,
            baseDn,
            AD_COMPUTER_QUERY_ATTRIBUTES,
            queryParams.getMaxPrincipalsToReturn(),
            SearchScope.SUBTREE);
        try {
            DomainAuthManager.retryWinAuthOperation(vdiContext, query);
        } catch (WinAuthException e) {
            log.error("Error executing base AD query: {}", e.getMessage());
            log.debug("Error executing base AD query: {}", e.getMessage(), e);
            // The WinAuthException is wrapped without a message of its own; the full stack trace
            // is logged only at debug level.
            throw new DirectoryQueryException(e);
        }
        // Returns the raw attribute maps unchanged, with no conversion to principals and no
        // filtering.
        return query.getResult();
    }
}
