package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.logger.Logger;

public class RdsLicenseReaper
{
	protected final static Logger logger = Logger.getLogger(RdsLicenseReaper.class);

	private static TaskController taskController = TaskAccess.getTaskController();

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, below the int limit, so the int arithmetic does not
	 * overflow.
	 */
	static long oneDayMillis = 24 * 60 * 60 * 1000;

	public static void register() {
		taskController.createFederatedTask("RdsLicenseReaper-taskfactory",
				new RdsLicenseReaperTaskFactory(),
				"RdsLicenseReaper-federatedtask");
	}
}
