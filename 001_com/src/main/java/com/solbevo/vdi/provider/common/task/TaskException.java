package com.solbevo.vdi.provider.common.task;

/**
 * Error raised while running a task; the original failure is kept as the cause.
 */
public class TaskException extends Exception {

  public TaskException(String message) {
    super(message);
  }

  public TaskException(String message, Throwable cause) {
    super(message, cause);
  }
}
