/*
 * Holds one task's state and keeps it in step with its TaskImpl: callers read and steer the task
 * through the Task methods, while the TaskImpl reports progress, results and how a run ended
 * through the TaskManager methods on the same object. Submitting moves the task to ON_EXECUTOR and
 * hands it to the controller, whose executor calls runOnce; runOnce then picks the next state from
 * the completion type and any pending cancel, or resubmits for a restart. State changes other than
 * runOnce's restart step go through changeState, which wakes waiters, tells listeners and, for a
 * terminal state, asks the controller to schedule removal. The object's monitor guards the mutable
 * fields.
 */
package com.solbevo.vdi.common.taskmanager;

import com.solbevo.vdi.common.taskframework.ExecutorParameters;
import com.solbevo.vdi.common.taskframework.InvalidTaskStateException;
import com.solbevo.vdi.common.taskframework.NoSuchExecutorException;
import com.solbevo.vdi.common.taskframework.Progress;
import com.solbevo.vdi.common.taskframework.RecoverableTaskImpl;
import com.solbevo.vdi.common.taskframework.Result;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskListener;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.common.taskframework.WorkingSet;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One task held by the TaskControllerImpl. It is both the outside view of the task (Task) and the
 * view its TaskImpl gets (TaskManager). Once deleted, every call that names the task throws
 * TaskNotFoundException.
 */
class ManagedTask implements Task, TaskManager {

    private static final Logger log = Logger.getLogger(ManagedTask.class);

    private final TaskControllerImpl controller;
    private final String id;
    private final String taskType;
    private final TaskImpl impl;
    private final TaskSpecifier spec;
    /**
     * Random for each object, so two tasks that share an id at different times, one deleted and
     * one created later under the same name, still differ here.
     */
    private final String objectGuid = UUID.randomUUID().toString();
    /**
     * A plain map guarded by this object's monitor; readers outside get copies through
     * getPublicVars.
     */
    private final Map<String, String> publicVars = new HashMap<String, String>();
    /**
     * Copy-on-write so changeState can walk the listeners while other threads add or remove them,
     * without a ConcurrentModificationException.
     */
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();

    /**
     * A new task starts OFF_EXECUTOR, one of the two states submit accepts.
     */
    private State state = State.OFF_EXECUTOR;
    private Transition transition = Transition.NONE;
    /**
     * Reset to COMPLETED at the start of each run; the TaskImpl may change it through
     * setRunCompletionType before run returns.
     */
    private CompletionType completionType = CompletionType.COMPLETED;
    private Progress progress = new Progress();
    private Result result;
    private WorkingSet workingSet = new MapWorkingSet();
    /**
     * Recorded by submit and reused when a run asks for a restart; executorType stays null until
     * the first submit, which the executor getters test for.
     */
    private String executorType;
    private String executorInstance;
    private ExecutorParameters executorParameters;
    /**
     * Set once by markDeleted and never cleared.
     */
    private boolean deleted;
    /** Counts state changes so that waitForStateChange can tell one happened. */
    private long stateChanges;

    /**
     * Builds the task only; the controller's register wires it to the TaskImpl and puts it in the
     * task map.
     */
    ManagedTask(TaskControllerImpl controller, String id, String taskType, TaskImpl impl, TaskSpecifier spec) {
        this.controller = controller;
        this.id = id;
        this.taskType = taskType;
        this.impl = impl;
        this.spec = spec;
    }

    String getTaskType() {
        return taskType;
    }

    TaskImpl getImpl() {
        return impl;
    }

    TaskSpecifier getSpecifier() {
        return spec;
    }

    /**
     * Guard at the top of the public methods: once deleted, they throw instead of acting on the
     * task.
     */
    private void checkExists() throws TaskNotFoundException {
        if (deleted) {
            throw new TaskNotFoundException("Task " + id + " does not exist");
        }
    }

    synchronized void markDeleted() {
        deleted = true;
        // Wakes threads in waitForStateChange so they return instead of waiting for a change that
        // will not come.
        notifyAll();
    }

    synchronized boolean isDeleted() {
        return deleted;
    }

