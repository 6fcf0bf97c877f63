package com.solbevo.vdi.common.tasktest;

import com.solbevo.vdi.common.taskframework.Result;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.logger.Logger;

/**
 * This class contains functions that can be shared across the test sets
 */
public abstract class TaskTestsBase{
   /**
    * Seconds, compared with the truncated monitorRunTime.
    */
   private final static int TIME_MONITOR_RUNS_FOR = 200;
   private final static int MAX_TIME_TO_WAIT_FOR_TASK_DELETE = 100;

   private final static Logger log = Logger.getLogger("com.solbevo.vdi.common.TaskTests");

   protected TaskController theController = TaskAccess.getTaskController();

   /**
    * Polls every 5 s until the task leaves ON_EXECUTOR, its state can't be read, or more than 200
    * s have passed. The sleep comes first, so even a task that finishes at once costs at least 5
    * s. Nothing is recorded in a TrackedResult; callers read the result themselves.
    */
   protected void taskMonitor(Task myTask) {
      //loop every 5,000 ms checking for finished - most tests will end first as soon as task finishes and happy days
      log.debug("Starting monitor");
      long startTime = System.currentTimeMillis();
      while (true) {
         try {
            Thread.sleep(5000);
         } catch (Exception e) {
            log.debug("Interrupted sleep", e);
         }
         
         long newTime = System.currentTimeMillis();
         // Integer division: 4,999 ms counts as 0 s.
         long monitorRunTime = (newTime - startTime)/1000;
         Task.State state;
         try {
            state = myTask.getState();
         }
         catch (Exception e1) {
            //Could not read the state, so interpret as task finished
            log.debug("Cannot get state for task "+myTask.getId()+" - will assume terminated");
            break;
         }
         
         log.debug("The monitor has run for "+monitorRunTime+ ", task  "+myTask.getId()+" has state "+state);
         // The state is tested before the timeout, so a task that has just finished is not logged
         // as overrun.
         if (state == Task.State.ON_EXECUTOR) {
            //fall through as we're still running
         }
         else {
            //if we're not on executor here then we're finished or in a terminal state so stop the monitor
            log.debug("The task is no longer on the executor");
            break;
         }
         // The timeout only logs. It does not fail the test or stop the task.
         if (monitorRunTime > TIME_MONITOR_RUNS_FOR) {
            //this case indicates that the task didn't stop when it should have.
            //If it hasn't finished by TIME_MONITOR_RUNS_FOR something has gone wrong. Display the fact.
            log.error("The task  "+myTask.getId()+" appears to have run for at least "+monitorRunTime+" seconds, should have finished!");
            break;
         }
      }
      log.debug("Stopping monitor");
   }
   
   /**
    * This method creates the task and submits it to the given executor.
    * It uses the 3 argument version of create on the {@link TaskController}
    * so a specific task name can be given.
    * @param taskImplFactoryName
    * @param taskName is an optional external task name, may be null
    * @param executorName is the name of the executor
    * @param tr is the results tracker for the test
    * @return the created task, the status of the creation will be recorded in
    * tr. If null it failed.
    */
   protected Task taskCreateSubmitBasic(String taskImplFactoryName,
                                        String taskName, String executorName, TrackedResult tr) {
      // Default specifier. Every task created through this helper uses the same settings.
      TaskSpecifier myTaskSpecifer = new TaskSpecifier();
      Task myTask;
      try {
         myTask = theController.create(taskImplFactoryName, taskName, myTaskSpecifer);
      }
      catch (Exception e) {
         tr.failed("Failed to create task", e);
         // The failure is already recorded in tr. Callers must treat null as "test failed" and
         // skip further steps.
         return null;
      }
      String id = myTask.getId();
      log.debug("The id for the task is "+id);
   
      //We'll fire off the task
      log.debug("Submitting "+myTask.getId()+" with an excutor:"+ executorName);
      try {
          myTask.submit(executorName);
      }
      catch (Exception e) {
         tr.failed("Failed to submit task "+id, e);
         // Returns null once submit fails; the created task is deleted first, since the caller gets
         // no handle to it.
         tryToDeleteTask(myTask);
         return null;
      }
      log.debug("Submit has returned for task "+myTask.getId());

      return myTask;
   }

   /**
    * This method creates the task and submits it to the given executor,
    * without a specific task name.
    * @param taskImplFactoryName
    * @param executorName is the name of the executor
    * @param tr is the results tracker for the test
    * @return the created task, the status of the creation will be recorded in
    * tr. If null it failed.
    */
   protected Task taskCreateSubmitBasic(String taskImplFactoryName,
                                        String executorName,
                                        TrackedResult tr) {
       // A null name means the controller is asked for a task with no external name.
       return taskCreateSubmitBasic(taskImplFactoryName, null, executorName, tr);

   }


   /**
    * This creates a basic task but does not submit it.
    * @param taskImplFactoryName the name of the handler to run
    * @param taskName is an optional external task name, may be null
    * @param tr is the results tracker for the test
    * @return the created task, or null if creation failed (recorded in tr)
   */

   protected Task taskCreateBasic(String taskImplFactoryName, String taskName,
                                  TrackedResult tr) {

      TaskSpecifier myTaskSpecifer = new TaskSpecifier();
      Task myTask;
      try {
         myTask = theController.create(taskImplFactoryName,taskName, myTaskSpecifer);
      }
      catch (Exception e) {
         tr.failed("Failed to create task", e);
         return null;
      }
      log.debug("Created task "+myTask.getId());
      return myTask;
   }

   protected Task taskCreateBasic(String taskImplFactoryName,
                                  TrackedResult tr) {
      return taskCreateBasic(taskImplFactoryName, null, tr);
   }


   /**
    * Logs "passed" whenever a result can be read, whatever its code. A null task is logged as a
    * failure.
    */
   void displayTestSummary(Task myTask) {
      if (myTask != null) {
         try {
            Result result = myTask.getResult();
            log.info("Test passed, result="+result.getResultCode()+", result message="+result.getResultMessage());
         }
         catch (Exception e) {
            log.error("Failed to get result for task", e);
         }
       }
       else {
          log.error("Failed as no task was obtained");
       }

   }
   /*
    * This function will make some attempt to delete a task, ignoring
    * any errors should the task not be in a state to be deleted.
    */
   protected void tryToDeleteTask(Task myTask) {
       try {
           theController.deleteForce(myTask);
       } catch (Exception e) {
           log.debug("Exception when attempting to delete forcefully "+myTask.getId(), e);
       }

   }

}
