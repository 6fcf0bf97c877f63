package com.solbevo.vdi.servercommon.appvolumesmanager.exception;

/**
 * The App Volumes Manager account used by the broker is locked.
 */
public class UserLockedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserLockedException(String message) {
        super(message);
    }

    public UserLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
