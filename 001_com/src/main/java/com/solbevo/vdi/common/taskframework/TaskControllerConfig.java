package com.solbevo.vdi.common.taskframework;

/**
 * This interface represents exposure of the ClusterController, to configuration data of the underlying taskController.
 */
public interface TaskControllerConfig {


	/**
	 * gets the interval that the task need to scan various levels of the node to decide if it needs to take any action.
	 * @return returns the interval in ms that the Task should scan.
	 */
	public int getTaskScanInterval();


	/**
	 * gets the interval that the task definitions are loadable.  This determines that fastest interval
	 * that the properties of the task can be changed in the face of execution of that task.
	 * @return the number of ms until the LDAP vars are loaded from the store.
	 */
	public int getTaskLoadInterval();

	/**
	 * This interface only exposes getters. Settings are changed through
	 * TaskController.setTaskControllerConfig, which takes a TaskControllerSettings rather than
	 * this type.
	 */
	public int getTimeForQuiesceWait();

	public int getMaxTimeAllowedForTaskRebuild();

	public int getLoadBalanceWaterMark();
	
	public int getMinTimeBetweenLoadBalance();
}
