/*
 * Drives one task through the run states NOT_STARTED, WAITING_FOR_LOCK, RUNNING and COMPLETED. The
 * engine calls process on a worker thread each time the task may move on; process is synchronized,
 * so calls for one task never overlap. Each call either waits, handles the link at
 * currentLinkIndex once its action has completed, or starts the next link. complete is the one
 * path to the end state: it records the result, releases the inter-task lock and requeues the
 * waiting tasks, then notifies the request and the completion listener.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.profiling.ProfileEntry;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A chain of actions run in order by the workflow engine. Each link's pre-callback supplies the
 * action's parameter, the action runs (usually asynchronously), and once it succeeded the link's
 * post-callback takes its results before the next link starts. The first failure ends the task.
 * A task holding an inter-task lock starts only when no other task holds the same lock.
 */
public class Task {
    private static final CPLogger logger = new CPLogger(Task.class);

    /**
     * Told when a task has completed.
     */
    @FunctionalInterface
    public interface CompletionListener {
        void taskCompleted(Task task);
    }

    private enum RunState {
        NOT_STARTED,
        WAITING_FOR_LOCK,
        RUNNING,
        COMPLETED
    }

    protected final Request request;
    private final String taskId = UUID.randomUUID().toString();
    /**
     * Copy-on-write so progress reporting on other threads can iterate the links while links are
     * added during a run.
     */
    private final List<ActionLink> actionLinks = new CopyOnWriteArrayList<>();
    /**
     * -1 means no link has started; startNextAction increments it before use, so the first link is
     * index 0.
     */
    private volatile int currentLinkIndex = -1;
    /**
     * Kept so retryCurrentAction can run the action again with the same parameter without calling
     * the pre-callback again.
     */
    private ActionInParam currentParam;
    private volatile TaskStateDo taskState;
    private volatile LockManager.InterTaskLock cpeInterTaskLock;
    private volatile RunState runState = RunState.NOT_STARTED;
    private volatile CPException failure;
    private volatile CompletionListener completionListener;
    private volatile ProfileEntry profileEntry;

    public Task(Request request) {
        this.request = request;
        this.taskState = new BaseTaskStateDo(taskId, getClass().getSimpleName());
    }

    public Request getRequest() {
        return request;
    }

    public String getTaskId() {
        return taskId;
    }

    public void addActionLinks(List<ActionLink> links) {
        if (links != null) {
            actionLinks.addAll(links);
        }
    }

    public List<ActionLink> getActionLinks() {
        return List.copyOf(actionLinks);
    }

    public List<Action> getActions() {
        List<Action> actions = new ArrayList<>();
        for (ActionLink link : actionLinks) {
            actions.add(link.getAction());
        }
        return actions;
    }

    public TaskStateDo getTaskState() {
        return taskState;
    }

    public void setTaskState(TaskStateDo taskState) {
        this.taskState = taskState;
    }

    public LockManager.InterTaskLock getCpeInterTaskLock() {
        return cpeInterTaskLock;
    }

    public void setCpeInterTaskLock(LockManager.InterTaskLock lock) {
        this.cpeInterTaskLock = lock;
    }

    public ProfileEntry getProfileEntry() {
        return profileEntry;
    }

    /** The action currently running, or null. */
    public Action getCurrentAction() {
        int index = currentLinkIndex;
        // The index is read once so a concurrent increment cannot make the bounds check and the
        // get disagree.
        if (runState != RunState.RUNNING || index < 0 || index >= actionLinks.size()) {
            return null;
        }
        return actionLinks.get(index).getAction();
    }

    public boolean isStarted() {
        return runState == RunState.RUNNING || runState == RunState.COMPLETED;
    }

    public boolean isCompleted() {
        return runState == RunState.COMPLETED;
    }

    /** Null while the task runs. */
    public TaskStateDo.CompletionResult getResult() {
        return isCompleted() ? taskState.getCompletionResult() : null;
    }

    /** Why the task failed; null unless it failed. */
    public CPException getFailure() {
        return failure;
    }

