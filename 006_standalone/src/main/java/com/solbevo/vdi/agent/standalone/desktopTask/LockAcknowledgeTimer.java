/*
 * Repeats a lock notification on a shared java.util.Timer until the owner stops it or a retry
 * limit passes. Each instance gets a random UUID lock id, and it schedules itself in the
 * constructor. The first run comes after lockAckTimeout seconds, and later runs follow at that
 * same interval. Each run asks the owner to resend through ResendLockNotification. Once the count
 * passes the limit, it asks the owner to cancel and cancels itself if the owner declines.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * LockAcknowledgeTimer is used to resend the lock notification
 * until it is cancelled or the retry limit is reached.
 */
public class LockAcknowledgeTimer extends TimerTask {
    private static Logger log = Logger.getLogger(LockAcknowledgeTimer.class);

    private String lockId;
    private long desktopId;
    /**
     * Starting at -1 means the check below allows lockAckRetries + 2 sends. With a limit of 2,
     * runs see -1, 0, 1 and 2 and resend each time, and the fifth run sees 3 and stops.
     */
    private long retries = -1;
    private long lockAckTimeout = 0;
    private long lockAckRetries = 0;

    private LockAcknowledgeTimerOwner owner;
    private Timer sharedTimer = null;

    public LockAcknowledgeTimer(LockAcknowledgeTimerOwner owner, Timer timer, long desktopId,
            long lockAckTimeout, long lockAckRetries) {
        lockId = UUID.randomUUID().toString();
        this.owner = owner;
        this.sharedTimer = timer;
        this.desktopId = desktopId;
        this.lockAckTimeout = lockAckTimeout;
        this.lockAckRetries = lockAckRetries;

        if (log.isDebugEnabled()) {
            log.debug(Utils.logFormat(desktopId, "Starting LockAckTimer with timeout:"
                    + lockAckTimeout + ", retires: " + lockAckRetries));
        }

        // Timer.schedule rejects a period of zero or less, so lockAckTimeout must be at least 1. A
        // TimerTask can also be scheduled only once, so each instance serves a single lock.
        timer.schedule(this, lockAckTimeout * 1000, lockAckTimeout * 1000);
    }

    public String getLockId() {
        return lockId;
    }

    public void cancelTimer() {
        this.cancel();

        if (log.isDebugEnabled()) {
            log.debug(Utils.logFormat(desktopId, "Lock ack timer cancelled, lock id: " + lockId));
        }
    }

    @Override
    public void run() {
        try {
            if (retries > lockAckRetries) {
                log.warn(Utils.logFormat(desktopId, "Resend lock notification reach to max times: "
                        + lockAckRetries + " lock id: " + lockId));

                // Gives the owner the first chance to drop the timer. A false return means the
                // owner did not cancel it, so the task cancels itself to end the repeats.
                if (!owner.CancelLockAcknowledgeTimer()) {
                    cancelTimer();
                }

                return;
            }

            owner.ResendLockNotification();

            if (log.isDebugEnabled()) {
                // Both -1 and 0 log as the first time, because the counter only reaches 1 after
                // two sends.
                if (retries > 0) {
                    log.debug(Utils.logFormat(desktopId,
                            "LockAckTimer retry times: " + retries + ", lock id: " + lockId));
                } else {
                    log.debug(
                            Utils.logFormat(desktopId, "LockAckTimer first time, lock id: " + lockId));
                }
            }

            retries++;
        } catch (Exception e) {
            log.error(Utils.logFormat(desktopId, "Failed to handle LockAckTimer, lock id: " + lockId + " error: "
                    + Utils.printExceptionStack(e)));
        }
    }

    public interface LockAcknowledgeTimerOwner {
        boolean CancelLockAcknowledgeTimer();

        void ResendLockNotification();
    }
}
