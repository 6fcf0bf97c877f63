/*
 * Implements the AD adapter contract for domains reached without a trust, handing most directory
 * lookups, authentication and password changes to the HorizonAdServiceClient singleton while doing
 * group-type filtering, GUID formatting and LDAP filter escaping locally. Callers share the one
 * instance returned by getInstance, and the adapter keeps no mutable state of its own. Methods
 * that resolve a user wrap the returned AdUser and its group SID set in NoTrustAdUserInfo. The
 * SID-plus-token lookup wraps the raw AdEntry in NoTrustUserAccountInfo, which works out disabled,
 * expired, locked-out and logon-hours flags once, from entry attributes, when it is built. FSP
 * updates go through NoTrustFspUtil directly or are queued on FSPUpdateTask.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.jaldetro.directory.api.AdEntry;
import com.jaldetro.directory.model.AdUser;
import com.jaldetro.directory.util.ActiveDirectoryUtil;
import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.fsp.FSPUpdateTask;
import com.solbevo.vdi.common.winauth.ad.WinAuthADUtils;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * AD adapter for domains without a trust, backed by the Horizon AD service
 * client.
 */
public class NoTrustAdAdapter implements AdAdapter {

    /** The logger for this class. */
    private static final Logger logger = Logger.getLogger(NoTrustAdAdapter.class);

    /** The Constant FORMATTED_STR. */
    private static final String FORMATTED_STR = "{%s}";

    /** Singleton instance. */
    private static final NoTrustAdAdapter instance = new NoTrustAdAdapter();

    /**
     * Get the singleton instance of this class.
     * 
     * @return the singleton instance
     */
    public static NoTrustAdAdapter getInstance() {

        // The instance is created eagerly when the class loads, so every caller gets the same
        // stateless object without any locking.
        return NoTrustAdAdapter.instance;
    }

    /**
     * Default no-op private constructor for singleton instance.
     */
    private NoTrustAdAdapter() {

        // no-op constructor
    }

    /**
     * The domain list comes entirely from the service client; this adapter adds no filtering or
     * caching.
     */
    @Override
    public List<DomainInfo> getDomains() {

        return HorizonAdServiceClient.getInstance().getDomains();
    }

    /**
     * Two escaping passes are chained, the output of the special-character pass becoming the input
     * of the search-filter pass, so anything the first pass emits is seen by the second; swapping
     * them changes the result.
     */
    @Override
    public String escapeLdapFilter(final String filter) {

        // Special characters are escaped first, and this intermediate string is what the next line
        // receives.
        String retVal = ActiveDirectoryUtil.escapeSpecialCharacters(filter);
        retVal = ActiveDirectoryUtil.escapeForSearchFilter(retVal);

        return retVal;
    }

    @Override
    public List<Map<String, List<String>>> queryDirectory(final VDIContext ctx, // NOPMD
            final String filter, final String baseDn, final String[] attributes, final int maxPlus,
            final WinAuthADUtils.SearchScope searchScope, final DomainInfo domainInfo) throws DirectoryQueryException {

        // The lookup is addressed by the domain's NetBIOS name and uses an empty search base, so
        // only the filter, result limit and attribute list shape the query.
        return HorizonAdServiceClient.getInstance().queryDirectory(domainInfo.getNetBiosName(), "",
                filter, maxPlus, attributes);
    }

    @Override
    public List<Map<String, List<String>>> queryDirectory(final VDIContext ctx, // NOPMD
            final String searchBase, final String filter, //NOPMD
            final String baseDn, final String[] attributes, final int maxPlus, //NOPMD
            final WinAuthADUtils.SearchScope searchScope, final DomainInfo domainInfo) throws DirectoryQueryException { //NOPMD

        // Same delegation as the overload above, except the caller's searchBase is passed through
        // in place of the empty string.
        return HorizonAdServiceClient.getInstance().queryDirectory(domainInfo.getNetBiosName(), searchBase, filter,
                maxPlus, attributes);
    }

