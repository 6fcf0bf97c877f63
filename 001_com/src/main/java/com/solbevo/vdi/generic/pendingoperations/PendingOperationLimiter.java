package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.vdi.commonutils.TimeUtil;

/**
 * Spaces successive acquire calls at least 1000 / opsPerSecond milliseconds apart, across all
 * threads sharing the instance.
 */
public class PendingOperationLimiter {

	private final long delayInMillis;
	private long lastExecutionTime;

	private PendingOperationLimiter(int opsPerSecond) {
		// Integer division: 3 ops/s gives 333 ms. Any rate above 1000 gives 0, which means no
		// spacing.
		this.delayInMillis = 1000 / opsPerSecond;
		this.lastExecutionTime = 0;
	}

	/**
	 * Creates a new limiter instance.
	 *
	 * @param opsPerSecond Maximum allowed operations per second.
	 * @return A new PendingOperationLimiter instance.
	 */
	public static PendingOperationLimiter create(int opsPerSecond) {
		if (opsPerSecond <= 0) {
			throw new IllegalArgumentException("Operations per second must be greater than zero.");
		}
		return new PendingOperationLimiter(opsPerSecond);
	}

	/**
	 * This method will block until the operation is allowed to proceed.
	 */
	public synchronized void acquire() {
		long currentTime = TimeUtil.getElapsedTimeMillis();
		long timeElapsed = currentTime - lastExecutionTime;
		long timeToWait = this.delayInMillis - timeElapsed;

		// An interrupt cuts the wait short, restores the interrupt flag, and still records this
		// call as the last execution.
		if (timeToWait >= 0) {
			try {
				Thread.sleep(timeToWait);
			} catch (InterruptedException e) {
				// Restore the interrupted status
				Thread.currentThread().interrupt();
			}
		}

		lastExecutionTime = TimeUtil.getElapsedTimeMillis();
	}
}
