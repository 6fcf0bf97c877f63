/*
 * Runs as a one-shot java.util.TimerTask that reports the expiry of a session-related delay to its
 * owner. The constructor schedules the task on the Timer it is given, so creating an instance arms
 * it, and cancelTimer disarms it. On expiry, run picks the owner callback that matches the Mode.
 * If the owner has no current session, run asks the owner to cancel the timer for that mode and
 * calls no callback. Exceptions from callbacks are caught and logged, so none escapes into the
 * Timer thread.
 */
package com.solbevo.vdi.agent.common;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionTimer extends TimerTask {
   public enum Mode {
      PENDING_SESSION,
      ACTIVE_SESSION,
      LOGOFF_SESSION,
      EMPTY_SESSION,
      PRELAUNCH_SESSION
   }

   public interface SessionTimerOwner {
      void cancelSessionTimer(Mode mode);

      Session getCurrentSession();

      void activeSessionEnded() throws Exception;

      void disconnectedSessionEnded() throws Exception;

      void pendingSessionExpired() throws Exception;

      void emptySessionTimerExpired() throws Exception;

      void preLaunchSessionTimerExpired() throws Exception;
   }

   private static Logger log = Logger.getLogger(SessionTimer.class);
   /**
    * Shared by every instance, so ids are unique within the process and start at 1 because
    * incrementAndGet runs before the first read.
    */
   private static AtomicInteger nextID = new AtomicInteger();
   private final SessionTimerOwner owner;
   private final Mode mode;
   private final String sessionUserName;
   private final int id;
   private final String name;

   /**
    * Treats timeLimit as minutes, like the main constructor with timeLimitIsMsec false.
    */
   @Deprecated
   public SessionTimer(SessionTimerOwner owner, String name, Mode mode, String sessionUserName, Timer sessionTimer, long timeLimit) {
      this(owner, name, mode, sessionUserName, sessionTimer, timeLimit, false);
   }

   public SessionTimer(SessionTimerOwner owner, String name, Mode mode, String sessionUserName, Timer sessionTimer, long timeLimit, boolean timeLimitIsMsec) {
      this.owner = owner;
      this.mode = mode;
      this.sessionUserName = sessionUserName;
      this.id = nextID.incrementAndGet();
      this.name = name;
      if (log.isDebugEnabled()) {
         log.debug("starting " + mode + " timer " + this.id + " for " + name);
      }

      // timeLimit is in minutes unless timeLimitIsMsec is set
      if (timeLimitIsMsec) {
         // Timer.schedule throws on a negative delay or on a Timer that has already been
         // cancelled, so in those cases the constructor fails and the timer is not armed.
         sessionTimer.schedule(this, timeLimit);
      } else {
         // Converts minutes to milliseconds, for example 15 becomes 15 * 60 * 1000 = 900000 ms.
         sessionTimer.schedule(this, timeLimit * 60L * 1000L);
      }

   }

   /**
    * TimerTask.cancel only stops a run that has not started yet; a run that is already executing
    * finishes normally.
    */
   public void cancelTimer() {
      this.cancel();
      if (log.isDebugEnabled()) {
         log.debug("timer " + this.id + "/" + this.mode + " cancelled");
      }

   }

   @Override
   public void run() {
      try {
         // The logging context is the session's context when a session exists, otherwise the timer
         // name.
         NDC.push(this.owner.getCurrentSession() != null ? this.owner.getCurrentSession().context : this.name);
         if (this.owner.getCurrentSession() == null) {
            log.warn("Timer " + this.id + " type " + this.mode + " expired but no session exists on" + this.name);
            this.owner.cancelSessionTimer(this.mode);
         } else {
            if (log.isDebugEnabled()) {
               log.debug("timer " + this.id + " expired");
            }

            // LOGOFF_SESSION maps to disconnectedSessionEnded, and each of the other modes maps to
            // the callback with the matching name.
            switch (this.mode) {
               case PENDING_SESSION:
                  log.info("Pending session for user: " + this.sessionUserName + " on VM: " + this.name + "  has expired");
                  this.owner.pendingSessionExpired();
                  break;
               case ACTIVE_SESSION:
                  log.info("Ending session for user: " + this.sessionUserName + " on VM: " + this.name + " because the session timer has expired");
                  this.owner.activeSessionEnded();
                  break;
               case LOGOFF_SESSION:
                  log.info("Ending session for user: " + this.sessionUserName + " on VM: " + this.name + " because the logoff after disconnect timer has expired");
                  this.owner.disconnectedSessionEnded();
                  break;
               case EMPTY_SESSION:
                  log.info("Empty session timer expired: " + this.sessionUserName + " on VM: " + this.name);
                  this.owner.emptySessionTimerExpired();
                  break;
               case PRELAUNCH_SESSION:
                  log.info("Prelaunch session timer expired: " + this.sessionUserName + " on VM: " + this.name);
                  this.owner.preLaunchSessionTimerExpired();
                  break;
               default:
                  log.error("Unknown SessionTimer mode: " + this.mode);
            }
         }
      } catch (Exception e) {
         // Only the message is logged at error level; the stack trace is written at debug level
         // only.
         log.error("Error during expired session handling: " + e.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("Error during expired session handling: " + e.getMessage(), e);
         }
      } finally {
         // Sits in finally so that the context pushed before the callback is removed even when the
         // callback throws.
         NDC.pop();
         NDC.remove();
      }

   }
}