    @Override
    public boolean keepGroup(final String groupName, final int groupType, final String domain,
            final String brokerPrimaryDomain) {

        // groupType is a signed int, so the 0x80000000 security flag is the sign bit and every
        // security group has a negative value.
        final boolean isSecurity = (groupType & 0x80000000) != 0;
        final boolean isGlobal = (groupType & 0x00000002) != 0;
        final boolean isUniversal = (groupType & 0x00000008) != 0;
        // Only security groups that are also global or universal are kept. For example, 0x80000002
        // (-2147483646) is security and global, so it is kept; 0x00000002 is distribution global
        // and dropped; 0x80000004 is security without either scope bit and is dropped.
        final boolean keepGroup = isSecurity && (isGlobal || isUniversal);

        // The description is built only when debug logging is on, so the StringBuilder work costs
        // nothing otherwise.
        if (NoTrustAdAdapter.logger.isDebugEnabled()) {

            final StringBuilder sb = new StringBuilder();
            sb.append("No Trust Group \"").append(domain).append('/').append(groupName);
            sb.append("\" type (").append(groupType).append(") ").append(keepGroup ? "keep: " : "drop: ");
            sb.append(isSecurity ? "security " : "distribution ").append(isGlobal ? "global " : "");
            sb.append(isUniversal ? "universal" : "");
            NoTrustAdAdapter.logger.debug(sb.toString());
        }

        return keepGroup;
    }

    @Override
    public String convertSearchResultGuidToHexFormat(final String objectGuidAttrVal) {

        // The value is only upper-cased, not reordered; a null input gives null back rather than
        // throwing.
        return objectGuidAttrVal != null ? objectGuidAttrVal.toUpperCase() : null;
    }

    @Override
    public String convertSearchResultGuidToRFC4122Format(final String objectGuidAttrVal) {

        // The hex GUID is converted by Utility, and a null from that conversion is passed back
        // unchanged without braces.
        String formattedGuid = Utility.convertHexGuidToRFC4122Format(objectGuidAttrVal);

        if (formattedGuid != null) {
            // Wraps the converted GUID in braces, so a result like 12345678-... becomes
            // {12345678-...}.
            formattedGuid = String.format(NoTrustAdAdapter.FORMATTED_STR, formattedGuid);
        }

        return formattedGuid;
    }

    @Override
    public String[] getGroupGuids(final SecurityPrincipal securityPrincipal, final VDIContext vdiCtx,
            final DomainInfo domainInfo) throws DirectoryQueryException {

        // Group GUIDs are looked up by the principal's object GUID in the given domain.
        return HorizonAdServiceClient.getInstance().getGroupGuids(securityPrincipal.getObjectGuid(), domainInfo);
    }

    @Override
    public List<String> getGroupSids(final SecurityPrincipal securityPrincipal, final boolean includeThisNode,
            final VDIContext context, final DomainInfo domainInfo) throws DirectoryQueryException {

        // The client's list is changed in place below, so this path relies on getGroupSids
        // returning a modifiable list.
        final List<String> result = HorizonAdServiceClient.getInstance()
                .getGroupSids(securityPrincipal.getObjectGuid(), domainInfo);

        // The principal's own SID is appended after the group SIDs only when the caller asks for
        // it; no check is made for a duplicate.
        if (includeThisNode) {
            result.add(securityPrincipal.getObjectSid());
        }

        return result;
    }

    @Override
    public void updateFsp(final VDIContext ctx, final String sid, final boolean forceUpdate) throws AdminException {

        // Any exception from the single-user FSP update, checked or runtime, is turned into an
        // AdminException that carries the SID and the original message.
        try {
            NoTrustFspUtil.getInstance().updateSingleUserOrGroupFsp(ctx, sid, forceUpdate);
        } catch (final Exception e) { //NOPMD
            // Catch and rethrow as AdminException
            final StringBuilder sb = new StringBuilder();

            sb.append("Failed to update FSP for sid = ").append(sid).append(". ") //NOPMD
                    .append("Exception Msg = ").append(e.getMessage());
            final String errMsg = sb.toString();

            // The short message is logged at warn, and the stack trace only at debug, so routine
            // failures stay brief in normal logs.
            NoTrustAdAdapter.logger.warn(errMsg);
            if (NoTrustAdAdapter.logger.isDebugEnabled()) {
                NoTrustAdAdapter.logger.debug(errMsg, e);
            }

            // The original exception is kept as the cause so callers can still inspect it.
            throw new AdminException(errMsg, e);
        }
    }

    @Override
    public AdUserAuthInfo authenticate(final String domain, final String userName, final DestroyableString password)
            throws Exception {

        // The client authenticates first and must hand back an AdUser; a failed login surfaces as
        // an exception, so no group lookup runs for it.
        final HorizonAdServiceClient client = HorizonAdServiceClient.getInstance();
        final AdUser adUser = client.authenticate(domain, userName, password);

        // Passing true asks the client to include the user's own SID with the group SIDs.
        final Set<String> groupSids = client.getGroupSidsForUser(adUser, true);

        // This constructor derives the UPN from the login input and can throw NoTrustAuthException
        // when a UPN-style login has no resolved domain or account name.
        return new NoTrustAdUserInfo(domain, userName, adUser, groupSids);
    }

