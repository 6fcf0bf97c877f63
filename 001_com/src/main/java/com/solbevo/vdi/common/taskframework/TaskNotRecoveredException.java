/*
 * A TaskException subtype adding nothing; serialVersionUID stays fixed at 1 so serialized
 * instances remain compatible.
 */
package com.solbevo.vdi.common.taskframework;

public class TaskNotRecoveredException extends TaskException {

	private static final long serialVersionUID = 1L;

	public TaskNotRecoveredException() {
		super();
	}

	public TaskNotRecoveredException(String message) {
		super(message);
	}

	public TaskNotRecoveredException(String message, Exception e) {
		super(message, e);
	}
}
