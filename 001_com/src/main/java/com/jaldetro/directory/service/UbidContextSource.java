/*
 * Opens UnboundID LDAPConnection objects to a domain controller with a GSSAPI bind, either
 * asynchronously with service accounts or synchronously for domain join with join accounts on
 * writable addresses. getUbidLdapConnection walks the optimizer's addresses and, for each address,
 * the matching accounts. It returns the first bound connection paired with an
 * AdDomainAccountStatus for the account that worked. A failed connection is closed; a connectivity
 * failure moves on to the next address, a login failure marks the account invalid, and an overall
 * deadline from the optimizer ends the search.
 */
package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.exception.InvalidADDomainConfigException;
import com.jaldetro.directory.exception.KrbCodifiedLoginException;
import com.jaldetro.directory.krb5.JaasConfig;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccount;
import com.jaldetro.directory.model.AdDomainAccountStatus;
import com.jaldetro.directory.util.ActiveDirectoryUtil;
import com.jaldetro.directory.util.AdSslSocketFactory;
import com.jaldetro.directory.util.ExceptionUtils;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.GSSAPIBindRequest;
import com.unboundid.ldap.sdk.GSSAPIBindRequestProperties;
import com.unboundid.ldap.sdk.GSSAPIChannelBindingType;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.SASLQualityOfProtection;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generic functions AD UBID Contexts.
 *
 */
public class UbidContextSource {

    private static final Logger logger = LogManager.getLogger();

    private static final AdService adService = AdServiceFactory.getInstance().getAdService();

    public static LDAPConnection getAsyncUbidLdapConnection(AdDomain domain) throws Exception {
        // The async variant drops the account status and returns only the connection.
        return getUbidLdapConnection(domain, true /* isAsync */, false /* useDomainJoinAccounts */).getLdapConnection();
    }

    public static LDAPConnectionResult getDomainJoinUbidLdapConnection(AdDomain domain) throws Exception {
        return getUbidLdapConnection(domain, false /* isAsync */, true /* useDomainJoinAccounts */);
    }

