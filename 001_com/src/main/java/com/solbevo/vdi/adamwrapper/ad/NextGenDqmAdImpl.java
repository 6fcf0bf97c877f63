/*
 * Turns directory query parameters into Active Directory LDAP filters, runs them through an
 * AdAdapter chosen for the target domain, and converts the returned attribute maps into
 * SecurityPrincipal objects. Along the way it drops entries it cannot use: unknown object classes,
 * replication conflicts, children of other domains and groups the adapter rejects. Because these
 * drops can leave fewer results than requested, executeQuery asks AD for about twice the limit and
 * retries with a larger size if too few survive. QueryDirectory chooses a single-domain,
 * multi-domain or global catalog search. The membership lookups first resolve a principal by SID
 * through getPrincipalById and then query from that principal.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.common.winauth.ad.WinAuthADUtils;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The implementation of NextGen Directory Query for AD.
 */
public final class NextGenDqmAdImpl extends BaseADImpl {
    
    /**
     * The instance of the {@link NextGenDqmAdImpl}
     */
    private final static NextGenDqmAdImpl instance = new NextGenDqmAdImpl();
    
    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(NextGenDqmAdImpl.class); 
    
    /**
     * Getter for the singleton instance of {@link NextGenDqmAdImpl}
     * @return the instance of {@link NextGenDqmAdImpl}
     */
    public static NextGenDqmAdImpl getInstance() {
        // The one shared instance is created when the class loads; the private constructor keeps
        // any other instance from being made.
        return instance;
    }
    
