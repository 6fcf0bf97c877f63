/*
 * Runs the local CEIP collector on one background thread for the life of the process. runTask
 * starts a single-thread executor whose job pumps a BaseCollector until pump throws, then shuts
 * that executor down. deleteTask stops it on demand and from a shutdown hook. The executor field
 * is the shared state, and it is changed only inside synchronized methods.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.commonutils.ThreadUtils;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalCollectorTask {
	private static final Logger LOG = Logger.getLogger(LocalCollectorTask.class);
	private static final LocalCollectorTask INSTANCE = new LocalCollectorTask();
	/* At any point in time the executor may be null,
     * meaning it was never started or it was shut down,
     * or it may be a reference to an executor with a CEIP collector running on its thread.
     */
	private volatile ExecutorService executor;

	private LocalCollectorTask() {
		// Registered once by the eager singleton, so the collector thread is stopped when the JVM
		// exits.
		Runtime.getRuntime().addShutdownHook(new Thread(this::deleteTask, "StopThread"));
	}

	public static LocalCollectorTask getInstance() {
		return INSTANCE;
	}

	public synchronized boolean runTask() {
		// An executor that exists and is not shut down means a collector is already running, so a
		// second call starts nothing.
		if (null != executor && !executor.isShutdown()) {
			return true;
		}
		LOG.debug("Starting CEIP local collector task");
		final ExecutorService started = Executors.newSingleThreadExecutor(ThreadUtils.namedThreadFactory("CEIPCollectorThread"));
		// Stored before the job is submitted; the local copy is what the job later releases.
		executor = started;
		try {

			started.execute(() -> {
				runCollectorLoop();
				// Passes its own executor, so a newer one stored by a later runTask is not
				// cleared.
				releaseExecutor(started);
			});
			return true;
		} catch (Exception ex) {
			LOG.warn("Error in starting CEIP collector task {}", ex.getMessage());
			LOG.debug("Error in starting CEIP collector task", ex);
			deleteTask();
			return false;
		}
	}

	private void runCollectorLoop() {
		BaseCollector collector = createCollector();
		// Only an exception from pump ends the loop; the interrupt status is then set and the job
		// returns, so releaseExecutor runs.
		while (true) {
			try {
				collector.pump();
			} catch (Exception ex) {
				LOG.error("Exception caught in ceipCollectorLoop, {}", ex.getMessage());
				if (!Thread.currentThread()
						.isInterrupted()) {
					Thread.currentThread()
							.interrupt(); //Set the interrupted status
				}
				return;
			}
		}
	}

	private BaseCollector createCollector() {
		List<ICollector> collectors = new ArrayList<>();

		// With CEIP disabled, the BaseCollector gets an empty array.
		if (CEIP.isEnabled()) {
			collectors.add(new VACConnectionServerCollector());
		}
		ICollector[] ca = collectors.toArray(new ICollector[collectors.size()]);
		return new BaseCollector(ca);
	}

	private synchronized void releaseExecutor(ExecutorService owner) {
		owner.shutdownNow();
		if (executor == owner) {
			this.executor = null;
		}
	}

	public synchronized boolean deleteTask() {
		if (null != executor && !executor.isShutdown()) {
			LOG.debug("Shutting down CEIP local collector task");
			// shutdownNow interrupts the collector thread; the field is cleared right away, so
			// runTask can start a new executor.
			executor.shutdownNow();
			this.executor = null;
		}
		return true;
	}
}
