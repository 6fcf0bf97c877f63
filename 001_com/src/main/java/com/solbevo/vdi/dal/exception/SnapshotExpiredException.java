package com.solbevo.vdi.dal.exception;

/**
 * The snapshot a paged result was taken from is no longer kept.
 */
public class SnapshotExpiredException extends DataLayerException {

    private static final long serialVersionUID = 1L;

    public SnapshotExpiredException(String message) {
        super(message);
    }

    public SnapshotExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
