/*
 * Applies each task state transition to a TaskControl. Each method takes the control's lock,
 * builds a new TaskInfo from the current one and assigns it to ctl.info. It then saves that
 * snapshot to the shared repository, so repository queries see the change. Every update here goes
 * through ctl.lock, which keeps concurrent changes to one task's info in order.
 */
package com.solbevo.vdi.provider.common.task;

import java.time.Instant;

final class TaskStateUpdater {
    private final TaskRepository repository;

    TaskStateUpdater(final TaskRepository repository) {
        this.repository = repository;
    }

    <T> void markRunning(final TaskControl<T> ctl,
                         final int attemptNumber) {
        // This unlocked check skips taking the lock for a task that is already final. The check
        // repeats under the lock because cancelTask can finish the task in between.
        if (ctl.info.isCompleted()) {
            return;
        }

        ctl.lock.lock();
        try {
            if (ctl.info.isCompleted()) {
                return;
            }

            // The copy from toBuilder drops result, error and timedOut, so a RUNNING snapshot
            // never carries an earlier attempt's error.
            ctl.info = ctl.info.toBuilder()
                    .status(TaskStatus.RUNNING)
                    .attemptNumber(attemptNumber)
                    .updatedAt(Instant.now())
                    .build();

            repository.save(ctl.info);
        } finally {
            ctl.lock.unlock();
        }
    }

    <T> TaskInfo<T> markSuccess(final TaskControl<T> ctl,
                                final T result) {
        ctl.lock.lock();
        try {
            // There is no completion check here, so this replaces whatever snapshot is current at
            // the time.
            ctl.info = ctl.info.toBuilder()
                    .status(TaskStatus.SUCCEEDED)
                    .completedAt(Instant.now())
                    .result(result)
                    .updatedAt(Instant.now())
                    .build();

            repository.save(ctl.info);
            return ctl.info;
        } finally {
            ctl.lock.unlock();
        }
    }

    <T> TaskInfo<T> markCancelled(final TaskControl<T> ctl,
                                  final Throwable cause,
                                  final boolean wasTimeout) {
        ctl.lock.lock();
        try {
            // If the task is already final, this returns the existing snapshot unchanged, so a
            // cancel or timeout that arrives late cannot overwrite SUCCEEDED or FAILED.
            if (ctl.info.isCompleted()) {
                return ctl.info;
            }

            ctl.info = ctl.info.toBuilder()
                    .status(TaskStatus.CANCELLED)
                    .completedAt(Instant.now())
                    .updatedAt(Instant.now())
                    .error(cause)
                    .errorMessage(cause == null ? null : cause.getMessage())
                    .timedOut(wasTimeout)
                    .build();

            // The context is cancelled only after the new snapshot is built, and still under the
            // lock. A task that checks its context then sees the cancellation together with the
            // CANCELLED state.
            if (ctl.context != null) {
                ctl.context.cancel();
            }

            repository.save(ctl.info);
            return ctl.info;
        } finally {
            ctl.lock.unlock();
        }
    }

    <T> TaskInfo<T> markFailure(final TaskControl<T> ctl,
                                final Throwable cause) {
        ctl.lock.lock();
        try {
            // Keeps the raw message of the cause, while the builder's error method wraps a
            // non-TaskException cause in a TaskException.
            ctl.info = ctl.info.toBuilder()
                    .status(TaskStatus.FAILED)
                    .errorMessage(cause == null ? null : cause.getMessage())
                    .error(cause)
                    .completedAt(Instant.now())
                    .updatedAt(Instant.now())
                    .build();

            repository.save(ctl.info);
            return ctl.info;
        } finally {
            ctl.lock.unlock();
        }
    }

    <T> TaskInfo<T> markFailureWithResult(final TaskControl<T> ctl,
                                          final Throwable cause,
                                          final T result) {
        ctl.lock.lock();
        try {
            // Same as markFailure, but also stores the partial result taken from the failure
            // exception.
            ctl.info = ctl.info.toBuilder()
                    .status(TaskStatus.FAILED)
                    .errorMessage(cause == null ? null : cause.getMessage())
                    .error(cause)
                    .result(result)
                    .completedAt(Instant.now())
                    .updatedAt(Instant.now())
                    .build();

            repository.save(ctl.info);
            return ctl.info;
        } finally {
            ctl.lock.unlock();
        }
    }

    <T> TaskInfo<T> recordFailure(final TaskControl<T> ctl,
                                  final Throwable error,
                                  final TaskInfo<T> existingFailedInfo,
                                  final boolean retriesLeft) {
        ctl.lock.lock();
        try {
            // When a FAILED snapshot came back from the attempt, its message and error win.
            // Otherwise the Throwable from the completed future is used, and error must then be
            // non-null.
            final String message = existingFailedInfo != null
                    ? existingFailedInfo.getErrorMessage()
                    : error.getMessage();

            final Throwable err = existingFailedInfo != null
                    ? existingFailedInfo.getError()
                    : error;

            // Example: with retriesLeft true the status becomes RETRYING and completedAt is null,
            // so isCompleted stays false and the task can still be cancelled before the next
            // attempt.
            final TaskStatus status = retriesLeft ? TaskStatus.RETRYING : TaskStatus.FAILED;

            final TaskInfo.Builder<T> builder = ctl.info.toBuilder()
                    .status(status)
                    .errorMessage(message)
                    .error(err)
                    .updatedAt(Instant.now())
                    .completedAt(retriesLeft ? null : Instant.now());

            // toBuilder drops the result, so a partial result from the failed attempt survives
            // only if it is copied back here.
            if (existingFailedInfo != null && existingFailedInfo.getResult() != null) {
                builder.result(existingFailedInfo.getResult());
            }

            ctl.info = builder.build();
            repository.save(ctl.info);
            return ctl.info;
        } finally {
            ctl.lock.unlock();
        }
    }
}
