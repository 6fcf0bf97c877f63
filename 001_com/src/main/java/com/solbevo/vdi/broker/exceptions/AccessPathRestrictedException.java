package com.solbevo.vdi.broker.exceptions;

import com.solbevo.vdi.broker.BrokerException;

/**
 * Thrown when a launch is refused because the client's access path (direct, gateway, internet) is not allowed for the pool.
 */
public class AccessPathRestrictedException extends BrokerException {

    private static final long serialVersionUID = 1L;

    public AccessPathRestrictedException(String msg) {
        super(msg);
    }
}
