package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A one-shot timer on a shared Timer thread: after timeoutSec seconds it tells its owner, unless
 * it was cancelled first.
 */
public class LaunchTimer extends TimerTask {
    private static Logger log = Logger.getLogger(LaunchTimer.class);

    private final String name;
    private final LaunchTimerOwner owner;

    /**
     * Receives the timeout of a LaunchTimer.
     */
    public interface LaunchTimerOwner {
        void onLaunchTimerTimeout();
    }

    public LaunchTimer(String name, LaunchTimerOwner owner, Timer sharedTimer, long timeoutSec) {
        this.name = name;
        this.owner = owner;
        sharedTimer.schedule(this, timeoutSec * 1000L);
    }

    @Override
    public void run() {
        log.debug("Launch timer " + name + " expired");
        try {
            owner.onLaunchTimerTimeout();
        } catch (Exception e) {
            // The shared Timer thread dies on an escaping exception, taking every other timer.
            log.error("Launch timer " + name + " owner failed: " + Utils.printExceptionStack(e));
        }
    }

    public boolean cancelTimer() {
        return cancel();
    }
}
