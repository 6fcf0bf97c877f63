package com.solbevo.vdi.provider.common.task;

import lombok.Getter;

/**
 * Represents a tasks outcome.
 *
 * @param <T> The expected result type
 *
 */
@Getter
public class TaskOutcome<T> {
    private final TaskStatus status;
    private final T result;
    private final TaskException exception;

    /**
     * Construct a TaskOutcome in a successful state.
     *
     * @param result The result of the successful task
     */
    public TaskOutcome(final T result) {
        // The exception is always null for this constructor.
        this.status = TaskStatus.SUCCEEDED;
        this.result = result;
        this.exception = null;
    }

    /**
     * Construct a TaskOutcome in a failure state (FAILED or CANCELLED).
     * @param status - The task status
     * @param exception - The exception that caused the failure
     */
    public TaskOutcome(final TaskStatus status,
                       final TaskException exception) {
        // Only SUCCEEDED is rejected here. Any other status, including null or RUNNING, is
        // accepted.
        if (status == TaskStatus.SUCCEEDED) {
            throw new IllegalArgumentException("Status cannot be SUCCEEDED for failed task outcome");
        }
        this.status = status;
        this.result = null;
        this.exception = exception;
    }

    /**
     * Construct a TaskOutcome in any state, including partial results.
     *
     * @param status The task status
     * @param result The result (can be partial in case of failure)
     * @param exception The exception if failed
     */
    public TaskOutcome(final TaskStatus status,
                       final T result,
                       final TaskException exception) {
        // No checks. TaskInfo.toTaskOutcome uses this constructor for every status, including
        // non-terminal ones and FAILED with a partial result.
        this.status = status;
        this.result = result;
        this.exception = exception;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TaskOutcome{");
        sb.append("status=").append(status);
        sb.append(", result=").append(result != null ? result.toString() : "null");
        // Only the exception message is printed. The cause and the stack trace are left out.
        sb.append(", exception=").append(exception != null ? exception.getMessage() : "null");
        sb.append('}');
        return sb.toString();
    }
}
