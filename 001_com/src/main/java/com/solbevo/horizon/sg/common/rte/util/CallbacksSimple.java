/*
 * A named registry that holds each listener at most once and runs a caller-supplied action on
 * every registered one. Add, remove, clear and the snapshot in trigger all lock the same set, so
 * the duplicate check and the insert happen as one step. trigger loops over a copy outside the
 * lock, and an exception from one callback is logged without stopping the rest. with ties add and
 * remove to a closeable handle for try-with-resources use.
 */
package com.solbevo.horizon.sg.common.rte.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Invoke a callback on all registered listeners.
 */
@Slf4j
@RequiredArgsConstructor
public class CallbacksSimple<T> implements Callbacks<T> {
    /**
     * Used only in log and exception text to tell registries apart.
     */
    private final String name;

    private final Set<T> callbacks = new CopyOnWriteArraySet<>();

    @Override
    public void add(T callback) {
        synchronized (callbacks) {
            // The check and the add share the lock; without it, two concurrent adds of one
            // callback could both pass and neither would throw.
            if (callbacks.contains(callback)) {
                throw new IllegalStateException(
                        "The callback has already been registered. Duplicated registration is a usage error."
                                + " Callback name: "
                                + name);
            }

            callbacks.add(callback);
        }
    }

    @Override
    public void remove(T callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    @Override
    public void clear() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    /**
     * Run code on all the callbacks.
     */
    public void trigger(Consumer<T> consumer, String logInfo) {
        // Make a copy to avoid synchronizing the whole run.
        Set<T> copy;
        synchronized (callbacks) {
            // Callbacks added or removed while the loop runs do not change this pass.
            copy = new CopyOnWriteArraySet<>(callbacks);
        }

        for (T cb : copy) {
            try {
                consumer.accept(cb);
            } catch (Exception e) {
                String message = String.format(
                        "Error invoking callback: %s. "
                        + "This is an issue of the provided callback. %s",
                        name, logInfo);
                log.error(message, e);
            }
        }
    }

    class ManagedCallback implements AutoCloseable {
        private final T callback;

        public ManagedCallback(T callback) {
            this.callback = callback;
            // Registering in the constructor means a duplicate makes with throw before any handle
            // is returned.
            add(this.callback);
        }

        @Override
        public void close() {
            // A second close finds nothing to remove and changes nothing.
            remove(callback);
        }
    }

    @Override
    public AutoCloseable with(T callback) {
        return new ManagedCallback(callback);
    }
}
