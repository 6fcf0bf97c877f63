package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread pool on which the JMS connection users run their tasks. The owner passed with each
 * task is the user submitting it; it names the task in the log.
 */
public class ThreadPoolManager {

    private static final Logger logger = Logger.getLogger(ThreadPoolManager.class);

    private final ScheduledThreadPoolExecutor executor;

    public ThreadPoolManager(final String name, int threads) {
        final AtomicInteger count = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Runs the task as soon as a thread is free.
     */
    public Future<?> submit(Object owner, Runnable task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Submitting task for " + owner);
        }
        return executor.submit(task);
    }

    /**
     * Runs the task after the delay.
     */
    public ScheduledFuture<?> schedule(Object owner, Runnable task, long delay, TimeUnit unit) {
        if (logger.isTraceEnabled()) {
            logger.trace("Scheduling task for " + owner + " in " + unit.toMillis(delay) + "ms");
        }
        return executor.schedule(task, delay, unit);
    }

    /**
     * True once the pool no longer takes tasks (from any owner).
     */
    public boolean isShutdown(Object owner) {
        return executor.isShutdown();
    }

    /**
     * Whether delayed tasks still waiting run after shutdown.
     */
    public void setExecuteExistingDelayedTasksAfterShutdownPolicy(boolean value) {
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(value);
    }

    /**
     * Stops taking tasks; tasks already running complete.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
