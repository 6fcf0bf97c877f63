/*
 * A process-wide count of unrecognized requests in an AtomicLong, so request threads increment it
 * without a lock; Ice.getStats reads it and reset sets it back to zero.
 */
package com.solbevo.vdi.ice.server;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the tunnel server since it started.
 */
public final class TunnelStatistics {

    private static final AtomicLong unrecognizedRequestCount = new AtomicLong();

    private TunnelStatistics() {
    }

    public static void incrementUnrecognizedRequestCount() {
        unrecognizedRequestCount.incrementAndGet();
    }

    public static long getUnrecognizedRequestCount() {
        return unrecognizedRequestCount.get();
    }

    public static void reset() {
        unrecognizedRequestCount.set(0);
    }
}
