package com.solbevo.vdi.provider.common.task;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/**
 * Thread-safe background task manager for long-running operations. Supports different types of
 * tasks with configurable cancel, retry behavior, and status queries. This is a singleton class to
 * ensure there is only one instance that manages all the tasks.
 *
 */
public class TaskManager {
    private final TaskRepository repository;
    
    // Keep execution control objects in memory
    private final ConcurrentHashMap<String, TaskControl<?>> tasks = new ConcurrentHashMap<>();    
    private final ScheduledExecutorService scheduler;        // Wakes up to enforce timeouts and schedule retries; provides a Future to cancel.
    private final ExecutorService taskExecutor;              // Thread pool for running user tasks.
    private final TaskStateUpdater taskStateUpdater;
    
    /**
     * Package-private constructor; creates the executors, repository and state updater.
     */
    TaskManager() {
        // At least two scheduler threads, so a timeout check and a retry delay can fire together
        // even on a single-processor host.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
        this.scheduler = Executors.newScheduledThreadPool(threads);
        // Cached pool: every attempt gets its own thread, and the pool has no upper bound on
        // threads.
        this.taskExecutor = Executors.newCachedThreadPool();
        this.repository = new TaskRepository();
        this.taskStateUpdater = new TaskStateUpdater(this.repository);
    }

    // Private static inner class that holds the one instance and is initialized by the JVM
    // only the first time it is referenced (i.e., on first call to getInstance()). The JVM
    // also guarantees that, the static initializer of the singleton class completes before any
    // thread gain access to the static inner class and consequently the singleton instance.
    private static class SingletonHolder {
        private static final TaskManager INSTANCE = new TaskManager();
    }

    /**
     * Get the singleton instance of TaskManager.
     *
     * @return The singleton TaskManager instance
     */
    public static TaskManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Submit a new task for execution with no retry and without a timeout.
     * 
     * @param requestId The request ID associated with the task
     * @param task The task to execute
     * @return A handle to the submitted task
     */
    public <T> TaskHandle<T> submitTask(final String requestId,
                                        final TaskCallable<T> task) {
        return submitTask(requestId, task, RetryPolicy.noRetry());
    }
    
    /**
     * Submit a new task for execution with no timeout.
     * 
     * @param requestId The request ID associated with the task
     * @param task The task to execute
     * @param retryPolicy The retry policy to use for this task execution
     * @return A handle to the submitted task
     */
    public <T> TaskHandle<T> submitTask(final String requestId,
                                        final TaskCallable<T> task,
                                        final RetryPolicy retryPolicy) {
        return submitTask(requestId, task, retryPolicy, null);
    }
    
    /**
     * Submit a new task for execution.
     *
     * @param requestId The request ID associated with the task
     * @param task The task to submit
     * @param retryPolicy The retry policy to use for this task execution
     * @param timeout The timeout for this task (null for no timeout)
     * @param <T> The expected result type
     * @return A handle to the submitted task
     */    
    public <T> TaskHandle<T> submitTask(final String requestId,
                                        final TaskCallable<T> task,
                                        final RetryPolicy retryPolicy,
                                        final Duration timeout) {
        Objects.requireNonNull(requestId, "requestId cannot be null");
        Objects.requireNonNull(task, "task cannot be null");
        Objects.requireNonNull(retryPolicy, "retryPolicy cannot be null");

        final String taskId = UUID.randomUUID().toString();
        final TaskControl<T> ctl = new TaskControl<>(taskId, requestId, task, retryPolicy, timeout);

        // Save initial PENDING snapshot
        tasks.put(taskId, ctl);
        // The control entry is put in tasks before this save and before the first attempt starts.
        // This lets cancelTask and the queries find the task even if the attempt finishes at once.
        repository.save(ctl.info);
        
        // Start attempt 0
        runWithRetries(ctl, 0);
        // The handle shares ctl.future, which only finalizeTask completes.
        return new TaskHandle<>(requestId, taskId, ctl.future);
    }
    
