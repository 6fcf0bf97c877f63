package com.solbevo.vdi.broker.exceptions;

import com.solbevo.vdi.broker.BrokerException;

/**
 * Thrown when a launch needs the user's credentials for single sign-on and none are held for the session.
 */
public class CredentialsMissingException extends BrokerException {

    private static final long serialVersionUID = 1L;

    public CredentialsMissingException(String msg) {
        super(msg);
    }
}