    @Override
    public void changeExpiredPassword(final String domain, final String userNameIn, final DestroyableString oldPassword,
            final DestroyableString newPassword) throws Exception {

        // Check if actually expiring password before setting it in AD
        verifyPasswordExpiring(domain, userNameIn, oldPassword);

        // Now go ahead and change it for real
        HorizonAdServiceClient.getInstance().changeExpiredPassword(domain, userNameIn, oldPassword, newPassword);
    }

    // Verifies that the old password is accepted but reported as expired or
    // requiring a change; any other outcome throws.
    private void verifyPasswordExpiring(final String domain, final String userName, final DestroyableString oldPassword)
            throws Exception {

        // A successful login with the old password is treated as failure below; the only accepted
        // outcome is an auth failure typed as expired or must-change.
        try {
            HorizonAdServiceClient.getInstance().authenticate(domain, userName, oldPassword);
        } catch (final NoTrustAuthException e) {

            // Both of these are expected which confirms that the password is expiring
            // and needs to be changed.
            final NoTrustAuthException.NoTrustAuthFailureType failureType = e.getFailureType();
            // Failure types come from NoTrustAuthException, which maps the directory library's
            // password-expired error codes onto these two values; any other type, such as a bad
            // password or a disabled account, is rethrown unchanged.
            if (failureType == NoTrustAuthException.NoTrustAuthFailureType.PASSWORD_EXPIRED
                    || failureType == NoTrustAuthException.NoTrustAuthFailureType.PASSWORD_MUST_CHANGE) {
                // Returning normally is the only way out of this method that allows
                // changeExpiredPassword to go on to the real change.
                return;
            }
            // Rethrowing keeps the original failure type visible to callers of
            // changeExpiredPassword.
            throw e;
        }

        // If authentication succeeded without exception, then something
        // fishy is going on, so throw
        throw new Exception("Password not expiring");
    }

    @Override
    public String getDomainNetBiosName(final String domainDnsName) {

        // Maps a DNS domain name to its NetBIOS name through the client; this class adds no
        // caching.
        return HorizonAdServiceClient.getInstance().getNetbiosByDnsName(domainDnsName);
    }

    @Override
    public AdUserAuthInfo getUserByCertOrSamlParams(final Set<String> upns, // NOPMD
            final Set<String> subjectDns, final Set<String> issuerDns, // NOPMD
            final boolean includeSid, final String userNameHint) throws Exception {

        // Placeholders are filled by the logger, so the sets are only turned into strings when
        // debug output is written.
        NoTrustAdAdapter.logger.debug(
                ("getUserByCertOrSamlParams(), UPNs = {}, subjectDns = {}, issuerDns" + " = {}, userNameHint = {}"),
                upns, subjectDns, issuerDns, userNameHint);

        AdUser adUser = null;
        try {
            // UPNs are tried first; the subject and issuer DNs below are used only when this
            // returns null. If this call throws, control jumps to the catch, and the DN fallback
            // is skipped too.
            adUser = HorizonAdServiceClient.getInstance().getAdUserByUpns(upns, userNameHint);
            if (adUser == null) { // NOPMD -No Trust in Non-Queryable
                                  // Domain

                // Now try by subject+issuer DNs
                String subjectDnsStr = null;
                // Only the first element of each set is used, in the set's iteration order; a null
                // or empty set passes null to the client.
                if (subjectDns != null && subjectDns.size() >= 1) {
                    subjectDnsStr = subjectDns.iterator().next();
                }
                String issuerDnsStr = null;
                if (issuerDns != null && issuerDns.size() >= 1) {
                    issuerDnsStr = issuerDns.iterator().next();
                }
                // The userNameHint is passed to both lookups.
                adUser = HorizonAdServiceClient.getInstance().getAdUserBySubjectIssuerDns(subjectDnsStr, issuerDnsStr,
                        userNameHint);
            }

        } catch (final Exception e) { //NOPMD
            // Lookup exceptions are swallowed here and logged with their message only; the missing
            // user is reported by the exception thrown at the end.
            NoTrustAdAdapter.logger.debug("Could not find user with Legacy:{}", e.getMessage()); // NOPMD-Log
                                                                                                 // Stack
                                                                                                 // Trace
        }

        // A user found by either route gets its group SIDs, with the caller's includeSid flag
        // deciding whether its own SID is among them.
        if (adUser != null) {
            final Set<String> groupSids = HorizonAdServiceClient.getInstance().getGroupSidsForUser(adUser, includeSid);
            final String upn = adUser.getUserPrincipalName();
            // The UPN stored here is the directory's userPrincipalName, not anything the caller
            // supplied.
            return new NoTrustAdUserInfo(adUser, groupSids, upn);
        }

        // Reached when neither lookup found a user or a lookup threw.
        throw new NoTrustAuthException("Failed to find user for Certificate authentication");
    }

