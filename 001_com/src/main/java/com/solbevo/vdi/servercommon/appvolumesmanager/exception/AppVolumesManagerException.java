package com.solbevo.vdi.servercommon.appvolumesmanager.exception;

/**
 * A request to an App Volumes Manager failed; the cause tells why (UnauthorizedException, UserLockedException, a connection or certificate error).
 */
public class AppVolumesManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public AppVolumesManagerException(String message) {
        super(message);
    }

    public AppVolumesManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
