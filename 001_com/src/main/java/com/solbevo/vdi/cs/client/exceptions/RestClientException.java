/*
 * Checked exception for REST client failures, with a message, a cause or both; one constructor
 * accepts any Throwable as cause.
 */
package com.solbevo.vdi.cs.client.exceptions;

public class RestClientException extends Exception {
    public RestClientException(String message, Exception cause) {
        super(message, cause);
    }

    public RestClientException(Exception cause) {
        super(cause);
    }

    public RestClientException(Throwable cause) {
        super(cause);
    }

    public RestClientException(String message) {
        super(message);
    }
}