    @Override
    public AdUserAuthInfo getUserByMatchingAltSecIds(final Set<String> altSecIds, final boolean includeSid,
            final String userNameHint) throws NoTrustAuthException {

        NoTrustAdAdapter.logger.debug("getUserByMatchingAltSecIds(), altSecIds = {}, userNameHint = {}", altSecIds,
                userNameHint);
        AdUser adUser = null;
        try {
            // Exceptions from the alt-security-ID lookup are swallowed just like the certificate
            // path, so a not-found user and a failed call end in the same NoTrustAuthException.
            adUser = HorizonAdServiceClient.getInstance().getAdUserByAltSecIds(altSecIds, userNameHint);
        } catch (final Exception e) { //NOPMD
            NoTrustAdAdapter.logger.debug("Could not find user with AltSecId:{}", e.getMessage()); // NOPMD-Log Stack
                                                                                                  // Trace
        }

        // Same result shape as the certificate lookup: group SIDs per includeSid and the
        // directory's own UPN.
        if (adUser != null) {
            final Set<String> groupSids = HorizonAdServiceClient.getInstance().getGroupSidsForUser(adUser, includeSid);
            final String upn = adUser.getUserPrincipalName();
            return new NoTrustAdUserInfo(adUser, groupSids, upn);
        }

        throw new NoTrustAuthException("Failed to find user for Certificate authentication");
    }

    @Override
    public AdUserAuthInfo getUserInformationFromSid(final String sid) throws NoTrustAuthException {

        final HorizonAdServiceClient client = HorizonAdServiceClient.getInstance();
        AdUser adUser = null;
        try {
            // A client failure is treated the same as a missing user and ends in the exception
            // thrown below.
            adUser = client.getAdUserBySID(sid);
        } catch (final Exception e) { //NOPMD
            NoTrustAdAdapter.logger.debug("Could not find user with SID:{}", e.getMessage()); // NOPMD-Log Stack Trace
        }

        if (adUser != null) {
            // Always asks for the user's own SID to be included with its group SIDs.
            final Set<String> groupSids = client.getGroupSidsForUser(adUser, true);
            return new NoTrustAdUserInfo(adUser, groupSids, adUser.getUserPrincipalName());
        }

        throw new NoTrustAuthException("Failed to find user for Certificate authentication");
    }

    @Override
    public AdUserAccountInfo getUserInformationFromSid(final String sid, final String userCtxToken) throws Exception {

        final HorizonAdServiceClient client = HorizonAdServiceClient.getInstance();
        // Unlike the single-argument overload, a missing entry gives null here instead of an
        // exception, so callers must check for null.
        final AdEntry adEntry = client.getUserAccountInfoBySid(sid);
        if (adEntry == null) { // NOPMD-Requested User Not Found by Sid in
            // Query-able Domain
            NoTrustAdAdapter.logger.debug("Could not get user information for SID: " + sid);
            return null;
        }

        // The raw entry is converted because the group SID lookup takes an AdUser, while the
        // returned info object keeps the AdEntry to read attributes.
        final AdUser adUser = HorizonAdServiceClient.adEntry2AdUser(adEntry);
        final Set<String> groupSids = client.getGroupSidsForUser(adUser, true);
        // Building this object reads several account attributes and asks the client for the
        // domain's lockout duration.
        return new NoTrustUserAccountInfo(adEntry, groupSids);
    }

    /**
     * The Class NoTrustAdUserInfo.
     */
    private static class NoTrustAdUserInfo implements AdUserAuthInfo {

        /** The ad user. */
        private AdUser adUser;

        /** The group sids. */
        private Set<String> groupSids;

        /** The upn. */
        private String upn;

