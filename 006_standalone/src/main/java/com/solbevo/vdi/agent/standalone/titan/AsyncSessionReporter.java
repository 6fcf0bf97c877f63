/*
 * Produces reports periodically: start() arms a one-shot LaunchTimer on the shared
 * java.util.Timer, each timeout calls the notifier's generateReport() and arms the next one, and
 * stop() cancels the pending timer to end the cycle.
 */
package com.solbevo.vdi.agent.standalone.titan;

import com.solbevo.vdi.agent.common.AsyncSessionNotifier;
import com.solbevo.vdi.agent.standalone.utility.LaunchTimer;
import com.solbevo.vdi.logger.Logger;

import java.util.Random;
import java.util.Timer;

public class AsyncSessionReporter implements LaunchTimer.LaunchTimerOwner {
    private static Logger log = Logger.getLogger(AsyncSessionReporter.class);
    private int mAsyncIntervalSec = 0;
    private LaunchTimer mTimer = null;
    private java.util.Timer mSharedTimer = null;

    private AsyncSessionNotifier notifier = null;

    private static final int MINIMUM_INTERVAL_SECONDS = 90;
    private Random random;

    public AsyncSessionReporter(AsyncSessionNotifier notifier, Timer sharedTimer, int intervalSec) {
        this.notifier = notifier;
        mSharedTimer = sharedTimer;
        mAsyncIntervalSec = intervalSec;
        this.random = new Random();
    }

    //Start async reports
    public void start() {
        startTimer();
    }

    //Stop the async reports
    public void stop() {
        if (mTimer != null) {
            mTimer.cancelTimer();
            mTimer = null;
        }
    }


    private void startTimer() {
        double randomRatio = 0.25;
        // fraction lies in [0.75, 1.0); an interval of 300 gives 225 to 299 seconds, and anything
        // under 90 is raised to 90.
        double fraction = (1 - randomRatio) + randomRatio * this.random.nextDouble();
        int timeoutSec = (int) (mAsyncIntervalSec * fraction);
        timeoutSec = (timeoutSec < MINIMUM_INTERVAL_SECONDS) ? MINIMUM_INTERVAL_SECONDS : timeoutSec;
        log.trace("AsyncReporter interval of this time is " + timeoutSec);
        try {
            // With no shared timer nothing is scheduled; while a timer is pending, repeated
            // start() calls arm nothing more.
            if (mSharedTimer != null && mTimer == null)
                mTimer = new LaunchTimer("AsyncSessionReporterTimer", this, mSharedTimer, timeoutSec);
        } catch (Exception e) {
            log.error("Failed to start lunch timer for AsyncSessionReporter, error: " + e.getMessage());
        }
    }

    @Override
    public void onLaunchTimerTimeout() {
        notifier.generateReport();
        // Must be cleared before startTimer(), whose guard would otherwise skip the rearm and stop
        // reporting after one report.
        mTimer = null;
        startTimer();
    }
}
