/*
 * Unchecked counterpart of LdapException, without the retry, discard or permission flags.
 */
package com.solbevo.computer.ldap;

public class LdapRuntimeException extends RuntimeException {
    public LdapRuntimeException(Throwable cause) {
        super(cause);
    }

    public LdapRuntimeException(String message) {
        super(message);
    }

    public LdapRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class LdapNotYetImplementedException extends LdapRuntimeException {
        /**
         * Fixed message not yet implemented; takes no arguments and no cause.
         */
        public LdapNotYetImplementedException() {
            super("not yet implemented");
        }
    }
}
