package com.solbevo.vdi.ssl;

import com.solbevo.vdi.commonutils.Thumbprint;

/**
 * Knows the thumbprints that make an otherwise invalid server certificate trusted, by server
 * host and port. The program installs one default manager at startup.
 */
public abstract class ThumbprintManager {

    private static volatile ThumbprintManager defaultManager;

    /**
     * @return the manager installed with {@link #setDefault}, or null before one is
     */
    public static ThumbprintManager getDefault() {
        return defaultManager;
    }

    public static void setDefault(ThumbprintManager manager) {
        defaultManager = manager;
    }

    /**
     * @return the trusted thumbprint of the server, or null if none is stored
     */
    public abstract Thumbprint getTrustedThumbprint(String hostname, int port);

    /**
     * Forgets the trusted thumbprint of the server, e.g. once its certificate validates.
     */
    public abstract void deleteThumbprint(String hostname, int port);

    /**
     * @return true when certificates must validate and thumbprints are not consulted
     */
    public abstract boolean isThumbprintMatchingDisabled();
}
