/*
 * Keeps the latest forwarder queue length and the largest length ever reported, both safe to
 * update and read from any thread.
 */
package com.solbevo.vdi.front;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts what the forwarding services have queued, for status reports.
 */
public class ForwarderMonitor {

    private final AtomicInteger queueCount = new AtomicInteger();

    private final AtomicInteger highWater = new AtomicInteger();

    public void updateForwarderQueueCount(int count) {
        queueCount.set(count);
        // Raises highWater atomically, so concurrent reports never lower it.
        highWater.accumulateAndGet(count, Math::max);
    }

    public int getForwarderQueueCount() {
        return queueCount.get();
    }

    public int getForwarderQueueHighWater() {
        return highWater.get();
    }
}
