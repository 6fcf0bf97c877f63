package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.commonutils.ThreadUtils;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base for tasks run on one shared cached pool, whose idle threads exit after 1800 seconds.
 * Subclasses implement action and should poll isCancelled.
 */
public abstract class ThreadedActionBase implements Runnable {
    private static final Logger log = Logger.getLogger(ThreadedActionBase.class);

    private static final int CACHED_THREAD_IDLE_TIMEOUT_SECS = 1800;
    private static final ThreadPoolExecutor CACHED_THREADS = ThreadUtils.namedCachedPoolExecutor(ThreadedActionBase.class.getSimpleName(), CACHED_THREAD_IDLE_TIMEOUT_SECS);
    /**
     * Volatile because isCancelled reads it without taking the lock.
     */
    private volatile boolean cancelled = false;
    private Thread me;
    private String name;

    public ThreadedActionBase(String name) {
        this.name = name;
    }

    /**
     * Runs this on the Cached thread pool
     */
    public void start() {
        CACHED_THREADS.execute(this);
        
        if (log.isTraceEnabled())
            log.trace(name + " started.");
    }

    /**
     * Tries to stop the thread by cancelling and then interrupting the thread, this will also interrupt any
     * blocking calls
     * @param wait true to wait for the thread to stop, false otherwise.
     */
    public void stop(boolean wait) {
        // Set before locking, so a run that has not yet started sees it and returns without
        // calling action.
        cancelled = true;
        synchronized (this) {
            if (me != null) {
                me.interrupt();

                // Waits only when a thread is running. If stop is called before run starts, me is
                // null and this returns at once.
                while (wait && me != null)
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        // Keeps the caller's interrupt status and gives up waiting instead of
                        // looping.
                        Thread.currentThread().interrupt();
                        break;
                    }
            }
        }
    }

    public void run() {
        // Put name in NDC
        NDC.push(name);
        try {
            // Check again in case it was cancelled before the run started and following synchronized operation
            synchronized (this) {
                me = Thread.currentThread();
                if (cancelled)
                    // do nothing if cancelled before run gets scheduled, the finally block below will handle cleanup.
                    return;

            }
            action();
        } finally {
            NDC.pop();
            // Clearing me and notifying releases any stop(true) caller blocked in wait.
            synchronized (this) {
                me = null;
                this.notifyAll();
            }
        }
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    protected abstract void action();
}
