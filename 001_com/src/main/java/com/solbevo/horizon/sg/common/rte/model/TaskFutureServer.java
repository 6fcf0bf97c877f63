package com.solbevo.horizon.sg.common.rte.model;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The future of a task run on this side (the service that answers RTE requests).
 */
public class TaskFutureServer<T> extends AbstractTaskFuture<T> {
    public TaskFutureServer(String id, CompletableFuture<T> future) {
        super(id, future);
    }

    /**
     * Completes the future with a TimeoutException when the task has not finished in time.
     */
    @Override
    @SuppressWarnings("unchecked")
    public TaskFutureServer<T> timeout(long timeout, TimeUnit unit) {
        future.orTimeout(timeout, unit);
        return this;
    }
}
