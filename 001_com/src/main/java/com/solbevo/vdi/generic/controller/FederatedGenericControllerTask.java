package com.solbevo.vdi.generic.controller;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.taskframework.FederatedTaskImpl;
import com.solbevo.vdi.common.taskframework.InvalidTaskStateException;
import com.solbevo.vdi.common.taskframework.Quiesceable;
import com.solbevo.vdi.common.taskframework.Result;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskImplException;
import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskNotRecoveredException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.common.taskframework.TaskUtil;
import com.solbevo.vdi.common.taskframework.WorkingSet;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.generic.cpcache.PoolResourceCache;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Federated task for managing the GenericController lifecycle for a single deployment.
 */
public class FederatedGenericControllerTask implements FederatedTaskImpl, Quiesceable {
    private static final Logger log = Logger.getLogger(FederatedGenericControllerTask.class);
    
    /**
     * Key shared by startControllerTask, which stores the DN under it, and run(), which reads it
     * back from the working set. Both must use the same name.
     */
    private static final String CAPACITY_SERVER_DN = "capacityServerDn";
    
    // CPE initialization retry configuration
    private static final int MAX_CPE_INIT_RETRIES = 5;
    /**
     * The delay before a retry is this base times 2 to the failure count. After 1 to 4 failures it
     * is 4000, 8000, 16000 and 32000 ms, so five failed attempts take at least about 60 seconds.
     */
    private static final long CPE_INIT_RETRY_BASE_DELAY = 2000; // 2 seconds base delay for exponential backoff
    
    private TaskManager taskManager;
    private final String taskId;
    private boolean pleaseFinish = false;
    private final Object finishLock = new Object();
    private boolean quiesced = false;
    private volatile boolean cancelled = false;
    private boolean running = false;
    private final Object stateLock = new Object(); // Lock for thread-safe state management
    
    // CPE initialization retry state
    private int cpeInitFailureCount = 0;
    /**
     * Zero means no attempt yet. The elapsed time against it is then far larger than any backoff
     * delay, so the first attempt never sleeps.
     */
    private long lastCpeInitAttemptTime = 0;
    
    FederatedGenericControllerTask(String id) {
        this.taskId = id;
    }

    @Override
    public void recover() throws TaskNotRecoveredException {
        log.info("FederatedGenericControllerTask.recover() called - resetting retry state");
        // Reset retry state on recovery
        this.cpeInitFailureCount = 0;
        this.lastCpeInitAttemptTime = 0;
    }

    @Override
    public Map<String, String> initialize(Map<String, String> params) throws TaskCreationException {
        return params; // No additional initialization needed
    }

    @Override
    public void setTaskManager(TaskManager manager) {
        this.taskManager = manager;
    }

