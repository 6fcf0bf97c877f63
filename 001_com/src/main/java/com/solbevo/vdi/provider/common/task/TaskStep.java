package com.solbevo.vdi.provider.common.task;

import java.time.Duration;
import java.util.Objects;

/**
 * A single named step of work.
 *
 * Each step has:
 *  - a {@code name}
 *  - the {@code TaskCallable} that performs the work
 *  - its own {@link RetryPolicy} for the forward execution
 *  - an optional {@link #timeout} for the forward execution
 *  - a separate {@link RetryPolicy} for the rollback pass
 *  - an optional {@link #rollbackTimeout} for the rollback pass
 *
 * Construct via the fluent builder returned by {@link #of}.
 *
 * @param <T> The type of object produced by this step on success.
 */
public final class TaskStep<T> {
    private final String name;
    private final TaskCallable<T> task;
    private final RetryPolicy retryPolicy;
    private final Duration timeout;
    private final RetryPolicy rollbackRetryPolicy;
    private final Duration rollbackTimeout;

    /**
     * build does not reset the builder, so one builder can produce several steps with the same
     * settings.
     */
    private TaskStep(Builder<T> b) {
        this.name = b.name;
        this.task = b.task;
        this.retryPolicy = b.retryPolicy;
        this.timeout = b.timeout;
        this.rollbackRetryPolicy = b.rollbackRetryPolicy;
        this.rollbackTimeout = b.rollbackTimeout;
    }

    public String name() { return name; }
    public TaskCallable<T> task() { return task; }
    public RetryPolicy retryPolicy() { return retryPolicy; }
    public Duration timeout() { return timeout; }
    public RetryPolicy rollbackRetryPolicy() { return rollbackRetryPolicy; }
    public Duration rollbackTimeout() { return rollbackTimeout; }

    /**
     * Begin building a {@link TaskStep} with the given display name and callable.
     *
     * @param name     Name of the step.
     * @param callable The work to execute.
     * @param <T>      The output type of the step.
     * @return Builder for further configuration.
     */
    public static <T> Builder<T> of(String name, TaskCallable<T> callable) {
        // A null name or callable throws NullPointerException with the message "name" or
        // "callable".
        return new Builder<>(name, callable);
    }

    /** Fluent builder for {@link TaskStep}. */
    @SuppressWarnings("UnusedReturnValue")
    public static final class Builder<T> {
        private final String name;
        private final TaskCallable<T> task;
        /**
         * The forward pass and the rollback pass each default to no retry and have separate
         * policies, so one can be changed without the other.
         */
        private RetryPolicy retryPolicy = RetryPolicy.noRetry();
        /**
         * Null, the default, leaves the forward pass without a timeout. The rollback timeout is
         * set separately.
         */
        private Duration timeout;
        private RetryPolicy rollbackRetryPolicy = RetryPolicy.noRetry();
        private Duration rollbackTimeout;

        private Builder(final String name, final TaskCallable<T> task) {
            this.name = Objects.requireNonNull(name, "name");
            this.task = Objects.requireNonNull(task, "callable");
        }

        /**
         * Set the retry policy for forward-pass execution.
         * Default is {@link RetryPolicy#noRetry()}.
         */
        public Builder<T> retryPolicy(final RetryPolicy p) {
            // Unlike name and callable, the setters do not check for null. A null passed here is
            // stored as given.
            this.retryPolicy = p;
            return this;
        }

        /**
         * Optional timeout for forward-pass execution.
         * Defaults to null.
         */
        public Builder<T> timeout(final Duration d) {
            this.timeout = d;
            return this;
        }

        /**
         * Retry policy for the rollback pass of this step.
         * Default is {@link RetryPolicy#noRetry()}.
         */
        public Builder<T> rollbackRetryPolicy(final RetryPolicy p) {
            this.rollbackRetryPolicy = p;
            return this;
        }

        /**
         * Optional timeout for the rollback pass.
         * Defaults to null.
         */
        public Builder<T> rollbackTimeout(final Duration d) {
            this.rollbackTimeout = d;
            return this;
        }

        /** Build the {@link TaskStep}. */
        public TaskStep<T> build() {
            return new TaskStep<>(this);
        }
    }
}
