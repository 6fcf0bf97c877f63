package com.solbevo.vdi.ob.broker;

/**
 * A handle to the broker services for a sign-in in progress.
 */
public class BrokerHandle extends LocalizedMessageSource {

    BrokerHandle() {
    }
}
