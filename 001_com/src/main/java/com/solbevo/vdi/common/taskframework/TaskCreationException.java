/*
 * Declared by TaskController.create, TaskImpl.initialize and TaskImplFactory.createTaskImpl; each
 * constructor only forwards to TaskException.
 */
package com.solbevo.vdi.common.taskframework;

public class TaskCreationException extends TaskException {

	private static final long serialVersionUID = 1L;

	public TaskCreationException() {
		super();
	}

	public TaskCreationException(String message) {
		super(message);
	}

	public TaskCreationException(String message, Exception e) {
		super(message, e);
	}
}
