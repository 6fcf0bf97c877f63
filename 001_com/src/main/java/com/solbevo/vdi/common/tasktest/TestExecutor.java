package com.solbevo.vdi.common.tasktest;

import com.solbevo.vdi.common.taskframework.ExecutorParameters;
import com.solbevo.vdi.common.taskframework.InvalidTaskStateException;
import com.solbevo.vdi.common.taskframework.NoSuchExecutorException;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

/**
 * Runs one submit test per executor type and pushes one result per type.
 */
public class TestExecutor extends TaskTestsBase{

   private final static Logger log = Logger.getLogger("com.solbevo.vdi.common.TaskTests");

   private String [] executorTypes = {"Immediate", "Limited", "Current"};
   String taskImplFactoryName;
   String taskName;
   String typeOfFactory;


   public void testSubmit(TrackedResults results) {
      // Tasks from persisted factories must be rejected by the "Current" executor. Every other
      // combination must be accepted.
      boolean isPersisted = ("Federated".equals(typeOfFactory) || "Persistent".equals(typeOfFactory));

      for (int i = 0; i < executorTypes.length; i++) {
         boolean shouldFail = false;
         String executorName = executorTypes[i];
         // For example, "Persistent" with "Current" gives "test_persistent_submit_current", and
         // "_fails" is appended below.
         String testId = ("test_"+typeOfFactory+"_submit_"+executorName).toLowerCase();

         final TrackedResult tr;
         if (isPersisted && "Current".equals(executorName)) {
            //This submit is expected to fail
            testId = testId + "_fails";
            tr = new TrackedResult(testId, "Test a "+typeOfFactory+" task cannot be submitted to "+executorName);
            shouldFail = true;
         }
         else {
            tr = new TrackedResult(testId, "Test a "+typeOfFactory+" task can be submitted to "+executorName);
         }
         // Paired with the pop in finally, so the log context is restored even if a runtime
         // exception escapes. In that case no result is pushed for this executor.
         NDC.push(testId);
         try {
            Task myTask = null;
            TaskSpecifier myTaskSpecifer = new TaskSpecifier();
            try {
               myTask = theController.create(taskImplFactoryName, taskName, myTaskSpecifer);
            }
            catch (Exception e) {
               tr.failed("Failed to create task", e);
            }
            // If creation failed, nothing is submitted or deleted, and tr carries the creation
            // failure.
            if (myTask == null) {
               //already failed, break out
            }
            else {
               String id = myTask.getId();
               log.debug("The id for the task is "+id);
               //We'll fire off the task
               log.debug("Submitting "+myTask.getId()+" with an executor:"+ executorName);
               try {
                  if ("Limited".equals(executorName)) {
                     ExecutorParameters ep = new ExecutorParameters();
                     // Only "Limited" gets parameters. Its pool size is given as a string.
                     ep.addParameter("poolSize", "10");

                     myTask.submit(executorName, null, ep);
                     }
                  else {
                   myTask.submit(executorName);
                  }
                  // Reached only if submit returned, so an expected rejection never gets here.
                  if (shouldFail) {
                     //submit just passed, but shouldn't have
                     tr.failed("Managed to submit "+typeOfFactory+" task to "+executorName);
                  }
                  log.debug("Submit has returned for task "+myTask.getId());
               }
               catch (InvalidTaskStateException e) {
                  log.debug("Submit threw exeception for task "+myTask.getId(), e);
                  if (!shouldFail) {
                     //unexpected failure
                     tr.failed("Failed to submit task "+id, e);
                  }
               }
               catch (TaskValueNotSetException e) {
                  log.debug("Submit threw exeception for task "+myTask.getId(), e);
                  if (!shouldFail) {
                     //unexpected failure
                     tr.failed("Failed to submit task "+id, e);
                  }
               }
               catch (NoSuchExecutorException e) {
                  // A missing executor always counts as a failure, even when rejection was
                  // expected, because it is not the rejection under test.
                  log.debug("Submit threw exeception for task "+myTask.getId(), e);
                  tr.failed("Failed to submit task "+id+" to executor "+executorName, e);
               }
               catch (TaskNotFoundException e) {
                  log.debug("Submit threw exeception for task "+myTask.getId(), e);
                  if (!shouldFail) {
                     //unexpected failure
                     tr.failed("Failed to submit task "+id, e);
                  }
               }
               //Tidy up
               tryToDeleteTask(myTask);
               // Called on every path that created a task, including after failed() above.
               tr.ok();
            }
         }
         finally {
            NDC.pop();
         }
         // Pushed after the pop, once per executor in executorTypes order.
         results.push(tr);
      }
   }

   /**
    * Constructor mainly to record the unique name constants that define the test cases being run.
    *
    * @param taskImplFactoryName
    * @param typeOfFactory the kind of factory under test, used in the test names
    */
   public TestExecutor(String taskImplFactoryName, String typeOfFactory) {
      this.taskImplFactoryName = taskImplFactoryName;
      this.typeOfFactory = typeOfFactory;
   }

   /**
    * Constructor mainly to record the unique name constants that define the test cases being run.
    *
    * @param taskImplFactoryName
    * @param taskName is optional, it allows an external name to be applied to
    * the task.
    * @param typeOfFactory the kind of factory under test, used in the test names
    */
   public TestExecutor(String taskImplFactoryName, String taskName, String typeOfFactory) {
      this.taskImplFactoryName = taskImplFactoryName;
      this.typeOfFactory = typeOfFactory;
      this.taskName = taskName;
   }
}
