/*
 * A TaskException subtype with no fields of its own; its constructors only forward message and
 * cause.
 */
package com.solbevo.vdi.common.taskframework;

public class TaskNotReadyException extends TaskException {

	private static final long serialVersionUID = 1L;

	public TaskNotReadyException() {
		super();
	}

	public TaskNotReadyException(String message) {
		super(message);
	}

	public TaskNotReadyException(String message, Exception e) {
		super(message, e);
	}
}
