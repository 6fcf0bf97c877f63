/*
 * Measures elapsed wall-clock milliseconds through three states: unstarted, running and stopped.
 * It tells them apart by whether startTime and stopTime hold NOT_SET. Each pause is timed by a
 * nested StopWatch. On resume, that watch's elapsed time is added to pausedTime, which is
 * subtracted from every reading. A stopped watch must be reset or restarted before it can start
 * again.
 */
package com.solbevo.computer.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StopWatch {
	private static final long NOT_SET = -1;

	private long startTime;
	private long stopTime;
	private long pausedTime;
	private StopWatch pausingStopWatch;

	public StopWatch() {
		reset();
	}

	public void reset() {
		startTime = NOT_SET;
		stopTime = NOT_SET;
		pausedTime = 0;
		pausingStopWatch = null;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStopTime() {
		return stopTime;
	}

	public void start() {
		if (stopped()) {
			throw new IllegalStateException("Stopwatch must be reset before being restarted.");
		} else if (running()) {
			throw new IllegalStateException("Stopwatch already started.");
		}
		startTime = System.currentTimeMillis();
	}

	public void restart() {
		reset();
		start();
	}

	/**
	 * A paused watch still counts as running, so resume must come first or the pause would never
	 * reach pausedTime.
	 */
	public void stop() {
		if (!running()) {
			throw new IllegalStateException("Stopwatch is not running.");
		} else if (paused()) {
			throw new IllegalStateException("Stopwatch is paused.  Resume was not called.");
		}

		stopTime = System.currentTimeMillis();
	}

	public void pause() {
		if (paused()) {
			throw new IllegalStateException("Stopwatch is already paused.");
		}

		pausingStopWatch = new StopWatch();
		pausingStopWatch.start();
	}

	public void resume() {
		if (!paused()) {
			throw new IllegalStateException("Stopwatch is not paused.");
		}

		pausingStopWatch.stop();
		pausedTime += pausingStopWatch.getElapsedMillis();
		pausingStopWatch = null;
	}

	/**
	 * Drives the watch to stopped from any state: a paused watch is resumed first, and an
	 * unstarted one is started and stopped at once, giving an elapsed time of about zero.
	 */
	public void forceStop() {
		if (paused()) {
			resume();
		}
		if (unstarted()) {
			start();
		}
		if (running()) {
			stop();
		}
	}

	public long getElapsedMillis() {
		if (unstarted()) {
			throw new IllegalStateException("Stopwatch has not started.");
		} else if (paused()) {
			throw new IllegalStateException("Stopwatch is paused.");
		}

		// Example: started at 1000, paused from 3000 to 5000 and stopped at 8000 gives 8000 - 1000
		// - 2000 = 5000 ms.
		if (stopped()) {
			// Stopped Time.
			return (stopTime - startTime - pausedTime);
		} else {
			// Running Time.
			return (System.currentTimeMillis() - startTime - pausedTime);
		}
	}

	public long getElapsedSeconds() {
		return (getElapsedMillis() / 1000);
	}

	public String getPrettyElapsedTime() {
		SimpleDateFormat prettyPrintFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		// GMT keeps the local zone offset out of the formatted duration; 3723004 ms prints as
		// 01:02:03.004, and HH shows only hours within a day.
		prettyPrintFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return prettyPrintFormat.format(new Date(getElapsedMillis()));
	}

	public boolean unstarted() {
		return (startTime == NOT_SET) && (stopTime == NOT_SET);
	}

	public boolean running() {
		return (startTime != NOT_SET) && (stopTime == NOT_SET);
	}

	public boolean stopped() {
		return stopTime != NOT_SET;
	}

	public boolean paused() {
		return pausingStopWatch != null;
	}
}
