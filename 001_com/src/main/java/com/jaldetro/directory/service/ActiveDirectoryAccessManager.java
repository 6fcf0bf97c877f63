/*
 * Handles directory reads, account and configuration checks, password changes and user logins for
 * configured domains. Most lookups go through withConnection, which borrows a service-account
 * connection from LdapContextPool rooted at the domain's naming context and runs search; search
 * pages through results, and toUser and toGroup turn entries into model objects. A login first
 * finds the user over such a connection and then proves the password with a separate Kerberos
 * login or simple bind. Account validation, password changes, join-account privilege checks and OU
 * syncs open their own connections instead. Settings from GlobalPropertyCache sit in volatile
 * fields, and the user GUID caches are shared by every caller of the single instance.
 */
package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdAccessManager;
import com.jaldetro.directory.api.AdChangePasswordResult;
import com.jaldetro.directory.api.AdDomainUsersResult;
import com.jaldetro.directory.api.AdFindUserResult;
import com.jaldetro.directory.api.AdGetOrgUnitRequest;
import com.jaldetro.directory.api.AdGetOrgUnitResponse;
import com.jaldetro.directory.api.AdRefreshCache;
import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.api.AdValidateDomainOptions;
import com.jaldetro.directory.api.AdValidateGroupOptions;
import com.jaldetro.directory.api.ExpiredPasswordMode;
import com.jaldetro.directory.api.UserAttributesWrapper;
import com.jaldetro.directory.config.AdEntitlementCallback;
import com.jaldetro.directory.config.GlobalPropertyCache;
import com.jaldetro.directory.constants.GlobalPropertyConstants;
import com.jaldetro.directory.exception.AuthenticationException;
import com.jaldetro.directory.exception.InvalidADDomainConfigException;
import com.jaldetro.directory.exception.InvalidADDomainConfigException.ErrorCode;
import com.jaldetro.directory.exception.KrbCodifiedLoginException;
import com.jaldetro.directory.exception.PasswordExpiredException;
import com.jaldetro.directory.krb5.KerberosContextSource;
import com.jaldetro.directory.model.AccountType;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccount;
import com.jaldetro.directory.model.AdEntitlement;
import com.jaldetro.directory.model.AdGroup;
import com.jaldetro.directory.model.AdUser;
import com.jaldetro.directory.pool.KeyedLdapContext;
import com.jaldetro.directory.pool.LdapContextPool;
import com.jaldetro.directory.util.ActiveDirectoryUtil;
import com.jaldetro.directory.util.ExceptionUtils;
import com.jaldetro.directory.util.LRUCache;
import com.jaldetro.directory.util.OrgUnitSyncUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads users and groups, validates domain configuration and accounts, and authenticates users,
 * over LDAP connections bound with the domain's service accounts. Searches start at the domain's
 * naming context and are paged. Group membership is resolved through the member attribute,
 * level by level, plus the user's primary group.
 */
public class ActiveDirectoryAccessManager implements AdAccessManager {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Built at class load; its field initializers and constructor call AdServiceFactory and
     * GlobalPropertyCache, so both must work by then.
     */
    private static final ActiveDirectoryAccessManager INSTANCE = new ActiveDirectoryAccessManager();

    /**
     * The %s slot takes extra conditions that are ANDed in; an empty string leaves only the class
     * tests, giving "(&(objectClass=user)(objectCategory=person))".
     */
    static final String USER_FILTER = "(&(objectClass=user)(objectCategory=person)%s)";
    static final String GROUP_FILTER = "(&(objectClass=group)%s)";
    /**
     * objectSid and primaryGroupID feed the primary-group lookup in getGroupsForEntry, and
     * pwdLastSet and userAccountControl feed the login checks; removing any of them changes those
     * paths.
     */
    static final String[] USER_ATTRS = {"objectGUID", "objectSid", "sAMAccountName", "userPrincipalName",
            "primaryGroupID", "pwdLastSet", "userAccountControl"};
    /**
     * Also serves getGuidBySid, which reads only objectGUID from its result.
     */
    static final String[] GROUP_ATTRS = {"objectGUID", "objectSid", "sAMAccountName"};
    /**
     * Only objectClass is requested, and reads with this list double as existence checks for an
     * entry.
     */
    static final String[] OU_ATTRS = {"objectClass"};

    /** userAccountControl bit of a disabled account. */
    static final int UF_ACCOUNTDISABLE = 0x2;
    /** Kerberos error codes used for rejected logins. */
    static final int KDC_ERR_CLIENT_REVOKED = 0x12;
    /**
     * Compared against KrbCodifiedLoginException codes in verifyPassword; only this code can
     * become a PasswordExpiredException, or an accepted login under ExpiredPasswordMode.ALLOW.
     */
    static final int KDC_ERR_KEY_EXPIRED = 0x17;
    /**
     * Also used for a user that is not found, so callers cannot tell a missing user from a wrong
     * password by the code alone.
     */
    static final int KDC_ERR_PREAUTH_FAILED = 0x18;

    /**
     * These two strings are the values JNDI accepts for its referral property.
     */
    private static final String REFERRAL_FOLLOW = "follow";
    private static final String REFERRAL_IGNORE = "ignore";

    /**
     * Resolved once when the instance is built, so every call uses the same AdService.
     */
    private final AdService adService = AdServiceFactory.getInstance().getAdService();
    private final GlobalPropertyCache gpc = GlobalPropertyCache.getInstance();

    /**
     * These fields are volatile so a reload on one thread is seen by searches on others; each
     * field is written separately.
     */
    private volatile boolean followReferrals = GlobalPropertyConstants.DEFAULT_ENABLE_FOLLOW_REFERRALS_VALUE;
    private volatile boolean bypassBindValidation = GlobalPropertyConstants.DEFAULT_BYPASS_BIND_VALIDATION_VALUE;
    private volatile boolean bypassOuObjectClassValidation = GlobalPropertyConstants.DEFAULT_BYPASS_OU_OBJECT_CLASS_VALIDATION_VALUE;
    private volatile boolean validateSysPrepAcctPrivs = false;
    /**
     * The page size each PagedResultsControl in search asks for.
     */
    private volatile int pageSize = GlobalPropertyConstants.DEFAULT_SEARCH_RESULTS_PAGE_SIZE_VALUE;

    /** GUIDs of users found by login name, per domain; and the names not found. */
    private Map<String, String> userGuidCache = Collections.synchronizedMap(new LRUCache<>(10000));
    /**
     * Both caches are LRUCache instances bounded at 10000 and wrapped as synchronized, so
     * concurrent getUserGuid calls can share them; keys are lower-case "domain\login".
     */
    private Set<String> userGuidMissCache = Collections.newSetFromMap(Collections.synchronizedMap(new LRUCache<>(10000)));

    static ActiveDirectoryAccessManager getInstance() {
        return INSTANCE;
    }

    private ActiveDirectoryAccessManager() {
        // isReload is false here, so no reload line is logged at startup.
        loadDynamicPolicySettings(false);
    }

    /**
     * Re-reads the settings that may change while the service runs.
     */
    void loadDynamicPolicySettings(boolean isReload) {
        // The fields are written one after another, so a search running during a reload may see
        // new referral settings together with the old page size.
        followReferrals = gpc.getValue("fabric.ad.follow.referrals", GlobalPropertyConstants.DEFAULT_ENABLE_FOLLOW_REFERRALS_VALUE);
        bypassBindValidation = gpc.getValue("ad.bind.bypass.validation", GlobalPropertyConstants.DEFAULT_BYPASS_BIND_VALIDATION_VALUE);
        bypassOuObjectClassValidation = gpc.getValue("fabric.ad.orgUnit.objectClass.bypass.validation",
                GlobalPropertyConstants.DEFAULT_BYPASS_OU_OBJECT_CLASS_VALIDATION_VALUE);
        validateSysPrepAcctPrivs = gpc.getValue("fabric.ad.validateSysPrepUserPrivs", Boolean.FALSE);
        pageSize = gpc.getValue("fabric.ad.search.results.page.size", GlobalPropertyConstants.DEFAULT_SEARCH_RESULTS_PAGE_SIZE_VALUE);
        if (isReload) {
            logger.debug("Reloaded access manager settings: followReferrals={}, pageSize={}", followReferrals, pageSize);
        }
    }

    /**
     * Clears the user GUID cache; the cache of names not found only when asked, since it is
     * cheap to keep and costly to rebuild.
     */
    void resetCache(boolean resetMissCache) {
        userGuidCache.clear();
        if (resetMissCache) {
            userGuidMissCache.clear();
        }
    }

