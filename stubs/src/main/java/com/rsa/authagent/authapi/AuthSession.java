/*
 * Stand-in for the RSA SecurID authentication agent API (outside library, not on Maven Central):
 * one user's sign-in exchange with the SecurID service. The project keeps it with the user's HTTP
 * session and closes it when that session ends.
 */
package com.rsa.authagent.authapi;

public class AuthSession {

    private volatile boolean closed;

    /**
     * Ends the exchange; closing again does nothing.
     */
    public void close() {
        closed = true;
    }
}
