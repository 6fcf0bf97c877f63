package com.solbevo.vdi.common.taskframework;

/**
 * Registered per task type through TaskController.registerTaskImplFactory. A second registration
 * for the same type is rejected.
 */
public interface TaskImplFactory {
	/**
	 * factory to create an instance of the TaskImplementation of this Task
	 * @param taskId the task id
	 * @param taskType the type of task that will be created.
	 * @throws TaskCreationException
	 * @return the new taskImpl that will do the work.
	 */
	public TaskImpl createTaskImpl(String taskId, String taskType) throws TaskCreationException;
}
