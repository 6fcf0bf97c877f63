package com.solbevo.daas.cloneprep.rest.server;

/**
 * Process-wide switches of the clone prep server. Test mode (system property
 * "cloneprep.testMode" set to "true") relaxes checks meant for production, such as TLS
 * certificate verification of provider endpoints without a configured trust manager.
 */
public final class ServerMain {

    private ServerMain() {
    }

    public static boolean isTestMode() {
        return Boolean.getBoolean("cloneprep.testMode");
    }
}
