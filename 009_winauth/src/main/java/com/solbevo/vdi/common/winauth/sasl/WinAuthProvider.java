/*
 * Adds a SASL mechanism whose exchange runs through a WinAuth user context. The provider maps the
 * mechanism name to Factory. Factory picks the user context and SPN from the SASL properties and
 * builds a Client. The Client starts its WinAuth SASL context on the first evaluateChallenge call
 * and passes each later server token to it. wrap and unwrap then delegate to that context, and
 * dispose releases it.
 */
package com.solbevo.vdi.common.winauth.sasl;

import com.solbevo.vdi.common.winauth.SASLAuthContext;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.common.winauth.UserContextFactory;
import com.solbevo.vdi.common.winauth.WinAuthException;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;
import java.security.Provider;
import java.util.Map;

/**
 * Security provider of the SASL mechanism {@value #MECHANISM}: the exchange is run by the WinAuth
 * service as a Windows user (the property {@value #USER_PROPERTY} of the SASL properties, else
 * this process's account) for the service principal {@value #SPN_PROPERTY} (else
 * "protocol/server").
 */
public class WinAuthProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String MECHANISM = "GSS-SPNEGO";
    public static final String USER_PROPERTY = "com.solbevo.vdi.common.winauth.sasl.user";
    public static final String SPN_PROPERTY = "com.solbevo.vdi.common.winauth.sasl.spn";

    public WinAuthProvider() {
        super("WinAuth", "1.0", "SASL through the WinAuth service");
        // The "SaslClientFactory.<mechanism>" entry is the key javax.security.sasl.Sasl searches
        // for among the installed security providers to find this factory.
        put("SaslClientFactory." + MECHANISM, Factory.class.getName());
    }

    /**
     * Makes the SASL clients of the mechanism.
     */
    public static class Factory implements SaslClientFactory {
        @Override
        public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol,
                                           String serverName, Map<String, ?> props, CallbackHandler cbh)
                throws SaslException {
            // Takes the first requested name that matches, ignoring case; the other names are
            // ignored.
            for (String m : mechanisms) {
                if (MECHANISM.equalsIgnoreCase(m)) {
                    Object user = props == null ? null : props.get(USER_PROPERTY);
                    Object spn = props == null ? null : props.get(SPN_PROPERTY);
                    // A user property that is not a UserContext is treated like a missing one.
                    // Without an SPN property, protocol "ldap" and server "dc1.example" give
                    // "ldap/dc1.example".
                    return new Client(user instanceof UserContext ? (UserContext) user : null,
                            spn != null ? spn.toString() : protocol + "/" + serverName);
                }
            }
            // Returning null tells the SASL framework this factory supports none of the requested
            // mechanisms.
            return null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[] {MECHANISM};
        }
    }

    static final class Client implements SaslClient {
        private final String spn;
        private UserContext user;
        private SASLAuthContext sasl;

        Client(UserContext user, String spn) {
            this.user = user;
            this.spn = spn;
        }

        @Override
        public String getMechanismName() {
            return MECHANISM;
        }

        @Override
        public boolean hasInitialResponse() {
            // Because this is true, the framework calls evaluateChallenge with an empty challenge
            // first to get the opening token.
            return true;
        }

        @Override
        public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
            try {
                // The first call creates the context. A missing user is resolved only now, so the
                // current context at exchange time is used, not the one at creation time.
                if (sasl == null) {
                    if (user == null) {
                        user = UserContextFactory.currentContext();
                    }
                    sasl = user.initiateSASLAuthentication(spn);
                    // A non-empty challenge on the first call is not answered with the initial
                    // token but is consumed like any later one.
                    if (challenge == null || challenge.length == 0) {
                        return sasl.getInitialToken();
                    }
                }
                // Later calls pass the whole server token to the context and return its reply,
                // which the framework sends back.
                return sasl.consumeToken(challenge, 0, challenge.length);
            } catch (WinAuthException | IllegalStateException e) {
                // IllegalStateException: no current user context (no WinAuth service)
                throw new SaslException("WinAuth SASL exchange with " + spn + " failed", e);
            }
        }

        @Override
        public boolean isComplete() {
            // False before the first evaluateChallenge call and again after dispose.
            return sasl != null && sasl.isComplete();
        }

        @Override
        public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
            try {
                // Uses the context created in evaluateChallenge; a WinAuthException becomes a
                // SaslException, the only exception the SASL interface allows.
                return sasl.unwrap(incoming, offset, len);
            } catch (WinAuthException e) {
                throw new SaslException("unwrap failed", e);
            }
        }

        @Override
        public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
            try {
                return sasl.wrap(outgoing, offset, len);
            } catch (WinAuthException e) {
                throw new SaslException("wrap failed", e);
            }
        }

        @Override
        public Object getNegotiatedProperty(String propName) {
            // No negotiated property is reported, so a query for any property, such as the quality
            // of protection, gives null.
            return null;
        }

        @Override
        public void dispose() {
            if (sasl != null) {
                sasl.release();
                // Clearing the field turns a second dispose call into a no-op.
                sasl = null;
            }
        }
    }
}
