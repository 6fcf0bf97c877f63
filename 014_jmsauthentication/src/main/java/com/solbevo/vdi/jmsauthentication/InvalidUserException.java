package com.solbevo.vdi.jmsauthentication;

/**
 * Raised when a message client that is being deleted tries to log in.
 */
class InvalidUserException extends Exception {

    private static final long serialVersionUID = 1L;

    InvalidUserException(String message) {
        super(message);
    }
}
