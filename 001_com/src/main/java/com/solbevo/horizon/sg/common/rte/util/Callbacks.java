package com.solbevo.horizon.sg.common.rte.util;

/**
 * Manage call backs.
 *
 * @param <T> the type of the call back
 */
public interface Callbacks<T> {
    /**
     * Adds a callback listener.
     *
     * @see #remove(T)
     * @see #with(T)
     * @param callback the callback to add
     * @throws IllegalStateException if the callback has previously been added without a remove
     */
    void add(T callback);

    /**
     * Removes all callback listeners.
     */
    void clear();

    /**
     * Removes a callback listener.
     *
     * @see #add(T)
     * @param callback the callback to remove
     */
    void remove(T callback);

    /**
     * Adds an object as listener and removes it when the returned handle is closed.
     *
     * @param callback Object to add
     * @return handle that manages the add and removes the listener when {@code close()} is invoked.
     */
    AutoCloseable with(T callback);
}
