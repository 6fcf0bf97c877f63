package com.solbevo.daas.cloneprep.dataobject;

/**
 * State of a task as recorded while it runs: its size in shares and, once done, its result.
 */
public interface TaskStateDo {

    /** How a task or action ended. */
    enum CompletionResult {
        Success,
        Failed,
        Canceled
    }

    String getTaskId();

    String getTaskName();

    int getTotalShares();

    void setTotalShares(int totalShares);

    /** Null while the task has not completed. */
    CompletionResult getCompletionResult();

    void setCompletionResult(CompletionResult result);

    long getStartTime();

    void setStartTime(long startTime);

    long getEndTime();

    void setEndTime(long endTime);

    String getErrorMessage();

    void setErrorMessage(String errorMessage);
}
