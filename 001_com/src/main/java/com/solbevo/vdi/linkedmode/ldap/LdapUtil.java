/*
 * Wraps JNDI access to a local and a global LDAP directory, and builds the DN strings that address
 * entries in the global partition. Each operation takes a context from LdapContextManager, does
 * its work, and hands the context to releaseContext in a finally block. Reads run in retry loops
 * of up to LDAP_SEARCH_RETRIES attempts, each with a fresh context and a fresh result list, and
 * throw LdapAccessException once every attempt fails. The filter-based searches fetch results page
 * by page, passing the server's cookie back until the server reports no more. Writes run once and
 * turn a NamingException into LdapAccessException, while static helpers parse attributes and build
 * REPLACE modification items for the update calls.
 */
package com.solbevo.vdi.linkedmode.ldap;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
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

/**
 * Provides utility methods for commmon LDAP operations in LMV. Convenience
 * methods that are specific to LMV for constructing DNs are also provided.
 */
public class LdapUtil implements ILdapUtil {
    private static Logger                 logger                          = Logger.getLogger(LdapUtil.class
                                                                                  .getName());
    /**
     * Attribute names and a DN prefix shared by callers; PREFIX_FSP ends in a comma so it can be
     * placed directly in front of a base DN.
     */
    public static final String            ATTR_MEMBERS                    = "member";
    public static final String            ATTR_SERVERS                    = "pae-Servers";
    public static final String            ATTR_DISPLAYNAME                = "pae-DisplayName";
    public static final String            PREFIX_FSP                      = "CN=ForeignSecurityPrincipals,";

    /**
     * Relative names below a partition base; the DN builders append them to getGlobalBaseDN() or
     * pass them to LdapPartitionUtil to get full DNs.
     */
    public static final String            RDN_APPLICATION                 = "OU=Applications";
    public static final String            RDN_LOCAL_COMMON_CONFIG         = "CN=Common,OU=Global,OU=Properties";
    public static final String            RDN_LOCAL_CONFIG                = "OU=Global,OU=Properties";
    public static final String            RDN_LOCAL_LMV_COMMON_CONFIG     = "CN=Common,OU=Global,OU=LMV,OU=Properties";
    public static final String            RDN_LOCAL_LMV_CONFIG            = "OU=Global,OU=LMV,OU=Properties";
    public static final String            RDN_LOCAL_LMV_SERVER_CONFIG     = "OU=Server,OU=LMV,OU=Properties";
    public static final String            RDN_LOCAL_SERVER_CONFIG         = "OU=Server,OU=Properties";
    public static final String            RDN_LMV_ENTITLEMENT             = "OU=Entitlements";
    public static final String            RDN_LMV_GLOBAL_PROPERTIES       = "OU=Global,OU=Properties";
    public static final String            RDN_LMV_POD_PROPERTIES          = "OU=Pod,OU=Properties";
    public static final String            RDN_LMV_SITE_PROPERTIES         = "OU=Site,OU=Properties";
    public static final String            RDN_LMV_POD_ASSIGNMENT          = "OU=POD,OU=Assignments";
    public static final String            RDN_LMV_SITE_ASSIGNMENT         = "OU=Site,OU=Assignments";

    // Page size for paged LDAP searches
    private static final int             SEARCH_PAGE_SIZE                = 2000;

    /**
     * Number of attempts, not extra retries: the loops run while the counter is above zero and
     * decrement it on each failure, so 3 means three tries in all, with no pause between them.
     */
    private static final int             LDAP_SEARCH_RETRIES             = 3;

    /**
     * Needed for the ILdapUtil methods; the class has no instance fields and every other member is
     * static.
     */
    public LdapUtil() {
    }

    /**
     * Root of the global application partition as reported by LdapPartitionUtil; the pod
     * properties and principal builders end with it.
     */
    public static String getGlobalBaseDN() {
        return LdapPartitionUtil.getInstance().getGlobalApplicationPartition();
    }

    /**
     * Full DN of the entitlement container; isGlobalEntitlementDn compares against this same
     * value, so both stay consistent as long as they go through this method.
     */
    public static String getDnEntitlement() {
        return LdapPartitionUtil.getInstance().getGlobalLdapFullDNWithDcInLowercase(RDN_LMV_ENTITLEMENT, true);
    }

