package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.PropertyItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tools which summarize timings stored in property bags.
 */
public class TimingProfiler {
	public final static String TIMING_AGENT_PREPARE = "agentPrepare";
	public final static String TIMING_AP_USER_SCRIPT = "userScript";
	public final static String TIMING_AP_PROTOCOL_STARTUP = "protocolStartup";
	public final static String TIMING_CLIENT_CONNECT_WAIT = "clientConnectWait";
	public final static String TIMING_CLIENT_LOGON = "clientLogon";

	/** Time when a timing was started, in Posix milliseconds. */
	private static final String START_POSIX_TIME_MS = "startPosixTimeMs";
	/** Time when a timing was finished, in Posix milliseconds. */
	private static final String END_POSIX_TIME_MS = "endPosixTimeMs";
	/** Time when a timing was started, as human-readable string. */
	private static final String START_TIME = "startTime";
	/** Time when a timing was finished, as human-readable string. */
	private static final String END_TIME = "endTime";
	/** Duration of a timing, in milliseconds. */
	private static final String DURATION = "duration";
	/**
	 * Duration of a timing that cannot be explained by any nested timings, in milliseconds; -1 if it cannot be computed.
	 */
	private static final String UNACCOUNTED = "unaccounted";

	/**
	 * Assumes that a timing has started right now.
	 */
	public static void setStartTime(final PropertyBag timing) {
		setStartTime(timing, System.currentTimeMillis());
	}
	/**
	 * Store the given time as the start time in our timing structure.
	 */
	public static void setStartTime(final PropertyBag timing, final long time) {
		timing.setLong(START_POSIX_TIME_MS, time);
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe. It
		// formats in the default time zone.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		timing.set(START_TIME, dateFormat.format(new Date(time)));
	}

	/**
	 * Assumes that a timing has ended right now.
	 */
	public static void setEndTime(final PropertyBag timing) {
		setEndTime(timing, System.currentTimeMillis());
	}

	/**
	 * Store the given time as the finish time in our timing structure.
	 */
	public static void setEndTime(final PropertyBag timing, final long time) {
		timing.setLong(END_POSIX_TIME_MS, time);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		timing.set(END_TIME, dateFormat.format(new Date(time)));
	}

	/**
	 * Timings can be nested, to indicate what the parents are consisting of. Usually you do not need to
	 * access the bags directly; use functions like setStartTime()/setEndTime() to initialize them.
	 * @param parent The parent timing's data structure.
	 * @param name The name of the nested timing.
	 * @return The data structure for the nested timing. This structure may be empty if no data have been put into it yet.
	 */
	public static PropertyBag getBreakdown(final PropertyBag parent, final String name) {
		// The child is created on the first call only, and later calls return the same bag. The -1
		// values mark duration and unaccounted as not yet known.
		if (parent.getBag(name) == null) {
			final PropertyBag child = new PropertyBag();
			child.setLong(DURATION, -1);
			child.setLong(UNACCOUNTED, -1);

			parent.addBag(name, child);
		}
		return parent.getBag(name);
	}

	/**
	 * Recursively compute how much time passed for each step, to show which part dominates
	 * and where one should start reducing time.
	 * @param timing The timing to process. This can be the root object which contains an unspecified number of nested timing structures.
	 */
	public static boolean processTimings(final PropertyBag timing) {
		// Returns false if any bag in the tree has neither a duration nor both times. The other
		// bags are still processed.
		boolean success = true;

		// The sum of all breakdown timings accounted for
		long breakdownTotal = 0;
		long duration = -1;

		// Process nested sections first
		final int items = timing.size();

		for (int i = 0; i < items; ++i) {
			final PropertyItem item = timing.getPropertyItem(i);

			if (item.isBag()) {
				// Also count the sub-bag's so we know how much time is used
				// inside this section
				success &= processTimings(item.getBag());
				duration = Integer.parseInt(item.getBag().get(DURATION, "-1"));

				// If totals not valid, ignore for the totaling step
				if (duration > 0) {
					breakdownTotal += duration;
				}
			}
		}

		// Determine the duration for this bag itself
		duration = Integer.parseInt(timing.get(DURATION, "-1"));
		// A stored non-negative duration takes precedence over the start/end times, so a repeated
		// call reuses the stored result. For example, start 1000 and end 1500 with children of 200
		// and 250 give a duration of 500 and unaccounted 50.
		if (duration < 0) {
			final long start = Long.parseLong(timing.get(START_POSIX_TIME_MS, "-1"));
			final long end = Long.parseLong(timing.get(END_POSIX_TIME_MS, "-1"));

			// A missing time defaults to -1, so both times must be present and positive.
			if (start > 0 && end > 0) {
				duration = end - start;
			} else {
				// Without a saved duration or both start/end times, we can't process.
				duration = -1;
				success = false;
			}
		}

		long unaccounted = duration - breakdownTotal;
		// Children that sum to more than the parent, or an unknown parent duration, give -1 rather
		// than a negative value.
		if (unaccounted < 0) {
			unaccounted = -1;
		}

		timing.setLong(DURATION, duration);
		timing.setLong(UNACCOUNTED, unaccounted);

		return success;
	}
}
