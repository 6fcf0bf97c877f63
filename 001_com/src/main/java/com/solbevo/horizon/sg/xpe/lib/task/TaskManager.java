package com.solbevo.horizon.sg.xpe.lib.task;

import com.solbevo.horizon.sg.xpe.model.XpeTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Thread safe class to store tasks
 */
@Slf4j
public class TaskManager {

    /**
     * Thread safe map to store tasks
     * key: task_uuid
     * value: XpeTask
     */
    @Getter
    private final Map<String, XpeTask> taskMap = new ConcurrentHashMap<>(1000, 0.75f);

    /**
     * Retrieves the task with the specified UUID from the task map.
     *
     * @param taskUuid the UUID of the task to be retrieved
     * @param <T> the type of the task
     * @return the task associated with the specified UUID, or null if no such task exists
     */
    public <T extends XpeTask> T getTask(String taskUuid) {
        // The cast is unchecked. A wrong T fails with ClassCastException at the caller's
        // assignment, not here. An unknown UUID gives null.
        return (T) taskMap.get(taskUuid);
    }

    /**
     * Updates the task in the task map with the specified UUID.
     *
     * @param taskUuid the UUID of the task to be updated
     * @param task the new task to be stored in the task map
     * @param <T> the type of the task
     */
    public <T extends XpeTask> void updateTask(String taskUuid, T task) {
        // Neither argument may be null: task is dereferenced for logging, and ConcurrentHashMap
        // rejects null keys and values.
        log.info("Task name {} || Updating Task {} of type {}", task.getName(), taskUuid, task.getClass().getSimpleName());
        // put replaces any earlier task stored under the same UUID.
        taskMap.put(taskUuid, task);
    }

    /**
     * Checks if the task with the specified UUID is completed.
     *
     * @param taskUuid the UUID of the task to be checked
     * @return true if the task is completed, false otherwise
     */
    public boolean isTaskCompleted(String taskUuid) {
        // The map is read once, so the null check and the status check use the same task.
        XpeTask task = taskMap.get(taskUuid);
        // Unknown IDs count as not completed. Calling equals on the constant tolerates a null
        // status.
        return ((task != null) && XpeTask.TaskStatus.COMPLETED.equals(task.getTaskStatus()));
    }

    /**
     * Polls the task status and returns true if the task is completed.
     *
     * @param taskUuid the UUID of the task to be checked
     * @return true if the task is completed, false otherwise
     */
    public boolean pollTaskStatus(String taskUuid) {
        // This checks once and returns; it does not wait or retry.
        return isTaskCompleted(taskUuid);
    }

    /**
     * Checks if the task map is empty.
     *
     * @return true if the task map is empty, false otherwise
     */
    public boolean isTaskMapEmpty() {
        return ObjectUtils.isEmpty(taskMap);
    }

    public void removeTask(String taskId) {
        // Removing an unknown ID does nothing. A null ID throws NullPointerException from
        // ConcurrentHashMap.
        taskMap.remove(taskId);
    }
}
