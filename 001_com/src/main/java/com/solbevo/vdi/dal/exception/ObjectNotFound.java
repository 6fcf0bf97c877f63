package com.solbevo.vdi.dal.exception;

/**
 * The object asked for does not exist in the store.
 */
public class ObjectNotFound extends DataLayerException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFound(String message) {
        super(message);
    }

    public ObjectNotFound(String message, Throwable cause) {
        super(message, cause);
    }
}
