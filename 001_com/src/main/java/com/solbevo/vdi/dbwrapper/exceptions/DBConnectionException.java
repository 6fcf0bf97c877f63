package com.solbevo.vdi.dbwrapper.exceptions;

/**
 * A connection to a database could not be made or used.
 */
public class DBConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public DBConnectionException() {
        super();
    }

    public DBConnectionException(String message) {
        super(message);
    }

    public DBConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBConnectionException(Throwable cause) {
        super(cause);
    }
}
