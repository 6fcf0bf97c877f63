package com.solbevo.vdi.provider.common.task;

import lombok.Getter;

/**
 * Represents a failure during task execution.
 *
 * <p>This exception is typically thrown when a task fails due to an error or exception that is not
 * related to cancellation. It encapsulates the original cause of the failure and provides a way to
 * attach the task result that was computed before the failure occurred.
 */
@Getter
final class TaskFailureException extends TaskException {

  /**
   * Holds partial output computed before the failure, such as the CompositeResult with per-step
   * results and errors. May be null.
   */
  private final Object result;

  TaskFailureException(String message, Throwable cause, Object result) {
    super(message, cause);
    this.result = result;
  }
}
