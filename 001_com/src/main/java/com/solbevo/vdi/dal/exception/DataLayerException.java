package com.solbevo.vdi.dal.exception;

/**
 * A failure of the data access layer or of the store behind it.
 */
public class DataLayerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataLayerException(String message) {
        super(message);
    }

    public DataLayerException(Throwable cause) {
        super(cause);
    }

    public DataLayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
