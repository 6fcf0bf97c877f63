package com.solbevo.vdi.common.taskframework;

import java.util.Map;

/**
 * Instances come from a TaskImplFactory or are passed directly to TaskController.create. Passing
 * them directly binds the task to this node.
 */
public interface TaskImpl {
	/**
	 * Initializes the task implementation with parameters that customize how the task is run.
	 * @param parameters to customize execution of the run for this task
	 * @return the resulting parameter map
	 * @throws TaskCreationException if the task cannot be initialized
	 */
	public Map<String,String> initialize(Map<String,String> parameters) throws TaskCreationException;

	/**
	 * Set the Task Manager within the Task framework.
	 */
	public void setTaskManager(TaskManager taskManager);

	/**
	 * actual implemenation of the task.
	 * This is like Runnable's Run API.
	 * 1.  Execute the desired functionality of the task.
	 * 2.  Finish gracefully when needed.
	 *
	 * NOTE: We don't throw any exceptions because the clustercontroller needs to be able to determine the state of the task
	 * even if it crashes.  If we crash during the run() we need to leave ourselves in a recoverable state.
	 */
	public void run();


	/**
	 * A cancel request need not be honoured; see Task.Transition.
	 */
	public void cancel();
	
	public int getTaskLoad();		

	public void requestFinish();
}
