package com.solbevo.vdi.tracker;

/**
 * Updates could not be pushed to a tracker object.
 */
public class UpdateException extends TrackerException {

    private static final long serialVersionUID = 1L;

    public UpdateException(String message, boolean permanent) {
        super(message, permanent);
    }

    public UpdateException(String message, Throwable cause, boolean permanent) {
        super(message, cause, permanent);
    }
}
