package com.solbevo.vdi.common.taskframework;

/**
 * Interface for notification of changes in a Task
 */
public interface TaskListener {
	/**
	 * Notifies the listener of a change in the Task state.
	 * @param task the task being listened to
	 * @param newState the new state of the task
	 */
	public void taskStateChanged(Task task, Task.State newState);
}
