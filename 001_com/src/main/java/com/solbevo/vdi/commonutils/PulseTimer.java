package com.solbevo.vdi.commonutils;

import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends a service's heartbeat at a fixed period while the service runs, so its host sees it is
 * alive; {@link #getLastPulse()} tells when the last one went.
 */
public class PulseTimer {

    private static final Logger log = Logger.getLogger(PulseTimer.class);

    private final String serviceName;
    private final long periodMillis;
    private ScheduledExecutorService timer;
    private volatile long lastPulse;

    public PulseTimer(String serviceName, long periodMillis) {
        this.serviceName = serviceName;
        this.periodMillis = periodMillis;
    }

    /**
     * Starts the pulses; a running timer is left as it is.
     */
    public synchronized void Start() {
        if (timer != null) {
            return;
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulse-" + serviceName);
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::pulse, 0, periodMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the pulses.
     *
     * @param wait true to wait until a pulse under way has finished
     */
    public void Stop(boolean wait) {
        ScheduledExecutorService t;
        synchronized (this) {
            t = timer;
            timer = null;
        }
        if (t == null) {
            return;
        }
        t.shutdownNow();
        if (wait) {
            try {
                t.awaitTermination(periodMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * @return the time (ms since the epoch) of the last pulse, 0 before the first
     */
    public long getLastPulse() {
        return lastPulse;
    }

    private void pulse() {
        lastPulse = System.currentTimeMillis();
        if (log.isTraceEnabled()) {
            log.trace("pulse {}", serviceName);
        }
    }
}
