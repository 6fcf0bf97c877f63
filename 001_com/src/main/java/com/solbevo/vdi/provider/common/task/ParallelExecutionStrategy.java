/*
 * Backs CompositeTask.parallel; execute throws UnsupportedOperationException on every call, before
 * any step is submitted.
 */
package com.solbevo.vdi.provider.common.task;

import java.util.List;

class ParallelExecutionStrategy implements ExecutionStrategy {

  @Override
  public TaskOutcome<?> execute(
      List<TaskStep<?>> subTasks, TaskContext parentContext, TaskManager taskManager)
      throws Exception {
    throw new UnsupportedOperationException("Parallel execution not implemented yet");
  }
}