        /**
         * Instantiates a new no trust ad user info.
         * 
         * @param domainIn
         *            the domain in
         * @param userNameIn
         *            the user name in
         * @param adUser
         *            the ad user
         * @param groupSids
         *            the group sids
         * @throws NoTrustAuthException
         *             the no trust auth exception
         */
        private NoTrustAdUserInfo(final String domainIn, final String userNameIn, final AdUser adUser,
                final Set<String> groupSids) throws NoTrustAuthException {

            // adUser must be assigned before getUpn runs, because getUpn reads the domain and
            // login name through it.
            this.adUser = adUser;
            this.groupSids = groupSids;
            // The stored UPN is the caller's login input when that input was UPN-style, and null
            // otherwise.
            this.upn = getUpn(domainIn, userNameIn);
        }

        /**
         * Instantiates a new no trust ad user info.
         * 
         * @param adUser
         *            the ad user
         * @param groupSids
         *            the group sids
         * @param upn
         *            the upn
         * @throws NoTrustAuthException
         *             the no trust auth exception
         */
        private NoTrustAdUserInfo(final AdUser adUser, final Set<String> groupSids, final String upn)
                throws NoTrustAuthException {

            this.adUser = adUser;
            this.groupSids = groupSids;
            this.upn = upn;
        }

        /**
         * Gets the upn.
         * 
         * @param domainIn
         *            the domain in
         * @param userNameIn
         *            the user name in
         * @return the upn
         * @throws NoTrustAuthException
         *             the no trust auth exception
         */
        private String getUpn(final String domainIn, final String userNameIn) throws NoTrustAuthException {

            // Stays null for a plain login, where a domain was given and the user name has no '@'.
            String retval = null;
            if (domainIn == null || domainIn.length() == 0 || userNameIn.indexOf('@') != -1) {
                // No domain, or a username containing '@', means we have a UPN.
                final String updatedDomain = getUserDomain();
                final String updatedUsername = getUserName();

                // A UPN-style login is accepted only if the resolved AdUser has both a domain and
                // a login name; otherwise construction fails with NoTrustAuthException.
                if (updatedDomain != null && updatedUsername != null) {
                    // The UPN kept is what the user typed, which may differ from getResolvedUpn,
                    // the directory value.
                    retval = userNameIn;
                    NoTrustAdAdapter.logger.info("No Trust UPN Login: User with the UPN " + userNameIn
                            + " is the user " + updatedDomain + "\\" + updatedUsername);
                } else {
                    throw new NoTrustAuthException("Could not obtain account information for UPN " + userNameIn);
                }
            }
            // Returns the caller's UPN-style login input, or null for a domain-qualified login.
            return retval;
        }

        @Override
        public String getUserName() {

            // Read from the wrapped AdUser on each call, not cached.
            return adUser.getLoginName();
        }

        @Override
        public String getUserDomain() {

            return adUser.getDomain();
        }

        @Override
        public String getUpn() {

            return upn;
        }

        @Override
        public String getResolvedUpn() {

            // Unlike getUpn, this always reflects the directory's userPrincipalName.
            return adUser.getUserPrincipalName();
        }

        @Override
        public Set<String> getUserSids() {

            // The group SID set is returned as passed to the constructor, so callers share the
            // same set object.
            return groupSids;
        }

        @Override
        public String getUserSid() {

            // This SID is the one sent in the FSP update request below.
            return adUser.getSid();
        }

        @Override
        public void requestFspUpdate() {

            // Failures building the default context or queueing the request never reach the
            // caller; they are only logged at debug with the stack trace.
            try {
                final VDIContext ctx = VDIContextFactory.defaultVDIContext();
                // The update is queued on FSPUpdateTask rather than done inline.
                FSPUpdateTask.getInstance().requestFSPUpdate(new UpdateNoTrustUserFspRequest(ctx, getUserSid()));
            } catch (final Exception e) { //NOPMD
                // No need to report this up to the caller but debug logs
                // could be useful
                NoTrustAdAdapter.logger
                        .debug("Failed to update FSP for user from no-trust domain = " + getUserName(), e);
            }
        }

        /**
         * Nothing to free; this holder only keeps references.
         */
        @Override
        public void release() {

            // Object has no unallocated resources
        }

    }

    /**
     * The Class NoTrustUserAccountInfo.
     */
    private static class NoTrustUserAccountInfo implements AdUserAccountInfo {

        /** The account disable bit. */
        private static final int ACCOUNT_DISABLE_BIT = 0x00000002;

