package com.solbevo.vdi.commonutils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pools whose threads carry a name, so they can be told apart in dumps and logs.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * @return a factory of daemon threads named "name-1", "name-2", ...
     */
    public static ThreadFactory namedThreadFactory(String name) {
        AtomicInteger counter = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * A pool of at most maxThreads threads whose idle threads end after idleTimeoutSecs, with a
     * queue of queueCapacity tasks; a task that finds the queue full is rejected.
     */
    public static ThreadPoolExecutor namedThreadPoolExecutor(String name, long idleTimeoutSecs, int maxThreads,
                                                             int queueCapacity) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, idleTimeoutSecs, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(queueCapacity), namedThreadFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * A pool that starts a thread per waiting task and ends threads idle for idleTimeoutSecs.
     */
    public static ThreadPoolExecutor namedCachedPoolExecutor(String name, int idleTimeoutSecs) {
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, idleTimeoutSecs, TimeUnit.SECONDS,
                new SynchronousQueue<>(), namedThreadFactory(name));
    }
}
