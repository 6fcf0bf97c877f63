/*
 * Base for task futures that holds a task id and a CompletableFuture, both set once in the
 * constructor and read through the fluent id() and future() accessors that TaskFuture requires.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.task;

import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public abstract class AbstractTaskFuture<T> implements TaskFuture<T> {

    @Getter
    protected final String id;

    @Getter
    protected final transient CompletableFuture<T> future;

    public AbstractTaskFuture(String id, CompletableFuture<T> future) {
        this.id = id;
        this.future = future;
    }
}
