package com.jaldetro.directory.exception;

/**
 * A user's credentials were rejected, with the Kerberos error code that says why (for example
 * 0x12 for a disabled account, 0x18 for a wrong password).
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int krbErrorCode;

    public AuthenticationException(String message, int krbErrorCode, Throwable cause) {
        super(message, cause);
        this.krbErrorCode = krbErrorCode;
    }

    public int getKrbErrorCode() {
        return krbErrorCode;
    }
}
