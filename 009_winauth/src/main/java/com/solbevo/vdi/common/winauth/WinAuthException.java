/*
 * Base checked exception of the WinAuth calls; the subclasses add service codes and domain
 * details.
 */
package com.solbevo.vdi.common.winauth;

/**
 * A Windows authentication or directory operation failed.
 */
public class WinAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public WinAuthException(String message) {
        super(message);
    }

    public WinAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
