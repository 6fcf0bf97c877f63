package com.solbevo.vdi.tracker;

/**
 * A tracker operation failed. A permanent failure fails again when retried; a transient one
 * (e.g. the node is not in the cluster yet) may succeed later.
 */
public class TrackerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean permanent;

    public TrackerException(String message, boolean permanent) {
        super(message);
        this.permanent = permanent;
    }

    public TrackerException(String message, Throwable cause, boolean permanent) {
        super(message, cause);
        this.permanent = permanent;
    }

    /**
     * @return true when retrying the operation cannot succeed
     */
    public boolean isPermanent() {
        return permanent;
    }
}
