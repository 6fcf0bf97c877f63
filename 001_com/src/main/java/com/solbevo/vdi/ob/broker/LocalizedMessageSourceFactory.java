package com.solbevo.vdi.ob.broker;

/**
 * Gives the message source of the broker.
 */
public final class LocalizedMessageSourceFactory {

    private LocalizedMessageSourceFactory() {
    }

    public static LocalizedMessageSource getInstance() {
        return LocalizedMessageSource.getInstance();
    }
}
