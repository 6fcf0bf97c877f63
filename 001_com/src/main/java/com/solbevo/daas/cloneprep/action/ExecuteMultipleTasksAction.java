/*
 * Starts each sub-task through WorkflowEngine with onSubTaskCompleted as its callback, counts
 * completions and, once the count reaches the size of the sub-task list, sets one result for the
 * whole action and calls notifyTaskReady. Sub-tasks live in a copy-on-write list so the share
 * methods can iterate while addTask appends; started and completedCount are guarded by this
 * object's lock. A task added after execute is started at once and raises the number of
 * completions the callback waits for.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.workflowengine.Action;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.daas.cloneprep.workflowengine.WorkflowEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs sub-tasks side by side and completes when all of them have. It succeeds only if every
 * sub-task succeeded; otherwise it fails with the first failure. Its shares are those of its
 * sub-tasks. Sub-tasks may be added until the action runs (or while it runs: they start at once).
 */
public class ExecuteMultipleTasksAction extends Action {
    private static final CPLogger logger = new CPLogger(ExecuteMultipleTasksAction.class);

    private final List<Task> subTasks = new CopyOnWriteArrayList<>();
    /**
     * Set by execute; tells addTask whether a new sub-task must be started by itself.
     */
    private boolean started;
    /**
     * Reset by execute and compared with the current list size, so a sub-task added late raises
     * the target.
     */
    private int completedCount;

    public ExecuteMultipleTasksAction(Task parentTask, Task[] subTasks, ServiceEndPoint srvEndPoint) {
        super(parentTask);
        this.mSrvEndPoint = srvEndPoint;
        if (subTasks != null) {
            for (Task subTask : subTasks) {
                this.subTasks.add(subTask);
            }
        }
    }

    /**
     * Adds a sub-task. Added while the action runs, it starts at once.
     */
    public void addTask(Task task) {
        boolean startNow;
        synchronized (this) {
            // Throws IllegalStateException once a result has been set.
            checkNotCompleted();
            subTasks.add(task);
            // Read under the same lock execute uses to set started and copy the list, so a task
            // added at the same time as execute is started exactly once: either from that copy or
            // here.
            startNow = started;
        }
        if (task.getRequest() != null) {
            task.getRequest().progressChanged();
        }
        if (startNow) {
            // Started after the lock is released, so this object's monitor is not held during the
            // engine call.
            WorkflowEngine.getInstance().startTask(task, this::onSubTaskCompleted);
        }
    }

    private void checkNotCompleted() {
        if (isCompleted()) {
            throw new IllegalStateException("Cannot add a task to a completed " + getClass().getSimpleName());
        }
    }

    public List<Task> getSubTasks() {
        return List.copyOf(subTasks);
    }

    @Override
    public int getShares() {
        // Sum of each sub-task's total shares, e.g. sub-tasks of 100 and 5 give 105; zero with no
        // sub-tasks.
        int shares = 0;
        for (Task subTask : subTasks) {
            shares += subTask.getTotalShares();
        }
        return shares;
    }

    @Override
    public int getSharesDone() {
        // After success the full share count is reported.
        if (getResult() == TaskStateDo.CompletionResult.Success) {
            return getShares();
        }
        int done = 0;
        for (Task subTask : subTasks) {
            // A succeeded sub-task counts its total shares, any other its shares done so far, e.g.
            // 100 for a finished clone plus 2 of 5 for a running step gives 102.
            done += subTask.getResult() == TaskStateDo.CompletionResult.Success
                    ? subTask.getTotalShares() : subTask.getSharesDone();
        }
        return done;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        List<Task> toStart;
        synchronized (this) {
            started = true;
            completedCount = 0;
            toStart = List.copyOf(subTasks);
        }
        logger.debug("Running {} sub-tasks of task {}", toStart.size(), getParentTask().getTaskId());
        // With no sub-tasks no callback would ever arrive, so the action succeeds and readies its
        // task right here.
        if (toStart.isEmpty()) {
            setSuccessResult();
            notifyTaskReady();
            return;
        }
        for (Task subTask : toStart) {
            WorkflowEngine.getInstance().startTask(subTask, this::onSubTaskCompleted);
        }
    }

    private void onSubTaskCompleted(Task subTask) {
        synchronized (this) {
            completedCount++;
            // Returns until every sub-task in the list has reported, e.g. the third callback of
            // three proceeds; isCompleted keeps a result already set from being set again.
            if (completedCount < subTasks.size() || isCompleted()) {
                return;
            }
            int failed = 0;
            CPException firstFailure = null;
            for (Task task : subTasks) {
                // Any result other than Success counts as a failure.
                if (task.getResult() != TaskStateDo.CompletionResult.Success) {
                    failed++;
                    if (firstFailure == null) {
                        firstFailure = task.getFailure();
                    }
                }
            }
            if (failed == 0) {
                setSuccessResult();
            } else {
                // E.g. "2 of 3 sub-tasks failed: " followed by the first failure's message, with
                // the first failure kept as the cause.
                String message = failed + " of " + subTasks.size() + " sub-tasks failed"
                        + (firstFailure != null ? ": " + firstFailure.getMessage() : "");
                setFailedResult(firstFailure != null ? new CPException(message, firstFailure) : new CPException(message));
            }
        }
        // Reached only after a result was set just above, and called outside the lock.
        notifyTaskReady();
    }
}
