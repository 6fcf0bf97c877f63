package com.solbevo.vdi.provider.common.task;

/**
 * Thrown when a task sees that it has been cancelled (or its polling thread interrupted), so it
 * stops instead of finishing its work. The task manager marks such a task CANCELLED, not FAILED.
 */
public class TaskCancelledException extends TaskException {

  public TaskCancelledException(String message) {
    super(message);
  }

  public TaskCancelledException(String message, Throwable cause) {
    super(message, cause);
  }
}
