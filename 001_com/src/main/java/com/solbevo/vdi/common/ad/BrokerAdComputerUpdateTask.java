/*
 * Keeps the broker's Active Directory computer entry up to date from a background task. The
 * singleton holds at most one Task, and runTask creates and submits a
 * BrokerAdComputerUpdateTaskImpl unless the held task is already on the executor. The worker waits
 * five minutes and then loops: it reads the cluster name and GUID, passes them to
 * WinAuthUtils.updateBrokerADComputer, and waits for an interval read from CommonConfigCache on
 * each pass. cancel and run share the running flag and the worker's monitor, so a cancel wakes the
 * waiting worker and ends its loop.
 */
package com.solbevo.vdi.common.ad;

import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.taskframework.LocalTaskImpl;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BrokerAdComputerUpdateTask {
	private static final Logger log = Logger.getLogger(BrokerAdComputerUpdateTask.class);
	private static final BrokerAdComputerUpdateTask instance = new BrokerAdComputerUpdateTask();
	/**
	 * Last task created by runTask. cancelTask does not clear it, so its state is what decides
	 * whether runTask builds a new one.
	 */
	private Task task = null;

	private BrokerAdComputerUpdateTask() {
	}

	public static BrokerAdComputerUpdateTask getInstance() {
		return instance;
	}

	private static class BrokerAdComputerUpdateTaskImpl implements LocalTaskImpl {
		/**
		 * Volatile because cancel writes it from another thread while run reads it between waits.
		 */
		private volatile boolean running = true;
		private TaskManager manager = null;

		private static final long INITIAL_CS_AD_COMPUTER_UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5L);

		@Override
		public Map<String, String> initialize(Map<String, String> initialParams) throws TaskCreationException {
			return null;
		}

		@Override
		public void setTaskManager(final TaskManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			log.debug("Started BrokerAdComputerUpdateTask");
			// If this first wait is interrupted, the interrupt flag is restored. One update still
			// runs, and then the next wait throws at once, which ends the loop.
			synchronized (this) {
				try {
					// Waiting for 5 minutes before run
					wait(INITIAL_CS_AD_COMPUTER_UPDATE_INTERVAL_MILLIS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			while (running) {
				try {
					PropertyBag clusterInfo = AdminUtils.getClusterInfo();
					String clusterName = clusterInfo.get("clusterName", "");
					String clusterGuid = clusterInfo.get("clusterGuid", "");
					// Empty values, including the empty defaults used when a key is missing, are
					// turned into an exception. The pass is then logged and skipped rather than
					// sent on.
					if (clusterName.isEmpty() || clusterGuid.isEmpty()) {
						throw new Exception(String.format("Invalid clusterInfo (%s, %s)", clusterName, clusterGuid));
					}
					log.trace(String.format("Got clusterInfo (%s, %s)", clusterName, clusterGuid));
					WinAuthUtils.updateBrokerADComputer(clusterName, clusterGuid);
				} catch (Exception e) {
					log.error("Error updating broker AD computer: {}", e.getMessage());
					log.debug("Error updating broker AD computer: ", e);
				}

				// The interval is read again on every pass, so a changed setting takes effect from
				// the next wait.
				long csAdComputerUpdateIntervalMillis = CommonConfigCache.getInstance()
						.getCsAdComputerUpdateIntervalMillis();

				log.trace("timeoutMillis={}", csAdComputerUpdateIntervalMillis);
				synchronized (this) {
					try {
						// Waiting for $csAdComputerUpdateIntervalMillis before next run
						wait(csAdComputerUpdateIntervalMillis);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						running = false;
					}
				}
			}
			log.debug("Stopped BrokerAdComputerUpdateTask");
			this.running = false;
		}

		@Override
		public void requestFinish() {
		}

		@Override
		public void cancel() {
			synchronized (this) {
				// The worker has already stopped, so the only step left is to tell the manager the
				// cancel is done.
				if (!this.running) {
					this.manager.hasCancelled();
					return;
				}

				// The flag is cleared before notify so that the woken worker leaves its loop
				// instead of starting another pass.
				this.running = false;
				this.notify();
			}
		}

		@Override
		public int getTaskLoad() {
			return 0;
		}
	}

	/**
	 * Creates and submits the task, unless it is already on the executor.
	 */
	public boolean runTask() {
		try {
			// A task in any other state is replaced by a newly created one below.
			if (task != null && task.getState() == Task.State.ON_EXECUTOR) {
				return true;
			}
		} catch (TaskValueNotSetException e) {
			log.error("Error getting task state: {}", e.getMessage());
			log.debug("Error getting task state: ", e);
			return false;
		} catch (TaskNotFoundException e) {
			log.error("Error getting task state: {}", e.getMessage());
			log.debug("Error getting task state: ", e);
			return false;
		}

		// create the task
		TaskSpecifier spec = new TaskSpecifier(-1L, -1L);
		BrokerAdComputerUpdateTaskImpl taskImpl = new BrokerAdComputerUpdateTaskImpl();

		try {
			task = TaskAccess.getTaskController().create(taskImpl, spec);
		} catch (TaskCreationException e) {
			log.error("Error creating task: {}", e.getMessage());
			log.debug("Error creating task: ", e);
			return false;
		}

		try {
			task.submit("Immediate");
		} catch (Exception e) {
			// On a submit failure the new task is deleted and the field is cleared. If the delete
			// fails, the field keeps that task.
			try {
				TaskAccess.getTaskController().delete(task);
				task = null;
			} catch (Exception ee) {
				log.error("Error deleting task: {}", ee.getMessage());
				log.debug("Error deleting task: ", ee);
			}
			return false;
		}
		return true;
	}

	public void cancelTask() {
		if (task != null) {
			try {
				log.debug("Cancel task");
				task.cancel();
			} catch (Exception e) {
				log.error("Failed to cancel task: {}", e.getMessage());
				log.debug("Failed to cancel task: ", e);
			}
		}
	}
}