    boolean isBypassBindValidation() {
        return bypassBindValidation;
    }

    String getReferralsConnectionProp() {
        // Turns the flag into the referral value a JNDI connection takes.
        return followReferrals ? REFERRAL_FOLLOW : REFERRAL_IGNORE;
    }

    // ---------------------------------------------------------------- connections and searches

    interface LdapWork<T> {
        /**
         * The work may throw any exception; withConnection lets it propagate after returning or
         * discarding the connection.
         */
        T run(LdapContext ctx) throws Exception;
    }

    /**
     * Runs the work on a pooled service-account connection rooted at the domain's naming context.
     * A connection that failed in transit is discarded rather than pooled again.
     */
    <T> T withConnection(AdDomain domain, boolean isGC, LdapWork<T> work) throws Exception {
        // true asks the pool for a connection based at the domain's naming context, so searches
        // with an empty name cover the whole domain; isGC chooses a global catalog connection
        // instead of a DC connection.
        LdapContext ctx = LdapContextPool.getInstance().getLdapConnection(domain, true, isGC);
        try {
            return work.run(ctx);
        } catch (CommunicationException | ServiceUnavailableException e) {
            // Only transport failures mark the connection; KeyedLdapContext.close then really
            // closes it instead of giving a broken socket to the next caller. Errors such as a
            // missing entry leave the connection to be pooled again.
            if (ctx instanceof KeyedLdapContext) {
                ((KeyedLdapContext) ctx).markForDiscard();
            }
            throw e;
        } finally {
            // Runs after success and after failure, so each borrowed connection is handed back
            // exactly once.
            ActiveDirectoryUtil.closeContext(ctx);
        }
    }

    /**
     * A paged subtree search under the connection's base; limit 0 means all entries.
     */
    List<SearchResult> search(LdapContext ctx, String filter, String[] attrs, int limit) throws NamingException {
        List<SearchResult> results = new ArrayList<>();
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(attrs);
        byte[] cookie = null;
        try {
            do {
                // A critical control makes a server that cannot page fail the search instead of
                // quietly returning unpaged results; the cookie from the previous page asks for
                // the next one.
                ctx.setRequestControls(new Control[] {new PagedResultsControl(pageSize, cookie, Control.CRITICAL)});
                // The empty name searches from the connection's base, which is the domain's naming
                // context when the connection came from withConnection.
                NamingEnumeration<SearchResult> ne = ctx.search("", filter, sc);
                try {
                    while (ne.hasMore()) {
                        results.add(ne.next());
                        // Returning here still runs both finally blocks, which close the
                        // enumeration and clear the request controls; later pages are not fetched.
                        // With limit 1 the search ends at the first entry.
                        if (limit > 0 && results.size() >= limit) {
                            return results;
                        }
                    }
                } finally {
                    ActiveDirectoryUtil.closeNamingEnumeration(ne);
                }
                // The cookie is reset first, so a reply without a paged-results control ends the
                // loop instead of asking for the same page again.
                cookie = null;
                Control[] controls = ctx.getResponseControls();
                if (controls != null) {
                    for (Control c : controls) {
                        if (c instanceof PagedResultsResponseControl) {
                            cookie = ((PagedResultsResponseControl) c).getCookie();
                        }
                    }
                }
            } while (cookie != null && cookie.length > 0);
        } catch (java.io.IOException e) {
            // The IOException can only come from encoding the PagedResultsControl.
            throw new NamingException("Cannot encode paged results control: " + e.getMessage());
        } finally {
            // The context usually goes back to the pool, and a leftover paging control would
            // otherwise ride along on the next caller's operations.
            ctx.setRequestControls(null);
        }
        return results;
    }

