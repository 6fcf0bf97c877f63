/*
 * Holds the state of one task in memory. The id and name are fixed at construction; shares, start
 * and end times, result and error message are set as the task runs. The mutable fields are
 * volatile so a value written by the running thread is seen by threads reading progress, but no
 * two fields are updated together atomically.
 */
package com.solbevo.daas.cloneprep.dataobject;

/**
 * In-memory task state.
 */
public class BaseTaskStateDo implements TaskStateDo {
    private final String taskId;
    private final String taskName;
    private volatile int totalShares;
    /**
     * Left null by the constructor, which matches the TaskStateDo rule that a task not yet
     * completed has no result.
     */
    private volatile CompletionResult completionResult;
    private volatile long startTime;
    private volatile long endTime;
    private volatile String errorMessage;

    public BaseTaskStateDo(String taskId, String taskName) {
        this.taskId = taskId;
        this.taskName = taskName;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    @Override
    public int getTotalShares() {
        return totalShares;
    }

    @Override
    public void setTotalShares(int totalShares) {
        this.totalShares = totalShares;
    }

    @Override
    public CompletionResult getCompletionResult() {
        return completionResult;
    }

    @Override
    public void setCompletionResult(CompletionResult result) {
        this.completionResult = result;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Meant for logs; a task that is still running prints result=null.
        return taskName + "[" + taskId + "] shares=" + totalShares + " result=" + completionResult;
    }
}