    /**
     * Attempts are numbered from 0. A task cancelled while a retry was pending stops here instead
     * of running again.
     */
    private <T> void runWithRetries(final TaskControl<T> ctl,
                                    final int attempt) {
        if (ctl.info.isCompleted()) {
            return;
        }

        scheduleTimeoutIfNeeded(ctl, attempt);
        CompletableFuture.supplyAsync(() -> runOnce(ctl, attempt), taskExecutor)
                        .whenComplete((result, error) -> {
                            // Failure covers both a Throwable that escaped runOnce and a FAILED
                            // snapshot returned by one of its catch blocks.
                            if (isFailure(result, error)) {
                                handleFailure(ctl, attempt, error, result);
                                return;
                            }

                            if (ctl.context != null && ctl.context.isCancelled()) {
                                TaskInfo<T> cancelled = taskStateUpdater.markCancelled(ctl, null, false);
                                finalizeTask(ctl, cancelled);
                                return;
                            }

                            // FAILED was handled above. Only SUCCEEDED or CANCELLED completes the
                            // future here.
                            if (isTerminal(result)) {
                                finalizeTask(ctl, result);
                            }
                        });
    }

    private <T> void scheduleTimeoutIfNeeded(final TaskControl<T> ctl,
                                             final int attempt) {
        // The timer is armed on attempt 0 only, so it bounds the whole run, retry delays included.
        // For example, with a 30 s timeout and three retries, all four attempts together get 30 s.
        if (attempt == 0 && ctl.timeout != null) {
            scheduler.schedule(() -> {
                // The timer is not withdrawn when the task finishes. This check, and the one in
                // cancelTask, make a late firing do nothing.
                if (!ctl.info.isCompleted()) {
                    cancelTask(ctl.taskId, true);
                }
            }, ctl.timeout.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    private static <T> boolean isFailure(final TaskInfo<T> result,
                                         final Throwable error) {
        // The error is tested first because result is null when the stage completed exceptionally.
        return error != null || result.getStatus() == TaskStatus.FAILED;
    }

    private static <T> boolean isTerminal(final TaskInfo<T> result) {
        return result.getStatus() == TaskStatus.SUCCEEDED
            || result.getStatus() == TaskStatus.CANCELLED;
    }

    private <T> void handleFailure(final TaskControl<T> ctl,
                                   final int attempt,
                                   final Throwable error,
                                   final TaskInfo<T> existingFailedInfo) {
        // A retry follows while attempt < maxAttempts, so maxAttempts = 3 allows four runs
        // (attempts 0 to 3). maxAttempts = 0 allows one run.
        final boolean retriesLeft = attempt < ctl.retryPolicy.getMaxAttempts();

        if (retriesLeft) {
            // The RETRYING snapshot is saved, but the future stays open until a later attempt ends
            // the task.
            taskStateUpdater.recordFailure(ctl, error, existingFailedInfo, true);
            scheduleRetry(ctl, attempt);
            return;
        }

        // No more retries
        final TaskInfo<T> failed = taskStateUpdater.recordFailure(ctl, error, existingFailedInfo, false);
        finalizeTask(ctl, failed);
    }

    private <T> void scheduleRetry(final TaskControl<T> ctl,
                                   final int attempt) {
        final int nextAttempt = attempt + 1;
        // The delay is computed for the attempt about to run, so the first retry asks for
        // calculateDelay(1).
        final long delayMs = ctl.retryPolicy.calculateDelay(nextAttempt).toMillis();

        // Kept so cancelTask can drop a pending retry. Each retry replaces the previous future.
        ctl.retryFuture = scheduler.schedule(() -> {
            runWithRetries(ctl, nextAttempt);
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private <T> TaskInfo<T> runOnce(final TaskControl<T> ctl,
                                    final int attemptNumber) {
        // An attempt queued before a cancel or timeout returns the terminal snapshot without
        // running the task.
        if (ctl.info.isCompleted()) {
            return ctl.info;
        }

        ctl.updateContextForAttempt(attemptNumber);
        taskStateUpdater.markRunning(ctl, attemptNumber);

        try {
            final T result = ctl.task.execute(ctl.context);
            return taskStateUpdater.markSuccess(ctl, result);
        } catch (final TaskFailureException e) {
            return taskStateUpdater.markFailureWithResult(ctl, e, (T) e.getResult());
        } catch (final TaskCancelledException e) {
            // Cancellation yields CANCELLED, which is not a failure, so no retry is scheduled.
            return taskStateUpdater.markCancelled(ctl, e, false);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag. An interrupt is treated as cancellation, not as a
            // failure to retry.
            Thread.currentThread().interrupt();
            return taskStateUpdater.markCancelled(ctl, e, false);
        } catch (final Exception e) {
            return taskStateUpdater.markFailure(ctl, e);
        }
    }

    private static <T> void finalizeTask(final TaskControl<T> ctl,
                                         final TaskInfo<T> finalState) {
        // cancelTask calls this while already holding ctl.lock, so the lock must allow re-entry.
        // The isDone check lets the first terminal state win; later calls change nothing.
        ctl.lock.lock();
        try {
            if (!ctl.future.isDone()) {
                ctl.future.complete(finalState.toTaskOutcome());
            }
        } finally {
            ctl.lock.unlock();
        }
    }

    /**
     * Cancel a task.
     *
     * @param taskId The task ID to cancel
     * @param timedOut Whether the cancellation is due to a timeout
     * @param <T> The expected result type
     * @return true if the task was cancelled, false if not found or already completed
     */
    public <T> boolean cancelTask(final String taskId,
                                  final boolean timedOut) {
        // An unknown or already deleted id returns false.
        @SuppressWarnings("unchecked")
        final TaskControl<T> ctl = (TaskControl<T>) tasks.get(taskId);
        if (ctl == null) {
            return false;
        }

        ctl.lock.lock();
        try {
            if (ctl.info.isCompleted()) {
                return false; // already done
            }

            // The running thread is not interrupted here. A running attempt is told only through
            // ctl.context.cancel() inside markCancelled.
            final TaskInfo<T> cancelled = taskStateUpdater.markCancelled(ctl, null, timedOut);
            finalizeTask(ctl, cancelled);

            // If retry is currently scheduled, cancel that too
            if (ctl.retryFuture != null) {
                // Passing false leaves a retry that has already started running. That retry then
                // sees the CANCELLED state and returns early.
                ctl.retryFuture.cancel(false);
            }
            return true;
        } finally {
            ctl.lock.unlock();
        }
    }

    /**
     * Get the current status snapshot of a task.
     *
     * @param taskId The task ID to query
     * @param <T> The expected result type
     * @return The task outcome, or null if not found
     */
    @SuppressWarnings("unused")
    public <T> TaskOutcome<?> getTask(final String taskId) {
        // Reads the repository, so it returns the latest saved snapshot. An unknown id gives null.
        final TaskInfo<?> info = repository.findByTaskId(taskId);
        return info == null ? null : info.toTaskOutcome();
    }

    /**
     * Get all tasks associated with a request ID.
     *
     * @param requestId The request ID to query
     * @param <T> The expected result type
     * @return List of task outcomes
     */
    public <T> List<TaskOutcome<?>> getTasksByRequestId(final String requestId) {
        return repository.findByRequestId(requestId).stream()
                .map(TaskInfo::toTaskOutcome)
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Get all tasks with a specific status.
     *
     * @param status The status to filter by
     * @return List of task info snapshots
     */
    public List<TaskInfo<?>> getTasksByStatus(final TaskStatus status) {
        return List.copyOf(repository.findByStatus(status));
    }

    /**
     * Get all tasks.
     *
     * @return List of all task info snapshots
     */
    public List<TaskInfo<?>> getAllTasks() {
        return List.copyOf(repository.findAll());
    }

    /**
     * Delete a completed task. Only tasks that are completed (SUCCEEDED, FAILED, or CANCELLED) can be deleted.
     * This removes the task from both the repository and the in-memory control map.
     *
     * @param taskId The task ID to delete
     * @return true if the task was deleted, false if task not found or not completed
     */
    public boolean deleteTask(final String taskId) {
        // A task that is PENDING, RUNNING or RETRYING is never deleted.
        final TaskInfo<?> taskInfo = repository.findByTaskId(taskId);
        if (taskInfo != null && taskInfo.isCompleted()) {
            repository.delete(taskId);
            tasks.remove(taskId);
            return true;
        }
        return false;
    }

    /**
     * Delete all completed tasks from storage. This is useful for cleanup operations.
     *
     * @return The number of tasks deleted
     */
    public int deleteCompletedTasks() {
        final int deleted = repository.deleteCompleted();
        tasks.values().removeIf(ctl -> ctl.info.isCompleted() && repository.findByTaskId(ctl.taskId) == null);
        return deleted;
    }
    
    /**
     * Get the total number of tasks.
     * 
     * @return The number of tasks in the repository
     */
    public int getTaskCount() {
        return repository.size();
    }
    
    /**
     * Wait for a task to complete and return its outcome.  This blocks until the task completes, fails, or is cancelled.
     *
     * A typical use case is after submitTask returns a TaskHandle, you call waitForTask to get the final outcome.
     */
    public <T> TaskOutcome<T> waitForTask(final String taskId,
                                          final long timeout,
                                          final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Looks in the control map, not the repository. An unknown or deleted id returns null at
        // once instead of waiting.
        final TaskControl<?> ctl = tasks.get(taskId);
        if (ctl == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        final TaskOutcome<T> outcome = (TaskOutcome<T>) ctl.waitForTask(Duration.of(timeout, unit.toChronoUnit()));
        return outcome;
    }
    
    /**
     * Wait for a task to complete with no timeout.
     * 
     * @param taskId The task ID to wait for
     * @return The task outcome
     */
    public <T> TaskOutcome<T> waitForTask(final String taskId) throws InterruptedException, ExecutionException,
                                                                      TimeoutException {
        final TaskControl<?> ctl = tasks.get(taskId);
        if (ctl == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        final TaskOutcome<T> outcome = (TaskOutcome<T>) ctl.waitForTask();
        return outcome;
    }

    /**
     * Shutdown the manager gracefully.
     */
    public void shutdown() {
        taskExecutor.shutdown();
        scheduler.shutdown();
    }

    /**
     * Shutdown the manager immediately.
     */
    public void shutdownNow() {
        // Tasks are cancelled before the executors stop, so anyone waiting on a task's future gets
        // a CANCELLED outcome.
        tasks.keySet().forEach(taskId -> cancelTask(taskId, false));
        taskExecutor.shutdownNow();
        scheduler.shutdownNow();
    }

    /**
     * Check if the manager is shutdown.
     * 
     * @return true if both executor services are shutdown.
     */
    public boolean isShutdown() {
        return scheduler.isShutdown() && taskExecutor.isShutdown();
    }

    /**
     * Wait for termination of both executor services.
     * 
     * @param timeout The maximum time to wait.
     * @param unit The time unit of the timeout argument.
     * @return true if both executors terminated, false if the timeout elapsed before termination.
     */
    public boolean awaitTermination(final long timeout,
                                    final TimeUnit unit) throws InterruptedException {
        // The two waits run one after the other, so the call can take up to twice the timeout, for
        // example 20 s for 10 s. If the scheduler does not finish, the task executor is not
        // awaited.
        return scheduler.awaitTermination(timeout, unit) && taskExecutor.awaitTermination(timeout, unit);
    }
}
