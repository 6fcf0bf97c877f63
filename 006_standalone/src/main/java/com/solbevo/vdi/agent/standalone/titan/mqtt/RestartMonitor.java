/*
 * Keeps one process-wide monitor that, once started, calls a status supplier on a given Timer at a
 * fixed interval and records the number of successful calls and the last value returned. start and
 * stop guard the single scheduled task, and logCurrentState reads the same fields under the same
 * lock.
 */
package com.solbevo.vdi.agent.standalone.titan.mqtt;

import com.solbevo.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;

/**
 * While the VM is not ready for its desktop template, repeats the agent's status report every poll
 * interval, so the platform keeps seeing the agent as initializing. start() while running only
 * changes nothing; stop() ends it.
 */
public class RestartMonitor {
    private static Logger log = Logger.getLogger(RestartMonitor.class);
    private static final RestartMonitor instance = new RestartMonitor();
    public static final int DEFAULT_POLL_INTERVAL_SECONDS = 60;

    /**
     * Read only when start schedules the task, so a change while running applies from the next
     * start, not to the current schedule.
     */
    private int pollIntervalSeconds = DEFAULT_POLL_INTERVAL_SECONDS;
    private TimerTask task = null;
    private long runs = 0;
    private String lastStatus = null;

    private RestartMonitor() {
    }

    public static RestartMonitor getInstance() {
        return instance;
    }

    /**
     * A non-positive interval keeps the default.
     */
    public synchronized void setPollInterval(int seconds) {
        pollIntervalSeconds = seconds > 0 ? seconds : DEFAULT_POLL_INTERVAL_SECONDS;
    }

    public synchronized void start(Timer timer, final Supplier<String> report) {
        if (task != null) {
            return;
        }
        // The count restarts with each run, but lastStatus keeps the value from an earlier run
        // until a new report replaces it.
        runs = 0;
        task = new TimerTask() {
            @Override
            public void run() {
                // The supplier runs outside the monitor lock, so a slow report does not block
                // start, stop or logging. A failing supplier is logged and not counted.
                try {
                    String status = report.get();
                    synchronized (RestartMonitor.this) {
                        runs++;
                        lastStatus = status;
                    }
                } catch (Exception e) {
                    log.error("Restart monitor report failed: " + e.getMessage());
                }
            }
        };
        // The first delay and the repeat both equal the interval, e.g. 60 s puts the first report
        // one minute after start. Multiplying by 1000L keeps large intervals from overflowing int.
        long period = pollIntervalSeconds * 1000L;
        timer.schedule(task, period, period);
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
            log.debug("Restart monitor stopped after " + runs + " reports");
        }
    }

    public synchronized void logCurrentState() {
        log.info("Restart monitor " + (task != null ? "running" : "stopped") + ", interval " + pollIntervalSeconds
                + " s, reports " + runs + (lastStatus == null ? "" : ", last " + lastStatus));
    }
}
