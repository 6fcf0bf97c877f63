/*
 * Fails provider completion callbacks that are not resolved within a timeout. Each registered
 * callback gets a task with an absolute trigger time, placed both in a DelayQueue and in a map
 * keyed by the callback, and removeCallback takes it out of both when the provider answers in
 * time. One worker thread, started by start(), blocks on the queue; as each task expires, the
 * worker drops its map entry and calls onFailure with CallbackTimedOut. Callbacks are accepted
 * only while polling is true, so start() must run before addCallback, and one shared instance
 * serves all callbacks.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.action.cpe.CpeAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CallbackTimeoutHandler {

  private static final CPLogger logger = new CPLogger(CallbackTimeoutHandler.class);

  /**
   * Ten minutes, i.e. 600000 ms, used when no timeout or a null one is given.
   */
  public static final long DEFAULT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);

  public class CallbackTimeoutTask implements Delayed {
    private final CpeAction.ProviderCompletionCallback callback;
    private final long triggerTime;            // Absolute timestamp when task should trigger

    public CallbackTimeoutTask(CpeAction.ProviderCompletionCallback callback) {
      // default
      this(callback, CallbackTimeoutHandler.DEFAULT_TIMEOUT_MS);
    }

    public CallbackTimeoutTask(CpeAction.ProviderCompletionCallback callback, long timeoutMs) {
      this.callback = callback;
      // Convert the relative timeout to an absolute trigger time
      this.triggerTime = System.currentTimeMillis() + timeoutMs;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      // Calculate the remaining delay
      long remainingDelay = triggerTime - System.currentTimeMillis();
      // The value turns zero or negative once the trigger time has passed, which is when
      // DelayQueue.take hands the task out; for example, 1500 ms left, asked for in seconds,
      // converts to 1.
      return unit.convert(remainingDelay, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed task) {
      // Compare the triggerTime for priority ordering in the DelayQueue
      CallbackTimeoutTask other = (CallbackTimeoutTask) task;
      // Orders the queue by trigger time, so the head is always the next task to expire; only
      // CallbackTimeoutTask objects enter this queue, so the cast holds.
      return Long.compare(this.triggerTime, other.triggerTime);
    }
  }

  private final DelayQueue<CallbackTimeoutTask> taskQueue = new DelayQueue<>();

  /**
   * Lets removeCallback find the queued task from the callback alone; an entry lives from
   * addCallback until the task is removed or taken by the worker.
   */
  private final ConcurrentHashMap<CpeAction.ProviderCompletionCallback, CallbackTimeoutTask> CallbackTaskMap =
      new ConcurrentHashMap<>();

  /**
   * Volatile because start/stop callers write it while the worker thread reads it in its loop.
   */
  private volatile boolean polling = false;

  private ExecutorService executorCallbackTimout = null;

  // singleton for all callbacks
  private static final CallbackTimeoutHandler INSTANCE = new CallbackTimeoutHandler();

  public static CallbackTimeoutHandler getInstance() {
    return INSTANCE;
  }

  public void start() {
    // A new executor is created only when none exists or the previous one was shut down, so
    // repeated start calls add no extra workers.
    if (executorCallbackTimout == null || executorCallbackTimout.isShutdown()) {
      logger.debug("Creating CallbackTimeoutHandler executor service");
      executorCallbackTimout = Executors.newSingleThreadExecutor();
      polling = true;
      executorCallbackTimout.submit(this::checkCallbackTimeout);
    }
  }

  public void stop() {
    logger.debug("Shutting down CallbackTimeoutHandler executor service");
    polling = false;
    // shutdownNow interrupts the worker blocked in take, and with polling already false the loop
    // then exits.
    executorCallbackTimout.shutdownNow();
  }

  public void addCallback(CpeAction.ProviderCompletionCallback callback) {
    addCallback(callback, DEFAULT_TIMEOUT_MS);
  }

  public void addCallback(CpeAction.ProviderCompletionCallback callback, Long timeoutMs) {
    if (polling) {
      // For example, a null timeout resolves to 600000 ms, so the task triggers ten minutes after
      // this call.
      long resolvedTimeout = timeoutMs != null ? timeoutMs : DEFAULT_TIMEOUT_MS;
      CallbackTimeoutTask task = new CallbackTimeoutTask(callback, resolvedTimeout);
      // The map entry goes in before the task is queued, so even a zero timeout cannot let the
      // worker clear the entry before it exists.
      CallbackTaskMap.put(callback, task);
      taskQueue.put(task);
      logger.debug("Added callback to taskQueue for action {}", callback.getActionName());
    } else {
      logger.error(
          "Unable to add callback to taskQueue for action {} because polling is disabled",
          callback.getActionName());
    }
  }

  public void removeCallback(CpeAction.ProviderCompletionCallback callback) {
    CallbackTimeoutTask callbackTimeoutTask = CallbackTaskMap.remove(callback);
    if (callbackTimeoutTask != null) {
      // False when the worker has already taken the task off the queue but has not yet cleared its
      // map entry.
      boolean removed = taskQueue.remove(callbackTimeoutTask);
      if (!removed) {
        logger.error(
            "Not found callback entry in taskQueue for action {}", callback.getActionName());
      }
    } else {
      // Also reached when the callback has already timed out, since the worker clears the map
      // entry before failing it.
      logger.error(
          "Not found callback entry in CallbackTaskMap for action {}", callback.getActionName());
    }
  }

  private void checkCallbackTimeout() {
    logger.debug("Starting worker thread for CallbackTimeoutHandler.");
    while (polling) {
      try {
        // Blocks until the earliest task's delay has run out, so the thread does not spin while
        // waiting.
        CallbackTimeoutTask task = taskQueue.take();

        // Clearing the entry before onFailure means a later removeCallback for this callback only
        // logs an error.
        CallbackTaskMap.remove(task.callback);

        String timeOutErrMsg = "Timeout occurred while waiting for provider completion callback for action " + task.callback.getActionName();
        logger.error(timeOutErrMsg);
        task.callback.onFailure(ProviderTaskStatus.CallbackTimedOut, new CPException(timeOutErrMsg));
      } catch (InterruptedException e) {
        logger.debug("Interrupted while polling callback timeout queue.");
        // Restores the interrupt flag; the loop then checks polling again, which stop() has
        // already set to false.
        Thread.currentThread().interrupt();
      }
    }
    logger.debug("Exiting worker thread for CallbackTimeoutHandler.");
  }
}
