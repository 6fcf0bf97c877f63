/*
 * A one-shot task that calls back the owner method matching its mode once its delay elapses on a
 * shared java.util.Timer. The constructor schedules the task itself, so creating an instance
 * starts the countdown. cancelTimer stops it if it has not yet fired. A TimerTask can be scheduled
 * only once, so restarting a countdown needs a new DesktopTimer.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class DesktopTimer extends TimerTask {

    private static Logger log = Logger.getLogger(DesktopTimer.class);
    
    public interface DesktopTimerOwner {
         void onPrepareDesktopTimeout() throws Exception;

         void onDestroyDesktopTimeout() throws Exception;
        
         void onLockDesktopTimeout() throws Exception;
    }

    public enum Mode { PREPARE_DESKTOP, LOCK_DESKTOP, DESTROY_DESKTOP }

    /**
     * Shared across all instances, so each timer gets a distinct, increasing id for its log lines.
     */
    private static AtomicInteger nextID = new AtomicInteger();

    private final int id = nextID.incrementAndGet();
    private final long desktopId;
    private final DesktopTimerOwner owner;
    private final Mode mode;
        
    public DesktopTimer(DesktopTimerOwner owner, Mode mode, long desktopId, Timer sharedTimer, long timeSeconds) {
        this.desktopId = desktopId;
        this.owner = owner;
        this.mode = mode;
        
        if (log.isDebugEnabled()) {
            log.debug(Utils.logFormat(desktopId, "Starting " + mode + " timer " + id));
        }
        // Converts seconds to milliseconds, so 30 becomes 30000. schedule throws if the shared
        // timer is already cancelled or the delay is negative, and the constructor then fails.
        sharedTimer.schedule(this, 1000L * timeSeconds);
    }

    /**
     * cancel keeps a pending run from happening but does not stop a run that is already executing.
     */
    public void cancelTimer() {
        cancel();
        if (log.isDebugEnabled()) {
            log.debug(Utils.logFormat(desktopId, "Request " + mode + " timer cancelled"));
        }
    }    

    @Override
    public void run() {

        // Catching every exception keeps it out of the shared Timer's thread. An uncaught
        // exception there would end that thread and with it every other task scheduled on it.
        try {
            
            switch (mode) {
                case PREPARE_DESKTOP:
                    owner.onPrepareDesktopTimeout();
                    break;
                case LOCK_DESKTOP:
                    owner.onLockDesktopTimeout();
                    break;
                case DESTROY_DESKTOP:
                    owner.onDestroyDesktopTimeout();
                    break;
                default:
                    log.error(Utils.logFormat(desktopId,"Unknow desktop timer type "+mode));
                    break;
            }            
        } catch (Exception e) {
            log.error(Utils.logFormat(desktopId,
                            "Error during expired desktop handling, error: " + Utils.printExceptionStack(e)));
        }
    }
}
