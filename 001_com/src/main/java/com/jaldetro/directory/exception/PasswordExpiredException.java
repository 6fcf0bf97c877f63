package com.jaldetro.directory.exception;

/**
 * Authentication failed because the password must be changed first.
 */
public class PasswordExpiredException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        /** The password's maximum age has passed. */
        PASSWORD_EXPIRED,
        /** An administrator requires a new password at next logon. */
        PASSWORD_RESET_REQUIRED
    }

    private final ErrorCode errorCode;

    public PasswordExpiredException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