    private SearchResult searchOne(LdapContext ctx, String filter, String[] attrs) throws NamingException {
        // A limit of 1 stops at the first match; when a filter matches several entries, the
        // server's order decides which one is returned.
        List<SearchResult> results = search(ctx, filter, attrs, 1);
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Reads one entry by DN; null when it does not exist.
     */
    private Attributes readEntry(LdapContext ctx, String dn, String[] attrs) throws NamingException {
        try {
            // Turning NameNotFoundException into null lets callers treat absence as an ordinary
            // result; every other naming error propagates.
            return ctx.getAttributes(relativeName(ctx, dn), attrs);
        } catch (javax.naming.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The DN relative to the connection's base, which is the domain's naming context.
     */
    private String relativeName(LdapContext ctx, String dn) throws NamingException {
        String base = ctx.getNameInNamespace();
        // With base "DC=corp,DC=example,DC=com", the DN "OU=Sales,DC=corp,DC=example,DC=com"
        // becomes "OU=Sales"; the comparison ignores case.
        if (StringUtils.isNotEmpty(base) && StringUtils.endsWithIgnoreCase(dn, "," + base)) {
            return dn.substring(0, dn.length() - base.length() - 1);
        }
        // The base entry itself becomes the empty name, which reads the context's own entry; any
        // DN outside the base is passed through unchanged.
        if (StringUtils.isNotEmpty(base) && ActiveDirectoryUtil.compareDn(dn, base)) {
            return "";
        }
        return dn;
    }

    AdDomain getDomain(String domainName) throws Exception {
        // A blank name returns null without asking the callback.
        if (StringUtils.isBlank(domainName)) {
            return null;
        }
        AdDomain domain = adService.getAdDomainCallback().getDomain(domainName);
        if (domain != null) {
            return domain;
        }
        // Accept the DNS name as well as the NetBIOS name.
        for (String name : adService.getAdDomainCallback().getDomainNames()) {
            AdDomain d = adService.getAdDomainCallback().getDomain(name);
            if (d != null && (domainName.equalsIgnoreCase(d.getSuffix()) || domainName.equalsIgnoreCase(d.getNetbiosName()))) {
                return d;
            }
        }
        return null;
    }

    private AdDomain requireDomain(String domainName) throws Exception {
        AdDomain domain = getDomain(domainName);
        if (domain == null) {
            // Every public method that takes a domain name fails through here with
            // UNDEFINED_DOMAIN when the name matches no configured domain.
            throw new InvalidADDomainConfigException(ErrorCode.UNDEFINED_DOMAIN, "Unknown domain " + domainName);
        }
        return domain;
    }

    // ---------------------------------------------------------------- entry mapping

    private static String getString(Attributes attrs, String name) throws NamingException {
        Object v = ActiveDirectoryUtil.getAttribute(attrs, name);
        return v == null ? null : v.toString();
    }

    private static byte[] getBytes(Attributes attrs, String name) throws NamingException {
        Object v = ActiveDirectoryUtil.getAttribute(attrs, name);
        // A byte[] value is used as it is; text is turned back into bytes with ISO-8859-1, which
        // maps each character from 0 to 255 to a single byte.
        if (v instanceof byte[]) {
            return (byte[]) v;
        }
        return v == null ? null : v.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    AdUser toUser(SearchResult sr, AdDomain domain) throws NamingException {
        Attributes attrs = sr.getAttributes();
        AdUser user = new AdUser();
        user.setGuid(ActiveDirectoryUtil.getGuidAsString(getBytes(attrs, "objectGUID")));
        user.setSid(ActiveDirectoryUtil.getSidAsString(getBytes(attrs, "objectSid")));
        user.setLoginName(getString(attrs, "sAMAccountName"));
        user.setUserPrincipalName(getString(attrs, "userPrincipalName"));
        // The domain label comes from the configured AdDomain, not from the entry, so a user found
        // through a global catalog search is labelled with the domain that was searched.
        user.setDomain(domain.getNetbiosName());
        // getNameInNamespace gives the full DN, which the group walk and simple binds need.
        user.setDistinguishedName(sr.getNameInNamespace());
        return user;
    }

    AdGroup toGroup(SearchResult sr, AdDomain domain) throws NamingException {
        Attributes attrs = sr.getAttributes();
        AdGroup group = new AdGroup();
        group.setGuid(ActiveDirectoryUtil.getGuidAsString(getBytes(attrs, "objectGUID")));
        group.setSid(ActiveDirectoryUtil.getSidAsString(getBytes(attrs, "objectSid")));
        group.setName(getString(attrs, "sAMAccountName"));
        group.setDomain(domain.getNetbiosName());
        group.setDistinguishedName(sr.getNameInNamespace());
        return group;
    }

    private static String userBySam(String sam) {
        // Escaping the value keeps characters such as *, ( and ) in a name from changing the
        // filter's structure.
        return String.format(USER_FILTER, "(sAMAccountName=" + ActiveDirectoryUtil.escapeFilterValue(sam) + ")");
    }

    private static String groupBySam(String sam) {
        return String.format(GROUP_FILTER, "(sAMAccountName=" + ActiveDirectoryUtil.escapeFilterValue(sam) + ")");
    }

    private static String byGuid(String guid) {
        return "(objectGUID=" + ActiveDirectoryUtil.escapeGuidForSearchFilter(guid) + ")";
    }

    /**
     * The text SID as the bytes objectSid holds, escaped for a filter.
     */
    static String escapeSidForSearchFilter(String sid) {
        // "S-1-5-21-1-2-3-500" splits into 8 parts: the "S", revision 1, authority 5 and five
        // sub-authorities. Fewer than 3 parts, or a first part other than S, is rejected.
        String[] parts = sid.split("-");
        if (parts.length < 3 || !"S".equalsIgnoreCase(parts[0])) {
            throw new IllegalArgumentException("Not a SID: " + sid);
        }
        // With 5 sub-authorities the array holds 8 + 4 * 5 = 28 bytes: the revision, the count,
        // six authority bytes, then four bytes for each sub-authority.
        int subCount = parts.length - 3;
        byte[] bytes = new byte[8 + 4 * subCount];
        // A non-numeric part makes parseInt or parseLong throw NumberFormatException.
        bytes[0] = (byte) Integer.parseInt(parts[1]);
        bytes[1] = (byte) subCount;
        long authority = Long.parseLong(parts[2]);
        // The authority is written big-endian into bytes 2 to 7, so an authority of 5 puts 5 in
        // bytes[7] and zeros in bytes 2 to 6.
        for (int i = 0; i < 6; i++) {
            bytes[7 - i] = (byte) (authority >> (8 * i));
        }
        for (int i = 0; i < subCount; i++) {
            long sub = Long.parseLong(parts[3 + i]);
            // Sub-authorities are little-endian, so 500 (0x1F4) becomes F4 01 00 00.
            for (int b = 0; b < 4; b++) {
                bytes[8 + 4 * i + b] = (byte) (sub >> (8 * b));
            }
        }
        return ActiveDirectoryUtil.escapeBytesForSearchFilter(bytes);
    }

    /**
     * Splits "DOMAIN\\user" into its parts; a name without a backslash keeps the given domain.
     */
    private static String[] splitDomainUser(String username, String domainName) {
        int slash = username.indexOf('\\');
        if (slash > 0) {
            return new String[] {username.substring(0, slash), username.substring(slash + 1)};
        }
        return new String[] {domainName, username};
    }

    // ---------------------------------------------------------------- users and groups

    private SearchResult findUserEntry(LdapContext ctx, String username) throws NamingException {
        if (username.contains("@")) {
            SearchResult sr = searchOne(ctx, String.format(USER_FILTER,
                    "(userPrincipalName=" + ActiveDirectoryUtil.escapeFilterValue(username) + ")"), USER_ATTRS);
            if (sr != null) {
                return sr;
            }
            username = username.substring(0, username.indexOf('@'));
        }
        return searchOne(ctx, userBySam(username), USER_ATTRS);
    }

    /**
     * The groups the entry belongs to, directly or through other groups, plus its primary group.
     */
    Set<AdGroup> getGroupsForEntry(LdapContext ctx, AdDomain domain, String dn, Attributes attrs) throws NamingException {
        // Groups are keyed by lower-case DN and kept in discovery order.
        Map<String, AdGroup> found = new LinkedHashMap<>();
        Set<String> frontier = new LinkedHashSet<>(Collections.singleton(dn));
        // seen holds every DN already queried, so nested groups that form a cycle cannot loop
        // forever.
        Set<String> seen = new HashSet<>(frontier);
        // Breadth-first: each pass issues one search for all DNs of the current level. If a user
        // is in A and A is in B, pass one finds A, pass two finds B, and pass three finds nothing
        // and ends the loop.
        while (!frontier.isEmpty()) {
            StringBuilder or = new StringBuilder("(|");
            for (String member : frontier) {
                or.append("(member=").append(ActiveDirectoryUtil.escapeFilterValue(member)).append(')');
            }
            or.append(')');
            // The next level is collected into a fresh set; the filter for this level was already
            // built from the old one.
            frontier = new LinkedHashSet<>();
            // A limit of 0 returns every group of this level, across as many pages as it takes.
            for (SearchResult sr : search(ctx, String.format(GROUP_FILTER, or), GROUP_ATTRS, 0)) {
                AdGroup group = toGroup(sr, domain);
                // Lower-casing the DN keeps a group written in different case from being queried
                // again.
                if (seen.add(group.getDistinguishedName().toLowerCase(Locale.ROOT))) {
                    found.put(group.getDistinguishedName().toLowerCase(Locale.ROOT), group);
                    frontier.add(group.getDistinguishedName());
                }
            }
        }
        // Without entry attributes there is no primary group to add; only the member walk counts.
        String primaryGroupId = attrs == null ? null : getString(attrs, "primaryGroupID");
        String sid = attrs == null ? null : ActiveDirectoryUtil.getSidAsString(getBytes(attrs, "objectSid"));
        if (primaryGroupId != null && sid != null) {
            // A user SID "S-1-5-21-1-2-3-1105" with primaryGroupID "513" gives the group SID
            // "S-1-5-21-1-2-3-513": the user's last sub-authority is replaced.
            String groupSid = sid.substring(0, sid.lastIndexOf('-') + 1) + primaryGroupId;
            SearchResult sr = searchOne(ctx, String.format(GROUP_FILTER, "(objectSid=" + escapeSidForSearchFilter(groupSid) + ")"), GROUP_ATTRS);
            if (sr != null) {
                AdGroup group = toGroup(sr, domain);
                // putIfAbsent keeps a group already found through member. The primary group is
                // added after the walk, so the groups that contain it are not searched.
                found.putIfAbsent(group.getDistinguishedName().toLowerCase(Locale.ROOT), group);
            }
        }
        // Returns a new set in discovery order: member groups level by level, then the primary
        // group.
        return new LinkedHashSet<>(found.values());
    }

    private List<AdGroup> userGroups(String samAccountName, AdDomain domain) throws Exception {
        // false selects a DC connection rather than the global catalog.
        return withConnection(domain, false, ctx -> {
            SearchResult user = findUserEntry(ctx, samAccountName);
            if (user == null) {
                return null;
            }
            Set<AdGroup> groups = getGroupsForEntry(ctx, domain, user.getNameInNamespace(), user.getAttributes());
            // Null covers both an unknown user and a user with no groups; callers cannot tell the
            // two apart.
            return groups.isEmpty() ? null : new ArrayList<>(groups);
        });
    }

    @Override
    public List<AdGroup> getUserGroups(String samAccountName, AdDomain domain) throws Exception {
        return userGroups(samAccountName, domain);
    }

    @Override
    public List<AdGroup> getUserGroups(String samAccountName, String domain) throws Exception {
        String[] du = splitDomainUser(samAccountName, domain);
        return userGroups(du[1], requireDomain(du[0]));
    }

    @Override
    public List<String> getUserGroupGuids(String samAccountName, AdDomain domain) throws Exception {
        List<AdGroup> groups = userGroups(samAccountName, domain);
        return groups == null ? null : groups.stream().map(AdGroup::getGuid).collect(Collectors.toList());
    }

    @Override
    public List<String> getUserGroupGuids(String samAccountName, String domain) throws Exception {
        List<AdGroup> groups = getUserGroups(samAccountName, domain);
        return groups == null ? null : groups.stream().map(AdGroup::getGuid).collect(Collectors.toList());
    }

    @Override
    public List<String> getGroupsForUser(String samAccountName, AdDomain domain) throws Exception {
        List<AdGroup> groups = userGroups(samAccountName, domain);
        // Unlike getUserGroups, an unknown user or a user without groups gives an empty list here,
        // not null.
        return groups == null ? new ArrayList<>() : groups.stream().map(AdGroup::getName).collect(Collectors.toList());
    }

    /**
     * The user's groups that carry an admin entitlement.
     */
    @Override
    public List<String> getGroupsForAdmin(String samAccountName, AdDomain domain) throws Exception {
        // Admin GUIDs go into a set for quick lookup; the result lists the sAMAccountNames of the
        // user's groups that are admin-entitled.
        Set<String> adminGuids = getUserGroups(Boolean.TRUE, domain).stream().collect(Collectors.toSet());
        List<AdGroup> groups = userGroups(samAccountName, domain);
        if (groups == null) {
            return new ArrayList<>();
        }
        return groups.stream().filter(g -> adminGuids.contains(g.getGuid())).map(AdGroup::getName)
                .collect(Collectors.toList());
    }

    /**
     * GUIDs of the groups with entitlements (admin entitlements when isAdmin is true), less those
     * that the refresh cache holds as groups of another domain.
     */
    List<String> getUserGroups(Boolean isAdmin, AdDomain domain) {
        AdEntitlementCallback cb = adService.getAdEntitlementCallback();
        // A null isAdmin counts as false, because Boolean.TRUE.equals(null) is false.
        Map<String, AdEntitlement> entitlements = Boolean.TRUE.equals(isAdmin)
                ? cb.getAllAdminGroupEntitlements() : cb.getAllGroupEntitlements();
        AdRefreshCache cache = adService.getRefreshCache();
        return entitlements.keySet().stream().filter(guid -> {
            AdGroup group = cache.getGroup(guid);
            // Groups absent from the refresh cache are kept. Only groups the cache places in
            // another domain are dropped, by NetBIOS name: a GUID cached with domain OTHER is
            // dropped for CORP.
            return group == null || domain.getNetbiosName().equalsIgnoreCase(group.getDomain());
        }).collect(Collectors.toList());
    }

    @Override
    public String getGroupGuid(String samAccountName, AdDomain domain) throws Exception {
        return withConnection(domain, false, ctx -> {
            // Searches only group entries by sAMAccountName over a DC connection.
            SearchResult sr = searchOne(ctx, groupBySam(samAccountName), GROUP_ATTRS);
            return sr == null ? null : toGroup(sr, domain).getGuid();
        });
    }

    @Override
    public String getGroupGuid(String samAccountName, String domain) throws Exception {
        // A domain given in the name, as in "CORP\Staff", takes the place of the domain argument.
        String[] du = splitDomainUser(samAccountName, domain);
        return getGroupGuid(du[1], requireDomain(du[0]));
    }

    @Override
    public List<String> getGroupGuids(List<String> groups, AdDomain domain) throws Exception {
        List<String> guids = new ArrayList<>();
        // Each name borrows its own pooled connection. Groups not found are skipped, so the result
        // can be shorter than the input, and it keeps the input order.
        for (String group : groups) {
            String guid = getGroupGuid(group, domain);
            if (guid != null) {
                guids.add(guid);
            }
        }
        return guids;
    }

    /**
     * The group's GUID when it is one of resultGroups (or resultGroups is empty), else null.
     */
    @Override
    public String getMappedGroup(String groupName, String domainName, Set<String> resultGroups) throws Exception {
        String guid = getGroupGuid(groupName, domainName);
        if (guid == null) {
            return null;
        }
        // A null or empty resultGroups means no restriction.
        return resultGroups == null || resultGroups.isEmpty() || resultGroups.contains(guid) ? guid : null;
    }

    /**
     * Null when the user or the domain is not found; names not found are remembered until the
     * miss cache is reset.
     */
    @Override
    public String getUserGuid(String samAccountName, String domain) {
        String[] du = splitDomainUser(samAccountName, domain);
        String key = (du[0] + "\\" + du[1]).toLowerCase(Locale.ROOT);
        String cached = userGuidCache.get(key);
        // On a miss-cache hit, cached is null, so null is returned without a query; a user created
        // after a miss stays unknown until resetCache(true).
        if (cached != null || userGuidMissCache.contains(key)) {
            return cached;
        }
        try {
            AdDomain adDomain = requireDomain(du[0]);
            String guid = withConnection(adDomain, false, ctx -> {
                SearchResult sr = findUserEntry(ctx, du[1]);
                return sr == null ? null : toUser(sr, adDomain).getGuid();
            });
            if (guid == null) {
                userGuidMissCache.add(key);
            } else {
                userGuidCache.put(key, guid);
            }
            return guid;
        } catch (Exception e) {
            logger.warn("getUserGuid, unable to look up {}: {}", key, e.getMessage());
            return null;
        }
    }

    @Override
    public String getGuidBySid(String sid, String matchResdomain) throws Exception {
        AdDomain domain = requireDomain(matchResdomain);
        return withConnection(domain, false, ctx -> {
            // The filter has no object class, so any entry with that SID, user or group, matches.
            SearchResult sr = searchOne(ctx, "(objectSid=" + escapeSidForSearchFilter(sid) + ")", GROUP_ATTRS);
            return sr == null ? null : ActiveDirectoryUtil.getGuidAsString(getBytes(sr.getAttributes(), "objectGUID"));
        });
    }

    @Override
    public AdUser getUserByGuidAndDomain(String userGuid, String domain) throws Exception {
        AdDomain adDomain = requireDomain(domain);
        return withConnection(adDomain, false, ctx -> {
            // The GUID condition is ANDed into the user filter, so a group with that GUID is not
            // returned.
            SearchResult sr = searchOne(ctx, String.format(USER_FILTER, byGuid(userGuid)), USER_ATTRS);
            return sr == null ? null : toUser(sr, adDomain);
        });
    }

    @Override
    public AdGroup getGroupByGuidAndDomain(String groupGuid, String domain) throws Exception {
        AdDomain adDomain = requireDomain(domain);
        return withConnection(adDomain, false, ctx -> {
            SearchResult sr = searchOne(ctx, String.format(GROUP_FILTER, byGuid(groupGuid)), GROUP_ATTRS);
            return sr == null ? null : toGroup(sr, adDomain);
        });
    }

    @Override
    public List<AdGroup> getDomainGroups(AdDomain domain) throws Exception {
        // A null filter string means all groups.
        return getDomainGroupsMatchingSubstring(domain, null);
    }

    @Override
    public List<AdGroup> getDomainGroupsMatchingSubstring(AdDomain domain, String filterStr) throws Exception {
        // "sal" gives "(|(name=*sal*)(sAMAccountName=*sal*))" inside the group filter; the value
        // is escaped so a * typed by the caller matches literally.
        String match = StringUtils.isEmpty(filterStr) ? "" : "(|(name=*" + ActiveDirectoryUtil.escapeFilterValue(filterStr)
                + "*)(sAMAccountName=*" + ActiveDirectoryUtil.escapeFilterValue(filterStr) + "*))";
        return withConnection(domain, false, ctx -> {
            List<AdGroup> groups = new ArrayList<>();
            for (SearchResult sr : search(ctx, String.format(GROUP_FILTER, match), GROUP_ATTRS, 0)) {
                groups.add(toGroup(sr, domain));
            }
            return groups;
        });
    }

    @Override
    public List<AdUser> getDomainUsersMatchingSubstring(AdDomain domain, String filterStr) throws Exception {
        // Users are matched on the same two attributes as groups, plus userPrincipalName.
        String match = StringUtils.isEmpty(filterStr) ? "" : "(|(name=*" + ActiveDirectoryUtil.escapeFilterValue(filterStr)
                + "*)(sAMAccountName=*" + ActiveDirectoryUtil.escapeFilterValue(filterStr) + "*)(userPrincipalName=*"
                + ActiveDirectoryUtil.escapeFilterValue(filterStr) + "*))";
        return withConnection(domain, false, ctx -> {
            List<AdUser> users = new ArrayList<>();
            for (SearchResult sr : search(ctx, String.format(USER_FILTER, match), USER_ATTRS, 0)) {
                users.add(toUser(sr, domain));
            }
            return users;
        });
    }

    /**
     * All users (keyed by lower-case login name) and groups (keyed by GUID) of the domain; null
     * when the domain is not configured.
     */
    @Override
    public AdDomainUsersResult getDomainUsers(String domain) throws Exception {
        // Uses getDomain rather than requireDomain, so an unknown domain gives null instead of an
        // exception.
        AdDomain adDomain = getDomain(domain);
        if (adDomain == null) {
            return null;
        }
        return getDomainUsers(adDomain, null);
    }

    /**
     * Like getDomainUsers; each user is also queued, with its attributes, for the group fetchers
     * of a cache refresh.
     */
    AdDomainUsersResult getDomainUsersNEW(String domain, ConcurrentLinkedQueue<UserAttributesWrapper> userQueue) throws Exception {
        // requireDomain makes an unknown domain throw here, unlike getDomainUsers(String).
        return getDomainUsers(requireDomain(domain), userQueue);
    }

    private AdDomainUsersResult getDomainUsers(AdDomain domain, ConcurrentLinkedQueue<UserAttributesWrapper> userQueue) throws Exception {
        return withConnection(domain, false, ctx -> {
            // Both searches run on one pooled connection; the concurrent maps let the result be
            // shared across threads.
            Map<String, AdUser> users = new ConcurrentHashMap<>();
            for (SearchResult sr : search(ctx, String.format(USER_FILTER, ""), USER_ATTRS, 0)) {
                AdUser user = toUser(sr, domain);
                // Entries without a sAMAccountName have no key and are skipped. Two logins that
                // differ only in case collapse to the one read last.
                if (user.getLoginName() == null) {
                    continue;
                }
                users.put(user.getLoginName().toLowerCase(Locale.ROOT), user);
                if (userQueue != null) {
                    // The DN and raw attributes are queued so that getGroupsForUserNEW can walk
                    // the groups, primary group included, without reading the user again.
                    userQueue.add(new UserAttributesWrapper(user.getLoginName(), sr.getNameInNamespace(), sr.getAttributes()));
                }
            }
            Map<String, AdGroup> groups = new ConcurrentHashMap<>();
            for (SearchResult sr : search(ctx, String.format(GROUP_FILTER, ""), GROUP_ATTRS, 0)) {
                AdGroup group = toGroup(sr, domain);
                // Groups without a GUID have no key and are left out.
                if (group.getGuid() != null) {
                    groups.put(group.getGuid(), group);
                }
            }
            logger.info("Read {} users and {} groups from domain {}", users.size(), groups.size(), domain.getNetbiosName());
            return new AdDomainUsersResult(users, groups);
        });
    }

    /**
     * The queued user's groups, kept to the entitled groups when a list is given.
     */
    Set<AdGroup> getGroupsForUserNEW(UserAttributesWrapper attr, ActiveDirectoryConnectionManager connMgr,
            List<String> entitledGroups) throws NamingException {
        // The context comes from the connection manager, not the pool, so its caller owns it and
        // must close it.
        Set<AdGroup> groups = getGroupsForEntry(connMgr.getContext(), connMgr.getDomain(), attr.getDistinguishedName(),
                attr.getAttributes());
        // A null list means no filtering; an empty list removes every group.
        if (entitledGroups == null) {
            return groups;
        }
        Set<String> entitled = new HashSet<>(entitledGroups);
        return groups.stream().filter(g -> entitled.contains(g.getGuid())).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public AdFindUserResult findUser(String username, String domainName) throws InvalidADDomainConfigException {
        // Searches a DC connection, not the global catalog.
        return findUser(username, domainName, false);
    }

    @Override
    public AdFindUserResult findUser(String username, String domainName, boolean searchGC) throws InvalidADDomainConfigException {
        String[] du = splitDomainUser(username, domainName);
        try {
            AdDomain domain = requireDomain(du[0]);
            // With searchGC the global catalog connection is used, yet the user is still labelled
            // with this domain's NetBIOS name.
            AdUser user = withConnection(domain, searchGC, ctx -> {
                SearchResult sr = findUserEntry(ctx, du[1]);
                return sr == null ? null : toUser(sr, domain);
            });
            // A result is built even when the user is null, with the domain's NetBIOS name.
            return new AdFindUserResult(user, domain.getNetbiosName());
        } catch (InvalidADDomainConfigException e) {
            // Configuration errors pass through as they are; every other failure is wrapped, so
            // callers handle one exception type.
            throw e;
        } catch (Exception e) {
            throw InvalidADDomainConfigException.fromException(e);
        }
    }

    @Override
    public boolean isUserInDomain(String userName, String adDomain) throws Exception {
        return findUser(userName, adDomain).isFound();
    }

    @Override
    public Map<String, String> getWellKnownObjectMap(AdDomain domain) throws Exception {
        return withConnection(domain, false, ctx -> {
            Map<String, String> map = new HashMap<>();
            // The empty name reads the connection's base entry, which is the domain's naming
            // context.
            Attributes attrs = ctx.getAttributes("", new String[] {"wellKnownObjects"});
            Attribute attr = attrs.get("wellKnownObjects");
            if (attr != null) {
                NamingEnumeration<?> values = attr.getAll();
                while (values.hasMore()) {
                    // B:32:<GUID hex>:<DN>
                    String[] parts = values.next().toString().split(":", 4);
                    // Splitting with a limit of 4 keeps any colons inside the DN; the key is the
                    // GUID hex upper-cased.
                    if (parts.length == 4) {
                        map.put(parts[2].toUpperCase(Locale.ROOT), parts[3]);
                    }
                }
            }
            return map;
        });
    }

    // ---------------------------------------------------------------- authentication

    @Override
    public AdUser authenticateUser(String username, char[] password, String domainName) throws Exception {
        // FAIL mode rejects expired passwords and passwords that must be changed.
        return authenticateUser(username, password, domainName, ExpiredPasswordMode.FAIL);
    }

    /**
     * Finds the user with a service account, then proves the password: a Kerberos login, or a
     * simple bind as the user when GSSAPI is disabled. Rejections carry the Kerberos error code;
     * a password that must be changed fails unless the mode allows it.
     */
    @Override
    public AdUser authenticateUser(String username, char[] password, String domainName, ExpiredPasswordMode expiredPwMode) throws Exception {
        String[] du = splitDomainUser(username, domainName);
        AdDomain domain = requireDomain(du[0]);
        // The account checks run over a service-account connection before any password is tried,
        // so a disabled account is rejected without a login attempt.
        AdUser user = withConnection(domain, false, ctx -> {
            SearchResult sr = findUserEntry(ctx, du[1]);
            if (sr == null) {
                return null;
            }
            AdUser u = toUser(sr, domain);
            String uac = getString(sr.getAttributes(), "userAccountControl");
            // userAccountControl is decimal text: 514 & 2 = 2 marks the account disabled, while
            // 512 & 2 = 0 lets it through.
            if (uac != null && (Integer.parseInt(uac) & UF_ACCOUNTDISABLE) != 0) {
                // Thrown inside the work, yet not a transport error, so the pooled connection is
                // kept.
                throw new AuthenticationException("Account disabled: " + u.getLoginName(), KDC_ERR_CLIENT_REVOKED, null);
            }
            // A pwdLastSet of "0" fails before the password is checked unless the mode is ALLOW.
            if ("0".equals(getString(sr.getAttributes(), "pwdLastSet")) && expiredPwMode != ExpiredPasswordMode.ALLOW) {
                throw new PasswordExpiredException(PasswordExpiredException.ErrorCode.PASSWORD_RESET_REQUIRED,
                        "Password must be changed: " + u.getLoginName(), null);
            }
            return u;
        });
        if (user == null) {
            // An unknown user gets the same code as a wrong password.
            throw new AuthenticationException("Unknown user " + username, KDC_ERR_PREAUTH_FAILED, null);
        }
        // The password is proved only after the pooled connection has been handed back.
        verifyPassword(domain, user, password, expiredPwMode);
        return user;
    }

    private void verifyPassword(AdDomain domain, AdUser user, char[] password, ExpiredPasswordMode mode) throws Exception {
        try {
            if (adService.isGSSAPIDisabled()) {
                List<AdAddress> addresses = adService.getLocationOptimizer().getAddresses(domain);
                Exception last = null;
                for (AdAddress address : addresses) {
                    // Inactive addresses are skipped; if none is active, last stays null.
                    if (!address.isActive()) {
                        continue;
                    }
                    try {
                        ActiveDirectoryUtil.closeContext(
                                AdContextSource.getSimpleBindLdapContext(domain, address, user.getDistinguishedName(), password));
                        return;
                    } catch (javax.naming.AuthenticationException e) {
                        // Rejected credentials end the loop without trying the other servers and
                        // are mapped by the outer catch.
                        throw e;
                    } catch (NamingException e) {
                        // Any other naming failure tries the next address.
                        last = e;
                    }
                }
                throw InvalidADDomainConfigException.fromException(last);
            }
            // Without GSSAPI disabled, the password is proved by a Kerberos login with the name
            // built from the domain and the login name.
            KerberosContextSource.login(ActiveDirectoryUtil.buildKerberosUsername(domain, user.getLoginName()), password);
        } catch (javax.naming.AuthenticationException e) {
            // A null result means the mode accepted an expired password or one that must be
            // changed, so the method returns normally.
            Exception failure = mapBindFailure(user, e, mode);
            if (failure != null) {
                throw failure;
            }
        } catch (KrbCodifiedLoginException e) {
            if (e.getErrorCode() == KDC_ERR_KEY_EXPIRED) {
                if (mode == ExpiredPasswordMode.ALLOW) {
                    // Under ALLOW, an expired key counts as a successful login.
                    return;
                }
                throw new PasswordExpiredException(PasswordExpiredException.ErrorCode.PASSWORD_EXPIRED,
                        "Password expired: " + user.getLoginName(), e);
            }
            // Any other Kerberos error code is passed on as it is.
            throw new AuthenticationException("Authentication failed for " + user.getLoginName(), e.getErrorCode(), e);
        }
    }

    /**
     * Active Directory puts the reason for a failed bind in the message as "data NNN".
     */
    private static Exception mapBindFailure(AdUser user, javax.naming.AuthenticationException e, ExpiredPasswordMode mode) {
        // String.valueOf turns a null message into "null", which matches no code and falls through
        // to PREAUTH_FAILED.
        String msg = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
        // "data 532" and "data 773" become the two kinds of PasswordExpiredException, or
        // acceptance under ALLOW.
        if (msg.contains("data 532")) {
            return mode == ExpiredPasswordMode.ALLOW ? null : new PasswordExpiredException(
                    PasswordExpiredException.ErrorCode.PASSWORD_EXPIRED, "Password expired: " + user.getLoginName(), e);
        }
        if (msg.contains("data 773")) {
            return mode == ExpiredPasswordMode.ALLOW ? null : new PasswordExpiredException(
                    PasswordExpiredException.ErrorCode.PASSWORD_RESET_REQUIRED, "Password must be changed: " + user.getLoginName(), e);
        }
        // "data 533" and "data 775" map to CLIENT_REVOKED; every other bind failure maps to
        // PREAUTH_FAILED.
        int code = msg.contains("data 533") || msg.contains("data 775") ? KDC_ERR_CLIENT_REVOKED : KDC_ERR_PREAUTH_FAILED;
        return new AuthenticationException("Authentication failed for " + user.getLoginName(), code, e);
    }

    @Override
    public AdUser authenticateAdministrator(String username, char[] password, String domainName) throws Exception {
        // Uses the same path and mode as ordinary user logins.
        return authenticateUser(username, password, domainName, ExpiredPasswordMode.FAIL);
    }

    @Override
    public AdUser authenticate(String username, char[] password, String domainName) throws Exception {
        return authenticateUser(username, password, domainName, ExpiredPasswordMode.FAIL);
    }

    /**
     * The name may be a UPN, DOMAIN\\user or a login name of the realm's domain.
     */
    @Override
    public AdUser authenticateV2(String suppliedUplInfo, char[] password, String authNRealm) throws Exception {
        return authenticateUser(suppliedUplInfo, password, authNRealm, ExpiredPasswordMode.FAIL);
    }

    /**
     * The user was authenticated by single sign-on; only its directory entry is looked up.
     */
    @Override
    public AdUser authenticateUserViaSSO(String username, char[] HTTP_USER, String domainName) throws Exception {
        // Only the directory lookup runs; no password is checked.
        AdFindUserResult result = findUser(username, domainName);
        if (!result.isFound()) {
            throw new AuthenticationException("Unknown user " + username, KDC_ERR_PREAUTH_FAILED, null);
        }
        return result.getUser();
    }

    @Override
    public AdUser authenticateServiceAccount(String serviceAcctName, char[] serviceAcctpasswd, String domainName) throws Exception {
        AdDomain domain = requireDomain(domainName);
        // Proves the credentials by binding as the account, and returns the account's own user
        // entry.
        return validateAccount(domain, new AdDomainAccount(domain.getNetbiosName(), serviceAcctName, serviceAcctpasswd), AccountType.SVC);
    }

    /**
     * Changes the password as the user: removes the old value and adds the new one in one
     * modification, which Active Directory allows a user to do for itself.
     */
    @Override
    public AdChangePasswordResult changePassword(String username, String newPassword, char[] oldPassword,
            char[] newPasswordPw) throws Exception {
        String[] du = splitDomainUser(username, null);
        AdDomain domain = requireDomain(du[0]);
        AdFindUserResult found = findUser(du[1], domain.getNetbiosName());
        if (!found.isFound()) {
            return new AdChangePasswordResult(false, false, true, "Unknown user " + username);
        }
        // The char array is preferred over the String when both are given.
        String newPw = newPasswordPw != null ? new String(newPasswordPw) : newPassword;
        List<AdAddress> addresses = adService.getLocationOptimizer().getWritableAddresses(domain);
        if (addresses.isEmpty()) {
            return new AdChangePasswordResult(false, false, false, "No writable domain controller for " + domain.getNetbiosName());
        }
        DirContext ctx = null;
        try {
            // Only the first writable address is tried. Binding with the old password proves it,
            // and a rejected bind takes the AuthenticationException branch below.
            ctx = AdContextSource.getSimpleBindLdapContext(domain, addresses.get(0), found.getUser().getDistinguishedName(), oldPassword);
            // Both the removed and the added value must be in the quoted UTF-16LE form, or the
            // server does not accept the change.
            ModificationItem[] mods = {
                new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("unicodePwd", quotedUtf16(new String(oldPassword)))),
                new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("unicodePwd", quotedUtf16(newPw)))
            };
            ctx.modifyAttributes(found.getUser().getDistinguishedName(), mods);
            return new AdChangePasswordResult(true, false, false, null);
        } catch (javax.naming.AuthenticationException e) {
            // A rejected old password gives the same flag pattern as an unknown user.
            return new AdChangePasswordResult(false, false, true, e.getMessage());
        } catch (javax.naming.directory.InvalidAttributeValueException | javax.naming.OperationNotSupportedException e) {
            // The new password breaks the password policy.
            return new AdChangePasswordResult(false, true, false, e.getMessage());
        } finally {
            // Other naming failures propagate after the context is closed.
            ActiveDirectoryUtil.closeContext(ctx);
        }
    }

    private static byte[] quotedUtf16(String password) {
        // "pw" becomes the 4 characters "pw" in quotes, which is 8 bytes in UTF-16LE.
        return ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE);
    }

    @Override
    public String buildLDAPBindUsername(AdDomain domain, AdUser user) throws NamingException {
        try {
            return withConnection(domain, false, ctx -> {
                // When the user is missing or has no UPN, the name falls back to the one built
                // from the domain and login name.
                SearchResult sr = searchOne(ctx, userBySam(user.getLoginName()), USER_ATTRS);
                String upn = sr == null ? null : getString(sr.getAttributes(), "userPrincipalName");
                return upn != null ? upn : ActiveDirectoryUtil.buildKerberosUsername(domain, user.getLoginName());
            });
        } catch (NamingException e) {
            // NamingException passes through; other failures are wrapped, keeping the cause as
            // root cause, to fit the declared signature.
            throw e;
        } catch (Exception e) {
            NamingException ne = new NamingException("Unable to look up the UPN of " + user.getLoginName());
            ne.setRootCause(e);
            throw ne;
        }
    }

    @Override
    public String buildLDAPBindUsername(AdDomain domain, AdDomainAccount account) {
        // Always built from the login name, with no directory lookup.
        return ActiveDirectoryUtil.buildKerberosUsername(domain, account.getLoginName());
    }

    @Override
    public boolean isServiceAccount(AdDomain adDomain, String normalizedUser) {
        // A bare name takes the domain's NetBIOS name, so only the login is compared; "OTHER\svc"
        // fails the domain test.
        String[] du = splitDomainUser(normalizedUser, adDomain.getNetbiosName());
        return adDomain.getServiceAccounts().stream().anyMatch(a -> a.getLoginName().equalsIgnoreCase(du[1])
                && StringUtils.equalsIgnoreCase(du[0], adDomain.getNetbiosName()));
    }

    // ---------------------------------------------------------------- validation

    /**
     * Binds with the account to an active server of the domain (a writable one for join accounts)
     * and reads the account's own user entry.
     */
    AdUser validateAccount(AdDomain domain, AdDomainAccount account, AccountType type) throws Exception {
        // Join accounts are tried only on writable servers; the other account types may use any
        // server.
        List<AdAddress> addresses = AccountType.JOIN.equals(type)
                ? adService.getLocationOptimizer().getWritableAddresses(domain)
                : adService.getLocationOptimizer().getAddresses(domain);
        Exception last = null;
        for (AdAddress address : addresses) {
            if (!address.isActive()) {
                continue;
            }
            LdapContext ctx = null;
            try {
                // Binds as the account itself over GSSAPI, not through the pooled service
                // connection, so the account's own credentials are tested.
                ctx = AdContextSource.getGSSAPIBindLdapContext(domain, address, domain.getContext(),
                        buildLDAPBindUsername(domain, account), account.getPassword());
                // Reading the account's own entry shows that the bound account can search the
                // domain.
                SearchResult sr = findUserEntry(ctx, account.getLoginName());
                if (sr == null) {
                    // A bind that succeeds with no matching entry is a configuration error, thrown
                    // at once without trying other servers.
                    throw new InvalidADDomainConfigException(ErrorCode.INVALID_ACCOUNT_DN,
                            "No user entry for account " + account.getLoginName());
                }
                return toUser(sr, domain);
            } catch (InvalidADDomainConfigException e) {
                throw e;
            } catch (Exception e) {
                last = e;
                // Connectivity failures move on to the next address; any other error, such as
                // rejected credentials, stops the loop.
                if (ExceptionUtils.findConnectivityException(e) == null) {
                    break;
                }
            } finally {
                ActiveDirectoryUtil.closeContext(ctx);
            }
        }
        // Built first so that its AD error code and message can be copied into the typed
        // exception.
        InvalidADDomainConfigException ex = InvalidADDomainConfigException.fromException(last);
        if (last != null && ExceptionUtils.findConnectivityException(last) == null) {
            // The error code follows the account type: a JOIN account with a rejected password
            // gives INVALID_SYSPREP_USER_CREDENTIAL.
            ErrorCode code = AccountType.JOIN.equals(type) ? ErrorCode.INVALID_SYSPREP_USER_CREDENTIAL
                    : AccountType.ENROLL.equals(type) ? ErrorCode.INVALID_ENROLL_ACCOUNT : ErrorCode.INVALID_SERVICE_ACCOUNT;
            InvalidADDomainConfigException typed = new InvalidADDomainConfigException(code, last);
            typed.setAdErrorCode(ex.getAdErrorCode());
            typed.setAdErrorMessage(ex.getAdErrorMessage());
            throw typed;
        }
        // A connectivity failure keeps the generic error, as does the case where no address was
        // active.
        throw ex;
    }

    @Override
    public void validateServiceAccount(AdDomain domain, AdDomainAccount domainAccount) throws Exception {
        validateAccount(domain, domainAccount, AccountType.SVC);
    }

    @Override
    public AdUser validateServiceAccountV2(AdDomain addomain, AdDomainAccount account) throws Exception {
        return validateAccount(addomain, account, AccountType.SVC);
    }

    @Override
    public void validateDomainJoinAccount(AdDomain domain, AdDomainAccount account) throws Exception {
        validateAccount(domain, account, AccountType.JOIN);
    }

    @Override
    public AdUser validateDomainJoinAccountV2(AdDomain addomain, AdDomainAccount ac) throws Exception {
        return validateAccount(addomain, ac, AccountType.JOIN);
    }

    @Override
    public void validateDomainEnrollmentAccount(AdDomain domain, AdDomainAccount account) throws Exception {
        validateAccount(domain, account, AccountType.ENROLL);
    }

    @Override
    public AdUser validateDomainEnrollmentAccountV2(AdDomain domain, AdDomainAccount account) throws Exception {
        return validateAccount(domain, account, AccountType.ENROLL);
    }

    @Override
    public void validateADDomainBindInfo(AdDomain domain) throws InvalidADDomainConfigException {
        // No old-suffix map is given, and default options are used.
        validateADDomainBindInfoDiscardingOldURIs(domain, null, new AdValidateDomainOptions());
    }

    @Override
    public void validateADDomainBindInfoDiscardingOldURIs(AdDomain domain, String domainMapStr) throws InvalidADDomainConfigException {
        validateADDomainBindInfoDiscardingOldURIs(domain, domainMapStr, new AdValidateDomainOptions());
    }

    /**
     * Rediscovers the domain's servers (dropping those of the old suffix in domainMapStr) and
     * checks that a service account can bind and that the naming context exists.
     */
    @Override
    public void validateADDomainBindInfoDiscardingOldURIs(AdDomain domain, String domainMapStr,
            AdValidateDomainOptions options) throws InvalidADDomainConfigException {
        if (domain == null || StringUtils.isBlank(domain.getSuffix())) {
            throw new InvalidADDomainConfigException(ErrorCode.UNDEFINED_DOMAIN_ACCESS_INFO);
        }
        // When service accounts are to be validated, a domain with none fails at once.
        if (options.isValidateServiceAccounts() && domain.getServiceAccounts().isEmpty()) {
            throw new InvalidADDomainConfigException(ErrorCode.MISSING_SERVICE_ACCOUNT);
        }
        // Rediscovery runs even when the bind checks below are skipped.
        adService.getLocationOptimizer().getAddressesForNewConfig(domain, domainMapStr);
        // The checks are skipped when the options do not ask for them or the bypass property is
        // set.
        if (!options.isValidateServiceAccounts() || bypassBindValidation) {
            return;
        }
        try {
            // readEntry on the context's own name reads the base entry through relativeName's
            // empty name; null means the naming context does not exist.
            boolean contextFound = withConnection(domain, false, ctx -> readEntry(ctx, ctx.getNameInNamespace(), OU_ATTRS) != null);
            if (!contextFound) {
                throw new InvalidADDomainConfigException(ErrorCode.INVALID_DOMAIN_CONTEXT, domain.getContext());
            }
        } catch (InvalidADDomainConfigException e) {
            throw e;
        } catch (Exception e) {
            throw InvalidADDomainConfigException.fromException(e);
        }
    }

    @Override
    public void validateADDomainGroups(AdDomain domain) throws InvalidADDomainConfigException {
        validateADDomainGroups(domain, new AdValidateGroupOptions());
    }

    /**
     * Checks that every entitled group of this domain still exists, admin groups first.
     */
    @Override
    public void validateADDomainGroups(AdDomain domain, AdValidateGroupOptions options) throws InvalidADDomainConfigException {
        // When the bypass property is set, no group is checked.
        if (gpc.getValue("ad.groups.bypass.validation", GlobalPropertyConstants.DEFAULT_BYPASS_GROUP_VALIDATION_VALUE)) {
            return;
        }
        // Admin groups are checked first, so an admin group failure is reported before any user
        // group failure.
        checkGroups(domain, getUserGroups(Boolean.TRUE, domain), ErrorCode.INVALID_ADMIN_GROUP, options);
        checkGroups(domain, getUserGroups(Boolean.FALSE, domain), ErrorCode.INVALID_USER_GROUP, options);
    }

    private void checkGroups(AdDomain domain, List<String> guids, ErrorCode code, AdValidateGroupOptions options)
            throws InvalidADDomainConfigException {
        List<String> missing = new ArrayList<>();
        for (String guid : guids) {
            try {
                // Each GUID borrows its own connection, and any lookup error stops the whole
                // check.
                if (getGroupByGuidAndDomain(guid, domain.getNetbiosName()) == null) {
                    missing.add(guid);
                }
            } catch (Exception e) {
                throw InvalidADDomainConfigException.fromException(e);
            }
        }
        // Missing groups fail the check only when the options ask for it; otherwise they pass
        // without error.
        if (!missing.isEmpty() && options.isFailOnMissingGroup()) {
            throw new InvalidADDomainConfigException(code, "Groups not found in " + domain.getNetbiosName(), missing);
        }
    }

    @Override
    public void validateADDomainGroup(AdDomain domain, AdGroup group) throws InvalidADDomainConfigException {
        try {
            // A group is looked up by GUID when it has one, else by its name.
            boolean exists = group.getGuid() != null
                    ? getGroupByGuidAndDomain(group.getGuid(), domain.getNetbiosName()) != null
                    : getGroupGuid(group.getName(), domain) != null;
            if (!exists) {
                throw new InvalidADDomainConfigException(ErrorCode.INVALID_USER_GROUP, String.valueOf(group));
            }
        } catch (InvalidADDomainConfigException e) {
            throw e;
        } catch (Exception e) {
            throw InvalidADDomainConfigException.fromException(e);
        }
    }

    @Override
    public void validateADSysPrepUser(AdDomain domain) throws InvalidADDomainConfigException {
        if (domain.getJoinAccounts().isEmpty()) {
            throw new InvalidADDomainConfigException(ErrorCode.MISSING_JOIN_ACCOUNT);
        }
        try {
            // Stops at the first account that fails validation.
            for (AdDomainAccount account : domain.getJoinAccounts()) {
                validateAccount(domain, account, AccountType.JOIN);
                if (validateSysPrepAcctPrivs) {
                    validateSysPrepPrivs(domain, account);
                }
            }
        } catch (InvalidADDomainConfigException e) {
            throw e;
        } catch (Exception e) {
            throw InvalidADDomainConfigException.fromException(e);
        }
    }

    /**
     * The OU (relative to the domain, or a full DN) must exist and be an organizational unit or
     * container, unless the object class check is bypassed.
     */
    @Override
    public void validateOrganizationUnit(AdDomain domain, String sysPrepOU) throws InvalidADDomainConfigException {
        try {
            // Reads the OU's objectClass over a pooled service connection using the full DN.
            Attributes attrs = withConnection(domain, false, ctx -> readEntry(ctx, fullDn(domain, sysPrepOU), OU_ATTRS));
            if (attrs == null) {
                throw new InvalidADDomainConfigException(ErrorCode.INVALID_ORGANIZATIONAL_UNIT, sysPrepOU);
            }
            if (!bypassOuObjectClassValidation) {
                Attribute oc = attrs.get("objectClass");
                boolean ok = false;
                // objectClass has several values, such as top and organizationalUnit; one matching
                // value is enough.
                for (int i = 0; oc != null && i < oc.size(); i++) {
                    String v = oc.get(i).toString();
                    ok |= v.equalsIgnoreCase("organizationalUnit") || v.equalsIgnoreCase("container");
                }
                if (!ok) {
                    throw new InvalidADDomainConfigException(ErrorCode.INVALID_ORGANIZATIONAL_UNIT_OBJECT_CLASS, sysPrepOU);
                }
            }
        } catch (InvalidADDomainConfigException e) {
            throw e;
        } catch (Exception e) {
            throw InvalidADDomainConfigException.fromException(e);
        }
    }

    static String fullDn(AdDomain domain, String rdn) {
        // A blank name means the domain root itself.
        if (StringUtils.isBlank(rdn)) {
            return domain.getContext();
        }
        // "OU=Kiosks" becomes "OU=Kiosks,DC=corp,DC=example,DC=com"; a name that already ends with
        // the context, compared as a plain string ignoring case, is kept as it is.
        return StringUtils.endsWithIgnoreCase(rdn, domain.getContext()) ? rdn : rdn + "," + domain.getContext();
    }

    @Override
    public boolean isValidateSysPrepAcctPrivs() {
        return validateSysPrepAcctPrivs;
    }

    /**
     * The join account must be allowed to create computer objects in the domain, as the
     * directory reports through allowedChildClassesEffective. A directory that does not report it
     * is not judged.
     */
    @Override
    public void validateSysPrepPrivs(AdDomain addomain, AdDomainAccount account) throws InvalidADDomainConfigException {
        List<AdAddress> addresses = adService.getLocationOptimizer().getWritableAddresses(addomain);
        LdapContext ctx = null;
        try {
            if (addresses.isEmpty()) {
                throw new InvalidADDomainConfigException(ErrorCode.UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS);
            }
            // Only the first writable address is used. Binding as the join account makes the
            // returned attribute reflect that account's own rights.
            ctx = AdContextSource.getGSSAPIBindLdapContext(addomain, addresses.get(0), addomain.getContext(),
                    buildLDAPBindUsername(addomain, account), account.getPassword());
            // Without an image OU, the check runs on the domain root.
            String ou = StringUtils.defaultIfBlank(account.getImageOrgUnit(), "");
            Attributes attrs = readEntry(ctx, fullDn(addomain, ou), new String[] {"allowedChildClassesEffective"});
            Attribute allowed = attrs == null ? null : attrs.get("allowedChildClassesEffective");
            // A missing entry or a missing attribute passes; only a list that lacks computer
            // fails.
            if (allowed != null && !allowed.contains("computer")) {
                throw new InvalidADDomainConfigException(ErrorCode.INVALID_SYSPREP_USER_PRIVILEGES, account.getLoginName());
            }
        } catch (InvalidADDomainConfigException e) {
            throw e;
        } catch (Exception e) {
            throw InvalidADDomainConfigException.fromException(e);
        } finally {
            ActiveDirectoryUtil.closeContext(ctx);
        }
    }

    @Override
    public boolean isBypassOuObjectClassValidation() {
        return bypassOuObjectClassValidation;
    }

    // ---------------------------------------------------------------- org units and topology

    /**
     * A full sync lists every OU (relative to the domain) into the OU cache files and records a USN; a delta request (see AdGetOrgUnitRequest.wantDeltaSync) only counts
     * the OUs changed since that USN on the same server and account. The USN kept is the highest
     * uSNChanged among the OUs, so any later OU change is above it.
     */
    @Override
    public AdGetOrgUnitResponse getOrganizationUnits(AdDomain domain, AdGetOrgUnitRequest request) throws Exception {
        long start = System.currentTimeMillis();
        AdContextSource.AdConnectionParams params = new AdContextSource.AdConnectionParams();
        String filter = "(objectClass=organizationalUnit)";
        // The delta pins the server and account of the last sync, so the USN baseline is compared
        // on the same server.
        if (request.wantDeltaSync()) {
            params.setConnectionUri(request.getConnectionUri()).setAccountPrincipal(request.getAccountPrincipal());
            // A highest USN of 12000 gives (uSNChanged>=12001), which is the same as greater than
            // 12000.
            filter = "(&" + filter + "(uSNChanged>=" + (request.getHighestUsn() + 1) + "))";
        }
        // This connection is opened for this call alone, not borrowed from withConnection, and is
        // closed in the finally block.
        LdapContext ctx = AdContextSource.getJndiLdapConnection(domain, params);
        try {
            AdGetOrgUnitResponse response = new AdGetOrgUnitResponse()
                    .setConnectionUri(AdContextSource.getConnectionUri(ctx))
                    .setAccountPrincipal(AdContextSource.getConnectionAccountPrincipal(ctx))
                    .setMaxResults(request.getMaxResults())
                    .setMaxOrgUnits(request.getMaxOrgUnits());
            // Delta searches stop at maxResults; a full search reads every OU.
            List<SearchResult> results = search(ctx, filter, new String[] {"uSNChanged"},
                    request.wantDeltaSync() ? request.getMaxResults() : 0);
            // For a delta this is the number of changed OUs found, up to the cap.
            response.setNumResults(results.size());
            if (!request.wantDeltaSync()) {
                List<String> orgUnits = new ArrayList<>();
                long highestUsn = 0L;
                for (SearchResult sr : results) {
                    String usn = getString(sr.getAttributes(), "uSNChanged");
                    // An entry without uSNChanged leaves the maximum as it was.
                    highestUsn = usn == null ? highestUsn : Math.max(highestUsn, Long.parseLong(usn));
                    String rdn = relativeName(ctx, sr.getNameInNamespace());
                    // The base itself has an empty relative name and is skipped. A maxOrgUnits of
                    // 0 or less means no cap; a cap of 2 with 5 OUs keeps the first 2 while
                    // availOrgUnits reports 5.
                    if (StringUtils.isNotEmpty(rdn) && (request.getMaxOrgUnits() <= 0 || orgUnits.size() < request.getMaxOrgUnits())) {
                        orgUnits.add(rdn);
                    }
                }
                response.setAvailOrgUnits(results.size()).setNumOrgUnits(orgUnits.size());
                response.setHighestUsn(highestUsn);
                // The OU list and the response are written to the OU cache files, which
                // searchDomainOrgUnits reads later.
                OrgUnitSyncUtil.persistOrgUnitsResponse(domain, response, orgUnits);
            } else {
                // A delta returns the baseline unchanged, so the caller keeps it until the next
                // full sync.
                response.setHighestUsn(request.getHighestUsn());
            }
            long end = System.currentTimeMillis();
            return response.setElapsedTimeMs(end - start).setCompletedTimeMs(end);
        } finally {
            ActiveDirectoryUtil.closeContext(ctx);
        }
    }

    /**
     * Full DNs of the OUs whose relative name starts with the pattern, from the last OU sync.
     */
    @Override
    public List<String> searchDomainOrgUnits(AdDomain domain, String pattern, int maxOrgUnits) throws Exception {
        // Uses the response saved by the last full sync; with no sync or no file, the result is an
        // empty list.
        AdGetOrgUnitResponse response = adService.getLocationOptimizer().getDomainOrgUnits(domain);
        if (response == null || response.getOrgUnitFile() == null) {
            return new ArrayList<>();
        }
        // A null pattern becomes "", which no OU name can fail to start with.
        return OrgUnitSyncUtil.searchOrgUnits(response.getOrgUnitFile(), StringUtils.defaultString(pattern),
                domain.getContext(), maxOrgUnits);
    }

    @Deprecated
    @Override
    public List<String> getTrustedDomains(AdDomain domain, int timeoutMs) throws Exception {
        return adService.getTopologyManager().getTrustedDomains(domain, timeoutMs);
    }

    @Deprecated
    @Override
    public void notifyNewDomain(String domain) {
        adService.getTopologyManager().notifyNewDomain(domain);
    }
}
