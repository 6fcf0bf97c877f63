package com.solbevo.vdi.common.taskframework;

import java.util.Map;

/**
 * The interface to the Task controller that creates instances of the Tasks.
 *
 * The task controller controls creating tasks and has APIs that allow tasks to be created
 * in various ways.
 *
 * You can create locally or non-federated Tasks that
 * just happen on the local node, or you can create federated tasks that happen on another node within the
 * Task framework.
 *
 * This differs from Executors in that the Executor is completely agnostic to where the task will run and is
 * at the mercy of the scheduler to place the task with an executor.  On the other hand tasks can be created federated
 * to execute on the cluster controller (node) that it was created.  Obviously doing the latter semantic obviously can
 * overburden a specific machine.
 */
public interface TaskController {
	/**
	 * registers the TaskImpl factory associated with a particulat task Type
	 * @param taskType the type of task this factory creates.
	 * @param taskFactory factory used to instantiate an instance of a task of this type.
	 * @throws TaskImplException the exception thrown if there is an error or if the factory was previously registered.
	 */
    public void registerTaskImplFactory(String taskType, TaskImplFactory taskFactory) throws TaskImplException;

    /**
     * <b>create</b>
     *
     * Create the task with an auto-generated Task ID without a specific TaskImpl;
     * This is the preferred API to use since the Task ID is generated for you and
     * tasks can be re-factored into Executors without changing the Task Creation Semantics
     * @param taskType type of the task (used to select the TaskImplFactory
     * @param spec associated with this task which specifies how long the task lives as well as other important attributes.
     * @return the newly created Task .
     * @throws TaskCreationException exception that occurs when there is an issue creating or running the task.
     */
    public Task create(String taskType, TaskSpecifier spec) throws TaskCreationException;

    /**
     * <b>create <i>OR</i></b> <b>createExecutor</b>
     *
     * Creates a task using a specific TaskImpl rather than a TaskImplFactory.  If the task
     * needs to be refactored into an executor later then it won't be possible (unless the factory also knows how to
     * create execution contexts)
     *
     * @param task the specific task to be run (NOTE: this binds the taskImpl to execute on this node which precludes making it an executor later
     * @param spec associated with this task which specifies how long the task lives as well as other important attributes.
     * @return the newly created Task .
     * @throws TaskCreationException exception that occurs when there is an issue creating or running the task.
     */
    public Task create(TaskImpl task, TaskSpecifier spec) throws TaskCreationException;

    /**
     * <b>create</b>
     *
     * Creates the specified task with the specified clusterController and public variables.
     * That is intended to let the clients of this API specifiy the public many that the user can obtain about this request.
     * For example, if a WAN order is being processed, a user can find the task and determine the order number from the public
     * variables.
     * @param taskType type of the task (used to select the TaskImplFactory
     * @param spec associated with this task which specifies how long the task lives as well as other important attributes.
     * @param publicVars public variables that the API user shall want included in the task.
     * @return the newly created Task .
     * @throws TaskCreationException exception that occurs when there is an issue creating or running the task.
     */
    public Task create(String taskType, TaskSpecifier spec, Map<String, String> publicVars) throws TaskCreationException;

    /**
     * <b>create</b>
     *
     * Creates a task using a specific TaskImpl rather than a TaskImplFactory.  If the task
     * needs to be refactored into an executor later then it won't be possible (unless the factory also knows how to
     * create execution contexts).  Including the public variables as well.  This is the same as the preceding
     * but including the publicVars
     *
     * @param task the specific task to be run (NOTE: this binds the taskImpl to execute on this node which precludes making it an executor later
     * @param spec associated with this task which specifies how long the task lives as well as other important attributes.
     * @param publicVars any public variables that the API user shall want included
     * @return the newly created Task
     * @throws TaskCreationException exception that occurs when there is an issue creating or running the task.
     */
    public Task create(TaskImpl task, TaskSpecifier spec, Map<String, String> publicVars) throws TaskCreationException;

