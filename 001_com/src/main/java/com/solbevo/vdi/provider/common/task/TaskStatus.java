package com.solbevo.vdi.provider.common.task;

/**
 * Enumeration of possible task states.
 */
public enum TaskStatus {
        /**
         * Only SUCCEEDED, FAILED and CANCELLED count as completed in TaskInfo.isCompleted.
         */
        PENDING,     // Task is queued but not yet started
        RUNNING,     // Task is currently executing
        SUCCEEDED,   // Task completed successfully
        FAILED,      // Task failed after all retry attempts
        CANCELLED,   // Task was cancelled by user or timed out
        RETRYING     // Task attempt failed and a retry is scheduled
    }
