package com.solbevo.vdi.common.taskframework;

/**
 * Interface for requesting that a task be quiesced.
 */
@Deprecated
public interface TaskTestInterface {
	/**
	 * Requests this task be quiesced.
	 */
	public void quiesce() throws InvalidTaskStateException, TaskNotFoundException;
}
