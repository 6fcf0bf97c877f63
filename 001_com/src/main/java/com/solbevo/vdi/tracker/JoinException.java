package com.solbevo.vdi.tracker;

/**
 * This node could not join the tracker cluster.
 */
public class JoinException extends TrackerException {

    private static final long serialVersionUID = 1L;

    public JoinException(String message, boolean permanent) {
        super(message, permanent);
    }

    public JoinException(String message, Throwable cause, boolean permanent) {
        super(message, cause, permanent);
    }
}
