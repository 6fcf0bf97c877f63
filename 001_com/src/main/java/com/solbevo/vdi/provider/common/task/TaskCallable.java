package com.solbevo.vdi.provider.common.task;

/**
 * Represents an asynchronous unit of work that can execute with task lifecycle support including
 * cancellation detection.
 *
 * <p>This interface is the primary contract for defining task execution logic within the framework.
 * Implementations should handle business logic while using the provided {@link TaskContext} for
 * cancellation checking and metadata access. The task framework manages task scheduling, execution,
 * timeout handling, retry logic, and result capture transparently.
 *
 * <p>Tasks are responsible for:
 *
 * <ul>
 *   <li>Implementing business logic in the execute(TaskContext) method
 *   <li>Regularly checking for cancellation using {@link TaskContext#checkCancelled()}
 *   <li>Returning results of type T upon successful completion
 *   <li>Implementing rollback() for compensation logic in composite operations.
 * </ul>
 *
 * <p>Exceptions thrown from execute(TaskContext) method are automatically captured and returned to
 * clients via the task outcome mechanism.
 *
 * @param <T> the type of result produced by this task
 * @see TaskContext
 * @see TaskManager
 */
@FunctionalInterface
public interface TaskCallable<T> {
  /**
   * Executes the task's work and returns a result.
   *
   * <p>The implementation should check {@link TaskContext#checkCancelled()} or {@link
   * TaskContext#isCancelled()} at regular intervals for long-running operations to enable
   * cooperative cancellation.
   *
   * @param context the task context providing cancellation state and metadata
   * @return the result of task execution
   * @throws Exception if the task fails to execute successfully
   */
  T execute(TaskContext context) throws Exception;

  /**
   * Performs any necessary cleanup or undo operations after task execution.
   *
   * <p>This method is called for cooperative cancellation too and allows tasks to release resources
   * or undo partial work.
   *
   * @param context the task context
   * @throws Exception if cleanup fails
   */
  default void rollback(TaskContext context) throws Exception {
    // Default: no rollback needed
  }
}