    private static LDAPConnectionResult getUbidLdapConnection(AdDomain domain, boolean isAsync, boolean useDomainJoinAccounts) throws Exception {

        long startTimeMillis = System.currentTimeMillis();

        LDAPConnection ldapConn = null;
        Exception lastException = null;

        ActiveDirectoryAccessManager adam = ActiveDirectoryAccessManager.getInstance();

        ActiveDirectoryLocationOptimizer optimizer = ActiveDirectoryLocationOptimizer.getInstance();

        // Domain join is limited to writable addresses; otherwise the single-argument getAddresses
        // supplies the list.
        List<AdAddress> addresses = useDomainJoinAccounts ? optimizer.getWritableAddresses(domain) : optimizer.getAddresses(domain);

        // TLS is decided once from the domain's protocol and applies to every address tried.
        boolean isLdaps = ActiveDirectoryUtil.isLdaps(domain.getProtocol());

        for (AdAddress address : addresses) {

            // The account list is re-read for each address, so status changes made during earlier
            // failures are reflected.
            List<AdDomainAccount> accounts = useDomainJoinAccounts ?
                    optimizer.getDomainJoinAccounts(domain, true) :
                    optimizer.getServiceAccounts(domain, true);

            for (Iterator<AdDomainAccount> iter = accounts.iterator(); iter.hasNext();) {
                AdDomainAccount acct = iter.next();

                String principal = adam.buildLDAPBindUsername(domain, acct);

                try {
                    GSSAPIBindRequestProperties gssapiProperties =
                            new GSSAPIBindRequestProperties(principal, new String(acct.getPassword()));

                    // With the ticket cache off, each bind authenticates with the supplied
                    // principal and password rather than with cached Kerberos tickets.
                    gssapiProperties.setUseTicketCache(false);
                    gssapiProperties.setEnableGSSAPIDebugging(false);
                    gssapiProperties.setConfigFilePath(JaasConfig.getJaasConfigFile());

                    // Over LDAPS the GSSAPI exchange is bound to the server's TLS endpoint, and
                    // only authentication QoP is allowed, since TLS already protects the data.
                    // Over plain LDAP, AUTH_CONF requires SASL integrity and confidentiality
                    // instead.
                    if (isLdaps) {
                        // Bind the GSSAPI exchange to the TLS channel
                        gssapiProperties.setChannelBindingType(GSSAPIChannelBindingType.TLS_SERVER_END_POINT);
                        gssapiProperties.setAllowedQoP(SASLQualityOfProtection.AUTH);

                    } else {
                        gssapiProperties.setAllowedQoP(SASLQualityOfProtection.AUTH_CONF);
                    }

                    GSSAPIBindRequest bindRequest = new GSSAPIBindRequest(gssapiProperties, new Control[0]);

                    LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
                    // Async connections run in non-synchronous mode and use the service's separate
                    // async response timeout.
                    connectionOptions.setUseSynchronousMode(!isAsync);
                    connectionOptions.setResponseTimeoutMillis(isAsync ?
                            adService.getAsyncSocketTimeout() : adService.getSocketTimeout());
                    connectionOptions.setConnectTimeoutMillis(optimizer.getEffectiveConnectionTimeout(isLdaps));

                    // A null factory makes UnboundID open plain sockets; only LDAPS supplies the
                    // SSL factory.
                    SocketFactory socketFactory = null;
                    if (isLdaps) {
                        socketFactory = AdSslSocketFactory.getInstance();
                    }

                    // The constructor connects at once. A port string that is not a number throws
                    // NumberFormatException, which the catch below handles like any other failed
                    // attempt.
                    LDAPConnection conn = new LDAPConnection(
                            socketFactory,
                            connectionOptions,
                            address.getDnsHostName(),
                            Integer.parseInt(address.getPort()));

                    ldapConn = conn;
                    ldapConn.bind(bindRequest);

                    // We do not mark active
                    return new LDAPConnectionResult(ldapConn, new AdDomainAccountStatus(acct));
                } catch (Exception e) {
                    logger.warn("Unable to connect to {} using service account {}: {}", address.getURI(), principal, e);
                    logger.debug("Exception details:", e);
                    lastException = e;

                    // Closed without sending an unbind request, and the reference is cleared so
                    // the next attempt starts without a leftover connection.
                    if (ldapConn != null) {
                        ldapConn.closeWithoutUnbind();
                        ldapConn = null;
                    }

                    // Check if we have exceeded the deadline
                    if (System.currentTimeMillis() - startTimeMillis > TimeUnit.SECONDS.toMillis(optimizer.getConnectionDeadlineTimeoutSecs())) {
                        String errMsg = String.format("Failed to get connection to domain %s within %s seconds",
                                domain.getNetbiosName(), optimizer.getConnectionDeadlineTimeoutSecs());
                        logger.warn(errMsg);
                        throw new InvalidADDomainConfigException(
                                InvalidADDomainConfigException.ErrorCode.UNABLE_TO_REACH_ANY_DOMAIN_CONTROLLERS, errMsg);
                    }

                    Exception cause = ExceptionUtils.findConnectivityException(e);
                    if (cause != null) {
                        // Move on to the next address without updating its status
                        break;
                    }

                    // A login failure marks the account invalid in whichever list it came from,
                    // join or service.
                    KrbCodifiedLoginException ce = ExceptionUtils.findLoginException(e);
                    if (ce != null) {
                        if (useDomainJoinAccounts) {
                            optimizer.updateDomainJoinAccountStatus(domain, acct, false, e);
                        } else {
                            optimizer.updateServiceAccountStatus(domain, acct, false, e);
                        }
                    }
                }
            }
        }

        // Reached when every attempt failed or no address was returned; in the latter case
        // lastException is still null.
        logger.warn("Unable to establish an LDAP connection to domain {}", domain.getNetbiosName());

        throw InvalidADDomainConfigException.fromException(lastException);
    }

    /**
     * Pairs the bound connection with a status wrapper for the account that bound, so domain-join
     * callers can tell which account succeeded.
     */
    public static class LDAPConnectionResult {
        private LDAPConnection ldapConnection;
        private AdDomainAccountStatus domainAccount;

        public LDAPConnectionResult(LDAPConnection ldapConnection, AdDomainAccountStatus domainAccount) {
            this.ldapConnection = ldapConnection;
            this.domainAccount = domainAccount;
        }

        public LDAPConnection getLdapConnection() {
            return ldapConnection;
        }

        public AdDomainAccountStatus getDomainAccount() {
            return domainAccount;
        }
    }
}
