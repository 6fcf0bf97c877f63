/*
 * Runs Callables asynchronously and tracks each one by a random task id. scheduleTask creates a
 * TaskContext with fresh task and trace ids and installs it on the calling thread. It then submits
 * the work to a lazily built executor and stores the CompletableFuture under the task id so
 * getFuture can find it later. The worker thread installs the same context again before calling
 * the Callable. With a timeout, the Callable runs on a second, daemon thread pool while the
 * executor thread waits, so the wait can give up and cancel the work.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface;

import com.solbevo.horizon.sg.xpe.lib.commoninterface.cache.LruWithEvictionLog;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.task.TaskFuture;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.task.TaskFutureClient;
import com.vmware.vwsa.utils.SimpleExecutor;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FutureManager {
    /**
     * Static, so it is shared by every FutureManager; the cached pool grows without limit, and
     * daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService SYNC_WORK_EXECUTOR =
            Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "XpeSyncWork");
                thread.setDaemon(true);
                return thread;
            });
    ExecutorService executor;

    /**
     * Synchronized wrapper so puts from scheduling threads and gets from callers do not race; an
     * id whose future has left the map makes getFuture return null.
     */
    Map<String, CompletableFuture> lruMap = Collections.synchronizedMap(new LruWithEvictionLog<>(10000, "Xpe-Future-Cache"));

    /**
     * Run the provided code in a new {@link TaskContext}.
     */

    public <T> TaskFuture<T> run(final Callable<T> callable) {
        return scheduleTask(callable, null, null);
    }

    /**
     * Run the provided code in a new {@link TaskContext} with a timeout.
     *
     * @param timeout the timeout for the blocking work.
     * @param unit the timeout unit.
     */

    public <T> TaskFuture<T> runWithWorkTimeout(final Callable<T> callable, final long timeout, final TimeUnit unit) {
        return scheduleTask(callable, timeout, unit);
    }

    public CompletableFuture getFuture(String taskId){
        return lruMap.get(taskId);
    }

    private <T> TaskFuture<T> scheduleTask(final Callable<T> callable, final Long timeout, final TimeUnit unit) {
        TaskContext ctx = new TaskContext();
        // This replaces the calling thread's TaskContext and leaves it set after return; the
        // static taskId() and traceId() reads below depend on it.
        TaskContext.set(ctx);
        ctx.taskId(UUID.randomUUID().toString());
        ctx.traceId(UUID.randomUUID().toString());

        final String taskId = TaskContext.taskId();
        final String traceId = TaskContext.traceId();

        log.info("[{}] (trace_id={}) Schedule task.", taskId, traceId);
        // ctx is captured here because the ThreadLocal set above is not visible on the executor's
        // thread.
        CompletableFuture<T> cf = CompletableFuture.supplyAsync(() -> {
            if (timeout == null) {
                return invokeCallable(ctx, callable);
            }
            return invokeCallableWithWorkTimeout(ctx, callable, timeout, unit);
        }, executor());
        // The future is stored after submission, so a fast task may already be complete when
        // stored; getFuture then returns a completed future.
        lruMap.put(taskId, cf);
        return new TaskFutureClient<>(taskId,cf);
    }

    /**
     * Checked exceptions are wrapped in RuntimeException because the supplyAsync lambda cannot
     * throw them; runtime exceptions pass through unchanged.
     */
    private <T> T invokeCallable(final TaskContext ctx, final Callable<T> callable) {
        TaskContext.set(ctx);

        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private <T> T invokeCallableWithWorkTimeout(final TaskContext ctx, final Callable<T> callable,
                                                final long timeout, final TimeUnit unit) {
        // The submitted lambda calls invokeCallable again, which installs ctx on the sync-work
        // thread as well.
        final Future<T> work = SYNC_WORK_EXECUTOR.submit(() -> invokeCallable(ctx, callable));
        try {
            return work.get(timeout, unit);
        } catch (final TimeoutException e) {
            // cancel(true) interrupts the worker thread, and the Callable stops only if it reacts
            // to interruption.
            work.cancel(true);
            throw new RuntimeException(e);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up can still see it.
            Thread.currentThread().interrupt();
            work.cancel(true);
            throw new RuntimeException(e);
        } catch (final ExecutionException e) {
            // unwrap the work exception before the error propagates
            // into the completable future
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            } else if (cause instanceof Error error) {
                throw error;
            } else {
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * Synchronized so two threads scheduling the first task at once cannot build two executors;
     * after that the same executor is reused.
     */
    private synchronized ExecutorService executor() {
        if (executor == null) {
            executor = SimpleExecutor.boundedExecutor(20, "RteClientDefault");
        }
        return executor;
    }
}
