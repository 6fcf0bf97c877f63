package com.jaldetro.directory.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named after their pool, for example "ad-optimizer-3".
 */
public class AdThreadFactory implements ThreadFactory {

    private final String poolName;
    private final AtomicInteger count = new AtomicInteger();

    public AdThreadFactory(String poolName) {
        this.poolName = poolName;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, poolName + "-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
