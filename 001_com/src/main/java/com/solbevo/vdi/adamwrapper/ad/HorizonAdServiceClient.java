/*
 * Answers directory questions about no-trust domains (users by UPN, certificate mapping or SID,
 * group GUIDs and SIDs, lockout duration, reachability), and signs users in or changes their
 * passwords through the AD service's access manager. Every lookup first builds the domain list
 * from the AD service's domain callback, which getAdDomains does again on each call. It then goes
 * through search, which opens a JNDI connection for one domain, runs one LDAP query and closes the
 * connection. search hands back each entry as a map from attribute name to text values built by
 * toMap, and first picks a value out of such a map, ignoring case. User lookups span all domains
 * through searchAllDomains, which tags each entry with its domain's NetBIOS name so that later
 * calls such as getGroupSidsForUser can find that domain again. The class keeps no state of its
 * own beyond the one shared instance.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.jaldetro.directory.api.AdChangePasswordResult;
import com.jaldetro.directory.api.AdEntry;
import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdUser;
import com.jaldetro.directory.service.AdContextSource;
import com.jaldetro.directory.service.AdServiceFactory;
import com.jaldetro.directory.util.ActiveDirectoryUtil;
import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Client of the Active Directory service for domains that do not trust this server's domain
 * ("no trust" domains). The domains, with the service accounts to reach them, are those
 * registered with the directory service (its domain callback); the feature is on when at least
 * one is. Users sign in through the service's access manager; searches run on connections the
 * service opens with a domain's service account.
 */
public class HorizonAdServiceClient {

    private static final Logger log = Logger.getLogger(HorizonAdServiceClient.class);

    /**
     * JNDI environment property that lists the attributes to return as byte[] instead of strings;
     * search sets it on each connection so toMap can turn the SID and GUID bytes into their text
     * forms.
     */
    private static final String BINARY_ATTRIBUTES = "java.naming.ldap.attributes.binary";
    private static final String BINARY_ATTRIBUTE_NAMES = "objectSid objectGUID tokenGroups";
    /**
     * Attributes read for a user lookup; findUser copies each one into the AdEntry that
     * adEntry2AdUser turns into an AdUser.
     */
    private static final String[] USER_ATTRIBUTES = {"objectGUID", "objectSid", "sAMAccountName",
        "userPrincipalName", "distinguishedName"};
    /**
     * Person-and-user filter whose %s takes one further term, e.g. orOf's
     * "(|(userPrincipalName=a@corp))", which is ANDed with the class tests.
     */
    private static final String USER_FILTER = "(&(objectCategory=person)(objectClass=user)%s)";

    /**
     * Shared instance; the private constructor keeps it the only one.
     */
    private static final HorizonAdServiceClient instance = new HorizonAdServiceClient();

    private HorizonAdServiceClient() {
    }

    public static HorizonAdServiceClient getInstance() {
        return instance;
    }

    /**
     * Fetched from the factory on every call, not kept here.
     */
    private AdService getAdService() {
        return AdServiceFactory.getInstance().getAdService();
    }

    /**
     * @return true when no trust domains are configured
     */
    public boolean isFeatureEnabled() {
        // Any failure while reading the domain names, including a null callback, counts as the
        // feature being off rather than as an error.
        try {
            List<String> names = getAdService().getAdDomainCallback().getDomainNames();
            return names != null && !names.isEmpty();
        } catch (Exception e) {
            log.debug("Cannot read the no trust domains: " + e);
            return false;
        }
    }

    private List<AdDomain> getAdDomains() {
        List<AdDomain> domains = new ArrayList<AdDomain>();
        // A failure part way through keeps the domains already collected, and a name the callback
        // no longer resolves (null) is skipped.
        try {
            for (String name : getAdService().getAdDomainCallback().getDomainNames()) {
                AdDomain domain = getAdService().getAdDomainCallback().getDomain(name);
                if (domain != null) {
                    domains.add(domain);
                }
            }
        } catch (Exception e) {
            log.warn("Cannot read the no trust domains: " + e.getMessage());
        }
        return domains;
    }

    /**
     * Matches the NetBIOS name or the DNS suffix, ignoring case, e.g. "CORP" or
     * "corp.example.com"; a null or unmatched name throws before any connection is opened.
     */
    private AdDomain getAdDomain(String netbiosOrDnsName) throws DirectoryQueryException {
        if (netbiosOrDnsName != null) {
            for (AdDomain domain : getAdDomains()) {
                if (netbiosOrDnsName.equalsIgnoreCase(domain.getNetbiosName())
                        || netbiosOrDnsName.equalsIgnoreCase(domain.getSuffix())) {
                    return domain;
                }
            }
        }
        throw new DirectoryQueryException("Unknown no trust domain " + netbiosOrDnsName);
    }

