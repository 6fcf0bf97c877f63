package com.solbevo.vdi.provider.common.task;

import java.util.List;

/**
 * Orchestrates the execution of multiple tasks as a single unit with configurable execution
 * strategies.
 *
 * <p>This class provides factory methods for creating composite tasks that execute their step
 * tasks according to a chosen execution strategy. It handles the orchestration of task execution,
 * ensuring proper execution ordering, error isolation, and status tracking across all composite
 * operations.
 *
 * <p>The execution strategies manage task lifecycle and error propagation through the underlying
 * TaskManager functionality.
 */
public final class CompositeTask {
  private final List<TaskStep<?>> steps;
  private final ExecutionStrategy executionStrategy;

  /**
   * Step names must be unique because results and errors are keyed by name. The list is stored as
   * given, not copied.
   */
  private CompositeTask(List<TaskStep<?>> steps, ExecutionStrategy executionStrategy) {
    this.steps = steps;
    if (this.steps.size()
        != this.steps.stream().map(TaskStep::name).distinct().count()) {
      throw new IllegalArgumentException("Task step names must be unique");
    }

    this.executionStrategy = executionStrategy;
  }

  /**
   * Creates a composite task that executes steps in sequential order.
   *
   * @param subTasks the list of task steps to execute sequentially
   * @return a new CompositeTask with sequential execution strategy
   */
  public static CompositeTask sequential(List<TaskStep<?>> subTasks) {
    return new CompositeTask(subTasks, new SequentialExecutionStrategy());
  }

  /**
   * Creates a composite task that uses the parallel execution strategy, which is not implemented
   * yet and fails on execution.
   *
   * @param subTasks the list of task steps to execute in parallel
   * @return a new CompositeTask with parallel execution strategy
   */
  public static CompositeTask parallel(List<TaskStep<?>> subTasks) {
    return new CompositeTask(subTasks, new ParallelExecutionStrategy());
  }

  /**
   * Converts this composite task into a callable for execution by TaskManager.
   *
   * <p>This method bridges the composite structure with manager's execution model by wrapping the
   * step execution logic in a single callable that executes all steps according to the configured
   * strategy.
   *
   * @param taskManager the task manager used for executing individual steps
   * @return a TaskCallable that executes all steps from this composite task
   */
  public TaskCallable<CompositeResult> toCallable(TaskManager taskManager) {
    // Turns the strategy outcome into thrown exceptions, which TaskManager maps to the parent
    // task's CANCELLED or FAILED status.
    return (context) -> {
      TaskOutcome<?> outcome = executionStrategy.execute(steps, context, taskManager);
      // The sequential strategy always returns a CompositeResult; the parallel one throws before
      // returning.
      CompositeResult result = (CompositeResult) outcome.getResult();

      if (outcome.getStatus() == TaskStatus.CANCELLED) {
        // Preserve the TaskCancelledException behavior for parent cancellation
        if (outcome.getException() != null) {
          // The sequential strategy wraps a TaskCancelledException in a TaskException, so the
          // original exception is found as the cause.
          Throwable cause = outcome.getException().getCause();
          if (cause instanceof TaskCancelledException tce) {
            throw tce;
          }
        }
        // Fallback: wrap into TaskCancelledException for parent handling:
        throw new TaskCancelledException("Composite task was cancelled");
      }

      // The partial result travels with the exception, so the parent can still see which steps
      // succeeded and which failed.
      if (outcome.getStatus() == TaskStatus.FAILED) {
        // Convert composite failure into a TaskFailureException so the parent maps it to FAILED
        throw new TaskFailureException("Composite task failed", outcome.getException(), result);
      }

      // Otherwise, return the composite result
      return result;
    };
  }
}
