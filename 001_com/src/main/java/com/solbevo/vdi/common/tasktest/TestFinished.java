package com.solbevo.vdi.common.tasktest;

import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.logger.Logger;

public class TestFinished extends TaskTestsBase{

   private final static Logger log = Logger.getLogger(TestFinished.class);

   private String taskImplFactoryName;
   private String taskName;
   private String typeOfFactory; //For diagnostics

   public void doTests(TrackedResults testResults) {
      testResults.push(doTest());

   }
   /**
    * Creates a task without submitting it, calls requestFinish(), then waits about 20 s for
    * FINISHED.
    */
   public TrackedResult doTest() {
      final String testName = ("test_"+typeOfFactory+"_requestFinish").toLowerCase();
      TrackedResult tr = new TrackedResult(testName, "Test a "+typeOfFactory+" task can handle requestFinish()");
      // The task is never submitted, so FINISHED must come from requestFinish() alone.
      Task task = taskCreateBasic(taskImplFactoryName, taskName, tr);
      if (task == null) {
         //creation failure already recorded in tr
         return tr;
      }
      log.debug("Testing requestFinish() on "+task.getId());
      try {
         task.requestFinish();
      }
      catch (Exception e) {
         //unexpected
         tr.failed("Could not requestFinish on task", e);
         return tr;
      }
      log.debug("Waiting for task "+task.getId()+" to finish");
      long startTime = System.currentTimeMillis();
      while (true) {
         try {
            Thread.sleep(5000);
         } catch (Exception e) {
            log.debug("Interrupted sleep", e);
         }

         long newTime = System.currentTimeMillis();
         long monitorRunTime = (newTime - startTime)/1000;
         // The timeout is tested before the state is read. States are read at about 5, 10, 15 and
         // 20 s, and the loop ends at about 25 s without a read.
         if (monitorRunTime > 20) {
            //We've waited for complete and it hasn't happened; the state check below records the error.
            break;
         }
         Task.State state;
         try {
            state = task.getState();
         }
         catch (Exception e1) {
            log.debug("Cannot get state for task "+task.getId()+" - will assume terminated");
            //Unexpected error
            tr.failed("Could not get state of task");
            // Keeps polling until the timeout, so repeated read failures can each be recorded.
            continue;
         }
         if (state == Task.State.FINISHED) {
            //all good, get out as soon as possible
            break;
         }
      }
      try {
         // Re-read so that both the timeout exit and the FINISHED exit reach a single verdict.
         final Task.State state = task.getState();
         if (state == Task.State.FINISHED) {
            //all good
            tr.ok();
         }
         else {
            tr.failed("Task had state of "+state+", should have been "+Task.State.FINISHED);
         }
      }
      catch (Exception e1) {
         log.debug("Cannot get state for task "+task.getId()+" - will assume terminated");
         //Unexpected error
         tr.failed("Could not get state of task");
      }
      //Tidy up
      try {
         // deleteForce is used because the task may still be in any state here.
         theController.deleteForce(task);
      } catch (Exception e) {
          //dont hassle if it fails
      }
      return tr;
   }

   /**
    * Constructor mainly to record the unique name constants that define the test cases being run.
    *
    * @param taskImplFactoryName
    * @param typeOfFactory the kind of factory under test, used in the test names
    */
   public TestFinished(String taskImplFactoryName, String typeOfFactory) {
      this.taskImplFactoryName = taskImplFactoryName;
      this.typeOfFactory = typeOfFactory;
   }
   /**
    * Constructor mainly to record the unique name constants that define the test cases being run.
    *
    * @param taskImplFactoryName
    * @param taskName is an optional external name to add onto task creates, to force
    * uniqueness.
    * @param typeOfFactory the kind of factory under test, used in the test names
    */
   public TestFinished(String taskImplFactoryName, String taskName, String typeOfFactory) {
      this.taskImplFactoryName = taskImplFactoryName;
      this.typeOfFactory = typeOfFactory;
      this.taskName = taskName;
   }
}