    /**
     * Moves the task to a new state and tells the listeners. A terminal state is kept: later
     * changes are ignored.
     */
    void changeState(State newState) {
        synchronized (this) {
            // A repeated state is dropped without counting, so waiters are not woken for it; once
            // FINISHED, CANCELLED or another terminal state is reached nothing moves the task
            // again.
            if (State.isTerminalState(state) || state == newState) {
                return;
            }
            state = newState;
            stateChanges++;
            // A pending cancel is kept while the task runs and only cleared when it ends or is
            // quiesced off its executor.
            if (State.isTerminalState(newState) || newState == State.QUIESCED_OFF_EXECUTOR) {
                transition = Transition.NONE;
            }
            notifyAll();
        }
        // Listeners are called after the synchronized block is left, though a caller already
        // holding the monitor, such as submit, still holds it.
        log.debug("Task {} is now {}", id, newState);
        for (TaskListener listener : listeners) {
            try {
                listener.taskStateChanged(this, newState);
            } catch (RuntimeException e) {
                // A failing listener is logged, so the rest are still told and the state change
                // stands.
                log.warn("Listener of task " + id + " failed", e);
            }
        }
        // Terminal states return early above, so expiry is scheduled at most once for each task.
        if (State.isTerminalState(newState)) {
            controller.scheduleExpiry(this);
        }
    }

    /**
     * Runs the TaskImpl once on the current thread and works out the state it ends in.
     */
    void runOnce() {
        synchronized (this) {
            completionType = CompletionType.COMPLETED;
        }
        try {
            // Runs on whatever thread called runOnce: a pool thread, or the submitting thread for
            // the Current executor.
            impl.run();
        } catch (RuntimeException e) {
            log.error("Task " + id + " failed while running", e);
            synchronized (this) {
                // A result the TaskImpl set before throwing is kept; otherwise an ERROR result
                // holds the message, the text "null" when the exception has none.
                if (result == null) {
                    result = new Result(Result.ResultCode.ERROR, String.valueOf(e.getMessage()));
                }
            }
            changeState(State.FAILED);
            return;
        }
        State next;
        synchronized (this) {
            // State already moved during the run, e.g. hasFinished made it FINISHED or hasQuiesced
            // made it QUIESCED_OFF_EXECUTOR, so that state stands.
            if (deleted || state != State.ON_EXECUTOR) {
                // The task reported its end itself (hasFinished, hasCancelled, hasQuiesced).
                return;
            }
            // QUIESCED ends in QUIESCED_OFF_EXECUTOR and RESTART in OFF_EXECUTOR; anything else
            // gives CANCELLED when a cancel was requested during the run, else FINISHED.
            switch (completionType) {
            case QUIESCED:
                next = State.QUIESCED_OFF_EXECUTOR;
                break;
            case RESTART:
                next = State.OFF_EXECUTOR;
                break;
            default:
                next = transition == Transition.CANCEL_PENDING ? State.CANCELLED : State.FINISHED;
                break;
            }
            // Set here because submit accepts only OFF_EXECUTOR or QUIESCED_OFF_EXECUTOR; submit
            // then moves the task back to ON_EXECUTOR.
            if (next == State.OFF_EXECUTOR) {
                state = State.OFF_EXECUTOR;
                stateChanges++;
            }
        }
        if (next == State.OFF_EXECUTOR) {
            // A restart goes back onto the executor it ran on.
            try {
                // With the Current executor this runs the task again at once on this same thread,
                // nested inside this call.
                submit(executorType, executorInstance, executorParameters);
            } catch (Exception e) {
                log.error("Task " + id + " could not be restarted", e);
                changeState(State.FAILED);
            }
        } else {
            changeState(next);
        }
    }

    // ---- Task ----

    @Override
    public String getId() {
        return id;
    }

    @Override
    public synchronized State getState() throws TaskValueNotSetException, TaskNotFoundException {
        checkExists();
        return state;
    }

    @Override
    public synchronized Transition getTransition() throws TaskValueNotSetException, TaskNotFoundException {
        checkExists();
        return transition;
    }

    @Override
    public synchronized Progress getProgress() throws TaskValueNotSetException, TaskNotFoundException {
        checkExists();
        // A copy, so callers can't change the progress the task holds.
        return new Progress(progress);
    }

