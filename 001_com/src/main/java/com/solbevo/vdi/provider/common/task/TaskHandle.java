package com.solbevo.vdi.provider.common.task;

import java.util.concurrent.CompletableFuture;

import lombok.Getter;

/**
 * A handle for tracking a submitted task.
 *
 * <p>This class provides access to the task identifiers and its future outcome, enabling clients to
 * check task status, wait for completion, retrieve results, or handle errors through the
 * CompletableFuture APIs. Task handles are returned from submission methods in {@link
 * TaskManager}.
 *
 * @param <T> the type of result produced by the task upon successful completion
 * @see TaskManager
 * @see TaskOutcome
 */
@Getter
public class TaskHandle<T> {
  private final String requestId;
  private final String taskId;
  private final CompletableFuture<TaskOutcome<T>> outcome;

  public TaskHandle(
      String requestId, String taskId, CompletableFuture<TaskOutcome<T>> future) {
    this.requestId = requestId;
    this.taskId = taskId;
    this.outcome = future;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("TaskHandle{");
    sb.append("requestId=").append(requestId);
    sb.append(", taskId=").append(taskId);
    // getNow does not block, so this prints null while the task has not completed.
    sb.append(", outcome=").append(outcome.getNow(null));
    sb.append('}');
    return sb.toString();
  }
}
