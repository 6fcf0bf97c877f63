/*
 * Holds one immutable snapshot of a task's state, plus the builder that creates it. A state change
 * copies a snapshot with toBuilder, sets the changed fields and calls build to get a new instance.
 * TaskStateUpdater follows this pattern and stores each result in the repository. isCompleted
 * treats SUCCEEDED, FAILED and CANCELLED as final, and toTaskOutcome reduces a snapshot to its
 * status, result and error.
 */
package com.solbevo.vdi.provider.common.task;

import java.time.Instant;
import java.util.Objects;

import lombok.Getter;

/**
 * Immutable holder for a tasks state.
 *
 * @param <T> The expected result type
 *
 */
@Getter
public class TaskInfo<T> {
    private final String taskId;
    private final String requestId;
    private final TaskStatus status;
    private final Instant createdAt;
    private final Instant updatedAt;
    private final Instant completedAt;
    /**
     * Set by markRunning for each attempt; the builder default is 0, so a new task starts at
     * attempt 0.
     */
    private final  int attemptNumber;
    private final String errorMessage;
    private final T result;
    /**
     * Once the builder's error method has been called, this is a TaskException, because that
     * method wraps any other Throwable, including null. It stays null only if error was never
     * called.
     */
    private final TaskException error;
    /**
     * toBuilder does not carry this over, so a copied snapshot starts as false unless timedOut is
     * set again.
     */
    private final boolean timedOut;

    // Private constructor used by Builder.
    private TaskInfo(final Builder<T> builder) {
        this.taskId         = builder.taskId;
        this.requestId      = builder.requestId;
        this.status         = builder.status;
        this.createdAt      = builder.createdAt;
        this.updatedAt      = builder.updatedAt;
        this.completedAt    = builder.completedAt;
        this.attemptNumber  = builder.attemptNumber;
        this.errorMessage   = builder.errorMessage;
        this.result         = builder.result;
        this.error          = builder.error;
        this.timedOut       = builder.timedOut;
    }

    /**
     * Create a builder pre-populated with this object's ids, status, timestamps, attempt number and
     * error message. Result, error and timedOut are not copied.
     *
     * @return a builder pre-populated with fields of this object
     */
    public Builder<T> toBuilder() {
        // Result, error and timedOut fall back to builder defaults here, so any transition built
        // from this copy must set them again to keep them. For example, the copy markRunning makes
        // has a null result and false timedOut.
        return new Builder<T>()
                .taskId(this.taskId)
                .requestId(this.requestId)
                .status(this.status)
                .createdAt(this.createdAt)
                .updatedAt(this.updatedAt)
                .completedAt(this.completedAt)
                .attemptNumber(this.attemptNumber)
                .errorMessage(this.errorMessage);
    }
    /**
     * PENDING, RUNNING and RETRYING all count as not completed, so a task that is waiting for a
     * retry still passes this check as live.
     */
    boolean isCompleted() {
        return this.status == TaskStatus.SUCCEEDED
                || this.status == TaskStatus.FAILED
                || this.status == TaskStatus.CANCELLED;
    }

    /**
     * Create a new builder instance.
     *
     * @param <T> the expected result type
     * @return a new builder
     */
    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Build an outcome for this state.
     *
     * @return new task outcome
     */
    public TaskOutcome<T> toTaskOutcome() {
        // The three-argument constructor accepts any status, so a FAILED snapshot keeps its
        // partial result in the outcome.
        return new TaskOutcome<>(this.status, this.result, this.error);
    }

    public static class Builder<T> {
        private String taskId;
        private String requestId;
        /**
         * Together with the two timestamp defaults, a fresh builder describes a PENDING task
         * created now. createdAt and updatedAt come from separate Instant.now calls, so they may
         * differ slightly.
         */
        private TaskStatus status = TaskStatus.PENDING;
        private Instant createdAt = Instant.now();
        private Instant updatedAt = Instant.now();
        private Instant completedAt;
        private int attemptNumber = 0;
        private String errorMessage;
        private T result;
        private TaskException error;
        private boolean timedOut;

        public Builder<T> taskId(final String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder<T> requestId(final String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder<T> status(final TaskStatus status) {
            this.status = status;
            return this;
        }

        public Builder<T> createdAt(final Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder<T> updatedAt(final Instant updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder<T> completedAt(final Instant completedAt) {
            this.completedAt = completedAt;
            return this;
        }

        public Builder<T> attemptNumber(final int attemptNumber) {
            this.attemptNumber = attemptNumber;
            return this;
        }

        public Builder<T> errorMessage(final String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder<T> result(final T result) {
            this.result = result;
            return this;
        }

        public Builder<T> error(final Throwable error) {
            if (error instanceof TaskException) {
                this.error = (TaskException) error;
            } else {
                // A null argument becomes a TaskException with a null message and a null cause.
                // Any other non-TaskException has its message copied and is kept as the cause.
                this.error = new TaskException(error == null ? null : error.getMessage(), error);
            }

            return this;
        }

        public Builder<T> timedOut(final boolean timedOut) {
            this.timedOut = timedOut;
            return this;
        }

        /**
         * Fails fast with a NullPointerException naming the missing field. Fields outside these
         * three may still be null if a caller set them that way.
         */
        public TaskInfo<T> build() {
            Objects.requireNonNull(taskId, "taskId cannot be null");
            Objects.requireNonNull(requestId, "requestId cannot be null");
            Objects.requireNonNull(status, "status cannot be null");
            return new TaskInfo<>(this);
        }
    }
}
