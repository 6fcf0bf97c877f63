/*
 * Polls the Prism Central v3 REST API on one background thread for the status of every task held
 * by the task manager, and writes each outcome back into its task. Each two-second tick walks the
 * task map and fetches the status of every unfinished task. It then marks the task completed with
 * a succeeded or failed Prism Central result. VM tasks are enriched first: VM and snapshot ids are
 * copied from the returned entity references, and clone tasks also fetch the child VM to match it
 * by name. Two per-task maps hold the earliest time of the next status fetch and of the next VM
 * fetch, giving a retry delay that grows with each task's counters.
 */
package com.solbevo.horizon.sg.xpe.lib.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.EntityReference;
import com.solbevo.horizon.sg.xpe.model.TaskStatus;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.vwsa.utils.LogHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Lombok builds a constructor from the five final fields that have no initializer; the scheduler
 * and both deadline maps are created fresh for each instance.
 */
@Slf4j
@RequiredArgsConstructor
public class TaskStatusPoller {

    private final ConnectionManager connectionManager;
    private final OkHttpClient okHttpClient;
    private final TaskManager taskManager;
    private final ApeRequests apeRequests;
    private final ObjectMapper objectMapper;

    // how many times we need to try before consider task as failed.
    private static final Integer CLONE_RETRY_LIMIT = 15;
    /**
     * Compared with '<' against the task's iteration counter, so a task is failed on the first
     * empty fetch after its counter reaches 15; the clone limit works the same way on the clone
     * counter.
     */
    private static final Integer TASK_RETRY_LIMIT = 15;
    // base retry delay in ms, multiplied by the current iteration counter.
    private static final Integer CLONE_TASK_SLEEP_TIME = 2000;
    /**
     * A counter of 3 gives 3 * 2000 = 6000 ms, and a counter of 0 gives no delay at all.
     */
    private static final Integer TASK_SLEEP_TIME = 2000;
    /**
     * Deadlines are checked only on these ticks, so a delay is rounded up to the tick period: a
     * 3000 ms delay set during one tick is usually first passed two ticks later, roughly 4 seconds
     * on.
     */
    private static final Integer GLOBAL_SCHEDULER_TICK_SECONDS = 2;

    /**
     * A single thread means ticks never overlap; with scheduleAtFixedRate, a tick that runs longer
     * than two seconds delays the next one rather than running beside it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Maps a task UUID to the wall-clock millisecond before which its status is not fetched again;
     * no entry means fetch on this tick.
     */
    private final Map<String, Long> nextTaskFetchEpochMs = new ConcurrentHashMap<>();
    /**
     * Separate deadline for the clone child VM lookup; while it is pending the status is still
     * fetched each tick, but enrichVmTask stops the task before its status is judged.
     */
    private final Map<String, Long> nextCloneFetchEpochMs = new ConcurrentHashMap<>();

