package com.solbevo.vdi.servercommon.interfaces;

import java.util.Map;

/**
 * Interface for updating accounting counters
 */
public interface SessionCountersUpdater {

	/**
	 * Update counters for a new start session request
	 */
	void beginSessionCounting();

	/**
	 * Reduce the counters appropriately for a kill session request
	 *
	 * @param existingSessionProperties properties of the existing session
	 */
	void updateFromSession(Map<String, Object> existingSessionProperties);

	/**
	 * Resets the one-shot CCU counter once it has been counted.
	 */
	void finalizeCCUCount();

	void resetCounters(String serverName);

	/**
	 * The target is itself a SessionCountersUpdater, so counters can be passed from one updater to
	 * another.
	 */
	void updateAndPushToTracker(SessionCountersUpdater tracker);

	/**
	 * Load historic counters, and update to the specific configuration.
	 *
	 * @param reset whether the counters are to be reset
	 * @param connectionServerName name of the connection server
	 */
	void init(boolean reset, String connectionServerName);

	void shutDown();

	/**
	 * Sets the non-urgent count.
	 *
	 * @param nonUrgentCount the non-urgent count
	 */
	void setNUCount(int nonUrgentCount);

	void updateHighWaterMarks();
}
