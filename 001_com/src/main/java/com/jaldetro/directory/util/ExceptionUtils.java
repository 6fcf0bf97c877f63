package com.jaldetro.directory.util;

import com.jaldetro.directory.exception.KrbCodifiedLoginException;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.naming.CommunicationException;
import javax.naming.ServiceUnavailableException;
import javax.security.auth.login.LoginException;

/**
 * Looks through cause chains for the failures the directory code treats differently: servers
 * that cannot be reached, and rejected logins.
 */
public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The first throwable in the chain that is an instance of the class, or null.
     */
    public static Throwable findCause(Throwable t, Class<? extends Throwable> clazz) {
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (clazz.isInstance(c)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The first failure in the chain that means the server could not be reached (refused,
     * unreachable, timed out, unknown host, connection lost), or null.
     */
    public static Exception findConnectivityException(Exception e) {
        for (Throwable c = e; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c instanceof CommunicationException || c instanceof ServiceUnavailableException
                    || c instanceof ConnectException || c instanceof NoRouteToHostException
                    || c instanceof SocketTimeoutException || c instanceof UnknownHostException) {
                return (Exception) c;
            }
            if (c instanceof LDAPException) {
                ResultCode rc = ((LDAPException) c).getResultCode();
                if (rc == ResultCode.SERVER_DOWN || rc == ResultCode.CONNECT_ERROR || rc == ResultCode.TIMEOUT
                        || rc == ResultCode.UNAVAILABLE) {
                    return (Exception) c;
                }
            }
        }
        return null;
    }

    /**
     * The login failure in the chain with its Kerberos code, or null. A rejected LDAP bind
     * (javax.naming.AuthenticationException) counts as a login failure with code 0.
     */
    public static KrbCodifiedLoginException findLoginException(Exception e) {
        Throwable c = findCause(e, LoginException.class);
        if (c instanceof KrbCodifiedLoginException) {
            return (KrbCodifiedLoginException) c;
        }
        if (c != null) {
            return new KrbCodifiedLoginException((LoginException) c);
        }
        Throwable ae = findCause(e, javax.naming.AuthenticationException.class);
        if (ae != null) {
            return new KrbCodifiedLoginException(ae.getMessage(), 0);
        }
        return null;
    }
}
