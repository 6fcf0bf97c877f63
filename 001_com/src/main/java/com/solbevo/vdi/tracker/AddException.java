package com.solbevo.vdi.tracker;

/**
 * An object could not be added to a tracker.
 */
public class AddException extends TrackerException {

    private static final long serialVersionUID = 1L;

    public AddException(String message, boolean permanent) {
        super(message, permanent);
    }

    public AddException(String message, Throwable cause, boolean permanent) {
        super(message, cause, permanent);
    }
}
