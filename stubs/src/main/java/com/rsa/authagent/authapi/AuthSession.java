/*
 * Stand-in for the RSA SecurID authentication agent API (outside library, not on Maven Central):
 * one user's sign-in exchange with the SecurID service. The project keeps it with the user's HTTP
 * session and closes it when that session ends. The service it asks is standin.securid.SecurIDStandIn.
 */
package com.rsa.authagent.authapi;

import standin.securid.SecurIDStandIn;

public class AuthSession {

    /** The passcode or tokencode was accepted. */
    public static final int ACCESS_OK = 0;
    /** The passcode or tokencode was refused. */
    public static final int ACCESS_DENIED = 1;
    /** The passcode was right, but the service asks for the token's next tokencode. */
    public static final int NEXT_CODE_REQUIRED = 2;

    private volatile boolean closed;

    /** The user whose passcode was checked, for the next tokencode. */
    private String userId;

    /**
     * Checks the user's passcode.
     *
     * @return ACCESS_OK, ACCESS_DENIED or NEXT_CODE_REQUIRED
     */
    public int check(String userId, String passcode) {
        if (closed) {
            throw new IllegalStateException("session closed");
        }
        this.userId = userId;
        return SecurIDStandIn.check(userId, passcode);
    }

    /**
     * Answers NEXT_CODE_REQUIRED of the last check with the token's next tokencode.
     *
     * @return ACCESS_OK or ACCESS_DENIED
     */
    public int nextCode(String tokencode) {
        if (closed) {
            throw new IllegalStateException("session closed");
        }
        return SecurIDStandIn.nextCode(userId, tokencode);
    }

    /**
     * Ends the exchange; closing again does nothing.
     */
    public void close() {
        closed = true;
    }
}