    /**
     * private constructor.
     */
    private NextGenDqmAdImpl() {
        
    }
    
    
    /**
     * Converts the {@link DirectoryQueryParams} object into a LDAP filter string.
     * 
     * @param query
     *            The query to be converted to a LDAP String.
     * @param adAdpater The AD Adapter to use to escape LDAP filters    
     * @return String The query in a LDAP filter form.
     */
    String buildFilter(final DirectoryQueryParams query, final AdAdapter adAdpater) {
        
        // When both users and groups are wanted, the two category/class pairs are OR-ed in one
        // clause. Otherwise the pair is left as bare clauses, which the outer "(&" built at the
        // end ANDs together. Computers are only matched when neither users nor groups are
        // requested. A null return means no object type was selected, and QueryDirectory then
        // exits early with false.
        String matchObject;
        if (query.isMatchUsers() && query.isMatchGroups()) {
            matchObject = "(|(&(objectCategory=user)(objectClass=user))(&(objectCategory=group)(objectClass=group)))";
        } else if (query.isMatchUsers()) {
            matchObject = "(objectCategory=user)(objectClass=user)";
        } else if (query.isMatchGroups()) {
            matchObject = "(objectCategory=group)(objectClass=group)";
        } else if (query.isMatchComputers()) {
            matchObject = "(objectCategory=computer)";
        } else {
            // Nothing to find.
            return null;
        }
        
        // Match the name or description when user enters them
        String descMatch = query.getDescriptionMatch();
        final String nameMatch = query.getNameMatch();
        final StringBuilder matchNameDescription = new StringBuilder();
        
        // The Contains flag adds a leading wildcard and the Partial flag adds a trailing one. For
        // example, descMatch "lab" with both flags gives (description=*lab*), and with neither
        // gives the exact (description=lab). The value is escaped by the adapter so characters
        // such as parentheses or asterisks in user input cannot change the filter's structure.
        if (!Utility.isBlank(descMatch)) {
            matchNameDescription.append("(description=")
            .append(query.isDescriptionMatchContains() ? "*" : "")
            .append(adAdpater.escapeLdapFilter(descMatch))
            .append(query.isDescriptionMatchPartial() ? "*" : "").append(")");
        }
        
        if (!Utility.isBlank(nameMatch)) {
            // One escaped substring is shared by cn and sAMAccountName and the two are OR-ed, so a
            // name matches either attribute. For example, nameMatch "bob" with only Partial set
            // gives (|(cn=bob*)(sAMAccountName=bob*)).
            final StringBuffer substr = new StringBuffer()
                    .append(query.isNameMatchContains() ? "*" : "")
                    .append(adAdpater.escapeLdapFilter(nameMatch))
                    .append(query.isNameMatchPartial() ? "*" : "");
            matchNameDescription.append("(|(cn=").append(substr)
                    .append(")(sAMAccountName=").append(substr).append("))");
        }
        

        
        //Match phone to any numbers
        final String phoneMatch = query.getPhoneMatch();
        final StringBuilder matchPhoneNumber = new StringBuilder();
        
        // Phone, email, member and UPN each follow the same pattern as description: optional
        // leading and trailing wildcards around an escaped value. A blank input leaves its builder
        // empty, so it adds nothing to the final filter.
        if (!Utility.isBlank(phoneMatch)) {
            matchPhoneNumber.append("(telephoneNumber=")
                    .append(query.isPhoneMatchContains() ? "*" : "")
                    .append(adAdpater.escapeLdapFilter(phoneMatch))
                    .append(query.isPhoneMatchPartial() ? "*" : "").append(")");
        }

    
        //Match any email
        final String emailMatch = query.getEmailMatch();
        final StringBuilder matchEmail = new StringBuilder();
        if (!Utility.isBlank(emailMatch)) {
            matchEmail.append("(mail=")
                    .append(query.isEmailMatchContains() ? "*" : "")
                    .append(adAdpater.escapeLdapFilter(emailMatch))
                    .append(query.isEmailMatchPartial() ? "*" : "").append(")");
        }
        
        // Match by group DN
        final String memberMatch = query.getMemberMatch();
        final StringBuilder matchMember = new StringBuilder();
        // The member value is usually a group's distinguished name, so escaping matters here
        // because DNs can contain characters that are special in filters.
        if (!Utility.isBlank(memberMatch)) {
            matchMember.append("(member=")
                    .append(query.isMemberMatchContains() ? "*" : "")
                    .append(adAdpater.escapeLdapFilter(memberMatch))
                    .append(query.isMemberMatchPartial() ? "*" : "").append(")");
        }
        
        //Match any UPN 
        final String upnMatch = query.getUpnMatch();
        final StringBuilder matchUpn = new StringBuilder();
        if (!Utility.isBlank(upnMatch)) {
            matchUpn.append("(userPrincipalName=")
                    .append(query.isUpnMatchContains() ? "*" : "")
                    .append(adAdpater.escapeLdapFilter(upnMatch))
                    .append(query.isUpnMatchPartial() ? "*" : "").append(")");
        }
        
        // Match by Object GUID
        final String guidMatch = Utility.convertGuidToFilterForm(query.getGuidMatch());
        final StringBuilder matchGuid = new StringBuilder();
        if (!Utility.isBlank(guidMatch)) {
            matchGuid.append("(objectGUID=").append(guidMatch).append(")");
        }
        
        final Set<String> sidsToMatch = query.getSidsToMatch();
        final StringBuilder matchSid = new StringBuilder();
        // Every SID in the set becomes its own objectSid clause, and the clauses are OR-ed inside
        // one group, so a principal matching any listed SID qualifies. A null or empty set adds
        // nothing.
        if (sidsToMatch != null && !sidsToMatch.isEmpty()) {
            matchSid.append("(|");
            sidsToMatch.forEach((sid) -> {
                matchSid.append("(").append("objectSid").append("=")
                        .append(Utility.convertSidToLdapFilterForm(sid))
                        .append(")");
            });
            matchSid.append(")");
        }
        // When none of name, description, phone, email, member or UPN is given,
        // match any cn.
        if (matchNameDescription.length() == 0 && matchPhoneNumber.length() == 0 && matchEmail.length() == 0 && matchMember.length() == 0 && matchUpn.length() == 0) {
            matchNameDescription.append("(cn=*)");
        }
        
        // Email and UPN are OR-ed together when requested
        final String filter = new StringBuilder("(&").append(matchObject).append(matchNameDescription).append(matchPhoneNumber)
                .append(query.isEmailOrUpn() ? "(|" : "")
                .append(matchEmail).append(matchUpn)
                .append(query.isEmailOrUpn() ? ")" : "")
                .append(matchMember)
                .append(matchGuid)
                .append(matchSid)
                .append(")").toString();
        log.debug("FILTER: " + filter);
        return filter;
    }
    
    /**
     * Method isGroupEntitleable.
     * 
     * @param sGroupType
     *            String
     * @param domain
     *            String
     * @param brokerPrimaryDomain
     *            String
     * @param groupName
     *            String
     * @param adAdapter
     *            AdAdapter
     * @return boolean
     */
    private boolean isGroupEntitleable(String sGroupType, String domain, String brokerPrimaryDomain, String groupName, AdAdapter adAdapter) {
        // A group is kept unless the adapter rejects it. A missing or non-numeric groupType makes
        // Integer.parseInt throw NumberFormatException, which is logged and leaves the type at 0.
        // Only a non-zero type is passed to the adapter's keepGroup decision.
        boolean keepGroup = true;
        int groupType = 0;
        try {
            groupType = Integer.parseInt(sGroupType);
        } catch (NumberFormatException e) {
            log.error("Bad group type value " + sGroupType);
        }
        if (groupType != 0)  {
            keepGroup = adAdapter.keepGroup(groupName, groupType, domain, brokerPrimaryDomain);
        }
        return keepGroup ;
    }
    
