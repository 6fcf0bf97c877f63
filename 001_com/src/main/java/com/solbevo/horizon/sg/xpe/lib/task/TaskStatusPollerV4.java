/*
 * Polls the tasks known to TaskManager against the Prism V4 tasks endpoint on a single background
 * thread and writes each outcome back to the task. One periodic job, started by startPollingTask,
 * walks the task map every two seconds and skips tasks that are completed or still inside their
 * backoff window. For the rest it fetches the status JSON, parses it into a V4TaskStatus, and
 * marks the task succeeded or failed through TaskManager.updateTask, or schedules a later fetch.
 * Parsing also resolves VM, entity and recovery-point ids onto the task, calling the VMM API to
 * confirm clone targets by name. Per-task backoff lives in two concurrent maps keyed by task id,
 * and both are cleared once the task ends.
 */
package com.solbevo.horizon.sg.xpe.lib.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.lib.utils.V4Api;
import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.vwsa.utils.LogHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Polls V4 tasks via {@code GET <prism base path>/config/tasks/{taskUuid}}, where the base path is
 * {@code /api/prism/v4.2} or {@code /api/prism/v4.0} depending on the Nutanix API version.
 *
 * <p>Key semantics:
 * <ul>
 *   <li>{@code data.status} — {@code SUCCEEDED}, {@code FAILED}, {@code RUNNING}, {@code QUEUED}, or {@code CANCELLED}.</li>
 *   <li>Response envelope is {@code {"data": {...}}}.</li>
 *   <li>For non-VM tasks the primary entity UUID lives in {@code data.entitiesAffected[]} keyed on {@code $objectType=prism.v4.config.EntityReference}.</li>
 *   <li>The recovery point UUID lives in {@code data.completionDetails[]} with name {@code "VM Recovery Point UUID"}.
 *       It is extracted before entity resolution.</li>
 * </ul>
 */
@Slf4j
public class TaskStatusPollerV4 {

  /**
   * Collaborators set once by the constructor; the connection config is read again on every HTTP
   * call, so URL changes take effect on the next fetch.
   */
  private final ConnectionManager connectionManager;
  private final OkHttpClient okHttpClient;
  private final TaskManager taskManager;
  private final ApeRequests apeRequests;
  private final ObjectMapper objectMapper;
  /**
   * Picks the v4.2 or v4.0 path prefix for both the prism and vmm endpoints.
   */
  private final NutanixApiVersion nutanixApiVersion;
  /**
   * Number of consecutive failed or unresolved fetches before a task is marked failed; also the
   * iteration count at which fetch-failure logs move from DEBUG to ERROR.
   */
  private static final int TASK_RETRY_LIMIT = 15;
  // Wait time in milliseconds if task is not complete (Multiplies by iteration count, e.g., 2000 = 2s, 4s, 6s...)
  private static final int TASK_SLEEP_TIME = 2000;
  // Cap on per-task delay between fetches so a long-running V4 op (e.g. linked clone) does not back off forever.
  private static final long MAX_RUNNING_POLL_DELAY_MS = 30_000L;
  // Global scheduler tick. We wake every 2s and skip tasks whose backoff window hasn't elapsed.
  // This makes per-task backoff feasible without spawning a per-task scheduled future.
  private static final int GLOBAL_SCHEDULER_TICK_SECONDS = 2;
  /**
   * Compared with each entitiesAffected entry's $objectType to find the primary entity of non-VM
   * tasks.
   */
  private static final String ENTITY_REFERENCE_OBJECT_TYPE = "prism.v4.config.EntityReference";