    /**
     * Site properties container, resolved through the same LdapPartitionUtil call as
     * getDnEntitlement but with the flag set to false.
     */
    public static String getDnSite() {
        // OU=Site,OU=Properties
        return LdapPartitionUtil.getInstance().getGlobalLdapFullDNWithDcInLowercase(RDN_LMV_SITE_PROPERTIES, false);
    }

    /**
     * Only this builder passes its result through Util.normaliseDN; the others return the
     * formatted string as is. Example: name "e1" gives "CN=e1," followed by the entitlement
     * container DN, before normalising.
     */
    public static String constructGlobalEntitlementDN(final String aEntitlementName) {
        return Util.normaliseDN(String.format("CN=%s,%s", aEntitlementName, getDnEntitlement()));
    }

    /**
     * Relative form: pod "p1" gives "CN=p1,OU=Pod,OU=Properties", with no base appended.
     */
    public static String constructPodPropertiesRDN(final String aPodId) {
        return String.format("CN=%s,%s", aPodId, RDN_LMV_POD_PROPERTIES);
    }

    /**
     * Same as the RDN form with the global base appended, e.g. "CN=p1,OU=Pod,OU=Properties,"
     * followed by getGlobalBaseDN().
     */
    public static String constructPodPropertiesDN(final String aPodId) {
        return String.format("CN=%s,%s,%s", aPodId, RDN_LMV_POD_PROPERTIES, getGlobalBaseDN());
    }

    /**
     * The pod CN comes first, so the pod entry sits under the endpoint entry: pod "p1" and
     * endpoint "e1" give "CN=p1,CN=e1,OU=Pod,OU=Properties," followed by the global base.
     */
    public static String constructPodEndPointPropertiesDN(final String aPodId, final String aEndPoint) {
        return String
            .format("CN=%s,CN=%s,%s,%s", aPodId, aEndPoint, RDN_LMV_POD_PROPERTIES, getGlobalBaseDN());
    }

    /**
     * Relative twin of constructPodEndPointPropertiesDN, with the same pod-then-endpoint order and
     * no base.
     */
    public static String constructPodEndPointPropertiesRDN(final String aPodId, final String aEndPoint) {
        return String.format("CN=%s,CN=%s,%s", aPodId, aEndPoint, RDN_LMV_POD_PROPERTIES);
    }

    /**
     * Entitlement "e1" gives "CN=e1,OU=POD,OU=Assignments", relative to the partition.
     */
    public static String constructGlobalDesktopAssignmentRDN(final String aEntitlementName) {
        return String.format("CN=%s,%s", aEntitlementName, RDN_LMV_POD_ASSIGNMENT);
    }

    /**
     * Site "s1" gives "CN=s1," followed by the site properties container DN.
     */
    public static String constructSiteDN(final String aSiteId) {
        return String.format("CN=%s,%s", aSiteId, getDnSite());
    }

    /**
     * No comma is written between the two %s because PREFIX_FSP already ends in one: SID "S-1"
     * gives "CN=S-1,CN=ForeignSecurityPrincipals," followed by the global base.
     */
    public static String contructPrincipalDN(final String aSid) {
        return String.format("CN=%s,%s%s", aSid, PREFIX_FSP, getGlobalBaseDN());
    }

    /*
     * Convenience method for building simple attribute=value filter strings.
     */
    public static String constructAttributeValueFilterString(final String aKey, final String aValue) {
        // The value is inserted as given, with no escaping: ("member", "x") gives "(member=x)".
        return String.format("(%s=%s)", aKey, aValue);
    }

    public static boolean isGlobalEntitlementDn(final String aDn) {
        // Case-insensitive suffix test against the entitlement container DN, so a DN differing
        // from it only in letter case still matches; aDn must not be null.
        return aDn.toLowerCase().endsWith(getDnEntitlement().toLowerCase());
    }

    /**
     * Returns all attributes of the immediate children of aRootDN that match the filter, through
     * the paged global search with no attribute list.
     */
    @Override
    public List<Attributes> searchOneLevelFromGlobalLdap(String aRootDN, String aFilter) throws LdapAccessException {
        return searchFromGlobalLdap(aRootDN, aFilter, SearchControls.ONELEVEL_SCOPE);
    }

    public List<Attributes> searchObjectFromGlobalLdap(String aRootDN, String aFilter) throws LdapAccessException {
        // OBJECT_SCOPE tests only the entry at aRootDN itself, so the list holds at most one
        // element, or none when that entry does not match the filter.
        return searchFromGlobalLdap(aRootDN, aFilter, SearchControls.OBJECT_SCOPE);
    }

