package com.solbevo.vdi.adamwrapper.ad;

import com.jaldetro.directory.exception.AuthenticationException;
import com.jaldetro.directory.exception.PasswordExpiredException;

/**
 * The Class NoTrustAuthException.
 * 
 */
public class NoTrustAuthException extends Exception {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 5600046453484475835L;

    /** The failure type. */
    private NoTrustAuthFailureType failureType = NoTrustAuthFailureType.UNKNOWN;

    /** Kerberos exception codes */
    private static final int KDC_ERR_CLIENT_REVOKED = 0x12;

    /** The Constant KDC_ERR_PREAUTH_FAILED. */
    private static final int KDC_ERR_PREAUTH_FAILED = 0x18;

    /**
     * Instantiates a new no trust auth exception.
     * 
     * @param message
     *            the message
     */
    public NoTrustAuthException(final String message) {

        // Without a cause, the failure type stays UNKNOWN.
        super(message);
    }

    /**
     * Instantiates a new no trust auth exception.
     * 
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public NoTrustAuthException(final String message, final Throwable cause) {

        super(message, cause);
        // The type is derived from the wrapped cause; causes of any other class leave it UNKNOWN.
        setFailureType(cause);
    }

    /**
     * Sets the failure type.
     * 
     * @param cause
     *            the cause
     */
    private void setFailureType(final Throwable cause) {

        if (cause instanceof PasswordExpiredException) {
            final PasswordExpiredException pe = (PasswordExpiredException) cause;
            final PasswordExpiredException.ErrorCode errorCode = pe.getErrorCode();

            // Error codes other than these two leave the type UNKNOWN.
            switch (errorCode) {
                case PASSWORD_EXPIRED:
                    this.failureType = NoTrustAuthFailureType.PASSWORD_EXPIRED;
                    break;
                case PASSWORD_RESET_REQUIRED:
                    this.failureType = NoTrustAuthFailureType.PASSWORD_MUST_CHANGE;
                    break;
                default:
                    break;

            }

        } else if (cause instanceof AuthenticationException) {

            final AuthenticationException ae = (AuthenticationException) cause;
            // Only these two Kerberos codes are mapped, to disabled account and bad password; any
            // other code leaves UNKNOWN.
            switch (ae.getKrbErrorCode()) {
                case KDC_ERR_CLIENT_REVOKED: // account disabled
                    this.failureType = NoTrustAuthFailureType.ACCOUNT_DISABLED;
                    break;
                case KDC_ERR_PREAUTH_FAILED: // bad password
                    this.failureType = NoTrustAuthFailureType.BAD_USER_PASSWORD;
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Gets the failure type.
     * 
     * @return the failure type
     */
    public NoTrustAuthFailureType getFailureType() {

        // Never null, because the field starts as UNKNOWN and is only ever set to enum constants.
        return this.failureType;
    }

    /**
     * The Enum NoTrustAuthFailureType.
     */
    public enum NoTrustAuthFailureType {

        /** Account disabled. */
        ACCOUNT_DISABLED,

        /** Bad user password. */
        BAD_USER_PASSWORD,

        /** Password expired. */
        PASSWORD_EXPIRED,

        /**
         * Password must change
         */
        PASSWORD_MUST_CHANGE,

        /** unknown */
        UNKNOWN;
    }

}
