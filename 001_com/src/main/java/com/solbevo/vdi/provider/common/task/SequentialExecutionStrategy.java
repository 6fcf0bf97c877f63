package com.solbevo.vdi.provider.common.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Executes composite task steps in sequential order.
 *
 * <p>This strategy ensures that steps are executed one after another, maintaining
 * the specified order and providing clear dependency chains between steps.
 */
final class SequentialExecutionStrategy implements ExecutionStrategy {

  /**
   * Runs steps one at a time through TaskManager. The first step that fails or is cancelled stops
   * the run, and the steps that already succeeded are rolled back in reverse order.
   */
  @Override
  public TaskOutcome<?> execute(
      List<TaskStep<?>> steps, TaskContext parentContext, TaskManager taskManager) {
    // Holds only the steps that succeeded. The step that failed is recorded in the errors but
    // never rolled back.
    List<TaskStep<?>> executed = new ArrayList<>();
    Map<String, Object> stepNameToResults = new LinkedHashMap<>();
    Map<String, Throwable> stepNameToErrors = new LinkedHashMap<>();

    TaskStatus overallStatus;
    Throwable compositeError = null;
    boolean stepCancelled = false;
    TaskStep<?> current = null;
    TaskHandle<?> taskHandle = null;

    try {
      for (TaskStep<?> step : steps) {
        // Check cancellation before starting each step
        parentContext.checkCancelled();
        current = step;
        taskHandle = null;

        // Reuse manager flow: submit step with per-step retry/timeout, then wait with timeout
        taskHandle =
            taskManager.submitTask(
                parentContext.getRequestId(),
                step.task(),
                step.retryPolicy(),
                step.timeout());

        TaskOutcome<?> last;
        // A null timeout waits with no limit.
        if (step.timeout() == null) {
          last = taskManager.waitForTask(taskHandle.getTaskId());
        } else {
          last = taskManager.waitForTask(taskHandle.getTaskId(), step.timeout().toMillis(), TimeUnit.MILLISECONDS);
        }

        // A step only counts as done if it succeeded and the parent was not cancelled meanwhile
        if (last.getStatus() == TaskStatus.SUCCEEDED && !parentContext.isCancelled()) {
          stepNameToResults.put(step.name(), last.getResult());
          executed.add(step);
        } else {
          // A step that succeeded before the parent was cancelled still needs its rollback
          if (last.getStatus() == TaskStatus.SUCCEEDED) {
            executed.add(step);
          }
          stepCancelled = last.getStatus() == TaskStatus.CANCELLED || parentContext.isCancelled();
          Throwable err = last.getException();
          // Builds an error naming the status when the outcome carries no exception.
          if (err == null) {
            err = new IllegalStateException("Step '" + step.name() + "' failed with status " + last.getStatus());
          }
          stepNameToErrors.put(step.name(), err);
          compositeError = err;
          // On failure for any reason (including cancellation), rollback completed steps and stop
          throw new RuntimeException(err);
        }
      }
      overallStatus = TaskStatus.SUCCEEDED;
    } catch (TaskCancelledException tce) {
      overallStatus = TaskStatus.CANCELLED;
      compositeError = tce;
      rollback(executed, parentContext, taskManager);
    } catch (Exception e) {
      // An exception from submitTask or waitForTask rather than a step outcome is recorded as the
      // current step's error, and that step is cancelled if it is still running.
      if (compositeError == null && current != null) {
        compositeError = e;
        stepNameToErrors.put(current.name(), e);
        if (taskHandle != null) {
          taskManager.cancelTask(taskHandle.getTaskId(), e instanceof TimeoutException);
        }
      }
      overallStatus = stepCancelled ? TaskStatus.CANCELLED : TaskStatus.FAILED;
      rollback(executed, parentContext, taskManager);
    }

    return buildOutcome(
        overallStatus, stepNameToResults, stepNameToErrors, compositeError);
  }

  private static TaskOutcome<CompositeResult> buildOutcome(
      TaskStatus overallStatus,
      Map<String, Object> stepNameToResults,
      Map<String, Throwable> stepNameToErrors,
      Throwable compositeError) {
    // The wrapper keeps the original exception as its cause; CompositeTask.toCallable relies on
    // this to find a TaskCancelledException.
    return new TaskOutcome<>(
        overallStatus,
        new CompositeResult(stepNameToResults, stepNameToErrors),
        compositeError == null ? null : new TaskException(compositeError.getMessage(), compositeError));
  }

  /**
   * Rollback errors and wait timeouts are swallowed, so every earlier step still gets its rollback
   * attempt.
   */
  private void rollback(
      List<TaskStep<?>> executed, TaskContext parentContext, TaskManager taskManager) {
    // Best-effort rollback in reverse order using manager so policies apply
    for (int i = executed.size() - 1; i >= 0; i--) {
      TaskStep<?> step = executed.get(i);
      try {
        // Each rollback runs as its own managed task under the parent's requestId, using the
        // step's rollback retry policy and timeout.
        TaskHandle<Object> h =
            taskManager.submitTask(
                parentContext.getRequestId(),
                (TaskCallable<Object>)
                    ctx -> {
                      step.task().rollback(ctx);
                      return null;
                    },
                step.rollbackRetryPolicy(),
                step.rollbackTimeout());
        // Wait for the rollback to complete before rolling back the previous step
        if (step.rollbackTimeout() == null) {
          taskManager.waitForTask(h.getTaskId());
        } else {
          taskManager.waitForTask(h.getTaskId(), step.rollbackTimeout().toMillis(), TimeUnit.MILLISECONDS);
        }
      } catch (Exception ignore) {
      }
    }
  }
}
