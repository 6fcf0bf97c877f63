package com.solbevo.vdi.tracker;

/**
 * An object could not be removed from a tracker.
 */
public class RemoveException extends TrackerException {

    private static final long serialVersionUID = 1L;

    public RemoveException(String message, boolean permanent) {
        super(message, permanent);
    }

    public RemoveException(String message, Throwable cause, boolean permanent) {
        super(message, cause, permanent);
    }
}