    @Override
    public void run() {
        GenericController controller = null;
        String capacityServerCn = null;
        String capacityServerDn = null;
        boolean failed = false;
        
        // The quiesce check and setting running happen under stateLock, as in quiesce(). Either
        // run() sees quiesced and returns here, or quiesce() sees running and asks the loop to
        // stop, so quiescence is reported exactly once.
        synchronized (stateLock) {
            if (quiesced) {
                try {
                    taskManager.setRunCompletionType(TaskManager.CompletionType.QUIESCED);
                } catch (TaskException e) {
                    log.warn("Failed to mark task as quiesced: {}", e.getMessage());
                    log.debug("Failed to mark task as quiesced: {}", e.getMessage(), e);
                }
                return;
            }
            running = true;
        }
        
        try {
            WorkingSet ws = taskManager.getWorkingSet();
            capacityServerDn = ws.getValue(CAPACITY_SERVER_DN);
            capacityServerCn = Utility.getCnFromDn(capacityServerDn);
            
            // Log federated task startup with capacity server information for cluster debugging
            log.debug("Starting federated task: {}", capacityServerCn);
            
            while (!pleaseFinish) {
                // Only look up the controller when a capacity server DN is known
                if (capacityServerDn != null) {
                    // Try to get the controller for this capacity server
                    GenericController prevController = controller;
                    // The controller is looked up again on every pass. A controller that appears
                    // after the task starts is picked up within one wait period.
                    controller = PoolManager.GetPoolManager().getGenericController(capacityServerDn);
                    
                    // This is an identity comparison. When PoolManager hands back a different
                    // instance, the old one is dropped from the tracker so this node no longer
                    // claims it.
                    if (prevController != null && prevController != controller) {
                        // Controller was replaced - clean up old one
                        DesktopTracker.getInstance().removeGenericControllerForNode(prevController);
                    }
                    
                    if (controller == null) {
                        log.trace("Controller for capacity server not currently running: {}",
                                capacityServerCn);
                        // Keep the last controller so the finally block still releases it
                        controller = prevController;
                    } else {
                        // Only acquire ownership if this node doesn't already own this controller
                        if (!DesktopTracker.getInstance().isManagingThisController(controller)) {
                            // Register this controller for this capacity server
                            DesktopTracker.getInstance().addGenericControllerForNode(controller);
                            
                            // Reset controller state when this node acquires ownership (reuse existing controller)
                            controller.resetForReuse();
                            
                            log.info("FederatedTask acquired ownership of {}: starting GenericController threads",
                                    capacityServerCn);
                            // Controller threads start before CPE initialization. If
                            // initialization fails, the exception below reaches the finally block,
                            // which stops them again.
                            controller.startController();
                            
                            // Initialize CPE with retry logic
                            if (initializeCpeWithRetry(controller, capacityServerCn)) {
                                // Reset retry counter on successful initialization
                                cpeInitFailureCount = 0;
                                
                                // Start dedicated pool resource cache thread for this capacity server
                                PoolResourceCache.startCacheThreadForCapacityServer(capacityServerCn);
                                log.info("Started pool resource cache thread for capacity server: {}", capacityServerCn);
                            } else {
                                // CPE initialization failed after retries - fail the task
                                log.error("Failed to initialize CPE for {} after {} retries - task will fail",
                                        capacityServerCn, cpeInitFailureCount);
                                // The failure count can also include failures from earlier passes,
                                // because it is reset only on success or in recover(). The message
                                // always reports the maximum.
                                throw new Exception(String.format("CPE initialization failed for %s after %d retries",
                                        capacityServerCn, MAX_CPE_INIT_RETRIES));
                            }
                        }
                    }
                }
                
                // Wait for next iteration or finish signal (check every 10 seconds)
                synchronized (finishLock) {
                    // stopTask() notifies finishLock, so a finish, cancel or quiesce request ends
                    // this wait early instead of after the full 10 seconds.
                    finishLock.wait(10000); // Wait up to 10 seconds
                }
                
                // Check if task was cancelled
                if (cancelled) {
                    // cancel() also sets pleaseFinish while the task is running, so the loop exits
                    // right after reporting the cancellation.
                    taskManager.hasCancelled();
                }
            }
        } catch (Throwable th) {
            // The CPE failure thrown above also lands here. The finally block then releases the
            // controller either way.
            failed = true;
            String errMsg = String.format("FederatedGenericControllerTask failed: %s: %s", capacityServerCn, th);
            log.error(errMsg);
            log.debug(errMsg, th);
        } finally {
            log.debug("FederatedGenericControllerTask has stopped: requested={}", pleaseFinish);
            
            // Release the controller and stop its cache thread
            if (controller != null) {
                // The registration is removed before the ownership checks below. A true result
                // from isManagingThisController afterwards can only come from another instance
                // that registered the same controller again.
                DesktopTracker.getInstance().removeGenericControllerForNode(controller);
                
                // Stop the dedicated pool resource cache thread for this capacity server
                if (capacityServerCn != null) {
                    PoolResourceCache.stopCacheThreadForCapacityServer(capacityServerCn);
                    log.info("Stopped pool resource cache thread for capacity server: {}", capacityServerCn);
                }
                
                // Only stop controller threads if another instance hasn't re-acquired the controller
                // This prevents killing threads that the new instance created
                if (DesktopTracker.getInstance().isManagingThisController(controller)) {
                    log.info("FederatedTask finally: controller {} already re-acquired by a new instance on this CS — skipping shutdownCpe() and stopController()", capacityServerCn);
                } else {
                    controller.shutdownCpe();
                    log.info("FederatedGenericControllerTask exiting {}; shutting down CPE", capacityServerDn);
                    // Second check: a new instance may have registered during CPE shutdown
                    if (DesktopTracker.getInstance().isManagingThisController(controller)) {
                        log.info("FederatedTask finally: controller {} re-acquired between shutdownCpe() and stopController() — skipping stopController() to protect new instance threads", capacityServerCn);
                    } else {
                        log.info("FederatedTask releasing ownership of {}: stopping GenericController threads",
                                capacityServerCn);
                        controller.stopController();
                    }
                }
            } else {
                log.debug("No controller to release (controller is null)");
            }
            
            // running is cleared under the same lock quiesce() uses. A quiesce arriving after this
            // point sees running false and reports quiescence itself, so it is never reported
            // twice.
            synchronized (stateLock) {
                running = false;
                
                if (quiesced) {
                    try {
                        taskManager.setRunCompletionType(TaskManager.CompletionType.QUIESCED);
                    } catch (TaskException e) {
                        String msg = String.format("Failed to mark task as quiesced: %s", e.getMessage());
                        log.warn(msg);
                        log.debug(msg, e);
                    }
                    taskManager.hasQuiesced();
                } else if (!cancelled) {
                    // If not quiesced or cancelled, record ERROR after a failure, else OK
                    try {
                        Result r = failed ? new Result(Result.ResultCode.ERROR, "FederatedGenericControllerTask failed")
                                : new Result(Result.ResultCode.OK, "");
                        taskManager.setResult(r);
                    } catch (TaskException e) {
                        log.warn(e.getMessage());
                        log.debug(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Initialize CPE with retry logic and exponential backoff.
     * Retries up to MAX_CPE_INIT_RETRIES times before giving up.
     * 
     * @param controller The GenericController to initialize
     * @param capacityServerCn The capacity server CN (for logging)
     * @return true if initialization succeeded, false if it failed after all retries
     */
    private boolean initializeCpeWithRetry(GenericController controller, String capacityServerCn) {
        while (cpeInitFailureCount < MAX_CPE_INIT_RETRIES) {
            try {
                // Calculate exponential backoff delay
                long currentTime = System.currentTimeMillis();
                long timeSinceLastAttempt = currentTime - lastCpeInitAttemptTime;
                // 1L keeps the shift in long arithmetic. The count stays below
                // MAX_CPE_INIT_RETRIES here, so the largest shift is 4.
                long requiredDelay = CPE_INIT_RETRY_BASE_DELAY * (1L << cpeInitFailureCount); // 2^failureCount
                
                if (timeSinceLastAttempt < requiredDelay) {
                    // The time already spent since the last attempt, including the failed call
                    // itself, counts toward the delay. Only the remainder is slept.
                    long sleepTime = requiredDelay - timeSinceLastAttempt;
                    log.debug("Waiting {} ms before CPE init retry for {}", sleepTime, capacityServerCn);
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        log.debug("CPE init retry sleep interrupted");
                    }
                }
                
                // The timestamp is taken before the call, so the next delay is measured from the
                // start of this attempt.
                lastCpeInitAttemptTime = System.currentTimeMillis();
                
                log.info("Attempting CPE initialization for {} (attempt {}/{})", 
                        capacityServerCn, cpeInitFailureCount + 1, MAX_CPE_INIT_RETRIES);
                
                // Attempt CPE initialization
                controller.initializeCpe();
                
                log.info("Successfully initialized CPE for {} on attempt {}", 
                        capacityServerCn, cpeInitFailureCount + 1);
                return true;
                
            } catch (Throwable cpeInitException) {
                // The count is a field, not a local. It carries over between passes of the run
                // loop and is reset only after a successful initialization or in recover().
                cpeInitFailureCount++;
                
                log.warn("CPE initialization failed for {} (attempt {}/{}): {} - {}", 
                        capacityServerCn, 
                        cpeInitFailureCount, 
                        MAX_CPE_INIT_RETRIES,
                        cpeInitException.getClass().getSimpleName(),
                        cpeInitException.getMessage());
                log.debug("CPE initialization exception details:", cpeInitException);
                
                // If we've exhausted all retries, return failure
                if (cpeInitFailureCount >= MAX_CPE_INIT_RETRIES) {
                    log.error("CPE initialization failed after {} attempts for {} - will fail task and trigger cluster recovery", 
                            MAX_CPE_INIT_RETRIES, capacityServerCn);
                    return false;
                }
                
                // Calculate next retry delay for logging
                long nextDelay = CPE_INIT_RETRY_BASE_DELAY * (1L << cpeInitFailureCount);
                // This is the delay the next loop pass will compute before its attempt. The actual
                // sleep is shorter by the time already elapsed.
                log.info("Will retry CPE initialization in {} ms (exponential backoff)", nextDelay);
            }
        }
        return false;
    }
    
    @Override
    public void cancel() {
        log.info("Pool Management task cancel requested: {}", taskId);
        // The cancelled flag is set first, so the run loop reports the cancellation after its wait
        // wakes. When the task is not running, it is reported here instead.
        cancelled = true;
        stopTask();
        if (!running) {
            taskManager.hasCancelled();
        }
    }

    @Override
    public int getTaskLoad() {
        // Return a reasonable load value for this task
        return 30;
    }

    @Override
    public void requestFinish() {
        stopTask();
    }

    @Override
    public boolean quiesce() {
        log.info("Pool Management quiesce requested: {}", taskId);
        synchronized (stateLock) {
            // Setting quiesced under stateLock pairs with the checks in run(). When running, the
            // finally block of run() calls hasQuiesced; otherwise it is called here.
            quiesced = true;
            if (running) {
                stopTask();
            } else {
                taskManager.hasQuiesced();
            }
        }
        return true;
    }

    private void stopTask() {
        synchronized (finishLock) {
            // The flag is set under finishLock before notifyAll, so the woken thread sees it when
            // it re-checks the loop condition.
            pleaseFinish = true;
            finishLock.notifyAll();
        }
    }
    
    /**
     * Factory for creating federated generic controller tasks.
     */
    public static class FederatedGenericControllerTaskFactory implements TaskImplFactory {
        private static final String FACTORY_NAME = FederatedGenericControllerTaskFactory.class.getName();
        private static final AtomicBoolean registered = new AtomicBoolean(false);
        
        private static void registerFactory() {
            // compareAndSet lets only one caller attempt the registration, even when several
            // threads race.
            if (registered.compareAndSet(false, true)) {
                TaskController contr = TaskUtil.getTaskController();
                try {
                    contr.registerTaskImplFactory(FACTORY_NAME, new FederatedGenericControllerTaskFactory());
                } catch (TaskImplException e) {
                    log.debug("Cannot register FederatedManager factory: {}", e.getMessage(), e);
                    log.error("Cannot register FederatedManager factory: {}", e.getMessage());
                    // Concurrent callers that found the flag set during a failed attempt do not
                    // retry. Only later calls try again.
                    registered.set(false); // Reset flag so we can try again
                }
            }
        }
        
        /**
         * Generate the task ID for a controller.
         */
        private static String getTaskIdForController(GenericController controller) {
            String cpDN = controller.getProviderConfig().getDn();
            // Start and stop both derive the ID here, so stopControllerTask finds the task that
            // startControllerTask created. Deployment type T and DN D give "FGC-T-D".
            return String.format("FGC-%s-%s", controller.getProviderConfig().getDeploymentType(), cpDN);
        }
        
        /**
         * Start a federated controller task for a generic controller.
         * 
         * @param controller The generic controller to start a task for
         */
        public static void startControllerTask(GenericController controller) {
            // Ensure factory is registered (safe to call multiple times)
            registerFactory();
            
            String cpDN = controller.getProviderConfig().getDn();
            String taskId = getTaskIdForController(controller);
            
            Map<String, String> params = new HashMap<>();
            // This is the only parameter. initialize() returns the map unchanged, and run() reads
            // this key back from the working set.
            params.put(CAPACITY_SERVER_DN, cpDN);
            TaskController contr = TaskUtil.getTaskController();
            
            log.debug("Attempting to create Federated Management task: {}", taskId);
            
            TaskSpecifier taskSpec = new TaskSpecifier();
            taskSpec.setTaskTimeToLive(-1L); // Infinite timeout
            contr.createAndSubmit(FACTORY_NAME, taskId, params, taskSpec);
        }
        
        /**
         * Stop a federated controller task for a generic controller
         * 
         * @param controller The generic controller whose task should be stopped
         */
        public static void stopControllerTask(GenericController controller) {
            // Ensure factory is registered before we try to look up the task
            registerFactory();
            
            String taskId = getTaskIdForController(controller);
            TaskController contr = TaskUtil.getTaskController();
            
            log.debug("Attempting to delete Federated Management task: {}", taskId);
            
            try {
                Task t = contr.lookup(taskId);
                // A task that is missing or cannot be cancelled in its current state is only
                // logged. Stopping a controller with no running task does not throw these
                // exceptions.
                t.cancel();
            } catch (InvalidTaskStateException | TaskNotFoundException e) {
                log.warn("Could not cancel/find {}: {}", taskId, e.getMessage());
            }
        }
        
        @Override
        public TaskImpl createTaskImpl(String taskImplFactoryName, String taskName) throws TaskCreationException {
            // The task name is passed through as the task ID that cancel() and quiesce() log.
            return new FederatedGenericControllerTask(taskName);
        }
    }
}
