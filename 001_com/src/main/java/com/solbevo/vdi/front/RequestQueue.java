/*
 * Runs submitted tasks on a fixed pool of daemon threads fed by an unbounded FIFO queue. size
 * reports only tasks still waiting, and shutdown stops the pool.
 */
package com.solbevo.vdi.front;

import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queue of forward tasks, run in order of arrival by a fixed number of worker threads.
 */
public class RequestQueue {

    private static final Logger logger = Logger.getLogger(RequestQueue.class);

    private static final AtomicInteger queueNumber = new AtomicInteger();

    private final ThreadPoolExecutor executor;

    public RequestQueue(int workers) {
        // A count of zero or less still gives one worker.
        int n = Math.max(1, workers);
        int id = queueNumber.incrementAndGet();
        AtomicInteger threadNumber = new AtomicInteger();
        // With core and maximum both n and an unbounded queue, execute only queues tasks and never
        // rejects one before shutdown. Daemon threads do not keep the JVM running.
        executor = new ThreadPoolExecutor(n, n, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "RequestQueue-" + id + "-" + threadNumber.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public void enqueue(Runnable task) {
        // A RuntimeException from a task is logged with its stack trace here instead of leaving
        // the worker's run.
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.error("Forward task failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * @return the number of tasks waiting for a worker
     */
    public int size() {
        // Tasks already running on a worker are not counted.
        return executor.getQueue().size();
    }

    public void shutdown() {
        ExecutorService e = executor;
        // shutdownNow interrupts running tasks, and queued tasks are dropped without being run.
        e.shutdownNow();
    }
}
