package com.solbevo.vdi.common.taskmanager;

import com.solbevo.vdi.common.taskframework.TaskController;

/**
 * The way into the task framework: hands out this node's task controller.
 */
public class TaskAccess {

    protected TaskAccess() {
    }

    /**
     * @return the task controller of this node
     */
    public static TaskController getTaskController() {
        return TaskControllerImpl.getInstance();
    }
}
