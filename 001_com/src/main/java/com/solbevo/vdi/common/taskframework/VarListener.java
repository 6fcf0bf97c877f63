package com.solbevo.vdi.common.taskframework;

/**
 * Interface for notification of changes in variable values
 *
 */
public interface VarListener {

	/**
	 * Notifies the listener of a change in the value of one of its variables
	 * @param varName the name of the variable being listened to that has changed
	 * @param varVal the new value that the variable has
	 */
	public void varChanged(String varName, String varVal);

	/**
	 * Notifies the listener of the removal of one of its variables
	 * @param varName the name of the variable being listened to that has been removed
	 */
	public void varRemoved(String varName);
}