	/**
	 * <b>create</b>
	 *
	 * Create the task with the specified taskId with the specified clusterController and public variables.
	 * That is intended to let the clients of this API specifiy the public many that the user can obtain about this request.
	 * For example, if a WAN order is being processed, a user can find the task and determine the order number from the public
	 * variables.
	 * @param id the ID to give the task.  If this is null, we generate an ID based upon the clusterController
	 * @param taskType type of the task (used to select the TaskImplFactory
	 * @param spec associated with this task which specifies how long the task lives as well as other important attributes.
	 * @return the newly created Task .
	 * @throws TaskCreationException exception that occurs when there is an issue creating or running the task.
	 */
	public Task create(String id, String taskType, TaskSpecifier spec) throws TaskCreationException;

	/**
	 * retrieves if any of these criteria exist in the public variables of the task.  This allows for ways to look up
	 * tasks if the user knows some or all of the public variables that they have tasked with.
	 * (e.g.) if the API user wanted to create a Task with Order Number = 10 they could search by whether that public variable
	 * existed in the public variables for the Task and get all the tasks that match.
	 * @param searchCriteria
	 * @param requireMatchAll true if it requires all criteria to match to return a match, else it only requires one of the criteria to match.
	 * @return an array of tasks that meet this criteria
	 */
	public Task [] search (Map<String, String> searchCriteria, boolean requireMatchAll);

	/**
	 * <b>create</b>
	 *
	 * Create the task with the specified taskId with the specified and public variables.
	 * That is intended to let the clients of this API specifiy the public many that the user can obtain about this request.
	 * For example, if a WAN order is being processed, a user can find the task and determine the order number from the public
	 * variables.
	 * @param id the ID to give the task.  If this is null, we generate an ID based upon the clusterController
	 * @param taskType type of the task (used to select the TaskImplFactory
	 * @param spec associated with this task which specifies how long the task lives as well as other important attributes.
	 * @param publicVars any public variables that the API user shall want included
	 * @return the newly created Task
	 * @throws TaskCreationException exception that occurs when there is an issue creating or running the task.
	 */
	public Task create(String id, String taskType, TaskSpecifier spec, Map<String, String> publicVars) throws TaskCreationException;

	/**
	 * Deletes the specified task from the persistent store.
	 * Will throw the exception InvalidTaskStateExcecption if the task is not currently in a terminal state.
	 * @param task to delete.  Task must be in a terminal state
	 * @throws TaskNotFoundException if the task is not found, not hosted on this node, or doesn't exist
	 * @throws InvalidTaskStateException if task is not in a terminal state.
	 */
	public void delete(Task task) throws TaskNotFoundException, InvalidTaskStateException;

	/**
	 * Deletes the specified task from the persistent store.
	 * Will throw the exception InvalidTaskStateExcecption if the task is not currently in a terminal state.
	 * @param taskId the id of the task to delete.  Task must be in a terminal state
	 * @throws TaskNotFoundException if the task is not found, not hosted on this node, or doesn't exist
	 * @throws InvalidTaskStateException if the task is not currently in a terminal state
	 */
	public void delete(String taskId) throws TaskNotFoundException, InvalidTaskStateException;

    /**
     * look up the specified task.  In order to locate the task it either must be hosted on the local node, or
     * get hosted on the local node.  If the ClusterController of the task is on the local node, then the owner must
     * release it in order for it to be able to be hosted on a new node.
     *
     * @param taskId the taskId of the task to look up
     * @return null if not found else the Task as a java object
     * @throws TaskNotFoundException
     */
    public Task lookup(String taskId) throws TaskNotFoundException;

	/**
	 * look up the task within the local ClusterController.  Looks up the task as described, but does not attempt to
	 * host the task within the specified ClusterController.
	 * @param taskId the taskId of the task to look up.
	 * @return returns true if the task is hosted on this ClusterController, else false.
	 * @throws TaskNotFoundException
	 */
	public boolean existsOnThisNode(String taskId) throws TaskNotFoundException;