    public void startPollingTask() {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    if (taskManager.isTaskMapEmpty()) {
                        return;
                    }
                    // Entries are only read here; nothing is removed through this iterator.
                    Iterator<Map.Entry<String, XpeTask>> hashMapIterator = taskManager.getTaskMap().entrySet().iterator();
                    while (hashMapIterator.hasNext()) {
                        Map.Entry<String, XpeTask> entry = hashMapIterator.next();
                        String taskId = entry.getKey();
                        XpeTask xpeTask = entry.getValue();
                        // Taken once per entry, before any fetch, and used for both backoff checks
                        // of this entry; new deadlines are computed from a fresh clock reading
                        // instead.
                        long now = System.currentTimeMillis();
                        try {
                            // Completed tasks are not polled again, and their deadlines are
                            // dropped so neither map keeps stale entries.
                            if (xpeTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)) {
                                clearRetryState(taskId);
                                continue;
                            }
                            if (shouldSkipTaskFetch(taskId, now)) {
                                log.debug("Skipping task fetch for Task UUID: {} (backoff not elapsed)", taskId);
                                continue;
                            }
                            log.info("Polling task UUID: {} of type {} with name '{}'", taskId, xpeTask.getClass().getSimpleName(), xpeTask.getName());
                            // getTaskStatus returns null on every failure, including a missing
                            // connection config or an HTTP error, so those cases take the retry
                            // path below rather than the catch block.
                            TaskStatus taskStatus = getTaskStatus(taskId);
                            if (ObjectUtils.isEmpty(taskStatus) || ObjectUtils.isEmpty(taskStatus.getEntity_reference_list())) {
                                // if taskStatus or entity_reference_list is empty, retry until the limit, then mark as failed
                                if(xpeTask.getTaskIterationCounter() != null &&
                                        xpeTask.getTaskIterationCounter() < TASK_RETRY_LIMIT) {
                                    long delayMs = (long) xpeTask.getTaskIterationCounter() * TASK_SLEEP_TIME;
                                    log.info("Exponential backoff (Task fetch): scheduling retry in {} ms for Task fetch (Task UUID: {}) (iteration: {})", delayMs, taskId, xpeTask.getTaskIterationCounter());
                                    nextTaskFetchEpochMs.put(taskId, computeNextFetchEpochMs(delayMs));
                                    // The counter is raised after the delay is computed, so if it
                                    // starts at 0, successive empty fetches wait 0, 2000, 4000 ms
                                    // and so on.
                                    xpeTask.setTaskIterationCounter(xpeTask.getTaskIterationCounter() + 1);
                                } else {
                                    log.error("Task Status is null for Task UUID: {}", taskId);
                                    // A null counter also lands here and fails the task on its
                                    // first empty fetch; taskStatus may be null, in which case no
                                    // error message is copied.
                                    updateTaskAsFailed(taskStatus, taskId, xpeTask);
                                    clearRetryState(taskId);
                                }
                                continue;
                            }
                            // A usable status resets only the fetch deadline; the iteration
                            // counter keeps its raised value, so later empty fetches continue from
                            // that count.
                            clearTaskFetchRetryState(taskId);
                            log.info("Task UUID: {} - Prism status: '{}', progress: {}%, entity_reference_list size: {}, operation_type: '{}'",
                                    taskId, taskStatus.getStatus(), taskStatus.getPercentage_complete(),
                                    taskStatus.getEntity_reference_list() != null ? taskStatus.getEntity_reference_list().size() : 0,
                                    taskStatus.getOperation_type());
                            List<EntityReference> entityReferenceList = taskStatus.getEntity_reference_list();
                            // A true result means the task was just failed or is waiting for its
                            // clone child VM, so its status must not be judged on this tick.
                            if (xpeTask instanceof VmTask) {
                                boolean shouldContinueToNextTask = enrichVmTask((VmTask) xpeTask, taskId, taskStatus, entityReferenceList, now);
                                if (shouldContinueToNextTask) {
                                    continue;
                                }
                            }

                            if (ObjectUtils.isNotEmpty(entityReferenceList)) {
                                // Status is matched case-insensitively; any other value leaves the
                                // task as it is, to be fetched again next tick with no backoff,
                                // and a null status throws into the catch below, which fails the
                                // task.
                                if (taskStatus.getStatus().equalsIgnoreCase("succeeded")) {
                                    log.info("Task UUID: {} completed with status SUCCEEDED", taskId);
                                    updateTaskAsSucceeded(taskId, xpeTask);
                                    clearRetryState(taskId);
                                } else if (taskStatus.getStatus().equalsIgnoreCase("failed")) {
                                    log.info("Task UUID: {} completed with status FAILED, error: {}", taskId, taskStatus.getError_detail());
                                    updateTaskAsFailed(taskStatus, taskId, xpeTask);
                                    clearRetryState(taskId);
                                } else {
                                    log.info("Task UUID: {} still in progress with status '{}', progress: {}%", taskId, taskStatus.getStatus(), taskStatus.getPercentage_complete());
                                }
                            } else {
                                log.warn("Task UUID: {} - entity_reference_list is empty but task status is '{}', progress: {}%. Cannot determine completion.",
                                        taskId, taskStatus.getStatus(), taskStatus.getPercentage_complete());
                            }

                        } catch (Exception e) {
                            // An exception while handling one entry fails only that task, and the
                            // loop moves on to the next entry.
                            log.error("Couldn't catch exception in above conditions.Error while processing Task UUID: {}, Error: {}"
                                    , taskId, LogHelper.getCause(e));
                            updateTaskAsFailed(null, taskId, xpeTask);
                            clearRetryState(taskId);
                        }
                    }
                } catch (Exception e) {
                    // Catching everything here keeps the tick from throwing, since a
                    // scheduleAtFixedRate task that throws gets no further runs.
                    log.error("Error while Polling : {}, Local Message : {}, Stack Trace: {}", e.getMessage(), e.getLocalizedMessage(), e.getStackTrace());
                }
            }
        };
        // The first run starts at once, then repeats every two seconds.
        scheduler.scheduleAtFixedRate(task, 0, GLOBAL_SCHEDULER_TICK_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * True only while a deadline is stored and not yet reached; a task with no entry is fetched.
     */
    boolean shouldSkipTaskFetch(String taskId, long now) {
        Long nextAllowedEpochMs = nextTaskFetchEpochMs.get(taskId);
        return ObjectUtils.isNotEmpty(nextAllowedEpochMs) && now < nextAllowedEpochMs;
    }

    boolean shouldSkipCloneFetch(String taskId, long now) {
        Long nextAllowedEpochMs = nextCloneFetchEpochMs.get(taskId);
        return ObjectUtils.isNotEmpty(nextAllowedEpochMs) && now < nextAllowedEpochMs;
    }

    /**
     * Drops both deadlines; called whenever a task reaches a final outcome or is found completed.
     */
    void clearRetryState(String taskId) {
        clearTaskFetchRetryState(taskId);
        clearCloneFetchRetryState(taskId);
    }

    void clearTaskFetchRetryState(String taskId) {
        nextTaskFetchEpochMs.remove(taskId);
    }

    void clearCloneFetchRetryState(String taskId) {
        nextCloneFetchEpochMs.remove(taskId);
    }

    /**
     * Reads the clock again rather than using the tick's captured time, so time spent on the fetch
     * does not shorten the delay.
     */
    long computeNextFetchEpochMs(long delayMs) {
        return System.currentTimeMillis() + delayMs;
    }

    /**
     * Copies ids from the entity references into the VM task. Returns true when the caller must
     * stop handling this task for the tick, either because the clone child VM is not yet readable
     * and a retry is scheduled or because the task was just failed. Returns false to let the
     * caller judge the status.
     */
    private boolean enrichVmTask(VmTask vmTask, String taskId, TaskStatus taskStatus,
                                          List<EntityReference> entityReferenceList, long now) {
        for(EntityReference entityReference : entityReferenceList) {
            // Kinds are matched case-insensitively; only 'vm', 'recovery_point' and
            // 'vm_recovery_point' are acted on, and others are ignored.
            if(entityReference.getKind().equalsIgnoreCase("vm")) {
                String rawName = vmTask.getName();
                // Splits at the first literal '_+_' into at most two parts: 'job_+_web01' yields
                // 'web01', 'a_+_b_+_c' yields 'b_+_c', and a name without the separator, or a null
                // name, is used as it is.
                String[] nameParts = (rawName == null) ? new String[0] : rawName.split("_\\+_", 2);
                String vmName = (nameParts.length > 1)? nameParts[1] : rawName;
                // For cloning, parent VM is also part of entity reference list, we need to skip it and pick the child
                if (vmTask.getVmOperation().equals(VmTask.VmOperation.CLONE_VM)) {
                    if (entityReference.getUuid().equals(vmTask.getParentVmUuid())) {
                        log.info("Skipping Parent Vm UUID: {} for Task UUID: {}", entityReference.getUuid(), taskId);
                        continue;
                    }
                    // Back off while the cloned VM is not yet visible.
                    if (shouldSkipCloneFetch(taskId, now)) {
                        // Returns before the VM fetch, so the whole task waits, including any
                        // recovery point references not yet reached in this loop.
                        return true;
                    }
                    VirtualMachine virtualMachine = getVirtualMachineById(entityReference.getUuid());
                    if (ObjectUtils.isEmpty(virtualMachine) || ObjectUtils.isEmpty(virtualMachine.getStatus())) {
                        // Same linear backoff as the status fetch, but on the clone counter: a
                        // counter of 3 waits 6000 ms before the next VM read.
                        if (vmTask.getCloneIterationCounter() < CLONE_RETRY_LIMIT) {
                            long delayMs = (long) vmTask.getCloneIterationCounter() * CLONE_TASK_SLEEP_TIME;
                            log.debug("Failed to get VM {} with UUId {} VM is null for Task UUID: {}", vmName, entityReference.getUuid(), taskId);
                            log.info("Exponential backoff (Get VM): scheduling retry in {} ms before VM fetch for {} with UUID {} (Task UUID: {}) (iteration: {})", delayMs, vmName, entityReference.getUuid(), taskId, vmTask.getCloneIterationCounter());
                            vmTask.setCloneIterationCounter(vmTask.getCloneIterationCounter() + 1);
                            nextCloneFetchEpochMs.put(taskId, computeNextFetchEpochMs(delayMs));
                            return true;
                        } else {
                            log.error("Failed to get VM {} with UUId {} VM is null for Task UUID: {}", vmName, entityReference.getUuid(), taskId);
                            updateTaskAsFailed(taskStatus, taskId, vmTask);
                            clearRetryState(taskId);
                            return true;
                        }
                    }
                    // A readable child VM resets only the clone deadline; the clone counter keeps
                    // its value.
                    clearCloneFetchRetryState(taskId);
                    // use the child VM whose name matches the task's VM name
                    if (virtualMachine.getStatus().getName().equals(vmName)) {
                        vmTask.setId(entityReference.getUuid());
                        break;
                    }
                } else {
                    // For other VM operations each 'vm' reference overwrites the id, so the last
                    // one in the list wins.
                    vmTask.setId(entityReference.getUuid());
                }
            }
            if(entityReference.getKind().equalsIgnoreCase("recovery_point")){
                // Both recovery point kinds write the same snapshot field, so the later reference
                // wins; the task must already carry a snapshot object.
                vmTask.getSnapshot().setExtId(entityReference.getUuid());
            }
            if(entityReference.getKind().equalsIgnoreCase("vm_recovery_point")){
                vmTask.getSnapshot().setExtId(entityReference.getUuid());
            }
        }
        return false;
    }

    private void updateTaskAsFailed(TaskStatus taskStatus, String taskId, XpeTask task){
        // The chained setters each return the task. COMPLETED stops all further polling of it,
        // while the Prism Central status records the failure.
        task.setTaskStatus(XpeTask.TaskStatus.COMPLETED).setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED);
        // taskStatus is null when the failure came from an exception or from repeated empty
        // fetches, so an error message is set only when Prism reported one.
        if(ObjectUtils.isNotEmpty(taskStatus)
                && ObjectUtils.isNotEmpty(taskStatus.getError_detail())){
            task.setErrorMessage(taskStatus.getError_detail());
        }
        // Writes the changed task back under the same UUID.
        taskManager.updateTask(taskId, task);
    }

    private void updateTaskAsSucceeded(String taskId, XpeTask task){
        task.setTaskStatus(XpeTask.TaskStatus.COMPLETED).setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
        taskManager.updateTask(taskId, task);
    }

    /**
     * Returns the parsed task status or null; every error is logged and turned into null, so
     * callers only ever see null.
     */
    private TaskStatus getTaskStatus(String taskUuid) {
        String errorMessage = "";
        try {
            if(!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())){
                log.error("Connection Config is empty or null. Cannot get Task Status for Task UUID: {}", taskUuid);
                return null;
            }
            // Joins the config base URL, a colon, the Prism Central port, '/api/nutanix/v3' and
            // '/tasks/{uuid}', so the base URL must hold the scheme and host with no port or
            // trailing slash.
            String url = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/tasks/%s", taskUuid)));
            log.info("Fetching task status from: {}", url);
            Request request = apeRequests.getRequests(url);
            // try-with-resources closes the response and its body on every path.
            try (Response response = okHttpClient.newCall(request).execute()) {
                // A non-success code or missing body is thrown, caught by the catch just below and
                // rethrown with a wrapped message, which the outer catch turns into null.
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    errorMessage = String.format("Request was not successful. Response Code: %s, Response Message: %s, %s", response.code(), response.message(), response.body());
                    log.error(errorMessage);
                    throw new ApeException(errorMessage);
                }
                // A response body can be read only once, so it is kept in a string for both
                // logging and parsing.
                String responseBody = response.body().string();
                log.debug("Task status response for UUID {}: {}", taskUuid, responseBody);
                return objectMapper.readValue(responseBody, TaskStatus.class);
            } catch (Exception e) {
                errorMessage = String.format("Error while executing request to get Task Status for Task UUID: %s, Error: %s",
                        taskUuid, LogHelper.getCause(e));
                log.error(errorMessage);
                throw new ApeException(errorMessage);
            }
        } catch (Exception e) {
            log.error("Error while getting Task Status for Task UUID: {}, Error: {}", taskUuid, LogHelper.getCause(e));
            return null;
        }
    }

    /**
     * Uses the same request building, error handling and null-on-failure rule as getTaskStatus,
     * but against '/vms/{uuid}', and parses the body straight into a VirtualMachine.
     */
    private VirtualMachine getVirtualMachineById(String vmUuid) {
        String errorMessage = "";
        try {
            if(!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())){
                log.error("Connection Config is empty or null. Cannot get Vm with for Vm UUID: {}", vmUuid);
                return null;
            }
            String url = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s", vmUuid)));
            Request request = apeRequests.getRequests(url);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    errorMessage = String.format("Request was not successful. Response Code: %s, Response Message: %s, %s", response.code(), response.message(), response.body());
                    log.error(errorMessage);
                    throw new ApeException(errorMessage);
                }
                return objectMapper.readValue(response.body().string(), VirtualMachine.class);
            } catch (Exception e) {
                errorMessage = String.format("Error while executing request to get VM with Vm UUId: %s, Error: %s",
                        vmUuid, LogHelper.getCause(e));
                log.error(errorMessage);
                throw new ApeException(errorMessage);
            }
        } catch (Exception e) {
            log.error("Error while getting Vm with for Vm UUID: {}, Error: {}", vmUuid, LogHelper.getCause(e));
            return null;
        }
    }
}
