/*
 * Keeps the desktop tracker attached to whichever driver the pool manager currently holds under a
 * stored name, as a task-framework task that runs until it is stopped. The nested factory
 * registers itself with the task controller once, builds the task id from the driver GUID, and
 * submits or cancels the task. The controller then calls initialize, setTaskManager and run. run
 * polls every ten seconds until stopTask sets pleaseFinish, then detaches the driver and reports
 * the task as quiesced, cancelled, failed or OK. stateLock guards the running, quiesced and
 * cancelled flags, so a stop request either wakes a running loop or reports completion itself.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.common.taskframework.FederatedTaskImpl;
import com.solbevo.vdi.common.taskframework.InvalidTaskStateException;
import com.solbevo.vdi.common.taskframework.Quiesceable;
import com.solbevo.vdi.common.taskframework.Result;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskImplException;
import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskNotRecoveredException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskframework.TaskUtil;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.common.taskframework.WorkingSet;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class FederatedManagerTask implements FederatedTaskImpl, Quiesceable {

   private static final Logger log = Logger.getLogger(FederatedManagerTask.class);

   /**
    * The params map stores driver.getDriverId() under this key, while the task id is built from
    * the GUID. run reads the value back from the working set and looks the driver up by cn.
    */
   public static final String PARAM_VC_DN = "vcDN";

   /**
    * Written by setTaskManager and read by run, cancel and quiesce, which may run on different
    * threads; volatile makes the reference visible to all of them.
    */
   private volatile TaskManager manager;
   private final String taskId;

   public static class FederatedManagerTaskFactory implements TaskImplFactory {

      public static final String FM_TASKID_PREFIX = "FM-";

      /**
       * Class.toString yields "class " plus the qualified name. The same string must be used for
       * registration and for createAndSubmit, or the controller cannot find the factory.
       */
      public static final String FACTORY_NAME = FederatedManagerTaskFactory.class.toString();

      // the TaskController factory for the FederatedManagerTask creates a new
      // FederatedManagerTask with the id provided.
      @Override
      public TaskImpl createTaskImpl(String factoryName, String taskId) {
         // The factory name argument is ignored; every request yields a task bound to the given
         // id.
         return new FederatedManagerTask(taskId);
      }

      // Static methods used to start and stop our task.
      public static boolean startManagerTask(Driver driver) {
         // A null driver is logged and rejected before any factory registration or submission
         // takes place.
         if (driver == null) {
            log.error("No driver provided to FederatedManagerTask.startManagerTask.");
            return false;
         }
         // The factory must be registered with the controller before a task naming FACTORY_NAME is
         // submitted.
         registerFactory();

         // For example, GUID "abc" gives "FM-abc". stopManagerTask derives the id the same way, so
         // it finds the task started for the same driver.
         String tid = makeTaskId(driver.getGUID());
         Map<String, String> params = new HashMap<String, String>();
         params.put(PARAM_VC_DN, driver.getDriverId());
         TaskController contr = TaskUtil.getTaskController();
         log.debug("Attempting to create Federated Management task: {}", tid);
         TaskSpecifier taskSpec = new TaskSpecifier();
         taskSpec.setTaskTimeToLive(-1L);
         // The result of createAndSubmit is returned as is; a false result is not logged here.
         return contr.createAndSubmit(FACTORY_NAME, tid, params, taskSpec);
      }

      public static boolean stopManagerTask(Driver driver) {
         if (driver == null) {
            log.error("No driver provided to FederatedManagerTask.stopManagerTask.");
            return false;
         }
         // Registers the factory in this process before the lookup, just as start does.
         registerFactory();

         String tid = makeTaskId(driver.getGUID());
         TaskController contr = TaskUtil.getTaskController();
         log.debug("Attempting to delete Federated Management task: " + tid);
         try {
            // Returns true only when both the lookup and the cancel complete without throwing;
            // either exception is logged and turns into false.
            Task t = contr.lookup(tid);
            t.cancel();
         } catch (TaskNotFoundException e) {
            log.error("Could not find Federated Manager Task: " + tid);
            return false;
         } catch (InvalidTaskStateException e) {
            log.error("Could not cancel Federated Manager Task: " + tid);
            return false;
         }
         return true;
      }

      protected static String makeTaskId(String vcDn) {
         return FM_TASKID_PREFIX + vcDn;
      }

      /**
       * Guarded by registeredLock. If registration throws, the flag stays false and the next start
       * or stop call retries the registration.
       */
      protected static boolean registered = false;
      private static Object registeredLock = new Object();

      protected static void registerFactory() {
         synchronized (registeredLock) {
            if (registered) {
               return;
            }
            TaskController contr = TaskUtil.getTaskController();
            try {
               contr.registerTaskImplFactory(FACTORY_NAME, new FederatedManagerTaskFactory());
               registered = true;
            } catch (TaskImplException e) {
               if (log.isDebugEnabled()) {
                  log.debug("Cannot register FederatedManager factory: " + e, e);
               }
               log.error("Cannot register FederatedManager factory: " + e);
            }
         }
      }
   }

   // Main body of FederatedManagerTask
   private volatile boolean pleaseFinish = false;
   /**
    * Monitor for the ten-second wait in run; stopTask notifies it to end the wait early.
    */
   private final Object finishLock = new Object();

   private FederatedManagerTask(String id) {
      this.taskId = id;
   }

   // task quiesce support
   private boolean quiesced = false;
   /**
    * Volatile because run reads it after the loop, outside stateLock.
    */
   private volatile boolean cancelled = false;
   /**
    * True only from run's opening check to its finally block. cancel and quiesce use it to decide
    * between waking the loop and reporting completion directly.
    */
   private boolean running = false;
   private final Object stateLock = new Object();

   @Override
   public Map<String, String> initialize(Map<String, String> params) throws TaskCreationException {
      // Returns the parameters unchanged; run later reads PARAM_VC_DN from the manager's working
      // set.
      return params;
   }

   @Override
   public void setTaskManager(TaskManager tm) {
      this.manager = tm;
   }

   /**
    * This method indicates that this task did not run to completion before and needs to be recovered. Since this task has no state to recover, it does
    * nothing.
    */
   @Override
   public void recover() throws TaskNotRecoveredException {
      // no need to do anything here
   }

   @Override
   public void run() {
      String driverDn = null;
      Driver vcd = null;
      boolean failed = false;
      // The flags are checked under stateLock. A stop arriving before this point is seen here, and
      // one arriving afterwards finds running true and wakes the loop through stopTask.
      synchronized (stateLock) {
         if (quiesced) {
            try {
               manager.setRunCompletionType(TaskManager.CompletionType.QUIESCED);
            } catch (TaskException e) {
               log.warn("Failed to mark task as quiesced: " + e);
               log.debug("Failed to mark task as quiesced: " + e, e);
            }
            return;
         } else if (cancelled) {
            // cancel has already called hasCancelled because running was false, so returning here
            // is all that is left.
            return;
         } else {
            running = true;
         }
      }
      try {
         WorkingSet ws = manager.getWorkingSet();
         driverDn = ws.getValue(PARAM_VC_DN);
         log.debug("Starting Federated Management for: {}", driverDn);
         while (!pleaseFinish) {
            if (driverDn != null) {
               DesktopTracker dt = DesktopTracker.getInstance();
               // Keeps the driver from the previous pass. If the lookup now returns a different
               // object or null, the old one is removed from the tracker. For example, D1 then D2
               // removes D1 and adds D2; D1 then null removes D1 and only logs.
               Driver vcd2 = vcd;
               vcd = PoolManager.GetPoolManager().getDriverByCn(driverDn);
               if (vcd2 != null && vcd2 != vcd) {
                  dt.removeDriverForNode(vcd2);
               }
               if (vcd != null) {
                  // The check stops the same driver from being added again on every ten-second
                  // pass.
                  if (!dt.isManagingThisDriver(vcd)) {
                     dt.addDriverForNode(vcd);
                  }
               } else {
                  log.trace("Driver for VC not currently running: {}", driverDn);
               }
            }
            synchronized (finishLock) {
               // Waits at most 10000 ms per pass; notifyAll from stopTask ends the wait sooner. An
               // interrupt here lands in the Throwable catch and is recorded as a failure.
               finishLock.wait(10000);
            }
         }
         // For a cancel, completion is reported here, and the finally block then sets no result.
         if (cancelled)
            manager.hasCancelled();
      } catch (Throwable e) {
         // Any Throwable, Errors included, marks the run failed; the finally block turns that into
         // an ERROR result unless the task was quiesced or cancelled.
         failed = true;
         log.error("Federated management task failed unexpectedly: {}: {}", driverDn, e);
         log.debug("Federated management task failed unexpectedly: {}: {}", driverDn, e, e);
      } finally {
         log.debug("Federated management task has stopped: requested={}", pleaseFinish);
         // vcd holds the driver from the last lookup, so the tracker stops managing it once this
         // task ends, whatever the reason.
         if (vcd != null) {
            DesktopTracker dt = DesktopTracker.getInstance();
            dt.removeDriverForNode(vcd);
         } else {
            log.debug("No driver to remove for node (vcd is null)");
         }
         synchronized (stateLock) {
            running = false;
            // Quiesce takes precedence over cancel. A cancelled task sets no result, a failed one
            // records ERROR, and only a plain finish records OK.
            if (quiesced) {
               try {
                  manager.setRunCompletionType(TaskManager.CompletionType.QUIESCED);
               } catch (TaskException e) {
                  log.warn("Failed to mark task as quiesced: " + e);
                  log.debug("Failed to mark task as quiesced: " + e, e);
               }
               // Signals the quiesce only after the completion type is set.
               manager.hasQuiesced();
            } else if (cancelled) {
               // ok
            } else {
               try {
                  Result r = failed ? new Result(Result.ResultCode.ERROR, "Federated management task failed")
                        : new Result(Result.ResultCode.OK, "");
                  manager.setResult(r);
               } catch (TaskNotFoundException e) {
                  log.warn(e.getMessage());
                  if (log.isDebugEnabled())
                     log.debug(e);
               } catch (TaskValueNotSetException e) {
                  log.warn(e.getMessage());
                  if (log.isDebugEnabled())
                     log.debug(e);
               }
            }
         }
      }
   }

   @Override
   public void cancel() {
      log.info("Pool Management task cancel requested: " + taskId);
      // Sets the flag under stateLock so it cannot interleave with run's opening check or its
      // final bookkeeping.
      synchronized (stateLock) {
         cancelled = true;
         if (running) {
            stopTask();
         } else {
            // never got around to running, so this is the end of the line for
            // this task.
            manager.hasCancelled();
         }
      }
   }

   @Override
   public boolean quiesce() {
      log.info("Pool Management quiesce requested: " + taskId);
      // Uses the same locking and the same running test as cancel, but the finally block of run
      // gives quiesce precedence when both flags are set.
      synchronized (stateLock) {
         // tell the task to quiesce
         quiesced = true;
         if (running) {
            stopTask();
         } else {
            // never got around to running, so this is the end of the line for
            // this task.
            manager.hasQuiesced();
         }
      }
      // Always reports success, whether the loop was still running or had never started.
      return true;
   }

   @Override
   public int getTaskLoad() {
      return 30;
   }

   @Override
   public void requestFinish() {
      // Only ends the loop. Neither cancelled nor quiesced is set, so run records OK, or ERROR if
      // it failed.
      stopTask();
   }

   /**
    * Sets the flag under finishLock and notifies, so a waiting run wakes at once instead of after
    * up to ten seconds.
    */
   protected void stopTask() {
      synchronized (finishLock) {
         pleaseFinish = true;
         finishLock.notifyAll();
      }
   }
}
