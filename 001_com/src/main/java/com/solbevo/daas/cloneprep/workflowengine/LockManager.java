package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps two tasks from working on the same clone or internal template at once. A task names its
 * lock; the engine starts it only when the lock is free, and queues it otherwise until the holder
 * completes.
 */
public final class LockManager {
    private static final CPLogger logger = new CPLogger(LockManager.class);

    /**
     * A lock on one resource, named by the kind of resource and its UUID.
     */
    public static final class InterTaskLock {
        private final String key;
        private final Class<?> ownerClass;

        private InterTaskLock(String key, Class<?> ownerClass) {
            this.key = key;
            this.ownerClass = ownerClass;
        }

        public String getKey() {
            return key;
        }

        public Class<?> getOwnerClass() {
            return ownerClass;
        }

        @Override
        public String toString() {
            return key + " (" + (ownerClass != null ? ownerClass.getSimpleName() : null) + ")";
        }
    }

    private static final Map<String, Task> holders = new HashMap<>();
    private static final Map<String, Deque<Task>> waiters = new HashMap<>();

    private LockManager() {
    }

    /**
     * Lock of CPE operations on one clone. A null UUID gives no lock.
     */
    public static InterTaskLock createSingleCloneCpeOperationLock(String cloneUuid, Class<?> taskClass) {
        return cloneUuid == null ? null : new InterTaskLock("clone:" + cloneUuid, taskClass);
    }

    /**
     * Lock of CPE operations on one internal template (or master VM). A null UUID gives no lock.
     */
    public static InterTaskLock createInternalTemplateCpeOperationLock(String itUuid, Class<?> taskClass) {
        return itUuid == null ? null : new InterTaskLock("it:" + itUuid, taskClass);
    }

    /**
     * Takes the task's lock. False when another task holds it; the task is then queued and
     * handed back by release when the lock frees up.
     */
    static synchronized boolean tryAcquire(Task task) {
        InterTaskLock lock = task.getCpeInterTaskLock();
        if (lock == null) {
            return true;
        }
        Task holder = holders.get(lock.getKey());
        if (holder == null || holder == task) {
            holders.put(lock.getKey(), task);
            Deque<Task> queue = waiters.get(lock.getKey());
            if (queue != null) {
                queue.remove(task);
            }
            return true;
        }
        Deque<Task> queue = waiters.computeIfAbsent(lock.getKey(), k -> new ArrayDeque<>());
        if (!queue.contains(task)) {
            queue.add(task);
        }
        return false;
    }

    /**
     * Frees the task's lock. Returns the tasks queued for it, which should try again.
     */
    static synchronized List<Task> release(Task task) {
        InterTaskLock lock = task.getCpeInterTaskLock();
        if (lock == null || holders.get(lock.getKey()) != task) {
            return List.of();
        }
        holders.remove(lock.getKey());
        Deque<Task> queue = waiters.remove(lock.getKey());
        if (queue == null) {
            return List.of();
        }
        logger.debug("Lock {} released; {} tasks waiting", lock, queue.size());
        return new ArrayList<>(queue);
    }

    /** Whether some task holds a lock with the key of the given lock. */
    public static synchronized boolean isLocked(InterTaskLock lock) {
        return lock != null && holders.containsKey(lock.getKey());
    }
}
