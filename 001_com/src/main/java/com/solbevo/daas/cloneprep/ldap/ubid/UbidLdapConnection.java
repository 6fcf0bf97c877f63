/*
 * Wraps one bound UnboundID LDAPConnection to a single directory server and offers add, modify,
 * move, subtree delete and search on it. Instances come only from connect, which opens the socket
 * (plain, SSL or StartTLS) and binds. On failure it closes the socket before throwing. Each
 * operation rethrows the SDK's LDAPException through UbidExceptionUtil.toLdapException with a
 * message naming the entry, so callers see only LdapException. Callers own the connection and
 * release it with close, for example in try-with-resources.
 */
package com.solbevo.daas.cloneprep.ldap.ubid;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.ldap.LdapException;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SubtreeDeleteRequestControl;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * An authenticated connection to one directory server, made with the UnboundID LDAP SDK. LDAP
 * failures are reported as LdapException (see UbidExceptionUtil).
 */
public class UbidLdapConnection implements AutoCloseable {
    private static final CPLogger logger = new CPLogger(UbidLdapConnection.class);

    /** How the connection is protected. */
    public enum Encryption {
        NONE,
        START_TLS,
        SSL
    }

    /** Milliseconds to wait for a server to accept the connection or answer. */
    public static final int TIMEOUT_MS = 30_000;

    /**
     * Already bound when the wrapper is created, so every operation runs as the bind identity.
     */
    private final LDAPConnection connection;
    private final String host;

    private UbidLdapConnection(LDAPConnection connection, String host) {
        this.connection = connection;
        this.host = host;
    }

    /**
     * Connects to the server and binds with the given name (a DN or a user principal name).
     */
    public static UbidLdapConnection connect(String host, int port, Encryption encryption, String bindName,
            String password) throws LdapException {
        LDAPConnectionOptions options = new LDAPConnectionOptions();
        // Both timeouts are 30000 ms, so a server that accepts but never answers fails the call
        // instead of hanging it.
        options.setConnectTimeoutMillis(TIMEOUT_MS);
        options.setResponseTimeoutMillis(TIMEOUT_MS);
        LDAPConnection connection = null;
        try {
            if (encryption == Encryption.SSL) {
                // With SSL the socket is encrypted from the first byte; START_TLS instead upgrades
                // a plain connection below.
                connection = new LDAPConnection(new SSLUtil().createSSLSocketFactory(), options, host, port);
            } else {
                connection = new LDAPConnection(options, host, port);
                if (encryption == Encryption.START_TLS) {
                    ExtendedResult startTlsResult = connection.processExtendedOperation(
                            new StartTLSExtendedRequest(new SSLUtil().createSSLContext()));
                    // A StartTLS result other than success is turned into an LDAPException. It
                    // then takes the same close-and-convert path as a connect or bind failure.
                    if (startTlsResult.getResultCode() != ResultCode.SUCCESS) {
                        throw new LDAPException(startTlsResult);
                    }
                }
            }
            // The bind comes after StartTLS, so when TLS is requested the password is sent only
            // over the encrypted channel.
            connection.bind(bindName, password);
            logger.debug("Bound to {}:{} as {}", host, port, bindName);
            return new UbidLdapConnection(connection, host);
        } catch (LDAPException e) {
            // The connection may already be open when StartTLS or bind fails, so it must be closed
            // here. It is null if the constructor itself threw.
            closeQuietly(connection);
            throw UbidExceptionUtil.toLdapException("Failed to connect to " + host + ":" + port, e);
        } catch (GeneralSecurityException e) {
            closeQuietly(connection);
            // A failure building the TLS socket factory or context is reported as a connection
            // fault, not a general AD fault.
            throw new LdapException.LdapConnectionException("Failed to set up TLS to " + host + ":" + port, e);
        }
    }

    private static void closeQuietly(LDAPConnection connection) {
        if (connection != null) {
            connection.close();
        }
    }

    public String getHost() {
        return host;
    }

    public void add(String dn, Attribute... attributes) throws LdapException {
        try {
            connection.add(dn, attributes);
        } catch (LDAPException e) {
            throw UbidExceptionUtil.toLdapException("Failed to add " + dn, e);
        }
    }

    public void modify(String dn, Modification... modifications) throws LdapException {
        try {
            connection.modify(dn, modifications);
        } catch (LDAPException e) {
            throw UbidExceptionUtil.toLdapException("Failed to modify " + dn, e);
        }
    }

    /** Moves the entry under newSuperiorDn, keeping its RDN. */
    public void move(String dn, String rdn, String newSuperiorDn) throws LdapException {
        try {
            // The true flag removes the old RDN value. When rdn equals the current RDN, the entry
            // only changes parent.
            connection.modifyDN(dn, rdn, true, newSuperiorDn);
        } catch (LDAPException e) {
            throw UbidExceptionUtil.toLdapException("Failed to move " + dn + " to " + newSuperiorDn, e);
        }
    }

    /** Deletes the entry with everything below it. */
    public void deleteSubtree(String dn) throws LdapException {
        DeleteRequest request = new DeleteRequest(dn);
        // The subtree delete control asks the server to remove the entry's children along with it.
        request.addControl(new SubtreeDeleteRequestControl());
        try {
            connection.delete(request);
        } catch (LDAPException e) {
            throw UbidExceptionUtil.toLdapException("Failed to delete " + dn, e);
        }
    }

    public List<SearchResultEntry> search(String baseDn, SearchScope scope, Filter filter, String... attributes)
            throws LdapException {
        try {
            SearchResult result = connection.search(baseDn, scope, filter, attributes);
            // All entries come back in one list; no paging control is sent.
            return result.getSearchEntries();
        } catch (LDAPException e) {
            throw UbidExceptionUtil.toLdapException("Failed to search " + baseDn + " for " + filter, e);
        }
    }

    @Override
    public void close() {
        connection.close();
    }
}
