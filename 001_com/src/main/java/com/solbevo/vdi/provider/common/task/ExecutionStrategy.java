package com.solbevo.vdi.provider.common.task;

import java.util.List;

/**
 * Defines the contract for different execution strategies of composite task steps.
 *
 * <p>This interface abstracts the execution logic for composite tasks, allowing different execution
 * patterns such as sequential execution or parallel execution. Each strategy is responsible for
 * executing the provided steps according to its specific pattern and returning an outcome.
 *
 * <p>The strategy pattern enables flexible composite task execution while maintaining a consistent
 * interface for the orchestration layer.
 */
interface ExecutionStrategy {
  /**
   * Executes the given task steps according to the strategy's execution pattern.
   *
   * @param subTasks the list of task steps to execute
   * @param parentContext the context of the parent composite task for coordination
   * @param taskManager the task manager for creating subtasks while executing steps
   * @return an outcome holding the composite result of all executed steps
   */
  TaskOutcome<?> execute(
      List<TaskStep<?>> subTasks, TaskContext parentContext, TaskManager taskManager)
      throws Exception;
}
