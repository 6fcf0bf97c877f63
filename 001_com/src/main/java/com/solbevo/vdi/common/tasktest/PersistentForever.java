package com.solbevo.vdi.common.tasktest;

import com.solbevo.vdi.common.taskframework.PersistentTaskImpl;
import com.solbevo.vdi.common.taskframework.Quiesceable;
import com.solbevo.vdi.common.taskframework.Result;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotRecoveredException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

/**
 * This class will emulate an infinite persistent session - it will last for the duration of a test case.
 */
public class PersistentForever {
   private final static Logger log = Logger.getLogger("com.solbevo.vdi.common.TaskTests");
   /**
    * Seconds. The task gives up on itself after 200 s, well before the monitor's 400 s limit, so
    * the monitor sees it leave the executor first.
    */
   private static final int TIME_TASK_RUNS_FOR = 200;
   private static final int TIME_MONITOR_RUNS_FOR = 400;
   /**
    * The constructor runs while the class loads and logs through log, so log must stay declared
    * above this field or it is still null there.
    */
   private static PersistentForever persistentForever = new PersistentForever();
   
   private static final String taskImplFactoryName = "persistentForever-TaskImplFactory";
   int errors = 0;
   /**
    * Volatile because cancel() and run() are called on different threads. The flag lives on the
    * single outer instance, so every handler shares it, and nothing here clears it once it is set.
    */
   volatile boolean cancel = false;
   
   TaskController theController = TaskAccess.getTaskController();

   
   /**
    * Handler that runs until cancelled. It ends on its own only after TIME_TASK_RUNS_FOR, and then
    * it records an ERROR result.
    */
   class MyHandler implements PersistentTaskImpl, Quiesceable {

      TaskManager manager;
      
      public void recover() throws TaskNotRecoveredException {
          //do nothing - test not interested in recover
      }

      public void setTaskManager(TaskManager manager) {
         log.debug("The setTaskManager() method on TaskImpl has been invoked");
         this.manager = manager;

      }

      public Map<String, String>  initialize(Map<String, String> initialParams)
            throws TaskCreationException {
         //Possible but not needed for test
         log.debug("The initialize() method on TaskImpl has been invoked");
         // No parameters to keep for this test.
         return null;

      }

      public void run() {
         long startTime = System.currentTimeMillis();
         while (!cancel) {
            long currentTime = System.currentTimeMillis();
            // 200 * 1000 = 200,000 ms. The check runs only between 10 s sleeps, so
            // self-termination can be up to 10 s late.
            if (currentTime > startTime + (TIME_TASK_RUNS_FOR * 1000)) {
               log.error("Task "+manager.getId()+" is terminating by itself - the framework should have stopped it!");
               try {
                  manager.setResult(new Result(Result.ResultCode.ERROR, "Errors: Task was not stopped"));
               } catch (Exception e) {
                  log.error("Task "+manager.getId()+" could not set error return value");
               }
               return;
            }
            log.debug("The task "+manager.getId()+" is still running");
            try {
               // An interrupt is ignored. The loop re-checks cancel, so a cancel is seen within
               // about 10 s.
               Thread.sleep(10000);
            }
            catch (Exception e) {
                //do nothing
            }
         }
         try {
            // Reached only when the loop ended through cancel, so OK means the framework stopped
            // the task.
            manager.setResult(new Result(Result.ResultCode.OK, "Task was cancelled"));
         }
         catch (Exception e) {
             //no one cares
         }
      }

      public void cancel() {
          log.debug("Task "+manager.getId()+" had its cancel method called");
          cancel = true;
      }

      /**
       * Can always be quiesced immediately.
       */
      public boolean quiesce() {
         return true;
      }

      public int getTaskLoad() {
         return 1;
      }

      public void requestFinish() {
      }

   }

   class MyFactory implements TaskImplFactory {

       public TaskImpl createTaskImpl(String factoryName, String taskName) throws TaskCreationException {
          // Each task gets a new handler. The factory and task names are not used.
          return new MyHandler();

      } 
   } 
   
   private void simpleTask(String executorName) {
      TaskSpecifier myTaskSpecifer = new TaskSpecifier(60000);
      myTaskSpecifer.setTaskTimeToLive(100000);
      Task myTask;
      try {
         myTask = theController.create(taskImplFactoryName, myTaskSpecifer);
      }
      catch (Exception e) {
         log.error("Failed to create task", e);
         return;
      }
      String id = myTask.getId();
      log.debug("The id for the task is "+id);

      //We'll fire off the task
      log.debug("Submitting "+myTask.getId()+" with an excutor:"+ executorName);
      try {
          myTask.submit(executorName);
      }
      catch (Exception e) {
         log.error("Failed to submit task "+id, e);
         return;
      }
      log.debug("Submit has returned for task "+myTask.getId());
      log.debug("Starting monitor");
      
      //loop every 5,000 ms checking for finished - most tests will end first as soon as task finishes and happy days
      long startTime = System.currentTimeMillis();
      while (true) {
         try {
            Thread.sleep(5000);
         } catch (Exception e) {
            log.debug("Interrupted sleep", e);
         }
         
         long newTime = System.currentTimeMillis();
         // Whole seconds, truncated: 12,345 ms gives 12.
         long monitorRunTime = (newTime - startTime)/1000;
         Task.State state;
         try {
            state = myTask.getState();
         }
         catch (Exception e1) {
            //Could not read the state, so interpret as task finished
            log.debug("Cannot get state information for "+myTask.getId()+" will assume its finished");
            break;
         }
         
         log.debug("The monitor has run for "+monitorRunTime+ ", task  "+myTask.getId()+" has state "+state);
         // The state is checked before the timeout, so a task that left the executor by this poll
         // is not reported as overrun.
         if (state == Task.State.ON_EXECUTOR) {
            //fall through as we're still running
         }
         else {
            //if we're not on executor here then we're finished or in a terminal state so stop the monitor
            log.debug("The task is no longer on the executor");
            break;
         }
         if (monitorRunTime > TIME_MONITOR_RUNS_FOR) {
            //this case indicates that the task didn't stop when it should have, after TIME_TASK_RUNS_FOR it can do what
            //it wants. If it hasn't finished by TIME_MONITOR_RUNS_FOR something has gone wrong. Display the fact.
            log.error("The task  "+myTask.getId()+" appears to have run for at least "+monitorRunTime+" seconds, should have finished!");
            break;
         }
      }
      log.debug("Stopping monitor");
      //Having finished the task and monitor, take stock of the result
      try {
         Result result = myTask.getResult();
         // Logs "passed" only for an OK result; the ERROR result the task sets when it was not
         // stopped is logged as a failure.
         if (result.getResultCode() == Result.ResultCode.OK) {
            log.info("Test passed, result="+result.getResultCode()+", result message="+result.getResultMessage());
         }
         else {
            log.error("Test failed, result="+result.getResultCode()+", result message="+result.getResultMessage());
         }
      }
      catch (Exception e) {
         log.info("Failed to get result for task", e);
      }

   }
   
   public void test() {
      simpleTask("Immediate");
   }

   /**
    * One shared instance, so the factory is registered once per class load.
    */
   public static PersistentForever getInstance() {
      return persistentForever;
   }

   /**
    * A registration failure is only logged. Later create() calls for this factory name then run
    * against whatever the controller has registered.
    */
   private PersistentForever() {
      try {
         theController.registerTaskImplFactory(taskImplFactoryName, new MyFactory());
      }
      catch (Exception e) {
         log.error("Failed to register task handler factory", e);
      }
   }
}