    /**
     * Check if a task with the name exists.
     * @param id the name of the task to check
     * @return boolean which indicates if the task actually exists.
     */
    public boolean exists(String id);

    /**
     * <i>warning</i> This API should only really be used by administrators / tools.  Normal users should not ever have to use this
     * API.  Use with caution!! See DELETE!!!

     * Deletes the task specified by the id WITHOUT TRANSITIONING TO A Terminal State.  The task may get deleted, but it may also get re-processed by another
     * cluster controller on the next load balance round.  That being the case this API should almost never get used, but it is provided
     * in the event the administrator really wants to PERMANENTLY delete the task regardless of any other consideration.
     * Normally this is never done by the user or by the system.  Generally tasks are cancelled or requested to finish
     * and after that they delete themselves once they get idle enough.

     * @param task to delete.
	 * @throws TaskNotFoundException if the task is not found to exist.
     */
    public void deleteForce(Task task) throws TaskNotFoundException;

	/**
	 * Create a task which will be federated within the cluster).  The caller should not need to specify
	 * a clusterController (the system should know that info through load balancing)
	 * @param taskId if blank we will create a task with a unique ID otherwise we will check for existence before running.
	 * @param taskImplFactory must not be null otherwise the method call will not start the task.
	 * @param taskType type of the task
	 */
	public boolean createFederatedTask(String taskId, TaskImplFactory taskImplFactory, String taskType);

	/**
	 * Create a task which will be federated within the cluster).  The caller should not need to specify
	 * a clusterController (the system should know that info through load balancing)
	 * specifying also public variables to attach to this task.
	 * @param taskId if blank we will create a task with a unique ID otherwise we will check for existence before running.
	 * @param taskImplFactory must not be null otherwise the method call will not start the task.
	 * @param taskType type of the task
	 * @param publicVars that describe the task.
	 */
	public boolean createFederatedTask(String taskId, TaskImplFactory taskImplFactory, String taskType, Map<String, String> publicVars);

	/**
	 * createAndSubmit is fairly similar to createFederatedTask, however the Task does not run within
	 * any cluster controller and instead runs under a generic executor which is not bound to any particular cluster.
	 * @param taskId if blank we will create a task with a unique ID otherwise we will check for existence before running.
	 * @param taskType type of the task
	 */
	public boolean createAndSubmit(String taskId, String taskType);

	/**
	 * createAndSubmit is fairly similar to createFederatedTask, however the Task does not run within
	 * any cluster controller and instead runs under a generic executor which is not bound to any particular cluster.
	 * Also specifies public variables to attach to the Task.
	 * @param taskId if blank we will create a task with a unique ID otherwise we will check for existence before running.
	 * @param taskType type of the task
	 * @param publicVars variables describing the new task.
	 */
	public boolean createAndSubmit(String taskId, String taskType, Map<String, String> publicVars);

	/**
	 * createAndSubmit is fairly similar to createFederatedTask, however the Task does not run within
	 * any cluster controller and instead runs under a generic executor which is not bound to any particular cluster.
	 * Also specifies public variables to attach to the Task.  Also specifies TaskSpecifier for more options.
	 * @param taskId if blank we will create a task with a unique ID otherwise we will check for existence before running.
	 * @param taskType type of the task
	 * @param publicVars variables describing the new task.
	 * @param specifier the task specifier
	 */
	public boolean createAndSubmit(String taskId, String taskType, Map<String,String> publicVars, TaskSpecifier specifier);

	/**
	 * Declares no checked exceptions, unlike lookup and the create overloads.
	 */
	public boolean isNodeClusterController();

	/**
	 * gets the settings for the task controller
	 */
	@Deprecated
	public TaskControllerConfig getTaskControllerConfig();

	/**
	 * sets the settings for the task controller
	 * @param settings
	 */
	@Deprecated
	public void setTaskControllerConfig(TaskControllerSettings settings);

}