    private static String baseDnOf(AdDomain domain) {
        // The domain's own context takes precedence; otherwise the base DN is built from the DNS
        // suffix.
        return domain.getContext() != null ? domain.getContext() : Utility.convertDomainDnsToBaseDn(domain.getSuffix());
    }

    /**
     * @return the no trust domains; their SID is read from each domain's root entry, and a domain
     *         that cannot be reached is left out
     */
    public List<DomainInfo> getDomains() {
        List<DomainInfo> infos = new ArrayList<DomainInfo>();
        for (AdDomain domain : getAdDomains()) {
            try {
                // An empty searchBase with OBJECT_SCOPE reads only the domain's root entry, whose
                // objectSid is the domain SID; at most one entry is asked for.
                List<Map<String, List<String>>> root = search(domain, "", "(objectClass=domain)",
                        new String[] {"objectSid"}, SearchControls.OBJECT_SCOPE, 1);
                String sid = root.isEmpty() ? null : first(root.get(0), "objectSid");
                if (sid == null) {
                    log.warn("No SID for no trust domain {}, ignored", domain.getNetbiosName());
                    continue;
                }
                infos.add(new DomainInfo(baseDnOf(domain), domain.getSuffix(), domain.getNetbiosName(), sid, false,
                        DomainInfo.DomainType.NoTrust));
            } catch (DirectoryQueryException e) {
                // A domain that fails is logged and skipped, so the list can be shorter than the
                // set of configured domains.
                log.warn("Cannot reach no trust domain {}: {}", domain.getNetbiosName(), e.getMessage());
            }
        }
        return infos;
    }

    /**
     * @return the NetBIOS name of the no trust domain with the DNS name, null when there is none
     */
    public String getNetbiosByDnsName(String dnsName) {
        for (AdDomain domain : getAdDomains()) {
            // Only the DNS suffix is compared, ignoring case; a null dnsName never matches and
            // yields null.
            if (dnsName != null && dnsName.equalsIgnoreCase(domain.getSuffix())) {
                return domain.getNetbiosName();
            }
        }
        return null;
    }

    /**
     * Searches a no trust domain, below searchBase (relative to the domain) when one is given.
     *
     * @param maxResults most entries, 0 for all
     */
    public List<Map<String, List<String>>> queryDirectory(String netbiosName, String searchBase, String filter,
            int maxResults, String[] attributes) throws DirectoryQueryException {
        // getAdDomain accepts a DNS name here as well, and throws for an unknown domain.
        return search(getAdDomain(netbiosName), searchBase, filter, attributes, SearchControls.SUBTREE_SCOPE,
                maxResults);
    }

    private List<Map<String, List<String>>> search(AdDomain domain, String searchBase, String filter,
            String[] attributes, int scope, int maxResults) throws DirectoryQueryException {
        String base = baseDnOf(domain);
        // A relative searchBase is put in front of the domain base, e.g. "OU=Users" under
        // "DC=corp,DC=example" gives "OU=Users,DC=corp,DC=example"; null or empty searches from
        // the base itself.
        if (searchBase != null && !searchBase.isEmpty()) {
            base = searchBase + "," + base;
        }
        LdapContext ctx = null;
        NamingEnumeration<SearchResult> results = null;
        List<Map<String, List<String>>> entries = new ArrayList<Map<String, List<String>>>();
        try {
            // A new connection is opened for each search, and it and the result enumeration are
            // closed in finally on every path.
            ctx = AdContextSource.getJndiLdapConnection(domain, true, false);
            ctx.addToEnvironment(BINARY_ATTRIBUTES, BINARY_ATTRIBUTE_NAMES);
            // maxResults is the count limit (0 means no limit in JNDI), a time limit of 0 waits
            // without limit, and neither objects nor links are returned or dereferenced.
            SearchControls sc = new SearchControls(scope, maxResults, 0, attributes, false, false);
            results = ctx.search(base, filter, sc);
            while (results.hasMore()) {
                entries.add(toMap(results.next().getAttributes()));
            }
        } catch (javax.naming.SizeLimitExceededException e) {
            // Reaching the count limit is not an error: the entries read before it are returned,
            // e.g. the two per domain that searchAllDomains asks for.
            log.debug("No trust search under {} stopped at {} entries", base, maxResults);
        } catch (Exception e) {
            // Every other failure, whether connecting or searching, becomes a
            // DirectoryQueryException that carries the cause.
            throw new DirectoryQueryException("Search of no trust domain " + domain.getNetbiosName() + " failed: "
                    + e.getMessage(), e);
        } finally {
            close(results, ctx);
        }
        return entries;
    }

