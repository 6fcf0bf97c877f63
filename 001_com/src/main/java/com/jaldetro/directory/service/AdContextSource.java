/*
 * Builds JNDI LDAP contexts for Active Directory in three forms: anonymous, simple bind and GSSAPI
 * bind. Each form fills a Hashtable environment with the context factory, the binary-attribute
 * list, a referral mode, a socket factory name and a connect timeout. getJndiLdapConnection runs
 * the retry loop: for each address the location optimizer returns, it tries each domain account of
 * the requested type and returns the first context that binds. Outcomes feed back into the
 * optimizer: a success resets the account status, a login failure marks the account invalid, and a
 * connectivity failure marks the address unreachable. The shared AdService, fetched once at class
 * load, supplies the access manager, optimizer, socket factory names and timeouts to every method.
 */
package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdAccessManager;
import com.jaldetro.directory.api.AdLocationOptimizer;
import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.exception.InvalidADDomainConfigException;
import com.jaldetro.directory.exception.KrbCodifiedLoginException;
import com.jaldetro.directory.krb5.KerberosContextSource;
import com.jaldetro.directory.model.AccountType;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccount;
import com.jaldetro.directory.pool.KeyedLdapContext;
import com.jaldetro.directory.util.ActiveDirectoryUtil;
import com.jaldetro.directory.util.ExceptionUtils;
import com.unboundid.ldap.sdk.DN;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generic functions for AD contexts.
 *
 */
public class AdContextSource {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Referral mode used only by anonymous contexts; authenticated contexts take their referral
     * mode from the access manager instead.
     */
    private static final String REFERRAL_PROP_FOLLOW = "follow";

    /**
     * Chooses which socket factory name setupSocketFactory writes; LDAPS also sets the security
     * protocol to ssl.
     */
    private enum SocketFactoryType {
        LDAP,
        LDAPS
    }

    /**
     * Attributes whose values are binary (GUIDs, SIDs, descriptors, certificates), so JNDI must
     * return them as byte arrays rather than decoding them as strings.
     */
    private static final String[] BINARY_ATTRIBUTE_ARRAY = {
        "netlogon",
        "unicodePwd",
        "objectGUID",
        "objectSid",
        "tokenGroups",
        "msDS-TrustForestTrustInfo",
        "nTSecurityDescriptor", // Raw security descriptor
        "logonHours",
        "cACertificate",
        "certificateRevocationList",
        "deltaRevocationList"
    };

    /**
     * Joined with spaces because the JNDI binary-attributes property takes one space-separated
     * string, e.g. "netlogon unicodePwd objectGUID ...".
     */
    private static final String BINARY_ATTRIBUTES = StringUtils.join(AdContextSource.BINARY_ATTRIBUTE_ARRAY, " ");

    private final static String JNDI_LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * JNDI LDAP provider property for the TCP connect timeout; the provider reads it as a string
     * of milliseconds, hence the toString calls below.
     */
    private final static String JNDI_LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";

    /**
     * Resolved once when the class loads, so the factory must be usable before any method here is
     * first called.
     */
    private static final AdService adService = AdServiceFactory.getInstance().getAdService();

    /**
     * Gets an anonymous DirContext for the specified URI.
     */
    public static DirContext getAnonymousLdapContext(String uri) throws Exception {
        DirContext dirContext = null;
        // Authentication "none" means no principal or credentials are sent, so only data the
        // server exposes to unauthenticated clients can be read.
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_LDAP_CONTEXT_FACTORY);
        env.put(Context.SECURITY_AUTHENTICATION, "none");
        env.put(Context.PROVIDER_URL, uri);
        env.put("java.naming.ldap.derefAliases", "never");