        /** The account never expires value 1. */
        private static final long ACCT_NEVER_EXPIRES_VAL_1 = 0L;

        /** The account never expires value 2. */
        private static final long ACCT_NEVER_EXPIRES_VAL_2 = 0x7FFFFFFFFFFFFFFFL;

        /** The ad entry. */
        private AdEntry adEntry;

        /** The group sids. */
        private Set<String> groupSids;

        /** The is locked out. */
        private boolean isLockedOut;

        /** The is expired. */
        private boolean isExpired;

        /** The is disabled. */
        private boolean isDisabled;

        /** The is outside logon hours. */
        private boolean isOutsideLogonHours; // NOPMD

        /**
         * Instantiates a new no trust user account info.
         * 
         * @param adEntry
         *            the ad entry
         * @param groupSids
         *            the group sids
         */
        private NoTrustUserAccountInfo(final AdEntry adEntry, final Set<String> groupSids) {

            // adEntry must be set before the compute methods run, since each one reads attributes
            // from it.
            this.adEntry = adEntry;
            this.groupSids = groupSids;

            // These two values feed only the debug logging inside the compute methods, apart from
            // the domain also being used to look up the lockout duration.
            final String user = adEntry.getAttribute("sAMAccountName");
            final String domain = adEntry.getAttribute("nETBIOSName");
            // All four flags are computed once here, so they are a snapshot from construction time
            // and never refresh as the clock moves.
            this.isDisabled = computeIsDisabled(user, domain);
            this.isExpired = computeIsExpired(user, domain);
            this.isLockedOut = computeIsLockedOut(user, domain);
            this.isOutsideLogonHours = computeIsOutsideLogonHours(user, domain);
        }

        /**
         * Compute is disabled.
         * 
         * @param user
         *            the user
         * @param domain
         *            the domain
         * @return true, if successful
         */
        private boolean computeIsDisabled(final String user, final String domain) {

            // A missing userAccountControl attribute leaves the account counted as enabled.
            boolean isAcctDisabled = false;

            final String userAccountControlStr = adEntry.getAttribute("userAccountControl");
            NoTrustAdAdapter.logger.debug("user = {}, domain = {}, userAccountControlStr = {}", user, domain,
                    userAccountControlStr);

            if (userAccountControlStr != null) {

                int userAccountControlVal = 0;
                try {
                    // An unparseable value falls back to 0, which also leaves the disable bit
                    // clear.
                    userAccountControlVal = Integer.parseInt(userAccountControlStr);
                } catch (final NumberFormatException nfe) { //NOPMD
                    NoTrustAdAdapter.logger.trace(
                            "computeIsDisabled(), failed to parse userAccountControlStr = {}, using default value",
                            userAccountControlStr);
                }
                // For example, 514 (512 plus 2) has the disable bit and counts as disabled, while
                // 512 does not.
                isAcctDisabled = (userAccountControlVal & NoTrustUserAccountInfo.ACCOUNT_DISABLE_BIT) != 0;
            }

            NoTrustAdAdapter.logger.debug("isAcctDisabled = {}", isAcctDisabled);
            return isAcctDisabled;
        }

        /**
         * Compute is expired.
         * 
         * @param user
         *            the user
         * @param domain
         *            the domain
         * @return true, if successful
         */
        private boolean computeIsExpired(final String user, final String domain) {

            // A missing accountExpires attribute means not expired.
            boolean isAcctExpired = false;

            final String accountExpiresStr = adEntry.getAttribute("accountExpires");
            NoTrustAdAdapter.logger.debug("user = {}, domain = {}, accountExpiresStr = {}", user, domain,
                    accountExpiresStr);

            if (accountExpiresStr != null) {

                long accountExpiresVal = NoTrustUserAccountInfo.ACCT_NEVER_EXPIRES_VAL_1;
                try {
                    // An unparseable value keeps the default of 0, which the next check treats as
                    // never expiring.
                    accountExpiresVal = Long.parseLong(accountExpiresStr);
                } catch (final NumberFormatException nfe) { //NOPMD
                    NoTrustAdAdapter.logger.trace(
                            "computeIsExpired(), failed to parse accountExpiresStr = {}, using default value",
                            accountExpiresStr);
                }
                // Both 0 and Long.MAX_VALUE mean the account never expires, so only other values
                // are converted to a date.
                if (accountExpiresVal != NoTrustUserAccountInfo.ACCT_NEVER_EXPIRES_VAL_1
                        && accountExpiresVal != NoTrustUserAccountInfo.ACCT_NEVER_EXPIRES_VAL_2) {

                    // accountExpires is a Windows FILETIME; the converted value is used as epoch
                    // milliseconds for java.util.Date.
                    final long accountExpiresUnixTime = AdminUtils.fileTimeToUnixTime(accountExpiresVal);
                    final Date acctExpiryDate = new Date(accountExpiresUnixTime);
                    final Date currentDate = new Date();

                    NoTrustAdAdapter.logger.trace("acctExpiryDate = {}, currentDate = {}", acctExpiryDate,
                            currentDate);
                    // Expired only when the current time is strictly after the expiry instant.
                    isAcctExpired = currentDate.after(acctExpiryDate);
                }
            }

            NoTrustAdAdapter.logger.debug("isAcctExpired = {}", isAcctExpired);
            return isAcctExpired;
        }