    @Override
    public void cancel() throws InvalidTaskStateException, TaskNotFoundException {
        boolean running;
        synchronized (this) {
            checkExists();
            if (State.isTerminalState(state)) {
                throw new InvalidTaskStateException("Task " + id + " is already " + state);
            }
            // Only a running task is asked to stop; it ends through runOnce, which turns the
            // pending cancel into CANCELLED.
            running = state == State.ON_EXECUTOR || state == State.QUIESCED_ON_EXECUTOR;
            if (running) {
                transition = Transition.CANCEL_PENDING;
            }
        }
        if (running) {
            // Called outside the monitor, so the TaskImpl can call back into this task from its
            // own thread while it stops.
            impl.cancel();
        } else {
            // Nothing runs, so the task is cancelled straight away.
            changeState(State.CANCELLED);
        }
    }

    @Override
    public synchronized Result getResult() throws TaskValueNotSetException, TaskNotFoundException {
        checkExists();
        return result;
    }

    @Override
    public void addListener(TaskListener listener) throws TaskValueNotSetException, TaskNotFoundException {
        checkExists();
        listeners.add(listener);
    }

    @Override
    public void removeListener(TaskListener listener) throws TaskValueNotSetException, TaskNotFoundException {
        checkExists();
        listeners.remove(listener);
    }

    @Override
    public void submit(String executor, String instance, ExecutorParameters parameters)
            throws NoSuchExecutorException, InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException {
        // A null executor means Immediate; other names are matched ignoring case, and an unknown
        // one throws before the task is touched.
        String type = executor == null ? TaskControllerImpl.DEFAULT_EXECUTOR : controller.executorType(executor);
        // A RecoverableTaskImpl may not run on the Current executor.
        if (TaskControllerImpl.EXECUTOR_CURRENT.equals(type) && impl instanceof RecoverableTaskImpl) {
            // A persisted task must be able to move to another thread or node; the caller's
            // thread can't be handed on.
            throw new InvalidTaskStateException("Task " + id + " is persisted and can't run on the " + type + " executor");
        }
        synchronized (this) {
            checkExists();
            // Also refuses a task that is already ON_EXECUTOR, so each run needs its own submit.
            if (state != State.OFF_EXECUTOR && state != State.QUIESCED_OFF_EXECUTOR) {
                throw new InvalidTaskStateException("Task " + id + " is " + state + " and can't be submitted");
            }
            executorType = type;
            executorInstance = instance;
            executorParameters = parameters;
            // Changed under the same lock as the check, so a second submit is refused.
            changeState(State.ON_EXECUTOR);
        }
        // Outside the monitor; for the Current executor the whole run happens here, and submit
        // returns only after it.
        controller.execute(this, type, instance, parameters);
    }

    @Override
    public void submit(String type) throws NoSuchExecutorException, InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException {
        // No instance and no parameters: a Limited submit uses the default pool at the default
        // size.
        submit(type, null, null);
    }

    @Override
    public String[] getExecutorTypes() {
        return controller.getExecutorTypes();
    }

    @Override
    public String[] getExecutorInstances(String type) throws NoSuchExecutorException {
        return controller.getExecutorInstances(type);
    }

    @Override
    public synchronized String getExecutorType() throws TaskValueNotSetException, TaskNotFoundException {
        checkExists();
        if (executorType == null) {
            throw new TaskValueNotSetException("Task " + id + " has not been submitted");
        }
        return executorType;
    }

    @Override
    public synchronized String getExecutorInstance() throws TaskValueNotSetException, TaskNotFoundException {
        checkExists();
        // Tests the type, not the instance: submit(type) records a null instance, which is
        // returned as it is.
        if (executorType == null) {
            throw new TaskValueNotSetException("Task " + id + " has not been submitted");
        }
        return executorInstance;
    }

    @Override
    public synchronized void addPublicVar(String key, String value) throws TaskNotFoundException {
        checkExists();
        publicVars.put(key, value);
    }

    @Override
    public synchronized void addPublicVars(Map<String, String> vars) throws TaskNotFoundException {
        checkExists();
        // A null map adds nothing.
        if (vars != null) {
            publicVars.putAll(vars);
        }
    }

    @Override
    public synchronized void removePublicVar(String key) throws TaskNotFoundException {
        checkExists();
        publicVars.remove(key);
    }

    @Override
    public synchronized String getPublicVar(String varName) throws TaskNotFoundException {
        checkExists();
        return publicVars.get(varName);
    }

    @Override
    public synchronized Map<String, String> getPublicVars() throws TaskNotFoundException {
        checkExists();
        // A copy, so the controller's search and other callers iterate without holding this lock.
        return new HashMap<String, String>(publicVars);
    }

