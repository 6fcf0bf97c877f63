package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.logger.Logger;

/**
 * Creates and maintains a task to monitor the SAML signing certificate.
 * A new task is only created when the current one is not on the executor.
 */
public class MonitorSAMLCertificateTask  {
// Local members
	// Points to the singleton instance of the class
	private static final MonitorSAMLCertificateTask instance = new MonitorSAMLCertificateTask();
	// Local logger instance
	final static Logger logger = Logger.getLogger(MonitorSAMLCertificateTask.class);
	// Points to the task being managed by this class.
	private Task task = null;
// Local constructor
	private MonitorSAMLCertificateTask(){
	}
// Local methods
	/**
	 * Create and start the task. If the task is already running, do nothing.
	 */
	public final boolean startTask() {
		// No new task is created while the existing one is on the executor. If the state cannot be
		// read, the method gives up. A task that is no longer found is replaced.
		try {
			if (this.task != null && this.task.getState() == Task.State.ON_EXECUTOR) {
				return true;
			}
	
		} catch (TaskValueNotSetException taskValueNotSetException) {
			return false;
		} catch (TaskNotFoundException ignored) {
		}
		TaskSpecifier taskSpecifier =
		    new TaskSpecifier(-1L, -1L);
		// Create the worker that does the work and wrap it in a task
		MonitorSamlCertificateWorker theWorker = new MonitorSamlCertificateWorker();
		try {
			this.task = TaskAccess.getTaskController().create(theWorker, taskSpecifier);
		} catch (TaskCreationException tce) {
			return false;
		}
		// Now the task can be submitted to the task framework.
		try {
    			// If submission fails, the task is deleted and the reference cleared so the next
    			// start creates a fresh task. If the delete fails, the reference is kept.
    			this.task.submit("Immediate");
    			return true;
		} catch(Exception e) {
			try {
				TaskAccess.getTaskController().delete(this.task);
				this.task = null;
			} catch(Exception ex) {
				logger.debug("Error deleting task: ", ex);
			}
			return false;
		}
	}

	/**
	 * We are told to stop the task.
	 */
	public final void cancelTask() {

		// Only a task that has not finished is cancelled. The reference is kept afterwards, so
		// startTask checks its state again.
		if (this.task != null) {
			try {
				if (this.task.getState() != Task.State.FINISHED) {
                    logger.debug("Cancelling MonitorSAMLCertificateTask");
                    this.task.cancel();
                }
			} catch (Exception e) {
				logger.error("Failed to cancel MonitorSAMLCertificateTask {}", new Object[] { e.getMessage() });
			}
		}
	}

	/**
	 * Return the singleton instance of this class
	 * @return The singleton instance
	 */
	public static MonitorSAMLCertificateTask getInstance() {
		return MonitorSAMLCertificateTask.instance;
	}

}
