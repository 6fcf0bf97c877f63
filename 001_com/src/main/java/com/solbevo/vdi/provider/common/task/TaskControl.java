package com.solbevo.vdi.provider.common.task;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Internal control structure for managing task execution and state.
 *
 * <p>This class maintains all necessary state for task execution, cancellation, retry handling, and
 * timeout management. It serves as the central coordination point for task lifecycle events and
 * provides the future completion mechanism for task outcomes.
 *
 * <p>The control structure is thread-safe through the use of volatile fields and a reentrant lock,
 * ensuring consistent state management across concurrent operations on the same task.
 */
class TaskControl<T> {
  final String taskId;
  final String requestId;
  final TaskCallable<T> task;
  final RetryPolicy retryPolicy;
  final Duration timeout;

  /**
   * The initial info is PENDING with attempt 0, set before any attempt runs.
   */
  final ReentrantLock lock = new ReentrantLock();
  final CompletableFuture<TaskOutcome<T>> future = new CompletableFuture<>();

  volatile ScheduledFuture<?> retryFuture; // retry attempt
  volatile TaskInfo<T> info; // collected info
  volatile TaskContext context; // cancellation context

  TaskControl(
          String taskId,
          String requestId,
          TaskCallable<T> task,
          RetryPolicy retryPolicy,
          Duration timeout) {
    this.taskId = taskId;
    this.requestId = requestId;
    this.task = task;
    this.retryPolicy = retryPolicy;
    this.timeout = timeout;
    this.info =
            TaskInfo.<T>builder()
                    .taskId(taskId)
                    .requestId(requestId)
                    .status(TaskStatus.PENDING)
                    .attemptNumber(0)
                    .build();
  }

  /**
   * A new context starts uncancelled; a cancel on the previous attempt's context does not carry
   * over.
   */
  void updateContextForAttempt(int attempt) {
    this.context = new TaskContext(taskId, requestId, attempt);
  }

  /**
   * Uses the task's own timeout and blocks with no limit when it is null. A timeout throws
   * TimeoutException but does not cancel or complete the future.
   */
  TaskOutcome<T> waitForTask() throws ExecutionException, InterruptedException, TimeoutException {
    if (timeout == null) {
      return future.get();
    } else {
      return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
  }

  /**
   * The parameter hides the field, so the task's own timeout is not used here.
   */
  TaskOutcome<T> waitForTask(Duration timeout)
          throws ExecutionException, InterruptedException, TimeoutException {
    if (timeout == null) {
      return future.get();
    } else {
      return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
  }
}
