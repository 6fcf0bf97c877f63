package com.solbevo.vdi.common.taskframework;

/**
 * Flags that disable certain ClusterController operations.
 */
public class TaskControllerSettings
{
	/**
	 * Control whether ClusterController will automatically recover failed Federated Tasks.
	 * If true this will prevent it from doing so.
	 */
	public boolean disableFederatedTaskRecovery = false;

	/**
	 * Control whether ClusterController will do automatic load balancing which moves some tasks
	 * away from this node to provide balance.  Default is false, meaning it will do so.
	 * Set to true to disable load balancing.
	 */
	public boolean disableLoadbalancing = false;

	/**
	 * Control if cluster controller is to not include quiesced tasks.  If true, then automatic starts
	 * of quiesced tasks will not occur.
	 * The default is false which enables quiesced tasks to be automatically restarted.
	 */
	public boolean disableStartingQuiescedTasks = false;
}