    /**
     * SIDs and GUIDs are given in their text forms ("S-1-5-..." and the RFC 4122 form).
     */
    private static Map<String, List<String>> toMap(Attributes attrs) throws NamingException {
        // Entries keep the order in which the attributes were returned, and keys keep the server's
        // spelling, which is why first compares names ignoring case.
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        NamingEnumeration<? extends Attribute> all = attrs.getAll();
        while (all.hasMore()) {
            Attribute attr = all.next();
            List<String> values = new ArrayList<String>();
            for (int i = 0; i < attr.size(); i++) {
                Object v = attr.get(i);
                // Only the attributes flagged binary arrive as byte[]: objectGUID is formatted as
                // a GUID, and every other binary value (objectSid and each tokenGroups entry) as a
                // SID string.
                if (v instanceof byte[]) {
                    byte[] bytes = (byte[]) v;
                    String id = attr.getID().toLowerCase(Locale.ROOT);
                    values.add(id.equals("objectguid") ? ActiveDirectoryUtil.getGuidAsString(bytes)
                            : ActiveDirectoryUtil.getSidAsString(bytes));
                } else if (v != null) {
                    // Other values, including every value of a multi-valued attribute such as
                    // memberOf, are kept in order as their toString text; null values are dropped.
                    values.add(v.toString());
                }
            }
            map.put(attr.getID(), values);
        }
        return map;
    }

