/*
 * Declares read-only views of request timing: one request's total interval plus a list of
 * sub-request records, each giving a target, an outcome, four intervals and four timestamps.
 */
package com.solbevo.vdi.lmv.natter.natter;

import java.util.List;

public class Telemetry {

	public static interface NatterRequestTelemetry {
		long getTotalInterval();
		List<SubRequestTelemetry> getSubRequestTelemetries();
	}

	public static interface SubRequestTelemetry {
		public enum Outcome {
			InProgress,
			Failed,
			Completed
		};

		String getTarget();
		Outcome getOutcome();
		long getTotalInterval();
		long getConnectionInterval();
		long getSendInterval();
		long getServerProcessingInterval();

		long getStartTime();
		long getConnectedTime();
		long getSentTime();
		long getCompletedTime();
	}
}