  /**
   * One thread runs the poll job, and a fixed-rate run that overruns delays the next tick rather
   * than overlapping it, so the retry maps are changed by one loop at a time.
   */
  private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
  /**
   * Epoch milliseconds before which a task is skipped; no entry means the task is fetched on the
   * next tick.
   */
  private final Map<String, Long> nextTaskFetchEpochMs = new ConcurrentHashMap<>();
  /**
   * Count of back-to-back fetch problems; scheduleNextFetch removes it whenever a non-terminal
   * status arrives, so only an unbroken run of failures counts toward the limit.
   */
  private final Map<String, Integer> consecutiveFetchFailures = new ConcurrentHashMap<>();

  /**
   * Only stores its arguments; nothing is polled until startPollingTask is called.
   */
  public TaskStatusPollerV4(ConnectionManager connectionManager,
      OkHttpClient okHttpClient,
      TaskManager taskManager,
      ApeRequests apeRequests,
      ObjectMapper objectMapper,
      NutanixApiVersion nutanixApiVersion) {
    this.connectionManager = connectionManager;
    this.okHttpClient = okHttpClient;
    this.taskManager = taskManager;
    this.apeRequests = apeRequests;
    this.objectMapper = objectMapper;
    this.nutanixApiVersion = nutanixApiVersion;
  }

  /**
   * Registers the poll job with no initial delay; each tick processes the tasks one after another,
   * so a slow HTTP call holds up the tasks after it.
   */
  public void startPollingTask() {
    Runnable pollTask = () -> {
      try {
        // An empty map ends the tick before any iteration work.
        if (taskManager.isTaskMapEmpty()) {
          return;
        }
        // The loop iterates the live entry set and removes nothing, so completed tasks stay and
        // are skipped on every tick.
        var it = taskManager.getTaskMap().entrySet().iterator();
        while (it.hasNext()) {
          var entry = it.next();
          String taskId = entry.getKey();
          XpeTask xpeTask = entry.getValue();
          // Taken per task, so time spent fetching earlier tasks is counted when the backoff of
          // later tasks is checked.
          long now = System.currentTimeMillis();

          try {
            // Success and failure both set COMPLETED, so this one check covers every finished task
            // and drops any retry state left for it.
            if (xpeTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)) {
              clearRetryState(taskId);
              continue;
            }

            // Skip tasks whose backoff timer has not elapsed yet. The map entry will be empty on the
            // first poll; afterwards we honor `nextTaskFetchEpochMs`.
            if (shouldSkipTaskFetch(taskId, now)) {
              continue;
            }

            // Null here means missing config, a non-2xx reply or an exception during fetch or
            // parse.
            V4TaskStatus v4Status = getV4TaskStatus(taskId, xpeTask);
            // For a non-null V4TaskStatus object isEmpty is false, so only a null result takes
            // this path; a reply without "data" gives a null status and falls through to the
            // non-terminal backoff below.
            if (ObjectUtils.isEmpty(v4Status)) {
              handleRetryOrFail(taskId, xpeTask, null, "task status is null");
              continue;
            }

            // Guard the success path: if a clone task succeeded but we could not resolve the target
            // VM extId, retry until the target VM is known.
            if (EV4TaskStatus.SUCCEEDED == v4Status.getStatus()) {
              // A clone task with a name counts a success without a resolved target VM as a failed
              // fetch; after the retry limit it is failed with the orphan-cleanup message.
              if (xpeTask instanceof VmTask vmTask
                  && requiresTargetVmResolution(vmTask)
                  && ObjectUtils.isEmpty(v4Status.getEntityExtId())) {
                handleRetryOrFail(taskId, xpeTask, v4Status, "target VM uuid is not resolved");
                continue;
              }
              updateTaskAsSucceeded(taskId, xpeTask);
              clearRetryState(taskId);
              continue;
            }

            // FAILED and CANCELLED both end as a failed Prism Central status; only the log line
            // keeps which one it was.
            if (EV4TaskStatus.FAILED == v4Status.getStatus()
                || EV4TaskStatus.CANCELLED == v4Status.getStatus()) {
              // For example code "E1" and message "boom" give "E1: boom".
              String errMsg =
                  formatTaskFailureMessage(v4Status.getErrorCode(), v4Status.getErrorMessage());
              log.info("V4 task {} completed with status {}, errorCode={}, errorMessage={}",
                  taskId, v4Status.getStatus(), v4Status.getErrorCode(), v4Status.getErrorMessage());
              updateTaskAsFailed(taskId, xpeTask, errMsg);
              clearRetryState(taskId);
              continue;
            }

            // Non-terminal status (RUNNING/QUEUED or unknown). Reset failure count and back off using the
            // task's own iteration counter so long-running ops wake at growing intervals.
            scheduleNextFetch(taskId, xpeTask);
          } catch (Exception e) {
            // A per-task exception fails only that task; the loop goes on with the next entry.
            log.error("Error processing V4 task {}: {}", taskId, LogHelper.getCause(e));
            updateTaskAsFailed(taskId, xpeTask, LogHelper.getCause(e));
            clearRetryState(taskId);
          }
        }
      } catch (Exception e) {
        // Catching here keeps the job alive, because scheduleAtFixedRate stops all later runs once
        // a run throws.
        log.error("Error in V4 TaskStatusPoller loop: {}", e.getMessage());
      }
    };

