/*
 * Checked directory error whose three flags tell callers whether to retry, whether to discard the
 * connection and whether the cause is a permission problem. By default an error is not retryable,
 * discards the connection and is not a permission error. Each nested subclass overrides only the
 * flags that differ and prefixes its message with a fixed phrase.
 */
package com.solbevo.computer.ldap;

public class LdapException extends Exception {
    public LdapException(Throwable cause) {
        super(cause);
    }

    public LdapException(String message) {
        super(message);
    }

    public LdapException(String message, Throwable cause) {
        super(message, cause);
    }

    public boolean isRetryableError() {
        return false;
    }

    /**
     * Defaults to true, so any failure without its own subclass leads to discarding the
     * connection.
     */
    public boolean shouldDiscardConnection() {
        return true;
    }

    public boolean isPermissionError() {
        return false;
    }

    public static class LdapEntryNotFoundException extends LdapException {
        public LdapEntryNotFoundException(String entryDn) {
            // The Throwable cast picks the (String, Throwable) constructor; a bare null would
            // match both two-argument constructors and not compile.
            this(entryDn, (Throwable) null);
        }

        /**
         * Example: (dc=corp, host01) gives the message entry not found: dc=corp:host01.
         */
        public LdapEntryNotFoundException(String baseDn, String entryKey) {
            this(baseDn + ":" + entryKey, (Throwable) null);
        }

        public LdapEntryNotFoundException(String entryDn, Throwable cause) {
            super("entry not found: " + entryDn, cause);
        }

        /**
         * A missing entry keeps the connection, unlike the base default.
         */
        @Override
        public boolean shouldDiscardConnection() {
            return false;
        }
    }

    public static class LdapTooManyEntriesFoundException extends LdapException {
        public LdapTooManyEntriesFoundException(String baseDn, String entryKey) {
            super(baseDn + ":" + entryKey, (Throwable) null);
        }

        @Override
        public boolean shouldDiscardConnection() {
            return false;
        }
    }

    public static class LdapEntryAlreadyExistsException extends LdapException {
        public LdapEntryAlreadyExistsException(String entryDn, String message, Throwable cause) {
            super("entry already exists: " + entryDn + " (" + message + ")", cause);
        }

        @Override
        public boolean shouldDiscardConnection() {
            return false;
        }
    }

    /**
     * Retryable but still discards the connection, since only isRetryableError is overridden.
     */
    public static class LdapAuthException extends LdapException {
        public LdapAuthException(String message, Throwable cause) {
            super("unable to authenticate: " + message, cause);
        }

        @Override
        public boolean isRetryableError() {
            return true;
        }
    }

    /**
     * Retryable, and the default discard still applies.
     */
    public static class LdapConnectionException extends LdapException {
        public LdapConnectionException(String message, Throwable cause) {
            super("unable to contact peer: " + message, cause);
        }

        @Override
        public boolean isRetryableError() {
            return true;
        }
    }

    /**
     * Sets all three flags: retryable, permission error and, by default, discard connection.
     */
    public static class LdapConstraintViolationException extends LdapException {
        public LdapConstraintViolationException(String message, Throwable cause) {
            super("constraint violation: " + message, cause);
        }

        @Override
        public boolean isRetryableError() {
            return true;
        }

        @Override
        public boolean isPermissionError() {
            return true;
        }
    }

    /**
     * Same flags as LdapConstraintViolationException: retryable, permission error and connection
     * discarded.
     */
    public static class LdapInsufficientAccessRightsException extends LdapException {
        public LdapInsufficientAccessRightsException(String message, Throwable cause) {
            super("Insufficient Access rights: " + message, cause);
        }

        @Override
        public boolean isRetryableError() {
            return true;
        }

        @Override
        public boolean isPermissionError() {
            return true;
        }
    }

    /**
     * The only subclass that is retryable and also keeps the connection.
     */
    public static class LdapBusyException extends LdapException {
        public LdapBusyException(String message, Throwable cause) {
            super("Busy: " + message, cause);
        }

        @Override
        public boolean isRetryableError() {
            return true;
        }

        @Override
        public boolean shouldDiscardConnection() {
            return false;
        }
    }
}
