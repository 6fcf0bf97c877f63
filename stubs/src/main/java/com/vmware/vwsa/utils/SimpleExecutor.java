// Stand-in for the vwsa utility SimpleExecutor (outside code, not on Maven Central): named thread
// pools.
package com.vmware.vwsa.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class SimpleExecutor {
    private SimpleExecutor() {
    }

    /**
     * A pool of at most maxThreads daemon threads named "name-N"; extra work waits in the queue.
     */
    public static ThreadPoolExecutor boundedExecutor(int maxThreads, String name) {
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, name + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
