/*
 * A TaskCreationException subtype with no added state, so handlers catching the exception declared
 * by TaskController.create also catch it.
 */
package com.solbevo.vdi.common.taskframework;

public class TaskAlreadyExistsException extends TaskCreationException {

	private static final long serialVersionUID = 1L;

	public TaskAlreadyExistsException() {
		super();
	}

	public TaskAlreadyExistsException(String message) {
		super(message);
	}

	public TaskAlreadyExistsException(String message, Exception e) {
		super(message, e);
	}
}
