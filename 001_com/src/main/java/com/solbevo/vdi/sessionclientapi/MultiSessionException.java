/*
 * Checked exception for multi-session launch errors; each nested subclass takes no arguments and
 * fixes its message, so callers tell the cases apart by type.
 */
package com.solbevo.vdi.sessionclientapi;

public class MultiSessionException extends Exception {

    public MultiSessionException(String message){
        super(message);
    }

    public static class MultiSessionNotAllowedException extends MultiSessionException {

        public MultiSessionNotAllowedException() {
            super("This application does not support multi-session launch.");
        }
    }

    /**
     * The reverse of MultiSessionNotAllowedException: the administrator requires multi-session, so
     * a single-session launch is refused.
     */
    public static class MultiSessionEnforcedException extends MultiSessionException {
        public MultiSessionEnforcedException() {
            super("Multi-session mode is enforced by the administrator and this application cannot be launched as single session.");
        }
    }

    public static class MaxMultiSessionLimitReachedException extends MultiSessionException {

        public MaxMultiSessionLimitReachedException() {
            super("Maximum multi-session limit reached. Cannot launch more sessions.");
        }
    }

    /**
     * Parallels IsolatedSessionRDSPoolUnsupportedProtocolException, for RDS pools that run
     * multiple sessions.
     */
    public static class MultiSessionRDSPoolUnsupportedProtocolException extends MultiSessionException {

        public MultiSessionRDSPoolUnsupportedProtocolException() {
            super("RDS pools supporting multiple sessions do not support RDP display protocol.");
        }
    }
}
