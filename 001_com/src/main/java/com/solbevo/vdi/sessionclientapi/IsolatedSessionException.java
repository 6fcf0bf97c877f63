/*
 * Checked exception for isolated-session launch failures; the two nested subclasses take no
 * arguments and carry fixed messages, one for the session limit and one for an RDS pool asked to
 * use RDP.
 */
package com.solbevo.vdi.sessionclientapi;

public class IsolatedSessionException extends Exception {
    public IsolatedSessionException(String message) {
        super(message);
    }

    public static class MaxIsolatedSessionLimitReachedException extends IsolatedSessionException {
        public MaxIsolatedSessionLimitReachedException() {
            super("Maximum isolated-session limit reached. Cannot launch more sessions.");
        }
    }

    public static class IsolatedSessionRDSPoolUnsupportedProtocolException extends IsolatedSessionException {
        public IsolatedSessionRDSPoolUnsupportedProtocolException() {
            super("RDS pools supporting isolated sessions do not support RDP display protocol.");
        }
    }
}