        /**
         * Compute is locked out.
         * 
         * @param user
         *            the user
         * @param domain
         *            the domain
         * @return true, if successful
         */
        private boolean computeIsLockedOut(final String user, final String domain) {

            // The lockout duration is fetched from the client for the domain before the
            // lockoutTime attribute is even checked.
            boolean isAcctLocked = false;

            final long lockoutDuration = HorizonAdServiceClient.getInstance().getLockoutDuration(domain);

            final String lockoutTimeStr = adEntry.getAttribute("lockoutTime");
            NoTrustAdAdapter.logger.debug("user = {}, domain = {}, lockoutTimeStr = {}", user, domain, lockoutTimeStr);

            if (lockoutTimeStr != null) {

                long lockoutTimeVal = 0L;
                try {
                    // An unparseable value stays 0, and 0 or any negative value means not locked.
                    lockoutTimeVal = Long.parseLong(lockoutTimeStr);
                } catch (final NumberFormatException nfe) { //NOPMD
                    NoTrustAdAdapter.logger.trace(
                            "computeIsLockedOut(), failed to parse lockoutTimeStr = {}, using default value",
                            lockoutTimeStr);
                }
                if (lockoutTimeVal > 0L) {

                    // The lockout duration is subtracted from lockoutTime
                    final long adjlockoutTime = lockoutTimeVal - lockoutDuration;
                    final long adjLockoutUnixTime = AdminUtils.fileTimeToUnixTime(adjlockoutTime);
                    final Date adjLockoutDate = new Date(adjLockoutUnixTime);
                    final Date currentDate = new Date();

                    NoTrustAdAdapter.logger.trace("adjLockoutDate = {}, currentDate = {}", adjLockoutDate,
                            currentDate);
                    // Locked only while the current time is before the adjusted instant; once that
                    // instant passes, the account reads as unlocked even though lockoutTime is
                    // still set.
                    isAcctLocked = currentDate.before(adjLockoutDate);
                }
            }

            NoTrustAdAdapter.logger.debug("isAcctLocked = {}", isAcctLocked);
            return isAcctLocked;
        }

