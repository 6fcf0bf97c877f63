package com.solbevo.horizon.sg.xpe.lib.commoninterface;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 *
 * Custom task context.
 *
 * A task context is shared by all steps of the task, and is propagated to
 * all task work, for consistency of logging and better traceability of
 * sub-tasks.
 */
@Slf4j
public class TaskContext {

    /**
     * ThreadLocal variable containing task context for each thread.
     */
    private static final ThreadLocal<TaskContext> tl = new ThreadLocal<>();

    /**
     * Get current task context from the thread local storage.
     *
     * @return the current task context
     */

    public static TaskContext current() {
        // Returns null on a thread where set was never called.
        return tl.get();
    }

    /**
     * Set the current task context to the thread local storage.
     *
     * @param ctx the task context
     */

    public static void set(TaskContext ctx) {
        tl.set(ctx);
    }

    /**
     * Get the task ID in the current task context.
     *
     * @return task ID of the current task context.
     */

    public static String taskId() {
        // Throws NullPointerException when no context is bound to the current thread.
        return current().get("id");
    }

    public void taskId(String id) {
        this.put("id", id);
    }

    /**
     * Get the trace ID in the current task context.
     *
     * @return trace ID of the current task context.
     */

    public static String traceId() {
        return current().get("traceId");
    }

    public void traceId(String traceId) {
        this.put("traceId", traceId);
    }

    /**
     * Holds task properties and data.
     */
    private final Map<String, Object> properties = new HashMap<>();

    /**
     * Used to update the task progress.
     */
    private Consumer<Object> updater;

    /**
     * Get a typed value from the task properties.
     *
     * @param key  the key associated with the value.
     * @param <T>  the expected type.
     * @return the value for specified key.
     */

    public <T> T get(String key) {
        // Unchecked cast, so a wrong T fails with ClassCastException at the caller's assignment,
        // not here.
        final Object val = properties.get(key);
        return (T) val;
    }

    /**
     * Put a value into task properties.
     *
     * @param key  the key associated with the value.
     * @param val the value to put.
     * @param <T>  the type of input val.
     * @return the value previously associated with the key, or null.
     */

    public <T> T put(String key, T val) {
        return (T) properties.put(key, val);
    }

    /**
     * Package-private, so only this package can install the updater.
     */
    void updater(Consumer<Object> updater) {
        this.updater = updater;
    }

    public void update(Object data) {
        // Throws NullPointerException if no updater has been set.
        updater.accept(data);
    }
}