    /**
     * Total shares of the task; never less than what its actions add up to (actions may be added
     * while it runs).
     */
    public int getTotalShares() {
        int actionShares = 0;
        for (ActionLink link : actionLinks) {
            actionShares += link.getAction().getShares();
        }
        // Example: a stored total of 40 with actions summing to 55 gives 55; the stored total wins
        // only while it is larger.
        return Math.max(taskState.getTotalShares(), actionShares);
    }

    public int getSharesDone() {
        int done = 0;
        for (ActionLink link : actionLinks) {
            done += link.getAction().getSharesDone();
        }
        return done;
    }

    /** Progress of the task in percent; 100 once it succeeded. */
    public int getPercentage() {
        // Success is checked first because the share formula below is capped at 99.
        if (taskState.getCompletionResult() == TaskStateDo.CompletionResult.Success) {
            return 100;
        }
        int total = getTotalShares();
        if (total <= 0) {
            return 0;
        }
        // Widened to long so sharesDone * 100 cannot overflow int; 37 of 50 shares gives 3700 / 50
        // = 74, and 50 of 50 gives 99 until the task succeeds.
        return (int) Math.min(99, (long) getSharesDone() * 100 / total);
    }

    /**
     * Called while a long action runs to report the shares it has progressed.
     */
    public void updateIncrementalProgress(int shares) {
        logger.trace("Task {} progressed {} shares", taskId, shares);
        if (request != null) {
            // Only signals the request; the reported shares are logged, not stored here.
            request.progressChanged();
        }
    }

    void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Runs the next step: starts the task, takes the result of the action that just completed and
     * starts the next one. Called by the engine whenever the task may move on; a call while the
     * current action still runs does nothing.
     */
    synchronized void process() {
        // Calls after completion do nothing, so a task is never completed twice.
        if (runState == RunState.COMPLETED) {
            return;
        }
        if (runState != RunState.RUNNING) {
            // When LockManager refuses, the task parks in WAITING_FOR_LOCK; it is tried again when
            // the holder completes, since complete requeues each waiter returned by
            // LockManager.release.
            if (!LockManager.tryAcquire(this)) {
                // Logs only the first refusal, not every retry.
                if (runState == RunState.NOT_STARTED) {
                    logger.debug("Task {} ({}) waits for lock {}", getClass().getSimpleName(), taskId, cpeInterTaskLock);
                }
                runState = RunState.WAITING_FOR_LOCK;
                return;
            }
            runState = RunState.RUNNING;
            // The start time is when the lock was obtained, not when the task was submitted.
            taskState.setStartTime(System.currentTimeMillis());
            if (ProfileEntry.isEnabled()) {
                profileEntry = new ProfileEntry(getClass().getSimpleName(), null);
            }
            logger.debug("Task {} ({}) started with {} actions", getClass().getSimpleName(), taskId, actionLinks.size());
            if (request != null) {
                request.progressChanged();
            }
        }

        // Skipped on the first call, while the index is still -1.
        if (currentLinkIndex >= 0 && currentLinkIndex < actionLinks.size()) {
            ActionLink link = actionLinks.get(currentLinkIndex);
            Action action = link.getAction();
            if (!action.isCompleted()) {
                return;
            }
            if (action.getResult() != TaskStateDo.CompletionResult.Success) {
                // Uses the action's own failure when there is one, otherwise builds a cause naming
                // the result, so complete always gets a non-null cause here.
                CPException cause = action.getFailure() != null ? action.getFailure()
                        : new CPException("Action " + action.getClass().getSimpleName() + " ended with result "
                                + action.getResult());
                if (link.getFailureEvtHandler() != null) {
                    try {
                        // A throwing failure handler is only logged, so the task is still
                        // completed.
                        link.getFailureEvtHandler().onFailure(action, cause);
                    } catch (RuntimeException e) {
                        logger.warn("Failure handler of {} failed", action, e);
                    }
                }
                // A canceled action makes the task Canceled; any other non-success result,
                // including null, makes it Failed.
                complete(action.getResult() == TaskStateDo.CompletionResult.Canceled
                        ? TaskStateDo.CompletionResult.Canceled : TaskStateDo.CompletionResult.Failed, cause);
                return;
            }
            if (link.getPostActionExec() != null) {
                try {
                    // Invoked with null. A throwing post-callback fails the task even though the
                    // action itself succeeded.
                    link.getPostActionExec().invoke(null);
                } catch (CPException e) {
                    complete(TaskStateDo.CompletionResult.Failed, e);
                    return;
                } catch (RuntimeException e) {
                    // Runtime exceptions are wrapped so the stored failure is always a
                    // CPException.
                    complete(TaskStateDo.CompletionResult.Failed, new CPException("Post-action of "
                            + action.getClass().getSimpleName() + " failed: " + e.getMessage(), e));
                    return;
                }
            }
            if (request != null) {
                request.progressChanged();
            }
        }
        startNextAction();
    }

