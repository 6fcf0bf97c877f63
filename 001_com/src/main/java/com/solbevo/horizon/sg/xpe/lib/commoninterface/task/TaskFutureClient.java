/*
 * Client-side task future that only carries an id and a future; its timeout method always throws,
 * so the calling app must complete the future exceptionally itself.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.task;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class TaskFutureClient<T> extends AbstractTaskFuture<T> {
    public TaskFutureClient(String id, CompletableFuture<T> future) {
        super(id, future);
    }

    @Override
    public TaskFutureClient<T> timeout(long timeout, TimeUnit timeUnit) {
        throw new RuntimeException("Timeout is not to be called from the client side. Client app should explicitly call future.completeExceptionally(...) upon timeout from app layer.");
    }
}