    @Override
    public void requestFinish() throws InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException {
        boolean running;
        synchronized (this) {
            checkExists();
            if (State.isTerminalState(state)) {
                throw new InvalidTaskStateException("Task " + id + " is already " + state);
            }
            running = state == State.ON_EXECUTOR || state == State.QUIESCED_ON_EXECUTOR;
        }
        // The TaskImpl is told in every non-terminal state; a running task is left to end through
        // runOnce, normally as FINISHED.
        impl.requestFinish();
        if (!running) {
            // Nothing runs that could finish it, so it finishes here.
            changeState(State.FINISHED);
        }
    }

    @Override
    public void delete() throws TaskNotFoundException, InvalidTaskStateException {
        // The controller refuses any task not yet in a terminal state.
        controller.delete(this);
    }

    @Override
    public void waitForStateChange(long timeout) throws InvalidTaskStateException, InterruptedException {
        // Fails for an already deleted task, while a deletion during the wait just ends it
        // normally.
        synchronized (this) {
            if (deleted) {
                throw new InvalidTaskStateException("Task " + id + " has been deleted");
            }
            long seen = stateChanges;
            long end = System.currentTimeMillis() + timeout;
            // Returns after any counted state change, a deletion, or the timeout; a timeout of
            // zero or less waits with no limit because wait(0) has none.
            while (stateChanges == seen && !deleted) {
                // For a timeout of 500 and a wakeup after 300 ms with no change, left is 200 and
                // the loop waits again.
                long left = timeout <= 0 ? 0 : end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    return;
                }
                wait(left);
            }
        }
    }

    @Override
    public synchronized void setTaskTimeToLive(long timeToLive) throws TaskNotFoundException {
        checkExists();
        // The time to live is read when the task reaches a terminal state, so a change after that
        // does not move a removal already scheduled.
        spec.setTaskTimeToLive(timeToLive);
    }

    @Override
    public synchronized String getObjectGuid() throws TaskNotFoundException {
        checkExists();
        return objectGuid;
    }

    // ---- TaskManager ----

    @Override
    public synchronized void setProgress(Progress newProgress) throws TaskNotFoundException {
        checkExists();
        // Stored as a copy; null becomes an empty Progress.
        progress = newProgress == null ? new Progress() : new Progress(newProgress);
    }

    @Override
    public synchronized void setRunCompletionType(CompletionType type) throws TaskNotFoundException {
        checkExists();
        // Read by runOnce after run returns to choose the next state.
        completionType = type;
    }

    @Override
    public synchronized void setResult(Result newResult) throws TaskNotFoundException {
        checkExists();
        result = newResult;
    }

    @Override
    public void hasQuiesced() {
        // Clears the transition, and the task can be submitted again from this state.
        changeState(State.QUIESCED_OFF_EXECUTOR);
    }

    @Override
    public void hasCancelled() {
        changeState(State.CANCELLED);
    }

    @Override
    public void hasFinished() {
        // Called from inside run; runOnce then sees the state has moved and keeps it.
        changeState(State.FINISHED);
    }

    @Override
    public synchronized WorkingSet getWorkingSet() throws TaskNotFoundException {
        checkExists();
        // Returns the set itself, not a copy, so the TaskImpl and the controller's register write
        // into it directly.
        return workingSet;
    }

    @Override
    public synchronized void setWorkingSet(WorkingSet newWorkingSet) throws TaskNotFoundException {
        checkExists();
        workingSet = newWorkingSet;
    }

    @Override
    public String toString() {
        return "Task[" + id + ", " + taskType + ", " + state + "]";
    }

    /**
     * A working set kept in memory.
     */
    static class MapWorkingSet implements WorkingSet {
        /**
         * Guarded by the working set's own monitor, not by the task's.
         */
        private final Map<String, String> values = new HashMap<String, String>();

        @Override
        public synchronized Map<String, String> getValues() {
            return new HashMap<String, String>(values);
        }

        @Override
        public synchronized String getValue(String key) throws TaskValueNotSetException {
            // containsKey tells an unset key, which throws, from one set to null, which returns
            // null.
            if (!values.containsKey(key)) {
                throw new TaskValueNotSetException("Working set value " + key + " is not set");
            }
            return values.get(key);
        }

        @Override
        public synchronized void addValue(String key, String value) {
            values.put(key, value);
        }

        @Override
        public synchronized void removeValue(String key) {
            values.remove(key);
        }
    }
}