        /**
         * Compute is outside logon hours.
         * 
         * @param user
         *            the user
         * @param domain
         *            the domain
         * @return true, if successful
         */
        private boolean computeIsOutsideLogonHours(final String user, final String domain) { // NOPMD

            // Any missing value, or one that is not exactly 42 hex characters, leaves the account
            // inside its logon hours.
            boolean isAcctOutsideLogonHours = false;

            final String logonHoursHexStr = adEntry.getAttribute("logonHours");
            NoTrustAdAdapter.logger.debug("user = {}, domain = {}, logonHoursHexStr = {}", user, domain,
                    logonHoursHexStr);

            // 42 hex characters decode to the 21 bytes that the index arithmetic below relies on.
            if (logonHoursHexStr != null && logonHoursHexStr.length() == 42) { // NOPMD

                // 21 bytes, one bit per hour of the week, looked up from UTC
                // adjusted by the local DST offset.
                final Calendar utcNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                final TimeZone csTimeZone = TimeZone.getDefault();
                int dstOffset = 0;
                // The offset is added only when the server's default time zone is in daylight time
                // at this moment. A zone with one hour of daylight saving gives 3600000 ms, moving
                // the lookup hour forward by one.
                if (csTimeZone.inDaylightTime(utcNow.getTime())) {
                    dstOffset = csTimeZone.getDSTSavings();
                }
                if (dstOffset != 0) {
                    NoTrustAdAdapter.logger.trace(
                            "Applying dstOffset. utcNow (millis) before dst adjustment = {}, dstOffset(millis) = {}, computerTime = {}",
                            utcNow.getTimeInMillis(), dstOffset, utcNow.getTime());
                    utcNow.add(Calendar.MILLISECOND, dstOffset);
                }
                // Calendar numbers Sunday as 1 through Saturday as 7, so the day offset below
                // starts at 0 for Sunday.
                final int dayOfWeek = utcNow.get(Calendar.DAY_OF_WEEK);
                final int hourOfDay = utcNow.get(Calendar.HOUR_OF_DAY);

                // each group of 3 is a day of the week
                int arrIndex = (dayOfWeek - 1) * 3 + hourOfDay / 8;
                // Each bit marks a 1-hour workhour
                final int mask = 1 << hourOfDay % 8;
                byte eightHourInterval;
                try {
                    // arrIndex always falls within 0 to 20. For Tuesday at 13:00, dayOfWeek is 3,
                    // so the index is (3-1)*3 + 13/8 = 7 and the mask is 1 << (13 % 8) = 32.
                    eightHourInterval = Hex.decodeHex(logonHoursHexStr)[arrIndex];
                } catch (final DecoderException e) {
                    NoTrustAdAdapter.logger
                            .error("Failed to decode logonHoursHexStr, assuming isAcctOutsideLogonHours = false", e);
                    // A string that is not valid hex is logged as an error and treated as inside
                    // logon hours.
                    return isAcctOutsideLogonHours;
                }
                // The binary forms of the mask and byte are built only when trace logging is on.
                if (NoTrustAdAdapter.logger.isTraceEnabled()) {
                    NoTrustAdAdapter.logger.trace(
                            "dayOfWeek = {}, hourOfDay = {}, arrIndex = {}, mask = {}, byte = {}", dayOfWeek,
                            hourOfDay, arrIndex, printByte((byte) mask), printByte(eightHourInterval));
                }

                // The current hour is allowed only if its bit is set.
                final int result = eightHourInterval & mask;
                // With mask 32, a byte of 0x20 or 0xFF gives 32 and the user is within hours,
                // while 0xDF gives 0 and the user is outside.
                isAcctOutsideLogonHours = result != mask;
            }

            NoTrustAdAdapter.logger.debug("isAcctOutsideLogonHours = {}", isAcctOutsideLogonHours);
            return isAcctOutsideLogonHours;
        }

        /**
         * Prints the byte.
         * 
         * @param byteVal
         *            the byte val
         * @return the string
         */
        private String printByte(final byte byteVal) {

            // Add the leading '0''s to always have a 8 bit long printout
            return String.format("%8s", Integer.toBinaryString(Byte.toUnsignedInt(byteVal))).replace(" ", "0");
        }

        @Override
        public String getUserName() {

            // Account name, domain, UPN and the other getters all read the stored AdEntry
            // attribute on each call, so a missing attribute comes back as whatever getAttribute
            // returns.
            return adEntry.getAttribute("sAMAccountName");
        }

        @Override
        public String getUserDomain() {

            return adEntry.getAttribute("nETBIOSName");
        }

        @Override
        public String getUpn() {

            return adEntry.getAttribute("userPrincipalName");
        }

        @Override
        public String getCn() {

            return adEntry.getAttribute("cn");
        }

        @Override
        public String getSn() {

            return adEntry.getAttribute("sn");
        }

        @Override
        public String getGivenName() {

            return adEntry.getAttribute("givenName");
        }

        @Override
        public String getEmail() {

            return adEntry.getAttribute("mail");
        }

        @Override
        public Set<String> getUserSids() throws Exception {

            return groupSids;
        }

        @Override
        public String getUserSid() throws Exception {

            // The SID comes straight from the objectSid attribute as a string, with no conversion
            // here.
            return adEntry.getAttribute("objectSid");
        }

        @Override
        public boolean isDisabled() {

            // Returns the value fixed in the constructor; it is not recomputed.
            return this.isDisabled;
        }

        @Override
        public boolean isLockedOut() {

            // Also fixed at construction, so a lockout that ends later is not reflected by this
            // object.
            return this.isLockedOut;
        }

        @Override
        public boolean isExpired() {

            // Fixed at construction, like the other status flags.
            return this.isExpired;
        }

        @Override
        public boolean isOutsideLogonHours() {

            // Fixed at construction, so it reflects the hour in which this object was built.
            return this.isOutsideLogonHours;
        }

    }
}