        env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTES);

        // The URI scheme decides both the socket factory and which timeout the optimizer reports,
        // so the scheme must match the port actually used.
        boolean isLdaps = ActiveDirectoryUtil.isLdaps(uri);

        setupSocketFactory(env, isLdaps ? SocketFactoryType.LDAPS : SocketFactoryType.LDAP);
        // Anonymous contexts use the optimizer's effective timeout for the protocol; authenticated
        // ones use getAuthenticatedConnectionTimeout instead.
        setupAnonymousConnectionTimeout(env, isLdaps);
        // "follow": if the server returns a referral, start a new context
        // using the referral and continue the operation.
        env.put(Context.REFERRAL, REFERRAL_PROP_FOLLOW);

        try {
            dirContext = new InitialDirContext(env);
        } catch (Exception e) {
            // Logged at error level with the URI, then rethrown unchanged so the caller sees the
            // original exception type.
            logger.error("getAnonymousLdapContext, exception caught trying to get anonymous context for uri: {}",
                    uri);
            throw e;
        }

        return dirContext;
    }

    /**
     * Gets a DirContext that will use simple bind authentication for the AD system.
     */
    public static DirContext getSimpleBindLdapContext(AdDomain adDomain, AdAddress adAddress, String principal, char[] credentials) throws NamingException {

        // TLS follows the address's own LDAPS flag, not the domain's protocol setting.
        SocketFactoryType sfType = adAddress.isLdaps() ? SocketFactoryType.LDAPS : SocketFactoryType.LDAP;

        // The cast requires the service's access manager to be the ActiveDirectoryAccessManager
        // implementation; any other class fails with ClassCastException here.
        ActiveDirectoryAccessManager adam = (ActiveDirectoryAccessManager) adService.getAccessManager();

        DirContext dirContext = null;
        Hashtable<String, Object> env = new Hashtable<>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_LDAP_CONTEXT_FACTORY);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.PROVIDER_URL, adAddress.getURI());
        env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTES);
        env.put(Context.SECURITY_PRINCIPAL,principal);
        env.put(Context.SECURITY_CREDENTIALS,credentials);
        // Referral handling for authenticated binds comes from the access manager's configuration
        // rather than the fixed "follow".
        env.put(Context.REFERRAL, adam.getReferralsConnectionProp());

        setupSocketFactory(env, sfType);
        setupAuthenticatedConnectionTimeout(env);

        try {
            dirContext = new InitialDirContext(env);
        } catch (Exception e) {
            // Bind failures are only logged at debug level with the message and then rethrown,
            // leaving reporting to the caller.
            logger.debug("getSimpleBindLdapContext, exception caught trying to get simple bind context for uri: {}, message: {}",
                    adAddress.getURI(), e.getMessage());
            throw e;
        }

        return dirContext;
    }

    /**
     * Gets a DirContext that will use GSSAPI bind authentication for AD.
     */
    public static KeyedLdapContext getGSSAPIBindLdapContext(AdDomain domain, AdAddress uri, String principalName, char[] password) throws Exception {
        // A null base context keeps the provider URL equal to the bare address URI.
        return getGSSAPIBindLdapContext(domain, uri, null /* context */, principalName, password);
    }

    /**
     * Gets a DirContext that will use GSSAPI bind authentication for AD.
     */
    public static KeyedLdapContext getGSSAPIBindLdapContext(AdDomain domain, AdAddress uri, String contextArg, String principalName, char[] password) throws Exception {

        // The domain is stored in the params, but the builder below reads only the address,
        // context, principal and credentials.
        return getGSSAPIBindLdapContext(new AdContextParams()
                .setPrincipal(principalName)
                .setCredentials(password)
                .setAdDomain(domain)
                .setAdAddress(uri)
                .setContext(contextArg));
    }

    /**
     * Gets a DirContext that will use GSSAPI bind authentication for AD.
     *
     * @param contextParams
     * @return
     * @throws Exception
     */
    public static KeyedLdapContext getGSSAPIBindLdapContext(AdContextParams contextParams) throws Exception {
        // Derived from the address's LDAPS flag, so an address must be set before this call or
        // getSocketFactoryType throws NullPointerException.
        SocketFactoryType sfType = contextParams.getSocketFactoryType();

        ActiveDirectoryAccessManager adam = (ActiveDirectoryAccessManager) adService.getAccessManager();

        Hashtable<String, Object> env = new Hashtable<>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_LDAP_CONTEXT_FACTORY);
        env.put(Context.REFERRAL, adam.getReferralsConnectionProp());
        env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTES);
        String url = contextParams.getAdAddress().getURI();
        if (StringUtils.isNotBlank(contextParams.getContext())) {
            DN base = new DN(contextParams.getContext());
            url = url + "/" + base.toMinimallyEncodedString();
        }

        env.put(Context.PROVIDER_URL, url);

        setupSocketFactory(env, sfType);
        setupAuthenticatedConnectionTimeout(env);

        // No InitialDirContext is created here: the prepared environment, principal and
        // credentials are handed to KerberosContextSource, which produces the bound context.
        return KerberosContextSource.getDirContextForUser(
                env,
                contextParams.getPrincipal(),
                contextParams.getCredentials());
    }

    /**
     * Adapter method to call AdContextSource.getJndiLdapConnection(domain, AdConnectionParams).
     *
     * @param domain - AdDomain ActiveDirectory domain configuration
     * @param useDomainContext - boolean whether to use domain context or not.
     * @param isGC - boolean flag whether it is for Global Catalog connection or not.
     * @return KeyedLdapContext object.
     */
    public static KeyedLdapContext getJndiLdapConnection(AdDomain domain, boolean useDomainContext, boolean isGC) throws Exception {
        // The account type keeps its default, SVC, and no preferred URI or principal is set, so
        // any service account on any listed address may be used.
        return getJndiLdapConnection(
                domain,
                new AdConnectionParams()
                        .setUseDomainContext(useDomainContext)
                        .setGC(isGC));
    }

    /**
     * Establishes a KeyedLdapContext.
     * To create KeyedLdapContext, it has to use an account(principal and password)
     *
     * @param domain - AdDomain object
     * @param connectionParams - AdConnectionParams containing the account type and connection options.
     * @return KeyedLdapContext which contains the ldap URL, account and password.
     */
    public static KeyedLdapContext getJndiLdapConnection(AdDomain domain, AdConnectionParams connectionParams) throws Exception {

        // Start of the overall deadline. Elapsed time is checked only after a failed attempt, so a
        // single slow bind can run past the limit before it is noticed.
        long startTimeMillis = System.currentTimeMillis();

        ActiveDirectoryLocationOptimizer optimizer = (ActiveDirectoryLocationOptimizer) adService.getLocationOptimizer();

        AdAccessManager adam = adService.getAccessManager();

        KeyedLdapContext ldapCtx = null;
        Exception lastException = null;

        // The domain context becomes the URL base DN; the empty string means no base, because the
        // GSSAPI builder skips blank contexts.
        String context = connectionParams.isUseDomainContext() ? domain.getContext() : "";

        // Throws before any attempt if a preferred connectionUri matches no active address.
        List<AdAddress> addresses = getAddresses(domain, connectionParams);

        for (AdAddress address : addresses) {

            // Re-read for every address rather than once, so each address sees the list as the
            // optimizer reports it after earlier status updates.
            List<AdDomainAccount> domainAccounts = getDomainAccounts(domain, connectionParams);
            boolean addressUnreachable = false;

            for (Iterator<AdDomainAccount> iter = domainAccounts.iterator(); iter.hasNext();) {
                AdDomainAccount acct = iter.next();
                String principal = adam.buildLDAPBindUsername(domain, acct);

                try {
                    ldapCtx = getGSSAPIBindLdapContext(
                            new AdContextParams()
                                    .setPrincipal(principal)
                                    .setCredentials(acct.getPassword())
                                    .setAdDomain(domain)
                                    .setAdAddress(address)
                                    .setContext(context));

                    // A null context is not counted as a failure: no exception is recorded and the
                    // loop moves on to the next account.
                    if (ldapCtx != null) {
                        // A success resets the account status with no exception and returns at
                        // once; later accounts and addresses are not tried.
                        optimizer.updateDomainAccountStatus(domain,
                                connectionParams.getAccountType(),
                                acct,
                                true, // reset the status
                                null); // no caught exception
                        logger.debug("Successfully connected to the LDAP:{}", address.getURI());
                        return ldapCtx;
                    }
                } catch (Exception e) {
                    logger.warn("Unable to connect to {} using service account {}: {}", address, principal, e.getMessage());
                    logger.debug("Exception details:", e);
                    lastException = e;

                    // Deadline check. For example, with a 30-second limit, a failure seen 31
                    // seconds after the start throws UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS, even
                    // if addresses or accounts remain.
                    if (System.currentTimeMillis() - startTimeMillis > TimeUnit.SECONDS.toMillis(optimizer.getConnectionDeadlineTimeoutSecs())) {
                        String errMsg = String.format("Failed to get connection to domain %s within %s seconds",
                                domain.getNetbiosName(), optimizer.getConnectionDeadlineTimeoutSecs());
                        logger.warn(errMsg);
                        throw new InvalidADDomainConfigException(
                                InvalidADDomainConfigException.ErrorCode.UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS, errMsg);
                    }

                    // A connectivity cause points at the address rather than the account, so the
                    // remaining accounts are skipped for it and the address is flagged for marking
                    // below.
                    Exception cause = ExceptionUtils.findConnectivityException(e);
                    if (cause != null) {
                        addressUnreachable = true;
                        break;
                    }

                    // Only a login failure marks the account invalid for this account type. Other
                    // errors leave its status unchanged, and the next account is tried.
                    KrbCodifiedLoginException ce = ExceptionUtils.findLoginException(e);
                    if (ce != null) {
                        optimizer.updateDomainAccountStatus(domain,
                                connectionParams.getAccountType(),
                                acct,
                                false, // mark invalid
                                e);
                    }
                }
            }

            // Mark the address as invalid when it could not be reached.
            if (addressUnreachable) {
                // Runs once per address, after the account loop, and marks the address inactive in
                // whichever list (GC or not) the request used.
                optimizer.updateAddressStatus(domain,
                        address,
                        false,
                        connectionParams.isGC());
            }
        }

        // Reached when every attempt failed or the address list was empty; in the empty case
        // lastException is still null when it is passed to fromException.
        logger.warn("Unable to establish an LDAP connection to domain {}", domain.getNetbiosName());

        throw InvalidADDomainConfigException.fromException(lastException);
    }

    /**
     * Returns the provider URL from the environment of the given context.
     */
    public static String getConnectionUri(LdapContext ldapCtx) throws Exception {
        // Returns the URL stored in the environment, which includes the base DN path when a
        // context was given.
        return (String) ldapCtx.getEnvironment().get(Context.PROVIDER_URL);
    }

    public static String getConnectionAccountPrincipal(LdapContext ldapCtx) throws Exception {
        // The GSSAPI environment built in this class sets no SECURITY_PRINCIPAL entry itself; only
        // the simple bind method puts one there directly.
        return (String) ldapCtx.getEnvironment().get(Context.SECURITY_PRINCIPAL);
    }

    private static List<AdAddress> getAddresses(AdDomain domain, AdConnectionParams connectionParams) throws Exception {

        final AdLocationOptimizer optimizer = adService.getLocationOptimizer();

        // JOIN accounts are limited to writable addresses; all other account types use the GC or
        // non-GC list, depending on the params.
        List<AdAddress> addresses = AccountType.JOIN.equals(connectionParams.getAccountType()) ?
                optimizer.getWritableAddresses(domain) : // Join
                optimizer.getAddresses(domain, connectionParams.isGC()); // other account types

        if (StringUtils.isNotBlank(connectionParams.getConnectionUri())) {
            List<AdAddress> preferredAddress = addresses.stream()
                    .filter(address -> address.isActive() && StringUtils.startsWithIgnoreCase(connectionParams.getConnectionUri(), address.getURI()))
                    .collect(Collectors.toList());

            if (preferredAddress.isEmpty()) {
                String errMsg = String.format("Failed to get connection to connectionUri=%s",
                        connectionParams.getConnectionUri());
                logger.debug(errMsg);
                throw new InvalidADDomainConfigException(
                        InvalidADDomainConfigException.ErrorCode.UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS, errMsg);
            }

            return preferredAddress;
        }

        return addresses;
    }

    private static List<AdDomainAccount> getDomainAccounts(AdDomain domain, AdConnectionParams connectionParams) throws Exception {

        ActiveDirectoryLocationOptimizer optimizer = (ActiveDirectoryLocationOptimizer) adService.getLocationOptimizer();

        // Honor the account type.
        List<AdDomainAccount> accounts = optimizer.getDomainAccounts(domain, connectionParams.getAccountType(), false);

        // With no principal, every account of the requested type is returned in the optimizer's
        // order. With a principal, only the first account whose status is "active" and whose
        // Kerberos username equals the principal (ignoring case) is returned, as a one-element
        // list.
        String accountPrincipal = connectionParams.getAccountPrincipal();

        if (StringUtils.isBlank(accountPrincipal)) {
            return accounts;
        }

        for (AdDomainAccount account : accounts) {
            if ("active".equals(account.getStatus()) &&
                    StringUtils.equalsIgnoreCase(accountPrincipal, ActiveDirectoryUtil.buildKerberosUsername(domain, account.getLoginName()))) {
                return Collections.singletonList(account);
            }
        }

        // Thrown both when the principal matches no account and when the matching account is not
        // active.
        String errMsg = String.format("Account is not active: %s", accountPrincipal);
        logger.debug(errMsg);
        throw new InvalidADDomainConfigException(InvalidADDomainConfigException.ErrorCode.INVALID_SERVICE_ACCOUNT, errMsg);
    }

    private static void setupSocketFactory(Hashtable<String, Object> env, SocketFactoryType type) {

        String sfName;
        // Plain LDAP leaves SECURITY_PROTOCOL unset; LDAPS sets it to ssl and uses the SSL socket
        // factory name.
        if (type == SocketFactoryType.LDAP) {
            sfName = adService.getSocketFactoryName();
        } else {
            sfName = adService.getSslSocketFactoryName();
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        // JNDI instantiates the class with this name to create the connection's sockets.
        env.put("java.naming.ldap.factory.socket", sfName);
    }

    private static void setupAnonymousConnectionTimeout(Hashtable<String, Object> env, boolean isLdaps) {
        Integer connectionTimeout = adService.getLocationOptimizer().getEffectiveConnectionTimeout(isLdaps);
        env.put(JNDI_LDAP_CONNECT_TIMEOUT, connectionTimeout.toString());
    }

    private static void setupAuthenticatedConnectionTimeout(Hashtable<String, Object> env) {
        Integer connectionTimeout = adService.getLocationOptimizer().getAuthenticatedConnectionTimeout();
        env.put(JNDI_LDAP_CONNECT_TIMEOUT, connectionTimeout.toString());
    }

    /**
     * Chainable options for getJndiLdapConnection. The defaults are: domain context on, non-GC
     * addresses, SVC accounts, no preferred URI and no required principal.
     */
    public static class AdConnectionParams {

        private boolean useDomainContext = true;
        private boolean isGC = false;
        private String connectionUri;
        AccountType accountType = AccountType.SVC;
        private String accountPrincipal;

        public AdConnectionParams() {

        }

        public boolean isUseDomainContext() {
            return useDomainContext;
        }

        public AdConnectionParams setUseDomainContext(boolean useDomainContext) {
            this.useDomainContext = useDomainContext;
            return this;
        }

        public boolean isGC() {
            return isGC;
        }

        public AdConnectionParams setGC(boolean GC) {
            isGC = GC;
            return this;
        }

        public String getConnectionUri() {
            return connectionUri;
        }

        public AdConnectionParams setConnectionUri(String connectionUri) {
            this.connectionUri = connectionUri;
            return this;
        }

        public AccountType getAccountType() {
            return accountType;
        }

        public AdConnectionParams setAccountType(AccountType account) {
            this.accountType = account;
            return this;
        }

        public String getAccountPrincipal() {
            return accountPrincipal;
        }

        public AdConnectionParams setAccountPrincipal(String accountPrincipal) {
            this.accountPrincipal = accountPrincipal;
            return this;
        }
    }


    /**
     * Chainable inputs for one GSSAPI bind; each setter returns this. The credentials array is
     * kept by reference.
     */
    public static class AdContextParams {

        AdDomain adDomain;
        AdAddress adAddress;
        String context;
        String principal;
        char[] credentials;

        public AdContextParams() {

        }

        public AdDomain getAdDomain() {
            return adDomain;
        }

        public AdContextParams setAdDomain(AdDomain adDomain) {
            this.adDomain = adDomain;
            return this;
        }

        public AdAddress getAdAddress() {
            return adAddress;
        }

        public AdContextParams setAdAddress(AdAddress adAddress) {
            this.adAddress = adAddress;
            return this;
        }

        public String getContext() {
            return context;
        }

        public AdContextParams setContext(String context) {
            this.context = context;
            return this;
        }

        public String getPrincipal() {
            return principal;
        }

        public AdContextParams setPrincipal(String principal) {
            this.principal = principal;
            return this;
        }

        public char[] getCredentials() {
            return credentials;
        }

        public AdContextParams setCredentials(char[] credentials) {
            this.credentials = credentials;
            return this;
        }

        public SocketFactoryType getSocketFactoryType() {
            // Dereferences adAddress, so an address must be set before the socket type is asked
            // for.
            if (!this.adAddress.isLdaps()) {
                return SocketFactoryType.LDAP;
            } else {
                return SocketFactoryType.LDAPS;
            }
        }
    }
}
