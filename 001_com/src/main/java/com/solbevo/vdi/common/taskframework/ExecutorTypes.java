package com.solbevo.vdi.common.taskframework;

/**
 * Names of the different types of executors that can be used to execute tasks.
 *
 */
public interface ExecutorTypes
{
    /**
     * Executor that runs the task immediately.
     */
    public static final String EXECUTOR_IMMEDIATE = "Immediate";
    
    /**
     * Executor that limits the number of tasks running concurrently.
     */
    public static final String EXECUTOR_LIMITED = "Limited";
    
    /**
     * Executor that runs the task in the current thread.
     */
    public static final String EXECUTOR_CURRENT = "Current";
}
