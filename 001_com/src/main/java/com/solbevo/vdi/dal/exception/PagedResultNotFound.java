package com.solbevo.vdi.dal.exception;

/**
 * The paged result asked for has been closed or drained.
 */
public class PagedResultNotFound extends DataLayerException {

    private static final long serialVersionUID = 1L;

    public PagedResultNotFound(String message) {
        super(message);
    }

    public PagedResultNotFound(String message, Throwable cause) {
        super(message, cause);
    }
}