    /**
     * Method processQueryResults.
     * 
     * @param results
     *            List
     * @param usersAndGroups
     *            List
     * @param maxPrincipalsToReturn
     *            int
     * @param domainInfo
     *            DomainInfo
     * @return boolean
     */
    private boolean processQueryResults(final List<Map<String, List<String>>> results,
            final List<SecurityPrincipal> usersAndGroups,
            final int maxPrincipalsToReturn,
            final DomainInfo domainInfo, 
            final AdAdapter adAdapter) throws DirectoryQueryException {
        
        // count counts only the principals actually added, so skipped entries never use up the
        // limit. A limit of zero or below means no limit.
        int count = 0;
        boolean hasMore = false;
        
        final String brokerPrimaryDomain = WinAuthUtils.getPrimaryDomainDnsName();
        final String requiredDomain = domainInfo == null ? null : domainInfo.getDnsName();
        
        for (Map<String, List<String>> entry : results) {
            // The check runs before an entry is examined. With a limit of 10, hasMore becomes true
            // only when an 11th raw entry is reached after 10 additions, whether or not that entry
            // would have been kept. If exactly 10 survive and the list ends, hasMore stays false.
            if (maxPrincipalsToReturn > 0 && count >= maxPrincipalsToReturn) {
                hasMore = true;
                break;
            }
            
            boolean isGroup = false;
            final List<String> classes = entry.get("objectClass");
            
            if (classes == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Null object class returned for dn = "
                            + entry.get("distinguishedName"));
                }
                continue;
            }
            
            // "user" is tested first, so an entry carrying both classes counts as a user. Domain,
            // container and organizationalUnit entries are kept as non-group principals, and any
            // other class is skipped.
            if (classes.contains("user")) {
                isGroup = false;
            } else if (classes.contains("group")) {
                isGroup = true;
            } else if (!(classes.contains("domain") ||
                    classes.contains("container") ||
                    classes.contains("organizationalUnit"))) {
                log.debug("Unidentified object class {}  returned for cn = {}", new Object[] { classes.toString(), entry.get("cn") });
                continue;
            }
            
            // Every principal built here gets the same fixed disabled and initialized values;
            // neither is read from AD.
            final boolean disabled = false;
            final boolean initialized = true; // just defaulted
            final String loginName = getVal(entry, "sAMAccountName");
            