    scheduler.scheduleAtFixedRate(pollTask, 0, GLOBAL_SCHEDULER_TICK_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * True only while a stored time lies in the future: with next=1000, now=999 skips and now=1000
   * fetches.
   */
  boolean shouldSkipTaskFetch(String taskId, long now) {
    Long next = nextTaskFetchEpochMs.get(taskId);
    return ObjectUtils.isNotEmpty(next) && now < next;
  }

  /**
   * Called on every terminal path so the two maps don't keep ids of finished tasks.
   */
  void clearRetryState(String taskId) {
    nextTaskFetchEpochMs.remove(taskId);
    consecutiveFetchFailures.remove(taskId);
  }

  /**
   * Backoff for a running task grows with the task's own iteration counter: iteration 3 waits 6000
   * ms and 15 or more waits the 30000 ms cap. Because the job only wakes every 2 s, the real wait
   * rounds up to the next tick.
   */
  void scheduleNextFetch(String taskId, XpeTask xpeTask) {
    consecutiveFetchFailures.remove(taskId);
    Integer iter = xpeTask.getTaskIterationCounter();
    if (iter == null) {
      // No iteration counter means we cannot back off; the next tick re-polls at the global cadence.
      return;
    }
    // The long cast keeps the product from overflowing int when the counter is large.
    long delayMs = Math.min(iter * (long) TASK_SLEEP_TIME, MAX_RUNNING_POLL_DELAY_MS);
    log.info("V4 task {} still running, scheduling next poll in {} ms (iteration {})",
        taskId, delayMs, iter);
    nextTaskFetchEpochMs.put(taskId, System.currentTimeMillis() + delayMs);
    // The counter advances only on running observations, so failed fetches don't enlarge this
    // delay.
    xpeTask.setTaskIterationCounter(iter + 1);
  }

  /**
   * merge starts a task at 1 and adds 1 per call. Failures 1 to 14 wait failures × 2000 ms, from 2
   * s up to 28 s, and the 15th fails the task. A task without an iteration counter fails on its
   * first problem.
   */
  void handleRetryOrFail(String taskId, XpeTask xpeTask, V4TaskStatus status, String reason) {
    int failures = consecutiveFetchFailures.merge(taskId, 1, Integer::sum);
    if (xpeTask.getTaskIterationCounter() != null && failures < TASK_RETRY_LIMIT) {
      long delayMs = failures * (long) TASK_SLEEP_TIME;
      log.info("V4 task {} fetch returned empty/null (reason: {}). Retry in {} ms (failure {}/{})",
          taskId, reason, delayMs, failures, TASK_RETRY_LIMIT);
      nextTaskFetchEpochMs.put(taskId, System.currentTimeMillis() + delayMs);
      return;
    }
    log.error("V4 task {} exceeded retry limit. Marking as FAILED.", taskId);
    // Prefers the Prism error message, if one was parsed, over the generic text; the code prefix
    // is added only when a status object was passed.
    String retryMessage = status != null && ObjectUtils.isNotEmpty(status.getErrorMessage())
        ? status.getErrorMessage() : "Task retry limit exceeded";
    String errMsg = status != null
        ? formatTaskFailureMessage(status.getErrorCode(), retryMessage) : retryMessage;
    // Flag VM-creating ops: a VM may have been created on Prism Central that was never confirmed.
    if (isVmCreateTask(xpeTask)) {
      errMsg = "ORPHAN_CLEANUP_NEEDED_ON_PC: gave up polling "
          + ((VmTask) xpeTask).getVmOperation() + " task " + taskId
          + " for VM " + ((VmTask) xpeTask).getName()
          + "; a VM may exist on Prism Central. Last error: " + errMsg;
    }
    updateTaskAsFailed(taskId, xpeTask, errMsg);
    clearRetryState(taskId);
  }

  /**
   * True only for VmTasks whose operation is CLONE_VM or DEPLOY_VM.
   */
  private static boolean isVmCreateTask(XpeTask xpeTask) {
    if (!(xpeTask instanceof VmTask)) {
      return false;
    }
    VmTask.VmOperation op = ((VmTask) xpeTask).getVmOperation();
    return op == VmTask.VmOperation.CLONE_VM || op == VmTask.VmOperation.DEPLOY_VM;
  }

  /**
   * Sets both status fields before handing the task to TaskManager, so it sees the final state in
   * one update.
   */
  private void updateTaskAsSucceeded(String taskId, XpeTask xpeTask) {
    xpeTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
    taskManager.updateTask(taskId, xpeTask);
  }

  /**
   * An empty message leaves any earlier error message on the task untouched.
   */
  private void updateTaskAsFailed(String taskId, XpeTask xpeTask, String errorMessage) {
    xpeTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED);
    if (ObjectUtils.isNotEmpty(errorMessage)) {
      xpeTask.setErrorMessage(errorMessage);
    }
    taskManager.updateTask(taskId, xpeTask);
  }

