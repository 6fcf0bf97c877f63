/*
 * Keeps one process-wide FSP update task whose handler owns a small thread pool, and queues
 * per-user FSP update work onto that pool. runTask creates and submits the task on the immediate
 * executor, or reuses it while it is still on its executor. Until runTask has set a handler, every
 * requestFSPUpdate overload returns false. The handler's run blocks on its own monitor until
 * cancel clears running, and then the pool is shut down.
 */
package com.solbevo.vdi.common.fsp;

import com.solbevo.vdi.common.taskframework.ExecutorTypes;
import com.solbevo.vdi.common.taskframework.LocalTaskImpl;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.commonutils.RefCount;
import com.solbevo.vdi.commonutils.ThreadUtils;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FSPUpdateTask {
	private final Logger LOG = Logger.getLogger(FSPUpdateTask.class);

	private static FSPUpdateTask instance = new FSPUpdateTask();

	private FSPUpdateTaskHandler handler = null;
	private Task task = null;

	private FSPUpdateTask() {

	}

	public static FSPUpdateTask getInstance() {
		return FSPUpdateTask.instance;
	}

	/**
	 * Runs the FSP update task
	 * 
	 * @return true if the task is now running, false if not
	 */
	public boolean runTask() {
		try {
			// An existing task still on its executor is reused. A task the framework no longer
			// knows (TaskNotFoundException) falls through and is replaced, while an unset state
			// value gives up with false.
			if (this.task != null && this.task.getState() == Task.State.ON_EXECUTOR) {
				return true;
			}
		} catch (TaskValueNotSetException e1) {
			return false;
		} catch (TaskNotFoundException e) {
			// no problem, we'll resurrect it...
		}

		// Create new one and run it...
		String executorName = ExecutorTypes.EXECUTOR_IMMEDIATE; // just run it
		TaskSpecifier spec = new TaskSpecifier(-1, -1);
		// The new handler replaces the old one before creation, so later requests go to this
		// handler.
		this.handler = new FSPUpdateTaskHandler();

		// Create the task:

		try {
			this.task = TaskAccess.getTaskController().create(this.handler, spec);
		} catch (TaskCreationException e) {
			return false;
		}

		// And submit it...
		try {
			this.task.submit(executorName);
		} catch (Exception e) {
			// A task that was created but could not be submitted is deleted again. A failure of
			// that delete is ignored, so the caller still just gets false.
			try {
				TaskAccess.getTaskController().delete(this.task);
			} catch (Exception e2) {
			}
			return false;
		}
		return true;
	}

	/**
	 * Attempt to cancel the Task
	 * 
	 */
	public void cancelTask() {
		// Does nothing before runTask has created a task; cancellation errors are logged, not
		// thrown.
		if (this.task != null) {
			try {
				LOG.debug("Cancel FSPUpdateTask");
				this.task.cancel();
			} catch (Exception e) {
				LOG.error("Failed to cancel FSPUpdateTask", e);
			}
		}
	}

	public boolean requestFSPUpdate(RefCount<UserContext> refCountedUserContext) {
		if (this.handler == null) {
			return false;
		}
		// The handler releases the extra reference itself when queuing fails.
		return this.handler.requestFSPUpdate(refCountedUserContext);
	}

	public boolean requestFSPUpdate(String username, String domain, String userSid, Set<String> sids) {
		if (this.handler == null) {
			return false;
		}
		return this.handler.requestFSPUpdate(username, domain, userSid, sids, false);
	}
	
	public boolean requestFSPUpdate(String username, String domain, String userSid, Set<String> sids, boolean forceUpdate) {
		if (this.handler == null) {
			return false;
		}
		return this.handler.requestFSPUpdate(username, domain, userSid, sids, forceUpdate);
	}
	
	public boolean requestFSPUpdate(Runnable runnable) {
		if (this.handler == null) {
			return false;
		}
		return this.handler.requestFSPUpdate(runnable);
	}

	private class FSPUpdateTaskHandler implements LocalTaskImpl {
		private final Logger LOG = Logger.getLogger(FSPUpdateTaskHandler.class);
		private ThreadPoolExecutor pool;
		/**
		 * Cleared only by cancel under this handler's monitor; run waits on that monitor while it
		 * is true.
		 */
		private volatile boolean running = true;
		private TaskManager manager = null;

		public FSPUpdateTaskHandler() {

		}

		@Override
		public Map<String, String> initialize(Map<String, String> initialParams) throws TaskCreationException {
			return null;
		}

		@Override
		public void setTaskManager(TaskManager manager) {
			this.manager = manager;
			// The pool exists only after this call, so a request made earlier cannot be queued and
			// returns false. Its sizing comes from the constants below.
			this.pool = ThreadUtils.namedThreadPoolExecutor("FspUpdateReceiveThread", IDLE_THREAD_TIMEOUT_SECS,
					MAX_THREADS, MAX_QUEUE_SIZE);
		}

		@Override
		public void cancel() {
			// A second cancel, once running is already false, just reports hasCancelled to the
			// manager. The first cancel only wakes run and shuts the pool down.
			synchronized (this) {
				if (!this.running) {
					this.manager.hasCancelled();
					return;
				}
				this.running = false;
				this.notify();
			}
			// Shutdown the thread pool
			LOG.trace("Shutting down the FSP update thread pool");
			// shutdown lets requests already queued finish but accepts no new ones. The wait is
			// capped at five seconds, and an interrupt is only logged.
			this.pool.shutdown();
			try {
				this.pool.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				LOG.debug("Cancel FSP update task was interrupted during shutdown", e);
			}			
			LOG.debug("FSP update thread pool shutdown complete");
		}

		@Override
		public void requestFinish() {
		}

		@Override
		public void run() {
			// Keeps the task occupying its executor until cancel. The loop rechecks running, so
			// spurious wakeups or interrupts do not end it early.
			synchronized (this) {
				while (this.running) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						LOG.warn("Interrupted while waiting for FSPUpdateTask to be stopped: " + e.getMessage());
						if (LOG.isDebugEnabled()) {
							LOG.debug(e);
						}
					}
				}
			}
		}

		@Override
		public int getTaskLoad() {
			return 1;
		}
		
		private static final long IDLE_THREAD_TIMEOUT_SECS = 600;
		private static final int MAX_QUEUE_SIZE = 1000;
		private static final int MAX_THREADS = 5;

		/**
		 * Any exception from execute means the request was never queued. A
		 * RejectedExecutionException, as when the queue is full, is logged as a warning and
		 * anything else as an error; either way false is returned.
		 */
		private boolean requestFSPUpdate(Runnable r) {				
		    try {
                this.pool.execute(r);
            }
            catch (Exception e) {
                if (e instanceof RejectedExecutionException) {
                    LOG.warn("Unable to queue FSP update request, queue is full: " + e);
                }
                else {
                    LOG.error("Unable to queue FSP update request: " + e);
                }
                // Unable to use this one since we were not able to queue it
                return false;
            }
            return true;
		}
		
		private boolean requestFSPUpdate(RefCount<UserContext> refCountedUserContext) {
			// The request's constructor takes an extra reference. If queuing fails, run never
			// executes to release it, so it is released here, and the caller's own reference is
			// left untouched.
			Runnable r = new UpdateUserCtxFSPRequest(refCountedUserContext);
			boolean ok = requestFSPUpdate(r);
			if (! ok) {
			    // Unable to use this one since we were not able to queue it
			    RefCount.decRef(refCountedUserContext);			    
			}
			return ok;
		}

		private boolean requestFSPUpdate(String username, String domain, String userSid, Set<String> sids, boolean forceUpdate) {
			Runnable r = new UpdateUserFSPRequest(username, domain, userSid, sids, forceUpdate);
			return requestFSPUpdate(r);
		}
	}
}
