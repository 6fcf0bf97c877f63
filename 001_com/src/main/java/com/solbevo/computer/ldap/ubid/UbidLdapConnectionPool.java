/*
 * Keeps released LDAP connections in one deque per domain, keyed by the lower-cased domain suffix,
 * so getConnection can hand back one that is still open before it opens a new one. A new
 * connection comes either from a simple bind loop over writable addresses and join accounts, or
 * from UbidContextSource when GSSAPI is enabled; both wrap it in a UbidLdapConnection that points
 * back to this pool. release pushes a connection onto the front of its domain's deque, and
 * clearOldest closes entries idle longer than the limit. The map is shared by all threads, and
 * every read or change of a deque's entries happens while holding that deque's lock.
 */
package com.solbevo.computer.ldap.ubid;

import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.exception.InvalidADDomainConfigException;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccount;
import com.jaldetro.directory.model.AdDomainAccountStatus;
import com.jaldetro.directory.service.ActiveDirectoryLocationOptimizer;
import com.jaldetro.directory.service.AdServiceFactory;
import com.jaldetro.directory.service.UbidContextSource;
import com.jaldetro.directory.util.ActiveDirectoryUtil;
import com.jaldetro.directory.util.AdSslSocketFactory;
import com.jaldetro.directory.util.ExceptionUtils;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Idle join-account connections per domain. New connections bind with GSSAPI through
 * UbidContextSource, or with a simple bind of the account's principal when GSSAPI is disabled.
 */
public class UbidLdapConnectionPool {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Five minutes in milliseconds; clearOldest closes an entry only when its idle age is strictly
     * greater, e.g. one released at t and checked at t plus 300001 ms.
     */
    static final long MAX_IDLE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final UbidLdapConnectionPool instance = new UbidLdapConnectionPool();

    /**
     * ArrayDeque is not thread-safe, so every access to a deque's entries is done inside
     * synchronized on that deque.
     */
    private final Map<String, Deque<Idle>> idle = new ConcurrentHashMap<>();

    private static class Idle {
        final UbidLdapConnection connection;
        /**
         * Stamped when the Idle is built, which happens in release, so it measures time since the
         * connection was handed back.
         */
        final long since = System.currentTimeMillis();

        Idle(UbidLdapConnection connection) {
            this.connection = connection;
        }
    }

    public static UbidLdapConnectionPool getInstance() {
        return instance;
    }

    private static String key(AdDomain domain) {
        // Lower-casing makes suffixes that differ only in case share one deque.
        return domain.getSuffix().toLowerCase();
    }

    /**
     * An idle connection that is still open, else a new one.
     */
    UbidLdapConnection getConnection(AdDomain domain) throws Exception {
        // A missing deque means nothing has been released for this domain yet, so the code goes
        // straight to opening a new connection.
        Deque<Idle> deque = idle.get(key(domain));
        if (deque != null) {
            synchronized (deque) {
                Idle entry;
                // Polling from the front yields the most recently released connection first,
                // because release adds at the front; an entry that is no longer connected is
                // removed from the deque and skipped.
                while ((entry = deque.pollFirst()) != null) {
                    if (entry.connection.getLdapConnection().isConnected()) {
                        return entry.connection;
                    }
                }
            }
        }
        AdService adService = AdServiceFactory.getInstance().getAdService();
        // With GSSAPI disabled the account's principal and password are sent in a simple bind
        // instead.
        if (adService.isGSSAPIDisabled()) {
            return simpleBind(domain, adService);
        }
        // The result carries both the bound connection and the join account it used, which the
        // wrapper keeps.
        UbidContextSource.LDAPConnectionResult result = UbidContextSource.getDomainJoinUbidLdapConnection(domain);
        return new UbidLdapConnection(result.getLdapConnection(), domain, result.getDomainAccount(), this);
    }

    /**
     * Tries each join account on each writable address, like the GSSAPI path, recording
     * rejected accounts.
     */
    private UbidLdapConnection simpleBind(AdDomain domain, AdService adService) throws Exception {
        ActiveDirectoryLocationOptimizer optimizer = (ActiveDirectoryLocationOptimizer) adService.getLocationOptimizer();
        boolean isLdaps = ActiveDirectoryUtil.isLdaps(domain.getProtocol());
        Exception lastException = null;
        // Outer loop over writable addresses; the list of join accounts is fetched again for each
        // address.
        for (AdAddress address : optimizer.getWritableAddresses(domain)) {
            List<AdDomainAccount> accounts = optimizer.getDomainJoinAccounts(domain, true);
            for (AdDomainAccount acct : accounts) {
                String principal = adService.getAccessManager().buildLDAPBindUsername(domain, acct);
                LDAPConnectionOptions options = new LDAPConnectionOptions();
                options.setResponseTimeoutMillis(adService.getSocketTimeout());
                options.setConnectTimeoutMillis(optimizer.getEffectiveConnectionTimeout(isLdaps));
                LDAPConnection conn = null;
                try {
                    // The DNS host name is used when present, else the IP address; the socket
                    // factory is null for plain LDAP. A port that is not a number makes parseInt
                    // throw, which the catch below treats like any other failure.
                    conn = new LDAPConnection(isLdaps ? AdSslSocketFactory.getInstance() : null, options,
                            address.getDnsHostName() != null ? address.getDnsHostName() : address.getIPAddress(),
                            Integer.parseInt(address.getPort()));
                    conn.bind(principal, new String(acct.getPassword()));
                    return new UbidLdapConnection(conn, domain, new AdDomainAccountStatus(acct), this);
                } catch (Exception e) {
                    logger.warn("Unable to bind to {} as {}: {}", address.getURI(), principal, e.getMessage());
                    lastException = e;
                    // conn stays null when the constructor itself failed to connect, so there is
                    // nothing to close.
                    if (conn != null) {
                        conn.close();
                    }
                    // A connectivity failure ends the account loop for this address and moves on
                    // to the next address without marking the account.
                    if (ExceptionUtils.findConnectivityException(e) != null) {
                        break;
                    }
                    // Only failures that are not connectivity failures, such as a rejected bind,
                    // are recorded against the account.
                    optimizer.updateDomainJoinAccountStatus(domain, acct, false, e);
                }
            }
        }
        // Reached only when every account on every address failed; if there were no addresses or
        // no accounts, lastException is still null here.
        throw InvalidADDomainConfigException.fromException(lastException);
    }

    void release(UbidLdapConnection connection) {
        // computeIfAbsent creates the deque atomically, so two threads releasing to a new domain
        // at once share one deque.
        Deque<Idle> deque = idle.computeIfAbsent(key(connection.getDomain()), k -> new ArrayDeque<>());
        synchronized (deque) {
            deque.addFirst(new Idle(connection));
        }
    }

    /**
     * Closes connections idle for longer than the limit.
     */
    public void clearOldest() {
        long now = System.currentTimeMillis();
        for (Deque<Idle> deque : idle.values()) {
            synchronized (deque) {
                // The whole deque is scanned under its lock; each expired entry is removed through
                // the iterator before its connection is closed.
                for (Iterator<Idle> it = deque.iterator(); it.hasNext();) {
                    Idle entry = it.next();
                    if (now - entry.since > MAX_IDLE_MILLIS) {
                        it.remove();
                        entry.connection.getLdapConnection().close();
                    }
                }
            }
        }
    }

    public void logStats() {
        // Logs one line per domain key, including keys whose deque is now empty.
        idle.forEach((k, d) -> logger.info("UbidLdapConnectionPool {}: {} idle", k, d.size()));
    }
}
