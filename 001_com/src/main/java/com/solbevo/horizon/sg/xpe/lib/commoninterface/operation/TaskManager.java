package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation;

import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Pairs task status lookup with callback registration, so callers can either poll by id or have
 * each TaskInfo pushed to them.
 */
public interface TaskManager {
    /**
     * Get Task Status for given Ids
     *
     * @param taskIds String
     * @return Task statuses
     */
    Collection<TaskInfo> getTasks(Set<String> taskIds);

    /**
     * Get Task Status for given Id
     *
     * @param taskId String
     * @return Task status
     */
    TaskInfo getTask(String taskId);

    /**
     * Registers the consumer.
     *
     * @param callback Consumer
     */
    void registerCallback(Consumer<TaskInfo> callback);

    /**
     * Un-register the callback
     *
     * @param callback Consumer
     */
    void unRegisterCallback(Consumer<TaskInfo> callback);
}
