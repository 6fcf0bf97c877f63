/*
 * A BrokerException subtype that adds only a no-argument constructor and a message constructor.
 */
package com.solbevo.vdi.broker;

public class ClientRestrictionException extends BrokerException {

    private static final long serialVersionUID = 1L;

    public ClientRestrictionException() {
    }

    public ClientRestrictionException(String message) {
        super(message);
    }

}
