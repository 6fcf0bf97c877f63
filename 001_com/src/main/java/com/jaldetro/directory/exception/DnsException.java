package com.jaldetro.directory.exception;

/**
 * A DNS lookup failed or found no records.
 */
public class DnsException extends Exception {

    private static final long serialVersionUID = 1L;

    public DnsException(String message) {
        super(message);
    }

    public DnsException(String message, Throwable cause) {
        super(message, cause);
    }
}