    private static String first(Map<String, List<String>> entry, String name) {
        for (Map.Entry<String, List<String>> e : entry.entrySet()) {
            // Gives the first value of the attribute matched by name ignoring case, passing over
            // an attribute whose value list is empty; null when the attribute is absent.
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    /**
     * Errors on close are only traced, so they never replace the search's result or exception.
     */
    private static void close(NamingEnumeration<?> results, LdapContext ctx) {
        try {
            if (results != null) {
                results.close();
            }
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException e) {
            log.trace("Close failed: " + e);
        }
    }

    // ------------------------------------------------------------------ users and groups

    private List<Map<String, List<String>>> searchAllDomains(String filter, String[] attributes) {
        // Runs the same filter on every configured domain with at most two entries each, so a
        // caller can tell one match from several without reading all of them.
        List<Map<String, List<String>>> found = new ArrayList<Map<String, List<String>>>();
        for (AdDomain domain : getAdDomains()) {
            try {
                for (Map<String, List<String>> entry : search(domain, null, filter, attributes,
                        SearchControls.SUBTREE_SCOPE, 2)) {
                    // Tags each entry with its domain's NetBIOS name under the key "domain", which
                    // findUser and getUserAccountInfoBySid copy into the AdEntry.
                    entry.put("domain", Collections.singletonList(domain.getNetbiosName()));
                    found.add(entry);
                }
            } catch (DirectoryQueryException e) {
                // A failing domain is skipped, so the result covers only the domains that
                // answered.
                log.debug("Search of {} failed: {}", domain.getNetbiosName(), e.getMessage());
            }
        }
        return found;
    }

    /**
     * @return the one user matching the filter term; null when none does; with several, the one
     *         whose account name is the hint (null when none is)
     */
    private AdUser findUser(String term, String userNameHint) {
        List<Map<String, List<String>>> found = searchAllDomains(String.format(USER_FILTER, term), USER_ATTRIBUTES);
        Map<String, List<String>> match = null;
        // A single hit across all domains is taken whatever its name. With two or more, the last
        // entry whose sAMAccountName equals the hint (ignoring case) wins, and none wins when the
        // hint is null.
        if (found.size() == 1) {
            match = found.get(0);
        } else {
            for (Map<String, List<String>> entry : found) {
                if (userNameHint != null && userNameHint.equalsIgnoreCase(first(entry, "sAMAccountName"))) {
                    match = entry;
                }
            }
        }
        if (match == null) {
            return null;
        }
        // Copies the first value of each user attribute, plus the domain tag, into a flat map; an
        // absent attribute maps to null.
        Map<String, String> values = new HashMap<String, String>();
        for (String name : USER_ATTRIBUTES) {
            values.put(name, first(match, name));
        }
        values.put("domain", first(match, "domain"));
        return adEntry2AdUser(new AdEntry(values));
    }

    /**
     * Builds an OR term with each value escaped, e.g. {"a@corp","b@corp"} gives
     * "(|(userPrincipalName=a@corp)(userPrincipalName=b@corp))"; the terms follow the set's
     * iteration order.
     */
    private static String orOf(String attribute, Set<String> values) {
        StringBuilder sb = new StringBuilder("(|");
        for (String v : values) {
            sb.append("(").append(attribute).append("=").append(Utility.escapeLdapFilter(v)).append(")");
        }
        return sb.append(")").toString();
    }

    public AdUser getAdUserByUpns(Set<String> upns, String userNameHint) {
        // A null or empty set returns null without searching.
        return upns == null || upns.isEmpty() ? null : findUser(orOf("userPrincipalName", upns), userNameHint);
    }

    /**
     * Finds the user a certificate is mapped to by its subject and issuer
     * ("X509:&lt;I&gt;issuer&lt;S&gt;subject" in altSecurityIdentities).
     */
    public AdUser getAdUserBySubjectIssuerDns(String subjectDn, String issuerDn, String userNameHint) {
        if (subjectDn == null || issuerDn == null) {
            return null;
        }
        // The single mapping value is built issuer first, then subject, and orOf escapes it like
        // any other value.
        return findUser(orOf("altSecurityIdentities", Collections.singleton("X509:<I>" + issuerDn + "<S>" + subjectDn)),
                userNameHint);
    }

    public AdUser getAdUserByAltSecIds(Set<String> altSecIds, String userNameHint) {
        return altSecIds == null || altSecIds.isEmpty() ? null
                : findUser(orOf("altSecurityIdentities", altSecIds), userNameHint);
    }

    public AdUser getAdUserBySID(String sid) {
        // Utility converts the SID into the form the objectSid filter takes. There is no hint, so
        // a SID matched in two domains yields null.
        return findUser("(objectSid=" + Utility.convertSidToLdapFilterForm(sid) + ")", null);
    }

    /**
     * @return the attributes of the user's account (names, account control, lockout and expiry
     *         times), null when there is no such user
     */
    public AdEntry getUserAccountInfoBySid(String sid) {
        // Besides the user attributes, reads the display names, mail, and the raw
        // userAccountControl, lockoutTime and accountExpires values, all returned as text.
        String[] attributes = {"objectGUID", "objectSid", "sAMAccountName", "userPrincipalName", "distinguishedName",
            "cn", "sn", "givenName", "mail", "userAccountControl", "lockoutTime", "accountExpires"};
        List<Map<String, List<String>>> found = searchAllDomains(
                String.format(USER_FILTER, "(objectSid=" + Utility.convertSidToLdapFilterForm(sid) + ")"), attributes);
        // Unlike findUser, this takes the first entry even when more than one is found.
        if (found.isEmpty()) {
            return null;
        }
        Map<String, String> values = new HashMap<String, String>();
        for (String name : attributes) {
            values.put(name, first(found.get(0), name));
        }
        values.put("domain", first(found.get(0), "domain"));
        return new AdEntry(values);
    }

    /**
     * The domain set here is the NetBIOS tag from searchAllDomains, which getGroupSidsForUser
     * later passes to getAdDomain.
     */
    public static AdUser adEntry2AdUser(AdEntry adEntry) {
        AdUser user = new AdUser();
        user.setGuid(adEntry.getAttribute("objectGUID"));
        user.setSid(adEntry.getAttribute("objectSid"));
        user.setLoginName(adEntry.getAttribute("sAMAccountName"));
        user.setUserPrincipalName(adEntry.getAttribute("userPrincipalName"));
        user.setDistinguishedName(adEntry.getAttribute("distinguishedName"));
        user.setDomain(adEntry.getAttribute("domain"));
        return user;
    }

    /**
     * @return the SIDs in the user's token (its groups, nested ones included), with the user's own
     *         SID when includeSid; empty when they cannot be read
     */
    public Set<String> getGroupSidsForUser(AdUser adUser, boolean includeSid) {
        Set<String> sids = new LinkedHashSet<String>();
        // When asked for, the user's own SID comes first in the insertion-ordered set; the set
        // also drops a group SID that appears twice.
        if (includeSid && adUser.getSid() != null) {
            sids.add(adUser.getSid());
        }
        try {
            // The user is looked up again by SID to get its distinguished name in that domain.
            AdDomain domain = getAdDomain(adUser.getDomain());
            List<Map<String, List<String>>> entry = search(domain, null,
                    "(objectSid=" + Utility.convertSidToLdapFilterForm(adUser.getSid()) + ")",
                    new String[] {"distinguishedName"}, SearchControls.SUBTREE_SCOPE, 1);
            if (!entry.isEmpty()) {
                String dn = first(entry.get(0), "distinguishedName");
                // Strips ",<base DN>" off the DN so that search can add the base back. For
                // example, "CN=Ann,OU=Users,DC=corp,DC=example" has 34 characters; taking away the
                // base "DC=corp,DC=example" (18) and the comma keeps the first 15,
                // "CN=Ann,OU=Users". A DN no longer than the base gives the empty string, which
                // reads the base itself.
                String relative = dn.substring(0, Math.max(0, dn.length() - baseDnOf(domain).length() - 1));
                // tokenGroups is a constructed attribute that AD computes only on a base-object
                // read, hence OBJECT_SCOPE on the user's own entry.
                List<Map<String, List<String>>> token = search(domain, relative, "(objectClass=*)",
                        new String[] {"tokenGroups"}, SearchControls.OBJECT_SCOPE, 1);
                // An empty result adds nothing; toMap has already turned the tokenGroups bytes
                // into SID strings.
                for (Map.Entry<String, List<String>> e : token.isEmpty() ? Collections.<Map.Entry<String, List<String>>>emptySet()
                        : token.get(0).entrySet()) {
                    if (e.getKey().equalsIgnoreCase("tokenGroups")) {
                        sids.addAll(e.getValue());
                    }
                }
            }
        } catch (DirectoryQueryException e) {
            // A directory failure keeps the SIDs collected so far, possibly only the user's own,
            // instead of throwing.
            log.warn("Cannot read the groups of {}: {}", adUser.getLoginName(), e.getMessage());
        }
        return sids;
    }

    private List<Map<String, List<String>>> groupsOf(String objectGuid, DomainInfo domainInfo)
            throws DirectoryQueryException {
        // Finds the domain by the NetBIOS name in domainInfo; an unknown domain throws.
        AdDomain domain = getAdDomain(domainInfo.getNetBiosName());
        // The principal is found by GUID, which Utility converts into the filter form that
        // objectGUID takes.
        List<Map<String, List<String>>> principal = search(domain, null,
                "(objectGUID=" + Utility.convertGuidToFilterForm(objectGuid) + ")", new String[] {"memberOf"},
                SearchControls.SUBTREE_SCOPE, 1);
        List<Map<String, List<String>>> groups = new ArrayList<Map<String, List<String>>>();
        if (!principal.isEmpty()) {
            for (Map.Entry<String, List<String>> e : principal.get(0).entrySet()) {
                if (e.getKey().equalsIgnoreCase("memberOf")) {
                    for (String groupDn : e.getValue()) {
                        // Trims each memberOf DN to a relative one as getGroupSidsForUser does,
                        // then reads it on its own connection; a DN that is not a group gives no
                        // entry.
                        String relative = groupDn.substring(0,
                                Math.max(0, groupDn.length() - baseDnOf(domain).length() - 1));
                        groups.addAll(search(domain, relative, "(objectClass=group)",
                                new String[] {"objectGUID", "objectSid"}, SearchControls.OBJECT_SCOPE, 1));
                    }
                }
            }
        }
        return groups;
    }

    /**
     * @return the GUIDs of the groups the principal is a direct member of
     */
    public String[] getGroupGuids(String objectGuid, DomainInfo domainInfo) throws DirectoryQueryException {
        List<String> guids = new ArrayList<String>();
        // A group without a GUID is skipped, so the array can be shorter than the list of groups.
        for (Map<String, List<String>> group : groupsOf(objectGuid, domainInfo)) {
            String guid = first(group, "objectGUID");
            if (guid != null) {
                guids.add(guid);
            }
        }
        return guids.toArray(new String[0]);
    }

    /**
     * @return the SIDs of the groups the principal is a direct member of, in a list the caller
     *         may add to
     */
    public List<String> getGroupSids(String objectGuid, DomainInfo domainInfo) throws DirectoryQueryException {
        // Same walk as getGroupGuids, keeping objectSid instead; the list is newly built on each
        // call.
        List<String> sids = new ArrayList<String>();
        for (Map<String, List<String>> group : groupsOf(objectGuid, domainInfo)) {
            String sid = first(group, "objectSid");
            if (sid != null) {
                sids.add(sid);
            }
        }
        return sids;
    }

    // ------------------------------------------------------------------ sign in

    /**
     * Signs the user in to the no trust domain.
     *
     * @throws NoTrustAuthException when the sign in fails; its type tells why
     */
    public AdUser authenticate(String domain, String userName, DestroyableString password) throws NoTrustAuthException {
        try {
            // The password chars go to the access manager as they are; a null user means the
            // sign-in was refused and becomes a NoTrustAuthException.
            AdUser user = getAdService().getAccessManager().authenticateUser(userName, password.getChars(),
                    domain);
            if (user == null) {
                throw new NoTrustAuthException("Sign in of " + domain + "\\" + userName + " failed");
            }
            return user;
        } catch (NoTrustAuthException e) {
            throw e;
        } catch (Exception e) {
            throw new NoTrustAuthException("Sign in of " + domain + "\\" + userName + " failed", e);
        }
    }

    /**
     * @throws NoTrustPasswordChangeException when the directory refuses the new password
     */
    public void changeExpiredPassword(String domain, String userName, DestroyableString oldPassword,
            DestroyableString newPassword) throws NoTrustPasswordChangeException {
        // A bare name is qualified with the domain, e.g. "ann" in "CORP" becomes "CORP\ann"; a
        // name that already holds a backslash or @ is passed unchanged.
        String user = userName.indexOf('\\') < 0 && userName.indexOf('@') < 0 ? domain + "\\" + userName : userName;
        AdChangePasswordResult result;
        try {
            char[] newChars = newPassword.getChars();
            // The new password is passed both as a String and as the char array.
            result = getAdService().getAccessManager().changePassword(user, new String(newChars),
                    oldPassword.getChars(), newChars);
        } catch (Exception e) {
            throw new NoTrustPasswordChangeException("Password change of " + user + " failed", e);
        }
        // A null result, or one not marked successful, throws, with the directory's message and
        // the result attached when there is one.
        if (result == null || !result.isSuccess()) {
            throw new NoTrustPasswordChangeException("Password change of " + user + " failed"
                    + (result != null ? ": " + result.getMessage() : ""), result);
        }
    }

    /**
     * @return how long an account stays locked out in the domain, in 100 ns units as AD stores
     *         it (a positive number); 0 when unknown
     */
    public long getLockoutDuration(String domain) {
        try {
            List<Map<String, List<String>>> root = search(getAdDomain(domain), "", "(objectClass=domain)",
                    new String[] {"lockoutDuration"}, SearchControls.OBJECT_SCOPE, 1);
            String value = root.isEmpty() ? null : first(root.get(0), "lockoutDuration");
            // An absent value counts as 0; text that is not a number ends in the catch and also
            // gives 0.
            long duration = value == null ? 0L : Long.parseLong(value.trim());
            // AD stores the duration as a negative interval, so the absolute value is returned,
            // e.g. -18000000000 gives 18000000000 (30 minutes); Long.MIN_VALUE has no positive
            // counterpart and maps to Long.MAX_VALUE.
            return duration == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(duration);
        } catch (DirectoryQueryException | NumberFormatException e) {
            log.debug("Cannot read the lockout duration of {}: {}", domain, e.getMessage());
            return 0L;
        }
    }

    /**
     * @return one "no-trust-domain" bag per domain with its "dns" and "netbios" names and
     *         "status" ("OK" when its root can be read, else "ERROR" with an "error" text)
     */
    public PropertyBag getHealthOfNoTrustDomains() {
        PropertyBag health = new PropertyBag();
        for (AdDomain domain : getAdDomains()) {
            PropertyBag bag = new PropertyBag();
            bag.add("dns", domain.getSuffix());
            bag.add("netbios", domain.getNetbiosName());
            try {
                // Reads only the root entry's objectClass to test that the domain can be reached;
                // the result is discarded.
                search(domain, "", "(objectClass=*)", new String[] {"objectClass"}, SearchControls.OBJECT_SCOPE, 1);
                bag.add("status", "OK");
            } catch (DirectoryQueryException e) {
                bag.add("status", "ERROR");
                bag.add("error", e.getMessage());
            }
            // Every domain adds one bag under the same name, so the result holds one
            // "no-trust-domain" bag per configured domain.
            health.addBag("no-trust-domain", bag);
        }
        return health;
    }
}