  private String getPrismBasePath() {
    return NutanixApiVersion.isV42(nutanixApiVersion) ? "/api/prism/v4.2" : "/api/prism/v4.0";
  }

  /**
   * Builds a URL like "<config url>:<V4 port>/api/prism/v4.2/config/tasks/<uuid>" and sends one
   * GET. It returns the parsed status, or null after logging on any failure.
   */
  V4TaskStatus getV4TaskStatus(String taskUuid, XpeTask xpeTask) {
    try {
      if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
        log.error("Connection config is null/empty, cannot poll V4 task {}", taskUuid);
        return null;
      }
      String apiUrl = String.format("%s:%s%s/config/tasks/%s",
          connectionManager.getConnectionConfig().getUrl(),
          V4Api.PRISM_CENTRAL_PORT,
          getPrismBasePath(),
          taskUuid);
      log.debug("getV4TaskStatus apiUrl={}", apiUrl);

      Request request = apeRequests.getRequests(apiUrl);
      // try-with-resources closes the response, and with it the body stream, on every path.
      try (Response response = okHttpClient.newCall(request).execute()) {
        if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
          JsonNode json = objectMapper.readTree(response.body().string());
          V4TaskStatus parsed = parseV4TaskStatus(json, xpeTask);
          // Log the raw payload of FAILED/CANCELLED tasks at DEBUG level.
          if (EV4TaskStatus.FAILED == parsed.getStatus()
              || EV4TaskStatus.CANCELLED == parsed.getStatus()) {
            log.debug("V4 task {} {} payload: {}", taskUuid, parsed.getStatus(), json);
          }
          return parsed;
        }
        // The body is read only for the log line; an absent body is shown as "(no body)".
        String body = response.body() != null ? response.body().string() : "(no body)";
        logV4TaskFetchFailure(xpeTask, "V4 task poll: non-success HTTP {} for task {} body={}",
            response.code(), taskUuid, body);
      }
    } catch (Exception e) {
      logV4TaskFetchFailure(xpeTask, "V4 task poll: exception for task {}: {}",
          taskUuid, LogHelper.getCause(e));
    }
    return null;
  }

  /**
   * Escalates to ERROR only once the task's iteration counter has reached the retry limit; until
   * then the repeated failures stay at DEBUG.
   */
  private void logV4TaskFetchFailure(XpeTask xpeTask, String message, Object... args) {
    Integer iteration = xpeTask == null ? null : xpeTask.getTaskIterationCounter();
    if (iteration != null && iteration >= TASK_RETRY_LIMIT) {
      log.error(message, args);
    } else {
      log.debug(message, args);
    }
  }

  /**
   * Reads status, the first error, the recovery point and the entity ids from the envelope; fields
   * absent from the JSON stay null.
   */
  private V4TaskStatus parseV4TaskStatus(JsonNode json, XpeTask xpeTask) {
    V4TaskStatus result = new V4TaskStatus();

    // Envelope: {"data": {...}}
    JsonNode data = json.path("data");
    // Without "data" the result has a null status, which the poll loop treats as still running.
    if (data.isMissingNode()) {
      return result;
    }
    // asText(null) yields null for a missing or JSON-null field, and fromString maps that, or any
    // unknown text, to null.
    result.setStatus(EV4TaskStatus.fromString(data.path("status").asText(null)));

    // Capture task-level error details from the first entry of data.errorMessages[].
    JsonNode errorDetailNode = data.path("errorMessages");
    if (!errorDetailNode.isMissingNode() && errorDetailNode.isArray() && errorDetailNode.size() > 0) {
      JsonNode firstError = errorDetailNode.get(0);
      result.setErrorCode(textOrNull(firstError, "code"));
      result.setErrorMessage(textOrNull(firstError, "message"));
      log.debug("V4 task error payload: code={}, message={}, errorMessages={}",
          result.getErrorCode(), result.getErrorMessage(), errorDetailNode);
    }

    // Capture completionDetails[] before entity resolution so recoveryPointExtId is not lost.
    JsonNode completionDetailsNode = data.path("completionDetails");
    if (!completionDetailsNode.isMissingNode() && completionDetailsNode.isArray()) {
      for (JsonNode detail : completionDetailsNode) {
        String name = detail.path("name").asText("");
        String value = detail.path("value").asText(null);
        if (ObjectUtils.isNotEmpty(value) && "VM Recovery Point UUID".equalsIgnoreCase(name)) {
          result.setRecoveryPointExtId(parts(value));
          break;
        }
      }
    }

    // Enrichment runs for every status, but ids are written back to the task only in the branches
    // that check the status.
    enrichTaskFromStatus(result, data, xpeTask);
    return result;
  }

  /**
   * VM tasks go through VM-specific resolution for any status; other tasks get the first
   * EntityReference id, and only on success.
   */
  private void enrichTaskFromStatus(V4TaskStatus result, JsonNode data, XpeTask xpeTask) {
    if (xpeTask instanceof VmTask vmTask) {
      enrichVmTaskFromStatus(result, data, vmTask);
    } else if (EV4TaskStatus.SUCCEEDED == result.getStatus()) {
      String primaryExtId = resolvePrimaryEntityExtId(data);
      if (ObjectUtils.isNotEmpty(primaryExtId)) {
        result.setEntityExtId(primaryExtId);
        xpeTask.setId(primaryExtId);
      }
    }
  }

  /**
   * Returns the stripped extId of the first EntityReference entry that has a non-empty extId, or
   * null.
   */
  private String resolvePrimaryEntityExtId(JsonNode data) {
    JsonNode entitiesNode = data.path("entitiesAffected");
    if (entitiesNode.isMissingNode() || !entitiesNode.isArray()) {
      return null;
    }
    for (JsonNode entity : entitiesNode) {
      if (ENTITY_REFERENCE_OBJECT_TYPE.equals(entity.path("$objectType").asText(null))) {
        String eId = entity.path("extId").asText(null);
        if (ObjectUtils.isNotEmpty(eId)) {
          return parts(eId);
        }
      }
    }
    return null;
  }

  /**
   * Runs in two modes. For clone tasks it skips the parent VM and takes the first VM entity whose
   * name matches the expected target, with no fallback. For other VM tasks it prefers the first
   * entity typed "VM" and otherwise uses the first entity matched by its rel.
   */
  private void enrichVmTaskFromStatus(V4TaskStatus result, JsonNode data, VmTask vmTask) {
    JsonNode entitiesNode = data.path("entitiesAffected");
    if (entitiesNode.isMissingNode() || !entitiesNode.isArray() || entitiesNode.size() == 0) {
      return;
    }

    String vmExtId = null;
    String fallbackExtId = null;
    String expectedVmName = expectedTargetVmName(vmTask);
    // Computed once because it also governs the failure backfill after the loop.
    boolean requiresTargetVmResolution = requiresTargetVmResolution(vmTask);

    for (JsonNode entity : entitiesNode) {
      String entityType = entity.path("entityType").asText("");
      String eId = entity.path("extId").asText(null);

      if (ObjectUtils.isNotEmpty(eId) && isVmEntity(entity)) {
        String normalizedVmExtId = parts(eId);

        if (requiresTargetVmResolution) {
          if (isParentVm(vmTask, normalizedVmExtId)) {
            log.info("V4: Skipping parent VM UUID {} for task entity resolution", normalizedVmExtId);
            continue;
          }
          // Can make one VMM GET per candidate when the entity carries no matching name.
          if (isExpectedVm(normalizedVmExtId, expectedVmName, entity)) {
            vmExtId = normalizedVmExtId;
            break;
          }
        } else {
          // In this mode only an entityType of "VM" sets the preferred id; rel-only matches feed
          // the fallback below.
          if ("VM".equalsIgnoreCase(entityType) && vmExtId == null) {
            vmExtId = normalizedVmExtId;
          }
        }

        if (!requiresTargetVmResolution && fallbackExtId == null) {
          fallbackExtId = normalizedVmExtId;
        }
      }

      // A recovery point already taken from completionDetails takes priority; entitiesAffected is
      // consulted only when none was found.
      if (ObjectUtils.isEmpty(result.getRecoveryPointExtId())
          && ObjectUtils.isNotEmpty(eId)
          && isRecoveryPointEntity(entity)) {
        result.setRecoveryPointExtId(parts(eId));
      }
    }

    // Applying parts again changes nothing, since the chosen id has no colon left.
    String chosenExtId = vmExtId != null ? vmExtId : fallbackExtId;
    if (ObjectUtils.isNotEmpty(chosenExtId)) {
      result.setEntityExtId(parts(chosenExtId));
    }

    // A failed clone can still report the created target VM in entitiesAffected[]; record its id
    // so it can be cleaned up.
    if ((EV4TaskStatus.FAILED == result.getStatus() || EV4TaskStatus.CANCELLED == result.getStatus())
        && requiresTargetVmResolution
        && ObjectUtils.isNotEmpty(vmExtId)) {
      log.info("V4: failed {} task still reports VM {} for '{}'; keeping it for cleanup",
          vmTask.getVmOperation(), vmExtId, expectedVmName);
      vmTask.setId(vmExtId);
    }

    // Backfill VmTask with discovered IDs only on success.
    if (EV4TaskStatus.SUCCEEDED == result.getStatus()) {
      if (ObjectUtils.isNotEmpty(result.getEntityExtId())) {
        vmTask.setId(result.getEntityExtId());
      }
      if (ObjectUtils.isNotEmpty(result.getRecoveryPointExtId())) {
        if (vmTask.getSnapshot() == null) {
          vmTask.setSnapshot(Snapshots.Snapshot.builder().build());
        }
        vmTask.getSnapshot().setExtId(result.getRecoveryPointExtId());
      }
    }
  }

  /**
   * Target resolution applies only to CLONE_VM tasks with a non-empty name.
   */
  private static boolean requiresTargetVmResolution(VmTask vmTask) {
    return vmTask != null
        && !ObjectUtils.isEmpty(vmTask.getName())
        && VmTask.VmOperation.CLONE_VM.equals(vmTask.getVmOperation());
  }

  /**
   * Splits at the first "_+_": "abc_+_myvm" gives "myvm", "a_+_b_+_c" gives "b_+_c", and a name
   * without the separator is used whole.
   */
  private static String expectedTargetVmName(VmTask vmTask) {
    if (!requiresTargetVmResolution(vmTask)) {
      return null;
    }
    String[] parts = vmTask.getName().split("_\\+_", 2);
    return parts.length == 2 ? parts[1] : vmTask.getName();
  }

  /**
   * Compares the candidate with the stored parent UUID exactly, so the parent VM that also appears
   * in entitiesAffected is not taken as the clone.
   */
  private static boolean isParentVm(VmTask vmTask, String candidateVmUuid) {
    return ObjectUtils.isNotEmpty(vmTask)
        && ObjectUtils.isNotEmpty(vmTask.getParentVmUuid())
        && vmTask.getParentVmUuid().equals(candidateVmUuid);
  }

  /**
   * Matches names case-insensitively, first against the name in the task payload and then against
   * a name fetched from the VMM API; a failed fetch counts as no match.
   */
  private boolean isExpectedVm(String candidateVmUuid, String expectedVmName, JsonNode entity) {
    if (ObjectUtils.isEmpty(candidateVmUuid) || ObjectUtils.isEmpty(expectedVmName)) {
      return false;
    }

    String entityName = entity.path("name").asText(null);
    if (expectedVmName.equalsIgnoreCase(entityName)) {
      log.info("V4: selected target VM entity '{}' with extId {} from task entitiesAffected",
          entityName, candidateVmUuid);
      return true;
    }

    String actualVmName = getVmName(candidateVmUuid);
    if (expectedVmName.equalsIgnoreCase(actualVmName)) {
      log.info("V4: selected target VM {} with extId {} after VM lookup",
          actualVmName, candidateVmUuid);
      return true;
    }

    if (ObjectUtils.isNotEmpty(actualVmName)) {
      log.info("V4: Skipping VM UUID {} because VM name {} does not match expected {}",
          candidateVmUuid, actualVmName, expectedVmName);
    }
    return false;
  }

  /**
   * Returns the "data.name" of one VMM VM GET, or null on missing config, an error reply or an
   * exception, which is logged only at DEBUG.
   */
  private String getVmName(String vmUuid) {
    try {
      if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
        return null;
      }

      // The port comes from V3Api while the path is the V4 VMM prefix, for example
      // "<url>:<port>/api/vmm/v4.0/ahv/config/vms/<uuid>".
      String apiUrl = String.format("%s:%s%s%s",
          connectionManager.getConnectionConfig().getUrl(),
          V3Api.PRISM_CENTRAL_PORT,
          getVmmBasePath(),
          String.format("/ahv/config/vms/%s", vmUuid));

      Request request = apeRequests.getRequests(apiUrl);
      try (Response response = okHttpClient.newCall(request).execute()) {
        if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
          JsonNode json = objectMapper.readTree(response.body().string());
          JsonNode data = json.path("data");
          return data.path("name").asText(null);
        }
      }
    } catch (Exception e) {
      log.debug("V4: Failed to fetch VM name for UUID {} while resolving task entity: {}",
          vmUuid, LogHelper.getCause(e));
    }

    return null;
  }

  private String getVmmBasePath() {
    return NutanixApiVersion.isV42(nutanixApiVersion) ? "/api/vmm/v4.2" : "/api/vmm/v4.0";
  }

  /**
   * An entity counts as a VM when either its entityType or its rel says so, case-insensitively.
   */
  private static boolean isVmEntity(JsonNode entity) {
    String entityType = entity.path("entityType").asText("");
    String rel = entity.path("rel").asText("");
    return "VM".equalsIgnoreCase(entityType)
        || "vmm:ahv:config:vm".equalsIgnoreCase(rel);
  }

  /**
   * Accepts the two entityType spellings and the two rel forms under which a recovery point may
   * appear.
   */
  private static boolean isRecoveryPointEntity(JsonNode entity) {
    String entityType = entity.path("entityType").asText("");
    String rel = entity.path("rel").asText("");
    return "RECOVERY_POINT".equalsIgnoreCase(entityType)
        || "VM_RECOVERY_POINT".equalsIgnoreCase(entityType)
        || "dataprotection:config:recovery-point".equalsIgnoreCase(rel)
        || "vmm:ahv:config:vm-recovery-point".equalsIgnoreCase(rel);
  }

  /**
   * Keeps the text after the last colon: "a:b:c" gives "c", text without a colon is returned
   * unchanged, and null or empty is returned as is.
   */
  private static String parts(String extId) {
    if (ObjectUtils.isEmpty(extId)) {
      return extId;
    }
    String[] p = extId.split(":");
    return p[p.length - 1];
  }

  /**
   * Treats a missing field, JSON null or empty text alike as null, so later isNotEmpty checks see
   * just one kind of absence.
   */
  private static String textOrNull(JsonNode node, String field) {
    JsonNode value = node.path(field);
    if (value.isMissingNode() || value.isNull()) {
      return null;
    }
    String text = value.asText();
    return ObjectUtils.isEmpty(text) ? null : text;
  }

  /**
   * Builds a uniform task-failure message of the shape
   * {@code "<errorCode>: <errorMessage>"}. Falls back to "Task failed on Prism Central" when no
   * message was captured, and omits the code prefix when no code was captured.
   */
  static String formatTaskFailureMessage(String errorCode, String errorMessage) {
    // Code "X" with no message gives "X: Task failed on Prism Central"; neither value gives just
    // the fallback text.
    String message = ObjectUtils.isNotEmpty(errorMessage)
        ? errorMessage : "Task failed on Prism Central";
    if (ObjectUtils.isNotEmpty(errorCode)) {
      return errorCode + ": " + message;
    }
    return message;
  }

  public enum EV4TaskStatus {
    SUCCEEDED("SUCCEEDED"),
    FAILED("FAILED"),
    RUNNING("RUNNING"),
    CANCELLED("CANCELLED"),
    QUEUED("QUEUED");

    private String name;

    EV4TaskStatus(String name) {
      this.name = name;
    }

    /**
     * Matching ignores case; null input or unrecognised text returns null, which the poll loop
     * handles as non-terminal.
     */
    public static EV4TaskStatus fromString(String s) {
      for (EV4TaskStatus status : EV4TaskStatus.values()) {
        if (status.name.equalsIgnoreCase(s)) {
          return status;
        }
      }
      return null;
    }
  }

  /**
   * Per-fetch parse result; the poll loop reads status, entity id and error fields, and parsing
   * fills the recovery point id.
   */
  @Getter
  @Setter
  public static class V4TaskStatus {
    private EV4TaskStatus status;
    private String entityExtId;
    private String recoveryPointExtId;
    // Captured from data.errorMessages[0].
    private String errorCode;
    private String errorMessage;
  }

}