    private void startNextAction() {
        currentLinkIndex++;
        // Running past the last link means every link succeeded; a task with no links succeeds on
        // its first run.
        if (currentLinkIndex >= actionLinks.size()) {
            complete(TaskStateDo.CompletionResult.Success, null);
            return;
        }
        ActionLink link = actionLinks.get(currentLinkIndex);
        Action action = link.getAction();
        try {
            // A link without a pre-callback runs its action with a null parameter; a throwing
            // pre-callback fails the task before the action is prepared.
            currentParam = link.getPreActionExec() != null ? link.getPreActionExec().invoke() : null;
        } catch (CPException e) {
            complete(TaskStateDo.CompletionResult.Failed, e);
            return;
        } catch (RuntimeException e) {
            complete(TaskStateDo.CompletionResult.Failed, new CPException("Pre-action of "
                    + action.getClass().getSimpleName() + " failed: " + e.getMessage(), e));
            return;
        }
        logger.debug("Task {} executes {}", taskId, action);
        // prepareExecution runs only here, not again on a retry.
        action.prepareExecution();
        executeAction(action);
    }

    private void executeAction(Action action) {
        // Exceptions thrown while starting the action do not reach the worker thread: they become
        // the action's failed result and the action's notifyTaskReady is called.
        try {
            action.execute(currentParam);
        } catch (CPException e) {
            action.setFailedResult(e);
            action.notifyTaskReady();
        } catch (RuntimeException e) {
            action.setFailedResult(new CPException(action.getClass().getSimpleName() + " failed: " + e.getMessage(), e));
            action.notifyTaskReady();
        }
    }

    /**
     * Runs the current action again with the parameter it was first given.
     */
    synchronized void retryCurrentAction() {
        Action action = getCurrentAction();
        // A completed action cannot be retried; only the warning is logged.
        if (action == null || action.isCompleted()) {
            logger.warn("Task {} has no running action to retry", taskId);
            return;
        }
        // Uses currentParam, the value the pre-callback produced when the link started.
        executeAction(action);
    }

    private void complete(TaskStateDo.CompletionResult result, CPException cause) {
        // Result and failure are stored before runState becomes COMPLETED, so getResult cannot see
        // isCompleted true while the result is still unset.
        failure = cause;
        taskState.setCompletionResult(result);
        taskState.setEndTime(System.currentTimeMillis());
        if (cause != null) {
            taskState.setErrorMessage(cause.getMessage());
            logger.error("Task {} ({}) {}: {}", getClass().getSimpleName(), taskId, result, cause.getMessage());
        } else {
            logger.debug("Task {} ({}) completed: {}", getClass().getSimpleName(), taskId, result);
        }
        if (profileEntry != null) {
            profileEntry.end();
            logger.debug(profileEntry.getProfile());
        }
        runState = RunState.COMPLETED;
        // Releasing the lock returns the tasks waiting on it; each goes back to the ready queue.
        for (Task waiter : LockManager.release(this)) {
            WorkflowEngine.getInstance().notifyTaskReady(waiter);
        }
        if (request != null) {
            request.progressChanged();
        }
        // Read once into a local because the volatile field could change between the null check
        // and the call.
        CompletionListener listener = completionListener;
        if (listener != null) {
            listener.taskCompleted(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + taskId + "]";
    }
}
