/*
 * Declared by TaskController.registerTaskImplFactory; a TaskException subtype whose constructors
 * only pass message and cause upward.
 */
package com.solbevo.vdi.common.taskframework;

public class TaskImplException extends TaskException {

	private static final long serialVersionUID = 1L;

	public TaskImplException() {
		super();
	}

	public TaskImplException(String message) {
		super(message);
	}

	public TaskImplException(String message, Exception e) {
		super(message, e);
	}
}
