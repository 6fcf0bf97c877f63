/*
 * Registers a task factory with the cluster task controller and creates one federated task named
 * BrokerMaxSessions-federatedtask, which runs MaxSessionTaskHandler. createMaxSessionTask
 * registers the factory, creates the task and submits it for an immediate run; the controller
 * calls createTaskImpl to get a handler. If the task already exists nothing is submitted, and if
 * submission fails the new task is force-deleted.
 */
package com.solbevo.vdi.broker.events.loggers.maxsessiontracking;

import com.solbevo.vdi.common.taskframework.InvalidTaskStateException;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskAlreadyExistsException;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskframework.TaskException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskImplException;
import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.logger.Logger;

public class MaxSessionTaskFactory implements TaskImplFactory {

    private static Logger logger = Logger.getLogger(MaxSessionTaskFactory.class);
    
    public MaxSessionTaskFactory() {

    }
    
    /**
     * Failures are logged twice, with the stack trace at debug level and a one-line message at
     * error level; nothing is thrown to the caller.
     */
    public static void createMaxSessionTask() {
        TaskController controller = TaskAccess.getTaskController();
        
        String factoryName = "BrokerMaxSessionsTask-factory";
        TaskImplFactory factory = new MaxSessionTaskFactory();
        
        String taskName = "BrokerMaxSessions-federatedtask";
        
        try {
            controller.registerTaskImplFactory(factoryName, factory);
        }
        catch (TaskImplException e) {
            logger.debug("Failed to register task handler factory with the name " + factoryName+", will be unable to create the task " + taskName, e);
            logger.error("Failed to register task handler factory with the name " + factoryName+", will be unable to create the task " + taskName);
            return;
        }
        
        //Create the task specifier with a time to live of -1.
        TaskSpecifier specifier = new TaskSpecifier();
        specifier.setTaskTimeToLive(-1L);
        
        //create the task and run the immediate task.
        Task task = null;
        try {
            // create throws TaskAlreadyExistsException when the named task is already present, so
            // only a caller that actually creates the task goes on to submit it.
            task = controller.create(factoryName, taskName, specifier, null);

            logger.info("MaxSessionTaskFactory was created for the first time on this cluster."); 


        } catch (TaskAlreadyExistsException e) {
            logger.debug("The task " + taskName+" is already present.");
            return; //We obviously already have the task, so we don't need to start it.
        } catch (TaskException e) {
            logger.debug("Failed to create the " + taskName + " task.", e);
            logger.error("Failed to create the " + taskName + " task.");
            return;
        }
        
        try {
            // After this immediate run starts, the handler schedules its own daily timer.
            task.submit("Immediate");
            logger.debug("Have submitted " + task.getId() + " to the executor");
        } catch (InvalidTaskStateException e) {
            logger.debug("Task " + task.getId() + " cannot be submitted because it is in the wrong state.", e);
            logger.error("Task " + task.getId() + " cannot be submitted because it is in the wrong state.");
            try {
                // Force-deleting removes a task that was created but could not be submitted,
                // instead of leaving it in place; a TaskNotFoundException here is only logged at
                // debug level.
                controller.deleteForce(task);
            }
            catch (TaskNotFoundException e1) {
                logger.debug("Could not find task " + task.getId() + " when trying to forcefully delete it", e1);  
                return;
            }
        } catch (Exception e) {
            logger.debug("Failed to submit task " + task.getId(), e);
            logger.error("Failed to submit task " + task.getId()); 
            try {
                controller.deleteForce(task);
            }
            catch (TaskNotFoundException e1) {
                logger.debug("Could not find task " + task.getId() + " when trying to forcefully delete it", e1);
                return;
            }
        }
    }
    /**
     * Ignores type and name and returns a fresh handler on each call, so handlers share no state
     * between runs.
     */
    public TaskImpl createTaskImpl(String type, String name) {
        return new MaxSessionTaskHandler();
    }

}
