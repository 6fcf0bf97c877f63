/*
 * Handle on an asynchronous task: its ID, the CompletableFuture for its result, and a timeout
 * method typed to return an AbstractTaskFuture subtype.
 */
package com.solbevo.horizon.sg.common.rte.model;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public interface TaskFuture<T> {

    String id();

    CompletableFuture<T> future();

    <FutureType extends AbstractTaskFuture<T>> FutureType timeout(long timeout, TimeUnit unit);

}
