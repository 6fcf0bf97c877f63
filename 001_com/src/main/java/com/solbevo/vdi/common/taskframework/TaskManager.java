package com.solbevo.vdi.common.taskframework;

import java.util.Map;

/**
 * Given to a TaskImpl through setTaskManager. It is the task-side view of the same task: besides
 * reading state, it can set the progress, result, working set and run completion type, none of
 * which Task lets you set.
 */
public interface TaskManager {

    public enum CompletionType {

        /**
         * The three outcomes a run can report through setRunCompletionType.
         */
        COMPLETED, RESTART, QUIESCED
    };

    // progress management
    public Progress getProgress() throws TaskValueNotSetException, TaskNotFoundException;

    public void setProgress(Progress progress) throws TaskValueNotSetException, TaskNotFoundException;

    public void setRunCompletionType(CompletionType completionType) throws TaskValueNotSetException, TaskNotFoundException;

    public Result getResult() throws TaskValueNotSetException, TaskNotFoundException;

    public void setResult(Result result) throws TaskValueNotSetException, TaskNotFoundException;

    /**
     * Compare Task.State.QUIESCED_OFF_EXECUTOR, which is documented as the task having signalled
     * that quiescing is done.
     */
    public void hasQuiesced();

    public void hasCancelled();
    
    public String getId();

    public void hasFinished();

    /**
     * A TaskImpl reads the pending transition here. Per Task.Transition it may, but need not,
     * honour a cancel or quiesce request.
     */
    public Task.Transition getTransition() throws TaskValueNotSetException, TaskNotFoundException;

    public Task.State getState() throws TaskValueNotSetException, TaskNotFoundException;


    /**
     * WorkingSet is a persistent area that is used by the TaskImpl to allow the taskImpl to store state that can be reloaded.
     * This functionality is used:
     *   1. By the TaskImpl when it determines it needs to stash away some state so that it can be restored on restart.
     *   2. By places where the TaskImpl has no knowledge of what is stored here (like an executor) other than the fact that this state
     *      be preserved across restarts.
     *
     *      It should be noted that a very large history in the WorkingSet will provide degradations in performance, since the items in the
     *      WorkingSet have to get persisted and then re-retrieved between restarts.  Therefore, this should only be used when absolutely necessary to store at a higher level how
     *      to get at the information necessary to restart the Task.

     * @return the working set of this task
     * @throws TaskValueNotSetException if it fails to found / retrieve by ID.
     * @throws TaskNotFoundException 
     */
    public WorkingSet getWorkingSet() throws TaskValueNotSetException, TaskNotFoundException;

    /**
     * sets the working set for thie task.  Typically this is only used internally by the task framework (according to the considerations described in {@link #getWorkingSet()})
     * @param workingset specifies the new working set for this task.
     * @throws TaskValueNotSetException  if it cannot set the new value.
     * @throws TaskNotFoundException If the task does not exist
     */
    public void setWorkingSet(WorkingSet workingset) throws TaskValueNotSetException, TaskNotFoundException;

    /**
     * Add a specific public var to be able to be retrieved in the task's PublicVars
     * @param key of the variable (what needs to be used to retrieve)
     * @param value the value to set
     * @throws InvalidTaskStateException if the state was invalid
     * @throws TaskValueNotSetException if the value was not able to be retrieved
     * @throws TaskNotFoundException if the task is not found.
     */
    public void addPublicVar(String key, String value) throws InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException;

    /**
     * Add a several public vars to be able to be retrieved in the task's PublicVars
     * @param varValues specifies a map of name/value pairs that should be included in the public vars / retrievable data.
     * @throws InvalidTaskStateException
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public void addPublicVars(Map<String, String> varValues) throws InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException;

    /**
     * Throws the same set of exceptions as addPublicVar, including InvalidTaskStateException.
     */
    public void removePublicVar(String key) throws InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException;

    /**
     * The readers only throw TaskNotFoundException. The mutators above can also reject a change
     * with InvalidTaskStateException or TaskValueNotSetException.
     */
    public String getPublicVar(String varName) throws TaskNotFoundException;

    public Map<String, String> getPublicVars() throws TaskNotFoundException;

    /**
     * Sets how long the task should be allowed to live.
     *
     * @param timeToLive specifies how long the object should be allowed to live.
     * @throws TaskNotFoundException
     * @throws InvalidTaskStateException
     * @throws TaskValueNotSetException
     */
	public void setTaskTimeToLive(long timeToLive) throws TaskNotFoundException, InvalidTaskStateException, TaskValueNotSetException;
}
