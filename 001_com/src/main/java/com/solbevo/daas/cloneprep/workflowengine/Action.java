package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.profiling.ProfileEntry;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;

/**
 * A step of a task. execute starts the work; the action completes later (possibly from another
 * thread) with setSuccessResult or setFailedResult and then calls notifyTaskReady so the task
 * moves on. mSharesNum is the action's weight in the progress of its task.
 */
public abstract class Action {

    /** The service the action talks to; set by subclasses. */
    protected ServiceEndPoint mSrvEndPoint;
    /** Weight of this action in the progress of its task. */
    protected int mSharesNum;

    private final Task parentTask;
    private volatile TaskStateDo.CompletionResult result;
    private volatile CPException failure;
    private volatile int sharesDone;
    private volatile ProfileEntry profileEntry;

    protected Action(Task parentTask) {
        this.parentTask = parentTask;
    }

    /**
     * Starts the action.
     *
     * @param actionParams what the link's pre-callback supplied, or null
     */
    public abstract void execute(ActionInParam actionParams) throws CPException;

    public Task getParentTask() {
        return parentTask;
    }

    public ServiceEndPoint getServiceEndPoint() {
        return mSrvEndPoint;
    }

    /**
     * Null while the action has not completed.
     */
    public TaskStateDo.CompletionResult getResult() {
        return result;
    }

    public boolean isCompleted() {
        return result != null;
    }

    /** Why the action failed; null unless it failed. */
    public CPException getFailure() {
        return failure;
    }

    public synchronized void setSuccessResult() {
        sharesDone = getShares();
        endProfile("Success");
        result = TaskStateDo.CompletionResult.Success;
    }

    public synchronized void setFailedResult(CPException cause) {
        failure = cause;
        endProfile("Failed");
        result = TaskStateDo.CompletionResult.Failed;
    }

    /**
     * Marks the action canceled, unless it already completed.
     */
    public synchronized void cancel() {
        if (result == null) {
            endProfile("Canceled");
            result = TaskStateDo.CompletionResult.Canceled;
        }
    }

    /**
     * Puts the parent task back in the engine's ready queue, so it sees this action's result.
     */
    public void notifyTaskReady() {
        WorkflowEngine.getInstance().notifyTaskReady(parentTask);
    }

    public int getShares() {
        return mSharesNum;
    }

    public int getSharesDone() {
        return sharesDone;
    }

    /** Records progress made while the action runs; never more than its shares. */
    public void setSharesDone(int shares) {
        sharesDone = Math.max(0, Math.min(shares, getShares()));
    }

    /**
     * Profile of the current run of this action; null when profiling is off.
     */
    public ProfileEntry getProfileEntry() {
        return profileEntry;
    }

    /**
     * The action whose results count: the inherited one when an action was handed over, else
     * this one.
     */
    public Action getEffectiveAction(Action inheritAction) {
        return inheritAction != null ? inheritAction : this;
    }

    /** Called by the task just before execute. */
    void prepareExecution() {
        if (ProfileEntry.isEnabled()) {
            ProfileEntry parent = parentTask != null ? parentTask.getProfileEntry() : null;
            profileEntry = new ProfileEntry(getClass().getSimpleName(), parent);
        }
    }

    private void endProfile(String outcome) {
        ProfileEntry profile = profileEntry;
        if (profile != null) {
            profile.addProfileDetail(ProfileEntry.ProfileField.RESULT, outcome);
            profile.end();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[task=" + (parentTask != null ? parentTask.getTaskId() : null)
                + ", shares=" + getShares() + "]";
    }
}
