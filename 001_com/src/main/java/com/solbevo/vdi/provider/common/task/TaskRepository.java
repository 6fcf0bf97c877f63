package com.solbevo.vdi.provider.common.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * In-memory task repository for the background task manager.
 *
 */
class TaskRepository {
    /**
     * Thread-safe cache of all tasks for in-memory queries, keyed by task ID.
     */
    private final ConcurrentHashMap<String, TaskInfo<?>> taskById = new ConcurrentHashMap<>();

    /**
     * Index of task IDs by request ID for fast lookup.
     */
    private final ConcurrentHashMap<String, Set<String>> taskIdsByRequestId = new ConcurrentHashMap<>();

    /**
     * Mutex lock for paired read-modify-write ops that need to maintain index consistency
     */
    private final ReentrantLock writeLock = new ReentrantLock();

    /**
     * Store a task.
     *
     * @param taskInfo The task to save
     */
    void save(final TaskInfo<?> taskInfo) {
        // The lock keeps the map and the index in step with delete and clear. Readers do not lock,
        // so they can briefly see a task in one structure but not the other.
        writeLock.lock();
        try {
            // A later snapshot with the same taskId replaces the earlier one. The index entry is
            // only added, never moved, so the requestId of a task must stay the same.
            taskById.put(taskInfo.getTaskId(), taskInfo);
            taskIdsByRequestId
                    .computeIfAbsent(taskInfo.getRequestId(), k -> ConcurrentHashMap.newKeySet())
                    .add(taskInfo.getTaskId());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Find a task by its task ID.
     *
     * @param taskId The task ID to query
     * @return The task info, or null if not found
     */
    TaskInfo<?> findByTaskId(final String taskId) {
        return taskById.get(taskId);
    }

    /**
     * Find all tasks for a given request ID.
     *
     * @param requestId The request ID to query
     * @return List of task info snapshots
     */
    List<TaskInfo<?>> findByRequestId(final String requestId) {
        final Set<String> taskIds = taskIdsByRequestId.get(requestId);

        if (taskIds == null || taskIds.isEmpty()) {
            return Collections.emptyList();
        }

        // The filter drops ids whose snapshot was removed between reading the index and reading
        // taskById.
        return taskIds.stream()
                .map(taskById::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Find all tasks with a given status.
     *
     * @param status The status to filter by
     * @return List of matching task info snapshots
     */
    List<TaskInfo<?>> findByStatus(final TaskStatus status) {
        return taskById.values().stream()
                .filter(task -> task.getStatus() == status)
                .collect(Collectors.toList());
    }

    /**
     * Find all tasks.
     *
     * @return List of all task info snapshots
     */
    List<TaskInfo<?>> findAll() {
        // The copy can be changed by the caller without affecting the repository.
        return new ArrayList<>(taskById.values());
    }

    /**
     * Delete a task by its task ID.
     *
     * @param taskId The task ID to delete
     * @return The deleted task info, or null if not found
     */
    TaskInfo<?> delete(final String taskId) {
        writeLock.lock();
        try {
            final TaskInfo<?> removed = taskById.remove(taskId);

            if (removed != null) {
                final Set<String> taskIds = taskIdsByRequestId.get(removed.getRequestId());
                if (taskIds != null) {
                    taskIds.remove(taskId);
                    // Empty sets are removed so the index does not keep keys for requests with no
                    // tasks.
                    if (taskIds.isEmpty()) {
                        taskIdsByRequestId.remove(removed.getRequestId());
                    }
                }
            }

            return removed;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Delete all completed tasks.
     *
     * @return The number of tasks deleted
     */
    int deleteCompleted() {
        writeLock.lock();
        try {
            // The ids are collected first so the map is not changed while it is being streamed.
            final List<String> toDelete = taskById.values().stream()
                    .filter(TaskInfo::isCompleted)
                    .map(TaskInfo::getTaskId)
                    .toList();

            // delete takes writeLock again on the same thread. ReentrantLock allows this, and the
            // outer lock keeps the whole sweep atomic.
            toDelete.forEach(this::delete);

            return toDelete.size();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Get the total number of tasks.
     *
     * @return The number of stored tasks
     */
    int size() {
        // The count includes completed tasks until they are deleted.
        return taskById.size();
    }

    /**
     * Clear all tasks from the repository.
     */
    void clear() {
        writeLock.lock();
        try {
            taskById.clear();
            taskIdsByRequestId.clear();
        } finally {
            writeLock.unlock();
        }
    }
}
