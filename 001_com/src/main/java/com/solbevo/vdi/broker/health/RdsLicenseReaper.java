/*
 * Registers a federated task whose looper calls RdsLicenseInfo.purgeLicense as soon as it starts
 * and then once a day. Each time the task controller asks the factory, it gets a new Reaper.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.sessionclientapi.RdsLicenseInfo;
import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.logger.Logger;

public class RdsLicenseReaper
{
	protected final static Logger logger = Logger.getLogger(RdsLicenseReaper.class);

	private static TaskController taskController = TaskAccess.getTaskController();

	/**
	 * 86,400,000 ms fits in an int, so the cast in looperContents loses nothing.
	 */
	static long oneDayMillis = 24 * 60 * 60 * 1000;

	public static void register() {
		taskController.createFederatedTask("RdsLicenseReaper-taskfactory",
				new RdsLicenseReaperTaskFactory(),
				"RdsLicenseReaper-federatedtask");
	}

	/**
	 * Creates the task that once a day removes the RDS licence data that has passed its expiry
	 * from the directory.
	 */
	static final class RdsLicenseReaperTaskFactory implements TaskImplFactory {
		@Override
		public TaskImpl createTaskImpl(String taskId, String taskType) {
			return new Reaper();
		}
	}

	/** The looper behind RdsLicenseReaperTaskFactory. */
	public static final class Reaper extends SimpleLooperFederatedTask {
		@Override
		protected void looperStartup() {
			logger.debug("Starting RDS license reaper");
		}

		@Override
		protected void looperContents() {
			RdsLicenseInfo.purgeLicense();
			// The purge runs before the wait.
			looperWait((int) oneDayMillis);
		}

		@Override
		protected void looperTeardown() {
			logger.debug("Stopping RDS license reaper");
		}
	}
}
