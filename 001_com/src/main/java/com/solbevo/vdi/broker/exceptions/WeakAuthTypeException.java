package com.solbevo.vdi.broker.exceptions;

import com.solbevo.vdi.broker.BrokerException;

/**
 * Thrown when a launch is refused because the user signed in with an authentication type the pool does not accept.
 */
public class WeakAuthTypeException extends BrokerException {

    private static final long serialVersionUID = 1L;

    public WeakAuthTypeException(String msg) {
        super(msg);
    }
}
