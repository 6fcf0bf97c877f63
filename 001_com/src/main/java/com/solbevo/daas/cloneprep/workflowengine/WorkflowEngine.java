/*
 * Keeps one process-wide engine that runs tasks on a cached pool of daemon worker threads and
 * ticks long actions from a single timer thread. startTask records a task as active and queues it;
 * notifyTaskReady submits a process call, starting the engine lazily if needed; the completion
 * listener wrapped around each task removes it from the active set. The timer walks the active set
 * and asks each running LargeSharesCpeAction to advance its progress.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.cpe.LargeSharesCpeAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks. A task is put in the ready queue when it starts and whenever one of its actions
 * completes; a worker then moves it on (see Task.process). Long actions are told every few seconds
 * to report the progress they made.
 */
public class WorkflowEngine {
    private static final CPLogger logger = new CPLogger(WorkflowEngine.class);

    /** Seconds between two incremental progress updates of long actions. */
    public static final int PROGRESS_INTERVAL_SECONDS = 5;

    private static final WorkflowEngine INSTANCE = new WorkflowEngine();

    /**
     * Holds the tasks started and not yet completed; the progress timer iterates it while workers
     * add and remove tasks, hence a concurrent set.
     */
    private final Set<Task> activeTasks = ConcurrentHashMap.newKeySet();
    private ExecutorService workers;
    private ScheduledExecutorService progressTimer;

    private WorkflowEngine() {
    }

    public static WorkflowEngine getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        // A call while the engine is already running does nothing.
        if (workers != null && !workers.isShutdown()) {
            return;
        }
        AtomicInteger count = new AtomicInteger();
        workers = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "cloneprep-worker-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        });
        progressTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "cloneprep-progress");
            thread.setDaemon(true);
            return thread;
        });
        // The first tick comes one interval after start, then one every 5 seconds.
        progressTimer.scheduleAtFixedRate(this::advanceLongActions, PROGRESS_INTERVAL_SECONDS,
                PROGRESS_INTERVAL_SECONDS, TimeUnit.SECONDS);
        logger.info("Workflow engine started");
    }

    public synchronized void shutdown() {
        if (workers != null) {
            // shutdownNow interrupts running work and drops queued process calls; a later
            // notifyTaskReady starts the engine again with new executors.
            workers.shutdownNow();
            progressTimer.shutdownNow();
            workers = null;
            progressTimer = null;
        }
        activeTasks.clear();
        logger.info("Workflow engine stopped");
    }

    public synchronized boolean isRunning() {
        return workers != null;
    }

    /**
     * Starts a task; the listener is told when it completes.
     */
    public void startTask(Task task, Task.CompletionListener listener) {
        // The wrapper removes the task from the active set before the caller's listener runs; with
        // a null listener it only removes the task.
        task.setCompletionListener(completed -> {
            activeTasks.remove(completed);
            if (listener != null) {
                listener.taskCompleted(completed);
            }
        });
        // Added before it is queued, so the task cannot complete and be removed before it has been
        // added.
        activeTasks.add(task);
        notifyTaskReady(task);
    }

    /**
     * Puts the task in the ready queue.
     */
    public void notifyTaskReady(Task task) {
        if (task == null) {
            return;
        }
        ExecutorService executor;
        synchronized (this) {
            if (workers == null) {
                // start synchronizes on the same monitor this block already holds, so the call is
                // reentrant.
                start();
            }
            executor = workers;
        }
        // Submitted outside the lock; a RuntimeException from process is logged here rather than
        // left to the thread's uncaught-exception handling.
        executor.execute(() -> {
            try {
                task.process();
            } catch (RuntimeException e) {
                logger.error("Unexpected failure processing task {}", task, e);
            }
        });
    }

    /**
     * Runs the task's current action again.
     *
     * @throws CPException when the task has no running action
     */
    public void retryCurrentAction(Task task) throws CPException {
        if (task == null || task.getCurrentAction() == null) {
            // A null task also ends up here, and its message then reads null.
            throw new CPException("No running action to retry in task " + task);
        }
        ExecutorService executor;
        synchronized (this) {
            if (workers == null) {
                start();
            }
            executor = workers;
        }
        // The retry runs on a worker thread, not on the caller's thread.
        executor.execute(task::retryCurrentAction);
    }

    private void advanceLongActions() {
        for (Task task : activeTasks) {
            if (task.getCurrentAction() instanceof LargeSharesCpeAction longAction && !longAction.isCompleted()) {
                try {
                    longAction.advanceActionProgressIncrementally();
                } catch (CPException | RuntimeException e) {
                    logger.debug("Incremental progress of {} failed: {}", longAction, e.getMessage());
                }
            }
        }
    }
}
