/*
 * Forwards a session's named timing profile, with its dimension and measurement maps, to a new
 * VipaClient on each call, and turns any exception into a logged warning and a false result.
 */
package com.solbevo.vdi.timingprofiler.lmv;

import com.solbevo.vdi.linkedmode.vipa.VipaClient;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

public class TimingProfilerLmvClient implements ITimingProfilerLmvClient {
	private static final Logger LOGGER = Logger.getLogger(TimingProfilerLmvClient.class);

	@Override
	public boolean sendTimingProfiler(String sessionId, String profileName, String profileLabel, Map<String, Object> dimensionsMap,
			Map<String, Object> measurementsMap) {
		// Stays false when the send throws, so callers see failure rather than an exception.
		boolean success = false;
		VipaClient vipaClient = new VipaClient();
		try {
			success = vipaClient.sendTimingProfiler(sessionId, profileName, profileLabel, dimensionsMap, measurementsMap);
		} catch (Exception e) {
			LOGGER.warn("Failed to sendTimingProfiler " + e.getMessage());
		}
		return success;

	}

}
