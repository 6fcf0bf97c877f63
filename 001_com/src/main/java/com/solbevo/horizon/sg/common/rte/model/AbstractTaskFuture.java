/*
 * Base for TaskFuture implementations that pairs an ID with a CompletableFuture. Lombok fluent
 * getters supply id() and future(). The future is transient, so Java serialization skips it.
 */
package com.solbevo.horizon.sg.common.rte.model;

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
