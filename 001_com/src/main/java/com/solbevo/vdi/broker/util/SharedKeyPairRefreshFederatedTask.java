/*
 * Periodically refreshes every shared key pair service as a looping federated task held in one
 * static instance. Each loop waits first, then asks every service to refresh with the configured
 * minimum lifetime; a failure in any service shortens the next wait to one minute. start creates
 * the instance once and registers it, and stop asks it to finish.
 */
package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedkeypairman.KeyPairService;
import com.solbevo.vdi.sharedkeypairman.KeyPairServiceFactory;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class SharedKeyPairRefreshFederatedTask extends SimpleLooperFederatedTask {
	private static final Logger logger = Logger.getLogger(SharedKeyPairRefreshFederatedTask.class);
	private static final int oneSecondMillis = (int) TimeUnit.SECONDS.toMillis(1L);
	private static String taskName = "SharedKeyPairRefresh";
	private boolean lastRefreshSucceeded = true;
	private static SharedKeyPairRefreshFederatedTask instance;

	public static void stop() {
		if (instance != null) {
			instance.requestFinish();
		}

	}

	/**
	 * Synchronized so concurrent callers create one instance; registerAndStart runs on every call,
	 * not just the first.
	 */
	public static synchronized void start() {
		if (instance == null) {
			instance = new SharedKeyPairRefreshFederatedTask();
		}

		registerAndStart(instance);
	}

	@Override
	protected String getTaskName() {
		return taskName;
	}

	protected void looperContents() {
		int minimumKeyPairLifetimeMins = this.getMinimumKeyPairLifetimeMins();
		// With the default 60 minutes the wait is 15 minutes plus one second; after a failed round
		// it is 1 minute plus one second.
		int sleepTimeMins = this.lastRefreshSucceeded ? Math.max(1, minimumKeyPairLifetimeMins / 4) : 1;
		int sleepTimeMillis = (int) TimeUnit.MINUTES.toMillis((long) sleepTimeMins) + oneSecondMillis;
		this.looperWait(sleepTimeMillis);
		// Checked after the wait so a finish requested during the wait skips the refresh.
		if (this.isRunning()) {
			// Reset before the loop so the flag reflects only this round's services.
			this.lastRefreshSucceeded = true;
			Iterator iterator = KeyPairServiceFactory.getAllKeyPairServices().iterator();

			while (iterator.hasNext()) {
				KeyPairService keyPairService = (KeyPairService) iterator.next();

				try {
					keyPairService.refresh(minimumKeyPairLifetimeMins);
				} catch (Exception exception) {
					this.lastRefreshSucceeded = false;
					logger.error("{}: Cannot refresh keypair: {}",
							new Object[] { keyPairService.getServiceName(), exception.getMessage() });
					logger.debug("{}: Cannot refresh keypair",
							new Object[] { keyPairService.getServiceName(), exception });
				}
			}

		}
	}

	protected void looperStartup() {
	}

	protected void looperTeardown() {
	}

	private int getMinimumKeyPairLifetimeMins() {
		int minimumKeyPairLifetimeMins = CommonConfiguration.getCommonConfiguration()
				.getIntNvp("cs-sharedKeyPairMinLifetimeMins", 60);
		// The floor of 4 keeps the quarter-lifetime wait at one minute or more.
		if (minimumKeyPairLifetimeMins < 4) {
			minimumKeyPairLifetimeMins = 4;
		}

		return minimumKeyPairLifetimeMins;
	}

	/**
	 * Returns the shared instance whatever the arguments; it is null if start has never been
	 * called.
	 */
	public TaskImpl createTaskImpl(String taskName, String options) {
		return instance;
	}
}
