/*
 * Contract that pairs a task id with its CompletableFuture, plus a timeout hook returning an
 * AbstractTaskFuture subtype chosen by the caller.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.task;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public interface TaskFuture<T> {
    String id();

    CompletableFuture<T> future();

    <FutureType extends AbstractTaskFuture<T>> FutureType timeout(long timeout, TimeUnit timeUnit);
}
