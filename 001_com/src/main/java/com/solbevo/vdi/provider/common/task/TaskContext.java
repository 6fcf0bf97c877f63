package com.solbevo.vdi.provider.common.task;

import lombok.Getter;

/**
 * Provides contextual information and control mechanisms for task execution.
 *
 * <p>This class serves as the bridge between running tasks and the task execution framework,
 * providing cooperative cancellation capabilities and access to task metadata. Tasks should
 * regularly check for cancellation signals using the methods provided by this class to ensure
 * responsive cancellation behavior.
 *
 * <p>The context is immutable with respect to task identity but provides limited control over a
 * task's own cancellation state. It gives tasks visibility into their execution lifecycle and
 * enables proper cleanup when cancellation is requested.
 */
@Getter
public class TaskContext {
  /**
   * One context is created per attempt by TaskControl, so a cancel affects only the attempt that
   * holds this context.
   */
  private final String taskId;
  private final String requestId;
  private final int attemptNumber;
  /**
   * Volatile so a cancel set from another thread is seen by the running task without locking.
   */
  volatile boolean cancelled = false;

  TaskContext(String taskId, String requestId, int attempt) {
    this.taskId = taskId;
    this.requestId = requestId;
    this.attemptNumber = attempt;
  }

  void cancel() {
    this.cancelled = true;
  }

  /**
   * Package-private; task code outside the package uses checkCancelled.
   */
  boolean isCancelled() {
    return cancelled;
  }

  /**
   * Checks for cancellation and throws TaskCancelledException if cancellation is requested.
   *
   * @throws TaskCancelledException if the task has been cancelled
   */
  public void checkCancelled() throws TaskCancelledException {
    if (cancelled) {
      throw new TaskCancelledException("Task " + taskId + " has been cancelled");
    }
  }
}
