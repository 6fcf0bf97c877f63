/*
 * Keeps one federated task that runs the CEIP collectors, and lets callers start or remove it
 * through the task controller. getInstance builds the singleton and registers a factory under
 * taskImplFactoryName. runTask then looks up the task by taskName, force-deletes a copy that is
 * not on an executor, and submits a new task through that factory. The factory builds a
 * CollectorTaskImpl, whose run method pumps a BaseCollector until cancel or quiesce sets a flag,
 * then reports back to the task manager it was given. deleteTask cancels a running task, waits a
 * bounded time and force-deletes it.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.common.taskframework.FederatedTaskImpl;
import com.solbevo.vdi.common.taskframework.InvalidTaskStateException;
import com.solbevo.vdi.common.taskframework.Quiesceable;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskImplException;
import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskNotRecoveredException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FedCollectorTask {

   private static final Logger LOG = Logger.getLogger(FedCollectorTask.class);
   public static final String taskName = "Federated.CollectorTask";
   public static final String taskImplFactoryName = "Federated.CollectorTaskFactory";
   /**
    * Set only inside getInstance under the class lock, and put back to null if factory
    * registration fails, so a later call tries again.
    */
   private static FedCollectorTask instance = null;

   public static synchronized FedCollectorTask getInstance() throws TaskImplException {
      if (instance == null) {
         try {
            instance = new FedCollectorTask();
            // Registration happens once, together with the first creation; runTask submits tasks
            // by this factory name, so getInstance has to succeed before runTask is used.
            TaskAccess.getTaskController().registerTaskImplFactory(taskImplFactoryName,new CollectorTaskFactory());
         } catch (TaskImplException e) {
            LOG.error("Failed to register task handler factory.");
            if (LOG.isDebugEnabled()) {
               LOG.debug("Failed to register task handler factory.", e);
            }
            instance = null;
            throw e;
         }
      }
      return instance;
   }

   private FedCollectorTask() {
   }

   private static class CollectorTaskFactory implements TaskImplFactory {
      /**
       * Ignores both arguments and returns a fresh instance on each call, so task instances share
       * no state.
       */
      public TaskImpl createTaskImpl(String taskSpecifier, String habitat) throws TaskCreationException {
         return new CollectorTaskImpl();
      }
   }

   /*
    * Please refer to <code>TaskImpl<code> and <code>Quiesceable</code>
    * for details on the functionality of the various API.
    */
   private static class CollectorTaskImpl implements FederatedTaskImpl, Quiesceable {
      /**
       * Supplied through setTaskManager and used to report hasQuiesced and hasCancelled; it has to
       * be set before cancel, quiesce or the end of run reaches those calls.
       */
      private TaskManager taskManager = null;
      private Thread thread = null;
      /**
       * idle starts true and is cleared when run begins, and running is true only while run is in
       * its loop; cancel and quiesce choose their branch from these flags, which other threads
       * read, hence volatile.
       */
      private volatile boolean idle = true;
      private volatile boolean running = false;
      /**
       * Request flags checked by the loop in run before each pump; run clears each one after
       * reporting it, so the same instance can run again.
       */
      private volatile boolean quiesceRequested = false;
      private volatile boolean cancelRequested = false;
      private BaseCollector collector = null;

      public Map<String, String> initialize(Map<String, String> systemProperties)
         throws TaskCreationException {
         return null;
      }

      public void run() {
         LOG.info("CEIP Collector Task starting.");

         // Remember the thread that I am running on.
         thread = Thread.currentThread();
         running = true;
         idle = false;

         collector = createCollector(
            CEIP.isEnabled(),
            CEIP.isOperationalEnabled()
         );

         // The loop ends only when a request flag is seen between pumps; the interrupt sent by
         // cancel or quiesce reaches this thread while pump is running.
         while (!cancelRequested && !quiesceRequested) {
            collector.pump();
         }

         LOG.info("CEIP Collector Task complete.");

         collector = null;

         // Ok done running. Set the state accordingly.
         running = false;

         // Quiesce has been requested.
         if (quiesceRequested) {
            // Inform the task manager that we have quiesced.
            taskManager.hasQuiesced();
            // Reset it for future use.
            quiesceRequested = false;
         }

         // Cancel has been requested.
         if (cancelRequested) {
            // Inform the task manager that we have finished the cancel request.
            taskManager.hasCancelled();
            // Reset it for future use.
            cancelRequested = false;
         }

         // By now running is false, so a later cancel or quiesce takes its last branch and reports
         // at once without touching thread.
         thread = null;
      }

      /**
       * Builds one BaseCollector from the enabled groups: collectCEIP adds four collectors and
       * collectTops adds one, so both true gives five collectors and both false gives an empty
       * array.
       */
      private BaseCollector createCollector(boolean collectCEIP, boolean collectTops) {
         List<ICollector> collectors = new ArrayList<ICollector>();

         if (collectCEIP) {
            collectors.add(new VACCommonReportsCollector());
            collectors.add(new VACGlobalCountCollector());
            collectors.add(new VACDesktopPoolCollector());
            collectors.add(new VACAutoAgentUpgradeTaskDataCollector());
         }

         if (collectTops) {
            collectors.add(new VACOperationalDataCollector());
         }

         ICollector[] ca = collectors.toArray(new ICollector[collectors.size()]);
         return new BaseCollector(ca);
      }

      /**
       * Three cases: before run starts, only the flag is set, so run skips its loop and reports
       * then; while running, the flag is set and the thread is interrupted; after run has ended,
       * the manager is told at once.
       */
      public void cancel() {
         LOG.debug("CEIP Collector Task cancel request.");
         // The Collector Task is currently idle.
         if (idle) {
            cancelRequested = true;
         } else if (running) {
            // Set the flag
            cancelRequested = true;
            try {
               // A SecurityException is only logged; the flag is already set, so the loop still
               // stops after the current pump.
               thread.interrupt();
            } catch (SecurityException se) {
               LOG.error("Failed to interrupt task: " + taskName, se);
            }
         } else {
            // Inform the task manager that we have finished the cancel request.
            taskManager.hasCancelled();
         }
      }

      /**
       * Mirrors cancel, using quiesceRequested and hasQuiesced, and returns true in every case.
       */
      public boolean quiesce() {
         LOG.debug("CEIP Collector Task quiesce request.");

         if (idle) {
            quiesceRequested = true;
         } else if (running) {
            quiesceRequested = true;
            try {
               thread.interrupt();
            } catch (SecurityException se) {
               LOG.error("Failed to interrupt task: " + taskName, se);
            }
         } else {
            // Inform the task manager that we have quiesced.
            taskManager.hasQuiesced();
         }

         return true;
      }

      public void recover() throws TaskNotRecoveredException {
         // Nothing to recover.
         return;
      }

      @Override
      public int getTaskLoad() {
         // Reports a fixed load of 1 for this task.
         return 1;
      }

      @Override
      public void requestFinish() {
         // Nothing to do here.
      }

      public void setTaskManager(TaskManager taskManager) {
         this.taskManager = taskManager;
      }
   }

   /**
    * Returns true when the task is already on an executor; otherwise it replaces any stale copy
    * and returns the result of createAndSubmit. If the existing task's state cannot be read, it
    * returns false without submitting.
    */
   public boolean runTask() {
      Task ceipTask = null;
      boolean retval = false;
      try {
         ceipTask = TaskAccess.getTaskController().lookup(taskName);

         // Any state other than ON_EXECUTOR counts as stale, so the old task is force-deleted
         // before a fresh one is created under the same name.
         if (ceipTask.getState() != Task.State.ON_EXECUTOR) {
            //delete the existing CEIP collector task
            TaskAccess.getTaskController().deleteForce(ceipTask);
         } else {
            LOG.debug("Task:" + taskName + "is already executing.");
            return true;
         }
      } catch (TaskNotFoundException te) {
         //no need to handle, creation of new task is being done next
      } catch (TaskValueNotSetException e) {
         LOG.error("Error while obtaining Task state information. " + taskName + ": " + e);
         if (LOG.isDebugEnabled()) {
            LOG.debug("Error while obtaining Task state information. " + taskName, e);
         }
         return false;
      }

      // A new specifier is made on each call; only its time to live is set before the controller
      // builds the task through the factory registered in getInstance.
      TaskSpecifier taskSpecifier = new TaskSpecifier();
      // A negative time to live.
      taskSpecifier.setTaskTimeToLive(-1L);

      // create and submit the CEIP collector task
      retval = TaskAccess.getTaskController().createAndSubmit(taskImplFactoryName, taskName, null, taskSpecifier);
      return retval;
   }

   /**
    * Returns true on every path that completes: when no task exists, and otherwise after trying a
    * force delete, even if the cancel did not finish.
    */
   public boolean deleteTask() {
      Task ceipTask = null;
      // Polling budget of 100 ms steps up to 10,000 ms, which is at most 100 checks of the task
      // state.
      long totalWaitTime = 10 * 1000L;
      long curWaitTime = 0L;
      long dur = 100L;
      try {
         ceipTask = TaskAccess.getTaskController().lookup(taskName);
         if (ceipTask.getState() == Task.State.ON_EXECUTOR) {
            LOG.debug("trying to cancel the task" + taskName);
            ceipTask.cancel();
            for (; ceipTask.getState() != Task.State.CANCELLED && curWaitTime < totalWaitTime; ) {
               try {
                  Thread.sleep(dur);
               } catch (InterruptedException ie) {
                  // Restores the interrupt status and stops waiting early; the finally block still
                  // force-deletes the task.
                  Thread.currentThread().interrupt();
                  break;
               }
               curWaitTime += dur;
            }
            if (ceipTask.getState() != Task.State.CANCELLED) {
               LOG.debug("Failed to cancel task: " + taskName);
            }
         }
      } catch (TaskNotFoundException e) {
         LOG.debug("Could not find task: " + taskName);
         // ceipTask is still null here, so the finally block deletes nothing.
         return true;
      } catch (InvalidTaskStateException ve) {
         // State errors fall through to the finally block, which force-deletes the task that
         // lookup returned.
         LOG.debug("Task: " + taskName + " has a state that cannot be determined, delete will proceed");
      } catch (TaskValueNotSetException tve) {
         LOG.debug("Task: " + taskName + " has a state that cannot be determined, delete will proceed");
      } finally {
         // Runs on every path, including after the early return above; the force delete is tried
         // whether or not the cancel reached CANCELLED.
         if (ceipTask != null) {
            try {
               LOG.debug("trying to delete the task: " + taskName);
               TaskAccess.getTaskController().deleteForce(ceipTask);
            } catch (TaskNotFoundException e) {
               LOG.error("Failed to delete task:" + taskName);
            }
         }
      }
      return true;
   }
}