            String cn = getVal(entry, "cn");
            // If there is no cn, the last segment of canonicalName is used. For example,
            // "corp.example.com/Users/Bob" gives "Bob". With no '/', lastIndexOf returns -1, so
            // the whole string is used.
            if (cn == null) {
                if (log.isTraceEnabled()) {
                    log.trace("No CN attribute for object \"{}\"", new Object[] { getVal(entry, "distinguishedName") });
                }
                
                // Use the last part of the object's canonical name
                cn = getVal(entry, "canonicalName");
                if (cn != null) {
                    cn = cn.substring(cn.lastIndexOf("/") + 1);
                }
            }
            if (cn == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Cannot find CN/canonicalName attribute for the object {}", new Object[] { entry } );
                }
                continue;
            }
            
            final String dn = getVal(entry, "distinguishedName");
            
            // Filter out conflicted entries from AD results
            if (dn != null && dn.toUpperCase().contains("CNF:")) {
                log.trace("Skipping conflicted entry in AD results {}",
                        new Object[] { dn });
                continue;
            }
            
            final Map<String, String> dnDerivedValues = new HashMap<String, String>();
            // Utility fills the map, and the four values are read back by key. A key it does not
            // fill reads as null.
            Utility.calculateDnDerivedAttributes(dn, cn, loginName, requiredDomain, dnDerivedValues);
            
            String inFolder = dnDerivedValues.get("inFolder");
            String displayName = dnDerivedValues.get("displayName");
            String domain = dnDerivedValues.get("domain");
            String computedCanonicalName = dnDerivedValues.get("computedCanonicalName");
            
            String nbDomain=null;
            
            final String canonicalName = getVal(entry, "canonicalName");
            
            // When AD's own canonicalName differs from the computed one, its segments win. For
            // example, "corp.example.com/Sales/Staff/bob" gives inFolder
            // "corp.example.com/Sales/Staff" and domain "corp.example.com". With loginName "bob",
            // displayName becomes "corp.example.com\bob". A value with no '/' at a position above
            // zero leaves the computed inFolder or domain in place.
            if (canonicalName != null && !canonicalName.equals(computedCanonicalName)) {
                log.debug("Computed canonicalName \"" + computedCanonicalName +
                        "\" is different from AD attribute \"" + canonicalName + "\" for DN = \"" + dn + "\"");
                final int lastBS = canonicalName.lastIndexOf('/');
                final int firstBS = canonicalName.indexOf('/');
                if (lastBS > 0) {
                    // Assign the infolder path
                    inFolder = canonicalName.substring(0, lastBS);
                }
                if (firstBS > 0) {
                    domain = canonicalName.substring(0, firstBS);
                }
                if (domain != null && loginName != null) {
                    displayName = new StringBuilder(domain).append('\\').append(loginName).toString();
                }
            }
            // When a specific domain was requested, any entry whose domain differs from it,
            // ignoring case, is dropped; an entry with a null domain is kept. The NetBIOS name is
            // only filled in when domainInfo is given. These drops are one reason executeQuery may
            // need to query again.
            if (requiredDomain!=null){
                if(domain!=null && !requiredDomain.equalsIgnoreCase(domain)){
                    //This is a child in another domain, we don't want it
                    continue;
                }
                nbDomain=domainInfo.getNetBiosName();
            }
            // Rejected groups are skipped before count is incremented, so they do not count
            // against the limit.
            if (isGroup) {
                final String sGroupType = getVal(entry, "groupType");
                final boolean keepGroup = isGroupEntitleable(sGroupType, domain, brokerPrimaryDomain, cn, adAdapter);
                if(!keepGroup) continue;
            }
            // The raw GUID attribute is converted by the adapter in getAsPrincipal into both a hex
            // form and an RFC 4122 form.
            final String objectGuidAttrVal = getVal(entry, "objectGUID");
            usersAndGroups.add(getAsPrincipal(cn, entry, inFolder, disabled,
                    displayName, domain, isGroup, loginName, dn, initialized,
                    nbDomain, objectGuidAttrVal, adAdapter));
            
            count++;
        }
        return hasMore;
    }
    
    
    /**
     * Builds the principal from the entry's attributes plus the values derived earlier. Groups get
     * a null userPrincipalName. The computed displayName and AD's own displayName attribute are
     * passed as separate arguments.
     */
    private static SecurityPrincipal getAsPrincipal(final String cn,
            final Map<String, List<String>> entry, final String inFolder,
            final boolean disabled, final String displayName, final String domain,
            final boolean isGroup, final String loginName,
            final String dn, final boolean initialized,
            final String nbDomain, final String objectGuidAttrVal, final AdAdapter adAdapter) {
        final SecurityPrincipal principal = 
                new SecurityPrincipal(cn, getVal(entry, "mail"),
                getVal(entry, "description"), inFolder,
                getVal(entry, "objectSid"), getVal(entry, "givenName"),
                getVal(entry, "sn"), disabled, displayName,
                domain, isGroup, loginName, dn, getVal(entry,
                        "telephoneNumber"), 
                        isGroup ? null : getVal(entry, "userPrincipalName"), 
                                getVal(entry, "displayName"),
                                adAdapter.convertSearchResultGuidToHexFormat(objectGuidAttrVal), 
                                initialized,
                                adAdapter.convertSearchResultGuidToRFC4122Format(objectGuidAttrVal),
                                nbDomain);
        // Keep the primary group id, as primary group membership is not listed in memberOf
        final String sPrimaryGroupID = getVal(entry, "primaryGroupID");
        // A blank or non-numeric primaryGroupID leaves the field null. getBelongsToList later
        // appends this number to the domain SID to find the primary group.
        Integer primaryGroupID = null;
        if (!Utility.isBlank(sPrimaryGroupID)) {
            try {
                primaryGroupID = Integer.parseInt(sPrimaryGroupID);
            } catch (NumberFormatException e) {
                log.warn("Unexpected value " + sPrimaryGroupID + " in the primaryGroupId for " + dn);
            }
        }
        principal.setPrimaryGroupID(primaryGroupID);
        return principal;
    }
      
      
      @Override
      protected boolean executeQuery(final String filter, final String baseDn,
              final WinAuthADUtils.SearchScope searchScope,
              final List<SecurityPrincipal> usersAndGroups,
              final VDIContext vdiContext, final int maxPrincipalsToReturn,
              final String[] attributes, final DomainInfo domainInfo,
              final boolean isSortResultsEnabled)
              throws DirectoryQueryException {
          
          // These asserts only run when assertions are enabled; otherwise a null argument fails
          // later on first use.
          assert vdiContext != null;
          assert usersAndGroups != null;
          
          logADQueryInfo(filter, baseDn, vdiContext, maxPrincipalsToReturn, attributes);
          
          final AdAdapter adAdapter = AdAdapter.getAdAdapter(domainInfo);
          
          // Asks AD for more rows than wanted because processQueryResults may drop some. For
          // example, a limit of 10 requests 21, one more than twice the limit. A limit of zero or
          // below sends 0, which here means no size limit.
          int maxPlus = maxPrincipalsToReturn > 0 ? maxPrincipalsToReturn * 2 + 1 : 0;
          
          int baseADQueryResultSize = 0;
          final int usersAndGroupsInitialSize = usersAndGroups.size();
          List<SecurityPrincipal> queriedUsersAndGroups = new ArrayList<SecurityPrincipal>();
          boolean hasMore = false;
          boolean reQueryAD = false;
          do {
              final List<Map<String, List<String>>> ret =
                      adAdapter.queryDirectory(vdiContext, filter,
                                    baseDn, attributes,
                                    maxPlus, searchScope,
                                    domainInfo);
              // Only a null result is an error and raises NO_RESULTS_FOUND_ERROR; an empty list
              // simply produces no principals.
              if (ret == null) {
                  final String error = "Null result from queryDirectory()";
                  log.warn(error);
                  throw new DirectoryQueryException(DirectoryQueryException.NO_RESULTS_FOUND_ERROR, error);
              }
              baseADQueryResultSize = ret.size();
              log.debug("AD Query: returned {} items", new Object[] { baseADQueryResultSize });
              hasMore = processQueryResults(ret, queriedUsersAndGroups, maxPrincipalsToReturn, domainInfo, adAdapter);
              int usersAndGroupsReturnedSize = queriedUsersAndGroups.size();
              int usersAndGroupsAdded = (usersAndGroupsReturnedSize - usersAndGroupsInitialSize);
              log.debug("AD Query: maxPlus = {}, baseADQueryResultSize = {}, hasMore = {}, usersAndGroupsAdded = {}",
                      new Object[] { maxPlus, baseADQueryResultSize, hasMore, usersAndGroupsAdded } );
              
              // Retries only when there is a limit, AD returned exactly maxPlus rows (so it may
              // have cut the result off), processing did not reach the limit, and too few
              // principals survived. For example, with limit 10, AD returns 21 rows, filtering
              // keeps 7, and the next pass asks for 42. The loop stops once AD returns fewer rows
              // than requested or enough survive.
              reQueryAD = (maxPlus > 0) && 
                      (baseADQueryResultSize == maxPlus) && 
                      !hasMore && (usersAndGroupsAdded < maxPrincipalsToReturn);
              if (reQueryAD) {
                  maxPlus *= 2;
                  // Each pass reads the result again from the start, so keeping the earlier pass's
                  // principals would duplicate them.
                  queriedUsersAndGroups.clear(); // wipe out existing queriedUsersAndGroups to avoid duplicates
                  log.debug("AD Query: re-query needed as records not sufficient");
              } else {
                  log.trace("AD Query: re-query NOT needed");
              }
          } while (reQueryAD);
          
          // Now copy records from queriedUsersAndGroups to usersAndGroups
          usersAndGroups.addAll(queriedUsersAndGroups);
          
          // Sorting covers the whole list, including entries that were there before this call.
          if (isSortResultsEnabled) {
              Collections.sort(usersAndGroups,
                      SecurityPrincipal.NAME_COMPARATOR);
          }
          
          if (log.isTraceEnabled()) {
              log.trace("AD Query: executeQuery processed result = {}", new Object[] { usersAndGroups.toString() });
          }
          
          // hasMore comes from the last pass only.
          return hasMore;
      }
      
    /**
     * Uses the same oversized request as executeQuery, but there is only one query and no retry.
     * domainInfo is dereferenced for its base DN, so it must not be null here.
     */
    @Override
    protected List<ADContainerPO> findADContainers(final String filter,
            final String baseDn,
            final String searchBase,
            final WinAuthADUtils.SearchScope searchScope,
            final VDIContext vdiContext,
            final int maxPrincipalsToReturn,
            final String[] attributes,
            final DomainInfo domainInfo) throws DirectoryQueryException {
        assert vdiContext != null;
        
        logADQueryInfo(filter, baseDn, vdiContext, maxPrincipalsToReturn, attributes);
        
        final AdAdapter adAdapter = AdAdapter.getAdAdapter(domainInfo);
            
        final int maxPlus = maxPrincipalsToReturn > 0 ? maxPrincipalsToReturn * 2 + 1 : 0;
            
        final List<Map<String, List<String>>> results = adAdapter.queryDirectory(vdiContext, searchBase, filter,
                baseDn, attributes, maxPlus, searchScope, domainInfo);
            
        return postProcessADContainers(results, domainInfo.getBaseDn());
    }

    @Override
    public boolean QueryDirectory(final DirectoryQueryParams query,
            List<SecurityPrincipal> usersAndGroups,
            final VDIContext vdiContext)
            throws DirectoryQueryException {
        // The filter is built with the adapter for getLocation() before the locations set is
        // examined. The multi-domain path rebuilds it per domain. A null filter returns false
        // before any query is made.
        assert query != null;
        
        String location = query.getLocation();
        final String filter = buildFilter(query, AdAdapter.getAdAdapterByNetbiosOrDnsName(location));
        if (filter == null) {
            // Nothing to find. Early exit.
            return false;
        }
        
        DomainInfo selectedDomainInfo = null;
        String baseDn;
        List<SecurityPrincipal> savedUsersAndGroups = null;

        // More than one location goes to multiDomainSearch. Exactly one replaces getLocation(). A
        // null or empty set leaves getLocation() in effect.
        if (query.getLocations() != null) {
            if (query.getLocations().size() > 0) {
                if (query.getLocations().size() != 1) {
                    return multiDomainSearch(query, usersAndGroups, vdiContext);
                }
                location = query.getLocations().iterator().next();
            }
        }
        // When no domain information is available, the global catalog is searched
        if (Utility.isBlank(location)) {
            log.debug("No domain information found, only CS domain forest will be queried");
            // The global catalog base searches across the forest, so results go into a temporary
            // list, and only those from known domains are copied back afterwards.
            baseDn = "GC:";
            
            // Since it is a search of the global catalog, save pointers to main list
            // and create a new list, and after the search we will only add
            // the ones from the known domains
            savedUsersAndGroups = usersAndGroups;
            usersAndGroups = new ArrayList<SecurityPrincipal>();
        } else {
            // Work out the base DN for the selected domain
            selectedDomainInfo = getDomainInfoByDnsName(location);
            baseDn = getDomainBaseDnByDomainInfo(selectedDomainInfo);
        }
        

        // usersAndGroups is either the caller's list or, for the global catalog, the temporary
        // one.
        final boolean hasMore = executeQuery(filter, baseDn,
                WinAuthADUtils.SearchScope.SUBTREE, usersAndGroups, 
                    vdiContext, 
                    query.getMaxPrincipalsToReturn(), 
                        AD_QUERY_ATTRIBUTES_FULL, 
                            selectedDomainInfo, query.isSortResultsEnabled());

        // Keeps a global catalog principal only if its domain matches a known domain's DNS name,
        // ignoring case. Principals with a null domain are dropped. Copying keeps the order of any
        // sort done in executeQuery.
        if ((baseDn != null) && baseDn.equals("GC:")) {
            Collection<DomainInfo> domainInfoList = getKnownDomains();
            List<String> domainList = new ArrayList<String>();
            for (DomainInfo domainInfo : domainInfoList) {
                domainList.add(domainInfo.getDnsName().toLowerCase());
            }
            if (savedUsersAndGroups != null) {
                for (SecurityPrincipal userOrGroup : usersAndGroups) {
                    if (userOrGroup.getDomain() != null
                            && domainList.contains(userOrGroup.getDomain().toLowerCase())) {
                        // We only add the result if it belongs to a known domain.
                        savedUsersAndGroups.add(userOrGroup);
                    }
                }
            }
        }
        

        return hasMore;
    }
    
    /**
     * Searches each location in turn.
     * Results are merged in the usersAndGroups list
     *
     * @param query DirectoryQueryParams
     * @param usersAndGroups List&lt;SecurityPrincipal&gt;
     * @param vdiContext VDIContext
     * @return boolean
     * @throws DirectoryQueryException
     */
    private boolean multiDomainSearch(final DirectoryQueryParams query, final List<SecurityPrincipal> usersAndGroups,
                                      final VDIContext vdiContext)
            throws DirectoryQueryException {
        boolean hasMoreOverAll = false;
        
        // The HashSet merges locations that resolve to equal DomainInfo objects, and locations
        // with no DomainInfo are skipped. HashSet iteration order is not defined, so the order in
        // which domains are searched, and results appended, can vary.
        final Set<DomainInfo> selectedDomainInfos = new HashSet<DomainInfo>();
        for (String location : query.getLocations()) {
            DomainInfo info = getDomainInfoByDnsName(location);
            if (info != null) {
                selectedDomainInfos.add(info);
            }
        }
        
        for (final DomainInfo domainInfo : selectedDomainInfos) {
            final String baseDn = getDomainBaseDnByDomainInfo(domainInfo);
            final String filter = buildFilter(query, AdAdapter.getAdAdapter(domainInfo));

            // Each domain gets the full limit on its own, so the merged list can hold more than
            // maxPrincipalsToReturn. A domain whose query throws is logged at debug level, adds
            // nothing and does not affect hasMoreOverAll.
            try {
                final boolean hasMore = executeQuery(filter, baseDn,
                        WinAuthADUtils.SearchScope.SUBTREE, usersAndGroups,
                        vdiContext, query.getMaxPrincipalsToReturn(),
                        AD_QUERY_ATTRIBUTES_FULL, domainInfo, query.isSortResultsEnabled());
                if (hasMore) {
                    hasMoreOverAll = true;
                }
            } catch (Exception e) {
                //Trace the error and move on to next one
                log.debug("failed to search user or group in basedn : " + baseDn, e);
            }
        }
        
        return hasMoreOverAll;
    }
    
    @Override
    public List<DomainInfo> getKnownDomains() {
        // Delegates to the shared DomainInfoCache.
        return DomainInfoCache.getInstance().getAllDomains();
    }
    
    @Override
    public SecurityPrincipal getPrincipalById(final String id, final VDIContext vdiContext)
            throws DirectoryQueryException {
        assert id != null;
        
        // The SID is converted to its LDAP filter form, and the filter below matches a user or
        // group carrying exactly that objectSid.
        final String hexString = Utility.convertSidToLdapFilterForm(id);
        if (log.isDebugEnabled()) {
            log.debug("getPrincipalById: id = " + id + ", LDAP String = " + hexString);
        }
        
        // Match a user or a group with the given SID.
        final String filter = new StringBuilder("(&(|(objectCategory=user)(objectCategory=group))(objectSid=")
                .append(hexString)
                .append("))").toString();
        
        String baseDn = null;
        
        DomainInfo domainInfo = null;
        
        // this is a valid domain sid
        if (id.length() > 20) {
            domainInfo = getDomainInfoByUserSid(id);
            baseDn = getDomainBaseDn(domainInfo);
        }
        // Well-known SIDs are looked up in the default domain
        else {
            baseDn = "LDAP:";
            log.warn("AdminUI: Requested information about user/group with a well-known SID " + id +
                    ", looking up in a default domain.");
        }

        final List<SecurityPrincipal> usersAndGroups = 
                new ArrayList<SecurityPrincipal>();
        // A limit of 0 disables the size cap and the retry, so every match is returned.
        executeQuery(filter, baseDn, WinAuthADUtils.SearchScope.SUBTREE, 
                usersAndGroups, vdiContext, 0, AD_QUERY_ATTRIBUTES_FULL,
                domainInfo, true);

        if (usersAndGroups.isEmpty()) {
            return null;
        }

        // More than one match is treated like no match: it is logged and null is returned, so
        // callers see "not found".
        if (usersAndGroups.size() > 1) {
            log.error("Too many objects returned when searching by SID from baseADQuery.");
            return null;
        }
        
        return usersAndGroups.get(0);
    }
    
    @Override
    public String[] getGuidsOfBelongsToList(final String id, final VDIContext vdiCtx)
            throws DirectoryQueryException {
        // Resolves the principal first so its own objectSid selects the domain and adapter that
        // compute the group GUIDs. An unknown SID gives null, not an exception.
        final SecurityPrincipal principal = getPrincipalById(id, vdiCtx);
        if (principal == null) {
            log.warn("Failed to retrieve child security principal with SID = {}", new Object[] { id });
            return null;
        }
        
        final DomainInfo di = getDomainInfoByUserSid(principal.getObjectSid());
        final AdAdapter adAdapter = AdAdapter.getAdAdapter(di);
            
        return adAdapter.getGroupGuids(principal, vdiCtx, di);
    }
    
    @Override
    public List<String> getBelongsToList(final String id,
            final boolean includeThisNode,
            final VDIContext vdiContext)
            throws DirectoryQueryException {
        final SecurityPrincipal principal = getPrincipalById(id, vdiContext);
        if (principal == null) {
            log.warn("Failed to retrieve child security principal with SID = " + id);
            return null;
        }
        
        final DomainInfo di = getDomainInfoByUserSid(principal.getObjectSid());
        final AdAdapter adAdapter = AdAdapter.getAdAdapter(di);
            
        // Only a NoTrustAdAdapter passes the exception on. Other adapters log a warning and fall
        // through to the direct-membership query below, which does not follow nested groups.
        try {
            return adAdapter.getGroupSids(principal, includeThisNode, vdiContext, di);
        } catch (DirectoryQueryException dqe) {
           // if this is not our NoTrust AD - fall back to a direct membership query
           if (!(adAdapter instanceof NoTrustAdAdapter)) {
               log.warn("getGroupSids failed. Nested groups might not work with SID = " + id);
           } else {
               // otherwise - just throw the exception
               log.error("getGroupSids failed for SID = " + id + ", Exception = " + dqe.getMessage());
               throw dqe;
           }
        }

        // Fall back to querying the groups the principal is a direct member of,
        // including its primary group.
        StringBuilder primaryGroupFilter = new StringBuilder();
        // The primary group is not listed through member, so its SID is rebuilt as domain SID plus
        // "-" plus the RID. For example, domain SID S-1-5-21-1-2-3 with primaryGroupID 1100 gives
        // S-1-5-21-1-2-3-1100. The clause is skipped if any of the three parts is missing.
        if (principal.getPrimaryGroupID() != null && principal.getObjectSid() != null && di != null) {
            final String groupSid = di.getDomainSID() + "-" + principal.getPrimaryGroupID();
            primaryGroupFilter.append("(objectSid=")
            .append(Utility.convertSidToLdapFilterForm(groupSid))
            .append(")");
        }

        // Matches users or groups whose member attribute equals the principal's escaped DN, or
        // that carry the primary group's SID.
        final String filter = new StringBuilder("(&(|(objectCategory=user)(objectCategory=group))(|(member=")
                .append(adAdapter.escapeLdapFilter(principal.getDistinguishedName()))
                .append(")").append(primaryGroupFilter).append("))").toString();
        final String baseDn = getLDAPDomainBaseDn(di);
        final List<SecurityPrincipal> usersAndGroups = new ArrayList<SecurityPrincipal>();
            executeQuery(filter, baseDn,
                WinAuthADUtils.SearchScope.SUBTREE, usersAndGroups, vdiContext, 0,
                AD_QUERY_ATTRIBUTES_FULL, di, true);

        final List<String> groupSids = new ArrayList<String>();
        for (SecurityPrincipal groupPrincipal : usersAndGroups) {
            groupSids.add(groupPrincipal.getObjectSid());
        }
        // When requested, the principal's own SID is appended after its groups.
        if (includeThisNode) {
            groupSids.add(principal.getObjectSid());
        }
        
        return groupSids;
    }
    
    @Override
    public List<SecurityPrincipal> getMemberList(final String id, final boolean includeThisNode,
            final VDIContext vdiContext)
            throws DirectoryQueryException {
        final SecurityPrincipal principal = getPrincipalById(id, vdiContext);
        if (principal == null) {
            log.warn("Failed to retrieve parent security principal with SID = " + id);
            return null;
        }
        
        StringBuilder primaryGroupFilter = new StringBuilder();
        
        // The reverse of getBelongsToList: members are found through memberOf, and those whose
        // primary group is this group are found through primaryGroupID equal to the group's RID.
        // For example, "S-1-5-21-1-2-3-1100" gives (primaryGroupID=1100). The parts check skips
        // SIDs with too few segments to carry a RID.
        if (!Utility.isBlank(principal.getObjectSid())) {
            final String[] parts = principal.getObjectSid().split("-");
            if (parts.length > 3) { // the last part is the relative id
                primaryGroupFilter.append("(primaryGroupID=").append(parts[parts.length - 1]).append(")");
            }
        }
        // get domain by given objectSid
        DomainInfo domainInfo = getDomainInfoByUserSid(id);
        AdAdapter adAdapter = AdAdapter.getAdAdapter(domainInfo);
        final String filter = new StringBuilder("(&(|(objectCategory=user)(objectCategory=group))(|(memberOf=")
                .append(adAdapter.escapeLdapFilter(principal.getDistinguishedName()))
                .append(")").append(primaryGroupFilter).append("))").toString();
        final String baseDn = getLDAPDomainBaseDn(domainInfo);
        final List<SecurityPrincipal> usersAndGroups = new ArrayList<SecurityPrincipal>();
        // The minimal attribute set is used here, so the returned members may lack attributes that
        // the full query would supply.
        executeQuery(filter, baseDn, WinAuthADUtils.SearchScope.SUBTREE, usersAndGroups,
                vdiContext, 0, AD_QUERY_ATTRIBUTES_MINIMAL,
                domainInfo, true);
        
        // When requested, the group itself is appended after its members.
        if (includeThisNode) {
            usersAndGroups.add(principal);
        }
        
        return usersAndGroups;
    }

    @Override
    protected List<Map<String, List<String>>> performComputersQuery(final DirectoryQueryParams queryParams,
            final VDIContext vdiContext,
            final DomainInfo domainInfo) throws DirectoryQueryException {
        // Returns the adapter's raw attribute maps without turning them into principals. The limit
        // is passed unchanged, with no enlarged request or retry.
        final String baseDn = getBaseDnForComputersQuery(domainInfo);
        final AdAdapter adapter = AdAdapter.getAdAdapter(domainInfo);
        final String filter = buildFilter(queryParams, adapter);
        return adapter.queryDirectory(vdiContext, filter, baseDn,
                AD_COMPUTER_QUERY_ATTRIBUTES, queryParams.getMaxPrincipalsToReturn(),
                  WinAuthADUtils.SearchScope.SUBTREE, domainInfo);
    }
    
    @Override
    protected String getObjectGuid(String objectGuid, DomainInfo domain) {
        final AdAdapter adapter = AdAdapter.getAdAdapter(domain);
        // The adapter for the given domain decides how the raw search-result GUID is converted to
        // RFC 4122 form.
        return adapter.convertSearchResultGuidToRFC4122Format(objectGuid);
    }
    
}
