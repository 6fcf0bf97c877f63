package com.solbevo.vdi.ob.tunnelservice;

import com.solbevo.vdi.logger.Logger;

/**
 * Prepares the tunnel service before it takes requests.
 */
public final class TunnelInitializer {

    private static final Logger log = Logger.getLogger(TunnelInitializer.class);
    private static volatile boolean initialized;

    private TunnelInitializer() {
    }

    /**
     * Initialises the service once: tracing follows the system property
     * "com.solbevo.vdi.tunnel.traceContents".
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        TunnelTracing.setTraceContents(Boolean.getBoolean("com.solbevo.vdi.tunnel.traceContents"));
        initialized = true;
        log.info("Tunnel service {} initialised", VersionInfo.version);
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
