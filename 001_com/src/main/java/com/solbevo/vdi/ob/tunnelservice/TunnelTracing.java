package com.solbevo.vdi.ob.tunnelservice;

/**
 * Switches for tracing the traffic of the tunnel service.
 */
public final class TunnelTracing {

    private static volatile boolean traceContents = false;

    private TunnelTracing() {
    }

    /**
     * @param trace true to trace the contents of forwarded requests, not only their headers
     */
    public static void setTraceContents(boolean trace) {
        traceContents = trace;
    }

    public static boolean isTraceContents() {
        return traceContents;
    }
}
