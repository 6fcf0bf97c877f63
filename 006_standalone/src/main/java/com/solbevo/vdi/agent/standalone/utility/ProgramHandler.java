/*
 * Starts an external command from a fixed argument list and restarts it when it is reported
 * unavailable or a launch timer expires first. start() stores the shared Timer and timeout, then
 * calls startProcess(), which arms a LaunchTimer and launches through a ProcessBuilder that is
 * built once and reused. setAvailable(false), or a timer timeout while the program has not been
 * reported available, spawns a RestartProcessThread that locks this handler and runs stopProcess
 * then startProcess. Public methods synchronize on this object, and the unsynchronized helpers
 * expect their caller to hold that same monitor.
 */
package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class ProgramHandler implements LaunchTimer.LaunchTimerOwner {

   private static Logger log = Logger.getLogger(ProgramHandler.class);

   private String name;
   private List<String> params;
   /**
    * Zero, the initial value, keeps startTimer from arming a timer.
    */
   private long timeoutSec = 0;
   /**
    * Non-null while a launch timer is armed; cleared by stopTimer and by the timeout callback.
    */
   private LaunchTimer timer = null;
   private Timer sharedTimer = null;
   private ProcessBuilder processBuilder = null;

   /**
    * Read by RestartProcessThread to decide whether a restart is still needed.
    */
   protected boolean isAvailable = false;
   /**
    * Null means no process is tracked; stopProcess always resets it, which is what lets
    * startProcess launch again.
    */
   protected Process process = null;
   /**
    * Unboxed when the builder is created, so null makes that step throw, which is caught and
    * reported as a failed start.
    */
   private Boolean suppressOutput;

   public ProgramHandler(String name, List<String> params, Boolean suppressOutput) {
      this.name = name;
      this.params = params;
      this.suppressOutput = suppressOutput;
   }

   // Must be invoked on synchronized points 
   private void startTimer() {
      try {
         // The timer == null check keeps a restart from arming a second timer while one is still
         // pending.
         if (sharedTimer != null && timeoutSec > 0 && timer == null) {
            log.debug("Start process timer for " + name);
            timer = new LaunchTimer(name, this, sharedTimer, timeoutSec);
         }
      } catch (Exception e) {
         log.error("Failed to start launch timer for program " + name + ", error: " + e.getMessage());
      }
   }

   // Must be invoked on synchronized points 
   private void stopTimer() {
      try {
         if (timer != null) {
            log.debug("Stop process timer for " + name);
            timer.cancelTimer();
            // Dropping the reference lets a later startTimer arm a fresh timer.
            timer = null;
         }
      } catch (Exception e) {
         log.error("Failed to stop launch timer for program " + name + ", error: " + e.getMessage());
      }
   }

   /**
    * Waits up to timeSec for exit and then kills forcibly; an interrupt restarts a full wait, so
    * the total can exceed timeSec.
    */
   private void waitProcess(long timeSec) {
      boolean waiting = true;
      if (this.process != null && this.process.isAlive()) {
         if (log.isDebugEnabled()) {
            log.debug("waiting for process to terminate: " + procInfo());
         }
         while (waiting) {
            try {
               if (!this.process.waitFor(timeSec, TimeUnit.SECONDS)) {
                  if (log.isDebugEnabled()) {
                     log.debug("Terminate process forcefully: " + procInfo());
                  }
                  this.process.destroyForcibly(); 
               }
               // Ends the loop after one completed wait, whether or not the kill was needed.
               waiting = false;
            } catch (InterruptedException e) {
               if (log.isDebugEnabled()) {
                  log.debug("interrupted while waiting for process to terminate, program: " + procInfo());
               }
            } catch (Exception e) {
               log.error("Failed wait for process " + procInfo() + ", error: " + e.getMessage());
               waiting = false;
            }
         }
         if (log.isDebugEnabled()) {
            log.debug("process terminated: " + procInfo());
         }
      }
   }

   // Must be invoked on synchronized points
   protected void stopProcess(long timeSec) {
      if (process == null) {
         return;
      }

      try {
         if (process.isAlive()) {
            log.debug("Stopping process " + procInfo());
            // Requests normal termination first; with timeSec 0 the method returns without waiting
            // or forcing.
            process.destroy();
            if (timeSec > 0) {
               waitProcess(timeSec);
            }
         }
      } catch (Throwable t) {
         log.error("Failed to stop process " + name + ", error: " + t.getMessage());
      } finally {
         if (log.isDebugEnabled()) {
            log.debug("Finished to stop process: " + procInfo());
         }
         // Runs even when stopping fails, so the handler never keeps a stale process.
         process = null;
      }
   }

   // Must be invoked on synchronized points
   protected boolean startProcess() {
      if ((params == null) || params.isEmpty()) {
         log.error("No parameters specified for " + name);
         return false;
      }
      if (process != null) {
         log.info("The program " + name + " is already in running");
         return false;
      }
      
      // Armed before launching; a failed launch disarms it again below.
      startTimer();
      
      try {
         if (processBuilder == null) {
            processBuilder = new ProcessBuilder(params);
            if (suppressOutput) {
               // Stderr is merged into stdout and both are discarded.
               processBuilder.redirectErrorStream(true).redirectOutput(new File("/dev/null"));
            }
         }
         process = processBuilder.start();
         return true;
      } catch (Exception e) {
         log.error("Failed to start process " + name + ", error: " + e.getMessage());
         stopTimer();
         return false;
      }
   }

   /**
    * Example with retry 2: one attempt, then up to two more, each failed retry followed by a
    * one-second sleep, three attempts at most; the final log runs even if all fail.
    */
   public synchronized void start(Timer sharedTimer, long timeoutSec, int retry) {
      if (process != null) {
         log.info("The program " + name + " is already in running");
         return;
      }
      
      log.info("Start the program " + name + ", timeout: " + timeoutSec + ", retry: " + retry);
      // Stored before startProcess because startTimer reads both fields.
      this.sharedTimer = sharedTimer;
      this.timeoutSec = timeoutSec;
      
      if (!startProcess()) {
         while (retry-- > 0 && !startProcess()) {
            try {
               Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
         }
      }
      
      if (log.isDebugEnabled()) {
         log.debug("Process started: " + procInfo());
      }
   }

   /**
    * Nulling the process makes any pending RestartProcessThread return without relaunching.
    */
   public synchronized void stop(long timeSec) {
      isAvailable = false;
      stopTimer();
      stopProcess(timeSec);
   }

   // Starts a restart thread when the program becomes unavailable
   public synchronized void setAvailable(boolean available) {
      // Ignored when nothing is running, so no restart is spawned for a stopped program.
      if (process == null) {
         return;
      }
      
      isAvailable = available;
      // Any availability report, true or false, disarms the launch timer.
      stopTimer();
      if (!isAvailable) {
         RestartProcessThread runThread = new RestartProcessThread(this);
         runThread.start();
      }
   }

   @Override
   public synchronized void onLaunchTimerTimeout() {
      // Cleared first so the restart path can arm a new timer.
      timer = null;
      if (process == null) {
         return;
      }
      // The program gets restarted only if it has not been reported available before the timeout.
      if (!isAvailable) {
         RestartProcessThread runThread = new RestartProcessThread(this);
         runThread.start();
      }
   }

   /**
    * Builds a log label from name, command, pid and, once exited, the exit code.
    */
   private String procInfo() {
      StringBuilder infoSb = new StringBuilder(name);
      if (params != null) {
         infoSb.append(", cmd: ");
         infoSb.append(Arrays.toString(params.toArray()));
      }
      
      if (process != null) {
         infoSb.append(", pid: ");
         infoSb.append(process.pid());
         // exitValue throws for a live process, hence the check.
         if (!process.isAlive()) {
            infoSb.append(", exit(");
            infoSb.append(process.exitValue());
            infoSb.append(").");
         }
      }
      
      return (infoSb.toString());
   }
}