    public static List<Attributes> searchFromLocalLdap(final String aRootDN, Attributes aMatchingAttrs,
           final String[] aAttrs) throws LdapAccessException {
        // Returns whatever searchByAttributes returns, which is null rather than an empty list
        // when nothing matches; the finally block releases the context after every attempt,
        // successful or not.
        int tryCount = LDAP_SEARCH_RETRIES;
        while (tryCount > 0) {
            LdapContext context = null;
            try {
                context = LdapContextManager.getInstance().getLdapContext();
                return searchByAttributes(context, aRootDN, aMatchingAttrs, aAttrs);
            } catch (NamingException ex) {
                tryCount--;
                logger.error("Unable to read local LDAP");
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to read local LDAP: ", ex);
                }
            } finally {
                releaseContext(context);
            }
        }
        // Reached only after all attempts failed; aMatchingAttrs enters the message through its
        // toString.
        throw new LdapAccessException("Failed to access local LDAP. Retried local search 3 times: " + aRootDN + ", " + aMatchingAttrs);
    }

    public static List<Attributes> searchFromLocalLdap(final String aRootDN, final String[] aAttrs,
            final String aSearchFilter, final int aSearchControl) throws LdapAccessException {
        // Filter-based local search that pages through results SEARCH_PAGE_SIZE entries at a time;
        // aSearchControl is a SearchControls scope constant and aAttrs limits the attributes
        // returned.
        int tryCount = LDAP_SEARCH_RETRIES;
        while (tryCount > 0) {
            LdapContext context = null;
            // The result list and cookie are created per attempt, so a failed attempt discards any
            // pages it had read and the next attempt starts again from the first page.
            List<Attributes> result = new ArrayList<>();
            byte[] cookie = null;
            try {
                context = LdapContextManager.getInstance().getLdapContext();
                SearchControls sc = new SearchControls();
                sc.setReturningAttributes(aAttrs);
                sc.setSearchScope(aSearchControl);
                int totalResultCntFromContext = 0;
                do {
                    int readResultCntFromContext = 0;
                    // Without a cookie the control asks for the first page; with one it asks the
                    // server to continue after the previous page. The control is non-critical, so
                    // a server without paging support may answer without it.
                    if (cookie == null) {
                        // First time first page read
                        PagedResultsControl msc = new PagedResultsControl(SEARCH_PAGE_SIZE, false);
                        context.setRequestControls(new Control[] { msc });
                    } else {
                        PagedResultsControl msc = new PagedResultsControl(SEARCH_PAGE_SIZE, cookie, false);
                        context.setRequestControls(new Control[] { msc });
                    }

                    NamingEnumeration<?> ne = context
                        .search(aRootDN, aSearchFilter, sc);
                    while ((ne != null) && ne.hasMore()) {
                        SearchResult sr = (SearchResult) ne.next();
                        Attributes attrs = sr.getAttributes();
                        // Entries for which cleanseConflictAttrs returns null are skipped and not
                        // counted.
                        attrs = Utility.cleanseConflictAttrs(attrs, true);

                        if (null != attrs) {
                            result.add(attrs);
                            readResultCntFromContext++;
                        }

                    }
                    totalResultCntFromContext += readResultCntFromContext;
                    // Cleared before reading the response, so a response without a paged-results
                    // control, or with an empty cookie, ends the loop instead of reusing the old
                    // cookie.
                    cookie = null;
                    Control[] controls = context.getResponseControls();
                    if (controls != null) {
                        for (Control control : controls) {
                            if (control instanceof PagedResultsResponseControl) {
                                PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                                cookie = prrc.getCookie();
                                break;
                            }
                        }
                    }
                    if (logger.isTraceEnabled() && readResultCntFromContext > 0) {
                        logger.trace("LDAP search processed {} records in page, total: {} (searchRoot: {})", readResultCntFromContext,
                                    totalResultCntFromContext, aRootDN);
                    }
                } while (cookie != null && cookie.length > 0);
                // Logged only when more than SEARCH_PAGE_SIZE entries were kept, e.g. 2001 or
                // more, i.e. when paging actually spanned pages.
                if (logger.isDebugEnabled() && totalResultCntFromContext > SEARCH_PAGE_SIZE) {
                    logger.debug("LDAP paginated search completed: {} total records from {} using filter: {}", 
                                 totalResultCntFromContext, aRootDN, aSearchFilter);
                }
                // No matches yields Collections.emptyList(), which cannot be modified; otherwise
                // the caller gets the filled ArrayList.
                return result.isEmpty() ? Collections.emptyList() : result;
            } catch (IOException ioExc) {
                tryCount--;
                logger.error("Failed to create PagedResultsControl for local LDAP search");
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to create PagedResultsControl", ioExc);
                }
            } catch (NamingException nx) {
                tryCount--;
                logger.error("Unable to read local LDAP");
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to read local LDAP: ", nx);
                }
            } finally {
                releaseContext(context);
            }
        }
        throw new LdapAccessException("Failed to access local LDAP. Retried local search 3 times: " + aRootDN);    
    }


    /**
     * Reads one entry's attributes from the local directory in a single try with no retry; a null
     * aAttrs asks JNDI for all attributes. The NamingException is kept as the cause of the
     * LdapAccessException.
     */
    public static Attributes getLocalAttributes(final String aDN, final String[] aAttrs) throws LdapAccessException {
        LdapContext context = null;
        try {
            context = LdapContextManager.getInstance().getLdapContext();
            return context.getAttributes(aDN, aAttrs);
        } catch (NamingException e) {
            throw new LdapAccessException("Error fetching attributes: " + aDN + ": " + e.getMessage(), e);
        } finally {
            releaseContext(context);
        }
    }

    public static List<Attributes> searchFromGlobalLdap(final String aRootDN, Attributes aMatchingAttrs, final String[] aAttrs) throws LdapAccessException {
        // Global counterpart of the attribute-matching local search: the same retry loop and the
        // same null-on-no-match result, but the context comes from getGlobalLdapContext.
        int tryCount = LDAP_SEARCH_RETRIES;
        while (tryCount > 0) {
            LdapContext context = null;
            try {
                context = LdapContextManager.getInstance().getGlobalLdapContext();
                return searchByAttributes(context, aRootDN, aMatchingAttrs, aAttrs);
            } catch (NamingException ex) {
                tryCount--;
                logger.error("Unable to read Global LDAP");
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to read Global LDAP: ", ex);
                }
            } finally {
                releaseContext(context);
            }
        }
        throw new LdapAccessException("Failed to access Global LDAP. Retried global search 3 times: " + aRootDN + ", " + aMatchingAttrs);
    }

    /**
     * Runs one attribute-matching search on the given context, without paging and without
     * releasing it; the caller owns the context. Returns null, not an empty list, when no entry
     * survives cleanseConflictAttrs, and rethrows a NamingException as LdapAccessException
     * carrying only the message.
     */
    private static List<Attributes> searchByAttributes(LdapContext context,  final String aRootDN, Attributes aMatchingAttrs, final String[] aAttrs) throws LdapAccessException {
        List<Attributes> attrsList = null;
        List<Attributes> attrsList_tmp = null;
        try {
            NamingEnumeration<SearchResult> res;
            res = context.search(aRootDN, aMatchingAttrs, aAttrs);
            attrsList_tmp = new ArrayList<Attributes>();
            for (; res.hasMore();) {
                SearchResult sr = res.next();
                Attributes attrs = sr.getAttributes();
                attrs = Utility.cleanseConflictAttrs(attrs, true);
                if (null != attrs) {
                    attrsList_tmp.add(attrs);
                }
            }
            if (attrsList_tmp.size() > 0) {
                attrsList = attrsList_tmp;
            }
            return attrsList;
        } catch (NamingException ex) {
            throw new LdapAccessException(ex.getMessage());
        }
    }

    public static List<Attributes> searchFromGlobalLdap(final String aRootDN, final String aSearchFilter, final int aSearchControl)
            throws LdapAccessException {
        // Passing null for the attribute list leaves the SearchControls default in place, which
        // returns every attribute.
        return searchFromGlobalLdap(aRootDN, aSearchFilter, aSearchControl, null); 
    }

    /**
     * Searches the global LDAP using paged results, collecting all pages into
     * one list. The search is retried on failure.
     */
    public static List<Attributes> searchFromGlobalLdap(final String aRootDN, final String aSearchFilter, 
            final int aSearchControl, final String[] aAttrs) throws LdapAccessException {
        // Each attempt builds its own result list and context and starts with a first-page
        // control; pages read by a failed attempt are dropped.
        int tryCount = LDAP_SEARCH_RETRIES;
        while (tryCount > 0) {
            List<Attributes> attrsListTotal = new ArrayList<Attributes>();
            List<Attributes> attrsList_tmp = null;
            LdapContext context = null;
            NamingEnumeration<SearchResult> res = null;
            try {
                SearchControls sc = new SearchControls();
                sc.setSearchScope(aSearchControl);
                if (aAttrs != null) {
                    sc.setReturningAttributes(aAttrs);
                }
                context = LdapContextManager.getInstance().getGlobalLdapContext();
                
                // Non-critical first-page control set before the loop; each later pass gets a
                // control carrying the cookie from the previous response.
                PagedResultsControl msc = new PagedResultsControl(SEARCH_PAGE_SIZE, false);
                context.setRequestControls(new Control[] { msc });

                if (logger.isTraceEnabled()) {
                    logger.trace("Global LDAP search, root: {}, filter: {}, searchscope: {}, attrs: {}",
                                aRootDN, aSearchFilter, aSearchControl, (aAttrs != null) ? Arrays.asList(aAttrs) : null);
                }
                byte[] responseCookie;
                do {
                    // The same search is reissued for every page; the request control on the
                    // context decides which page the server returns.
                    res = context.search(aRootDN, aSearchFilter, sc);
                    attrsList_tmp = new ArrayList<Attributes>();
                    for (; res.hasMore();) {
                        SearchResult sr = res.next();
                        Attributes attrs = sr.getAttributes();
                        attrs = Utility.cleanseConflictAttrs(attrs, true);
                        if (null != attrs) {
                            attrsList_tmp.add(attrs);
                        }
                    }
                    if (attrsList_tmp.size() > 0) {
                        attrsListTotal.addAll(attrsList_tmp);
                    }
                    
                    // this recreates the pages control including with possibly new cookie value
                    responseCookie = getPagedResultsCookie(context.getResponseControls());
                    // getCookie yields null once the server has no more entries, and
                    // getPagedResultsCookie yields null when no paged response control came back;
                    // either ends the loop. The control built on that last pass is cleared by the
                    // finally block.
                    context.setRequestControls(new Control[]{new PagedResultsControl(SEARCH_PAGE_SIZE, responseCookie, false)});
                } while (null != responseCookie);

                logger.trace("Global LDAP search returned, {} entries", attrsListTotal.size());
                // An attempt that finds nothing returns an empty, modifiable ArrayList, unlike the
                // local paged search.
                return attrsListTotal;
            } catch (NamingException | IOException e) {
                tryCount--;
                logger.error("Unable to read Global LDAP");
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to read Global LDAP: ", e);
                }
            } finally {
                // Request controls are cleared before release so the paging control does not stay
                // set on the context; a failure here is ignored so releaseContext still runs.
                try {
                    if (context != null) {
                        context.setRequestControls(null);
                    }
                } catch (NamingException e) {
                    // ignore
                }
                releaseContext(context);
            }
        }
        throw new LdapAccessException("Failed to access Global LDAP. Retried global search 3 times: " + aRootDN + ", " + aSearchFilter);    
    }

    /**
     * Returns the cookie of the first PagedResultsResponseControl among the response controls, or
     * null when there are no controls or none of that type.
     */
    private static byte[] getPagedResultsCookie(final Control[] responseControls) {
        if (responseControls == null) {
            return null;
        }
        for (Control control : responseControls) {
            if (control instanceof PagedResultsResponseControl) {
                return ((PagedResultsResponseControl)control).getCookie();
            }
        }
        return null;
    }

    @Override
    public String addToGlobalLdap(final String aParentRdn, final Attributes aAttributes) throws LdapAccessException {
        // The parent RDN is checked before any context is taken; the new entry's CN is a freshly
        // allocated GUID.
        Utility.validateNotEmptyOrBlank(aParentRdn, "Attempted to add to non-existent RDN.");
        final String name = Utility.allocGUID();
        // Example: parent "OU=Entitlements" and GUID g give "CN=g,OU=Entitlements"; no base DN is
        // appended here, unlike the construct*DN builders.
        final String dn = "CN=" + name + "," + aParentRdn;

        LdapContext context = null;
        try {
            context = LdapContextManager.getInstance().getGlobalLdapContext();
            // bind with a null object creates the entry from aAttributes alone; if the name is
            // already bound, JNDI throws a NamingException, which is wrapped below.
            context.bind(dn, null, aAttributes);
        } catch (NamingException ex) {
            throw new LdapAccessException(ex.getMessage());
        } finally {
            if (context != null) {
                releaseContext(context);
            }
        }
        // Only the generated GUID is returned, not the full DN built from it.
        return name;
    }

    /**
     * Applies all items to one local entry in a single modifyAttributes call with no retry; only
     * the exception's message is carried over, not its cause.
     */
    public void updateInLocalLdap(final String aDn, final ModificationItem[] aModificationItems) throws LdapAccessException {
        LdapContext context = null;
        try {
            context = LdapContextManager.getInstance().getLdapContext();
            context.modifyAttributes(aDn, aModificationItems);
        } catch (NamingException ex) {
            throw new LdapAccessException(ex.getMessage());
        } finally {
            releaseContext(context);
        }
    }

    /**
     * Global counterpart of updateInLocalLdap: one modify request and no retry; the items can be
     * built with prepareModification or prepareModificationForMultiAttr.
     */
    @Override
    public void updateInGlobalLdap(final String aDn, final ModificationItem[] aModificationItems) throws LdapAccessException {
        LdapContext context = null;
        try {
            context = LdapContextManager.getInstance().getGlobalLdapContext();
            context.modifyAttributes(aDn, aModificationItems);
        } catch (NamingException ex) {
            throw new LdapAccessException(ex.getMessage());
        } finally {
            releaseContext(context);
        }
    }

    /**
     * Removes the entry at aDn through destroySubcontext in a single attempt; LDAP refuses to
     * delete an entry that still has children, and that NamingException surfaces as
     * LdapAccessException.
     */
    @Override
    public void deleteInGlobalLdap(final String aDn) throws LdapAccessException {
        LdapContext context = null;
        try {
            context = LdapContextManager.getInstance().getGlobalLdapContext();
            context.destroySubcontext(aDn);
        } catch (NamingException ex) {
            throw new LdapAccessException(ex.getMessage());
        } finally {
            releaseContext(context);
        }
    }

    /**
     * Accepts null, so every finally block can call it even when getting the context failed; a
     * close failure is only logged at info level and never propagates.
     */
    public static final void releaseContext(LdapContext aContext) {
        if (aContext != null) {
            try {
                aContext.close();
            } catch (NamingException e) {
                logger.info("Error closing DirContext.");
            }
        }
    }

    /**
     * These readers only forward to Util helpers, so behaviour on a missing or malformed attribute
     * is whatever those helpers do; the getBoolAttr and getIntAttr defaults are passed straight
     * through.
     */
    public static boolean getBoolAttr(final Attributes aAttributes, final String aName, final boolean aDefaultVal) {
        return Util.parseBooleanAttr(aAttributes, null, aName, aDefaultVal, false);
    }

    public static int getIntAttr(final Attributes aAttributes, final String aName, final int aDefaultVal) {
        return Util.parseIntAttr(aAttributes, aName, aDefaultVal);
    }

    /** Parse a multi-valued attribute into a list of Strings */
    public static List<String> getListAttr(final Attributes aAttributes, final String aName) {
        return Util.processMultiStringAttr(aAttributes, null, aName, false);
    }

    public static List<String> getFlattenedListAttr(final Attributes aAttributes, final String aName) {
        return Util.processStringAttrAsList(aAttributes, null, aName, false);
    }

    public static String getStringAttr(final Attributes aAttributes, final String aName) {
        return Util.processStringAttr(aAttributes, null, aName, false);
    }

    /**
     * Appends rather than returns a REPLACE item, so several can be gathered into one update call:
     * ("pae-DisplayName", "X") makes the attribute hold only "X" once applied.
     */
    public static void prepareModification(final String aAttrName, final String aAttrValue, final List<ModificationItem> aModificationItems) {
        Attribute attr = new BasicAttribute(aAttrName, aAttrValue);
        aModificationItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
    }

    /**
     * Builds one attribute holding every value in the set and replaces all existing values:
     * {"a","b"} leaves exactly those two. An empty set gives an attribute with no values, which an
     * LDAP replace treats as removing the attribute.
     */
    public static void prepareModificationForMultiAttr(final String aAttrName, final Set<String> aAttrValues, final List<ModificationItem> aModificationItems) {
        Attribute attr = new BasicAttribute(aAttrName);
        for (String val : aAttrValues) {
            attr.add(val);
        }
        aModificationItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
    }


}
