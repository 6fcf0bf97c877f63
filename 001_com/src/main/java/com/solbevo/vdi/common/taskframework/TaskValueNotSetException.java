/*
 * Thrown by State.int2State and Transition.int2Transition for an unmapped integer; for example,
 * int2State(7) raises it.
 */
package com.solbevo.vdi.common.taskframework;

public class TaskValueNotSetException extends TaskException {

	private static final long serialVersionUID = 1L;

	public TaskValueNotSetException() {
		super();
	}

	public TaskValueNotSetException(String message) {
		super(message);
	}

	public TaskValueNotSetException(String message, Exception e) {
		super(message, e);
	}
}
