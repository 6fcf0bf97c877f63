package com.solbevo.vdi.provider.hpe.operations.handler;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.response.ItemOutcome;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.ProviderResourceInfo;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.common.task.TaskCancelledException;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.hpe.config.HpeConfigHolder;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.model.HpeContainerDetailsInfo;
import com.solbevo.vdi.provider.hpe.model.HpeProcessInfo;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;
import com.solbevo.vdi.provider.hpe.model.HpeServerInfo;
import com.solbevo.vdi.provider.hpe.model.HpeSingleInstance;
import com.solbevo.vdi.provider.hpe.model.HpeSuccessResponse;
import com.solbevo.vdi.provider.hpe.service.HpeInstanceService;
import com.solbevo.vdi.provider.hpe.service.HpeProcessService;
import com.solbevo.vdi.provider.hpe.util.HpeConstants;
import com.solbevo.vdi.provider.hpe.util.HpeOperationUtil;

import java.util.List;
import java.util.Optional;

/**
 * Handles HPE VM power operations: power on, power off, restart, shutdown, and reset.
 *
 * <p>Each operation triggers the appropriate instance API action, then polls
 * the process status API until the operation reports completion, and finally
 * polls the instance until it reaches the expected power state.
 */
public class HpePowerOperationsHandler {

    private static final Logger log = Logger.getLogger(HpePowerOperationsHandler.class);

    /**
     * Defines power operation parameters: idempotency, API calls, process completion codes, and expected power state.
     */
    enum PowerOperationType {
        /**
         * RESTART and RESET are not idempotent because their target state ON is also the state of
         * any running instance. Skipping on ON would mean a running instance is never restarted.
         * POWER_OFF and SHUTDOWN share the stop call and the "shutdown" process code. RESTART and
         * RESET share the restart call and the "restart" code. Within each pair only operationName
         * differs.
         */
        POWER_ON(true, "startup", "power on", HpeInstanceService::startInstance, "ON"),
        POWER_OFF(true, "shutdown", "power off", HpeInstanceService::stopInstance, "OFF"),
        SHUTDOWN(true, "shutdown", "shutdown", HpeInstanceService::stopInstance, "OFF"),
        RESTART(false, "restart", "restart", HpeInstanceService::restartInstance, "ON"),
        RESET(false, "restart", "reset", HpeInstanceService::restartInstance, "ON");

        private final boolean idempotent;
        private final String processCode;
        private final String operationName;
        private final InstanceOperation operation;
        private final String targetState;

        PowerOperationType(boolean idempotent, String processCode, String operationName,
                InstanceOperation operation, String targetState) {
            this.idempotent = idempotent;
            this.processCode = processCode;
            this.operationName = operationName;
            this.operation = operation;
            this.targetState = targetState;
        }
    }

    /**
     * Functional interface for instance API calls that change power state.
     */
    @FunctionalInterface
    private interface InstanceOperation {
        /**
         * The service is a parameter rather than captured, so enum constants can hold unbound
         * method references such as HpeInstanceService::startInstance. The handler passes in its
         * own service when the operation runs.
         */
        HpeResponse<HpeSuccessResponse> execute(HpeInstanceService instanceService, Integer instanceId)
                throws HpeException;
    }

    private final HpeConfigHolder configHolder;
    private final TaskManager taskManager;
    private final HpeInstanceService instanceService;
    private final HpeProcessService processService;

    public HpePowerOperationsHandler(HpeConfigHolder configHolder, TaskManager taskManager,
            HpeInstanceService instanceService, HpeProcessService processService) {
        this.configHolder = configHolder;
        this.taskManager = taskManager;
        this.instanceService = instanceService;
        this.processService = processService;
    }

    /**
     * Powers on an instance and waits for the operation to complete.
     *
     * @param request the power operation request containing VM location details
     * @return a task handle for the asynchronous operation
     */
    public TaskHandle<VmOpsResponse> powerOn(VmPowerRequest request) {
        return executePowerOperation(request, PowerOperationType.POWER_ON);
    }

    /**
     * Powers off an instance (stop) and waits for the operation to complete.
     *
     * @param request the power operation request containing VM location details
     * @return a task handle for the asynchronous operation
     */
    public TaskHandle<VmOpsResponse> powerOff(VmPowerRequest request) {
        return executePowerOperation(request, PowerOperationType.POWER_OFF);
    }

    /**
     * Restarts an instance and waits for the operation to complete.
     *
     * @param request the power operation request containing VM location details
     * @return a task handle for the asynchronous operation
     */
    public TaskHandle<VmOpsResponse> restart(VmPowerRequest request) {
        return executePowerOperation(request, PowerOperationType.RESTART);
    }

    /**
     * Shuts down an instance (stop/power off) and waits for the operation to complete.
     *
     * @param request the power operation request containing VM location details
     * @return a task handle for the asynchronous operation
     */
    public TaskHandle<VmOpsResponse> shutDown(VmPowerRequest request) {
        return executePowerOperation(request, PowerOperationType.SHUTDOWN);
    }

    /**
     * Resets an instance (restart) and waits for the operation to complete.
     *
     * @param request the power operation request containing VM location details
     * @return a task handle for the asynchronous operation
     */
    public TaskHandle<VmOpsResponse> reset(VmPowerRequest request) {
        return executePowerOperation(request, PowerOperationType.RESET);
    }

    /**
     * Common execution method for power operations. Handles idempotency, triggers the API call,
     * and polls for completion and target power state.
     */
    private TaskHandle<VmOpsResponse> executePowerOperation(VmPowerRequest request, PowerOperationType type) {
        return taskManager.submitTask(request.getRequestId(), ctx -> {
            // Checked before any API call, so a task cancelled while still queued sends no request
            // for the instance.
            ctx.checkCancelled();

            String pid = HpeOperationUtil.getVmIdFromRequest(request, configHolder.getProviderUuid());
            // This runs outside the try, so an id that is not a decimal integer escapes as
            // NumberFormatException instead of being wrapped in a ProviderException.
            Integer instanceId = Integer.valueOf(pid);

            try {
                // Idempotency: skip idempotent operations if already in target state
                if (type.idempotent) {
                    // An empty state (no container detail, server or power state) counts as not in
                    // the target, so the operation is still sent. The comparison ignores case. An
                    // HpeException here ends the task as OPERATION_FAILED before anything is
                    // triggered.
                    boolean alreadyInTargetState = fetchPowerState(instanceId).map(
                            currentState -> type.targetState.equalsIgnoreCase(currentState))
                            .orElse(false);
                    if (alreadyInTargetState) {
                        log.debug("Instance {} is already in desired power state {}, skipping power operation",
                                instanceId, type.targetState);
                        return buildSuccessResponse(pid);
                    }
                }

                // Trigger the power operation
                HpeResponse<HpeSuccessResponse> powerOpResponse = type.operation.execute(instanceService, instanceId);
                // A reply whose body reports no success fails the task at once, without any
                // polling.
                if (!powerOpResponse.getBody().isSuccess()) {
                    throw new HpeException("Failed to " + type.operationName + " instance " + instanceId);
                }
                // Each of the two waits below has its own POWER_OP_TIMEOUT, so the worst case is
                // about twice that value. For example, a timeout of T allows roughly 2T before the
                // task fails.
                log.debug("Successfully triggered {} for instance {}", type.operationName, instanceId);

                // Wait for the process-level completion
                waitForPowerOperationToComplete(ctx, instanceId, type.processCode);

                // Verify the VM actually reached the target power state
                pollForPowerState(ctx, instanceId, type.targetState);

                log.debug("Instance {} completed {}", instanceId, type.operationName);
                return buildSuccessResponse(pid);

            } catch (TaskCancelledException e) {
                throw e;
            } catch (HpeException e) {
                // Errors raised as HpeException map to OPERATION_FAILED. Any other exception, such
                // as one from a null response body, becomes UNKNOWN_ERROR below.
                throw HpeException.toProviderException(ProviderErrorType.OPERATION_FAILED,
                        configHolder.getProviderUuid(), e);
            } catch (Exception e) {
                throw new ProviderException(ProviderErrorType.UNKNOWN_ERROR, ProviderType.HPE_VME,
                        configHolder.getProviderUuid(),
                        "Unexpected error during " + type.operationName + " operation", e);
            }
        });
    }

    /**
     * Fetches the current power state of an instance from its container details.
     *
     * @param instanceId the instance ID
     * @return Optional containing the power state string (e.g. "ON", "OFF"), or empty if unavailable
     * @throws HpeException if the API call fails
     */
    private Optional<String> fetchPowerState(Integer instanceId) throws HpeException {
        HpeResponse<HpeSingleInstance> instanceResponse = instanceService.getInstance(String.valueOf(instanceId));
        // Optional.map turns a null server or power state into empty, so a missing detail yields
        // empty rather than an exception. A null body or item still throws.
        return instanceResponse.getBody().getItem()
                .getContainerDetail(instanceId)
                .map(HpeContainerDetailsInfo::getServer)
                .map(HpeServerInfo::getPowerState);
    }

    /**
     * Builds a success {@link VmOpsResponse} with the given VM ID.
     *
     * @param pid the instance ID to include in the response
     * @return the success response
     */
    private static VmOpsResponse buildSuccessResponse(String pid) {
        ProviderResourceInfo resourceInfo = new ProviderResourceInfo();
        resourceInfo.setId(pid);

        // The skip path and the completed path return the same response, so callers cannot tell
        // whether a power call was actually sent.
        return new VmOpsResponse(
                OperationStatus.SUCCEEDED,
                List.of(ItemOutcome.success(null, resourceInfo)),
                null);
    }

    /**
     * Polls the process status API until the operation reports completion.
     *
     * @param ctx                 the task context for cancellation support
     * @param instanceId          the instance ID
     * @param processCode         the type of process code to match (e.g. "startup", "shutdown", "restart")
     * @throws HpeException       if polling fails or times out
     * @throws TaskCancelledException if the task is cancelled during polling
     */
    private void waitForPowerOperationToComplete(TaskContext ctx, Integer instanceId, String processCode)
            throws HpeException, TaskCancelledException {
        
        HpeOperationUtil.polling()
                .withCondition(() -> {
                    // Every exception from the process lookup is logged and treated as not yet
                    // complete, so transient API errors are retried until the timeout. A process
                    // that never reports "complete", whatever other status it shows, surfaces only
                    // as a timeout.
                    try {
                        Optional<HpeProcessInfo> processOpt = processService.getProcessByCode(instanceId, processCode);
                        // The constant is on the left, so a null status compares as false instead
                        // of throwing.
                        if (processOpt.isPresent() && "complete".equalsIgnoreCase(processOpt.get().getStatus())) {
                            return true;
                        }
                    } catch (Exception e) {
                        log.debug("Error while checking process status for instance {}, process code {}: {}",
                                instanceId, processCode, e.getMessage());
                    }
                    return false;
                })
                .withTimeout(HpeConstants.POWER_OP_TIMEOUT)
                .withInterval(HpeConstants.POWER_OP_INTERVAL)
                .withCancellationCheck(ctx)
                .withTimeoutMessage("Timed out waiting for instance %s to complete power operation".formatted(instanceId))
                .poll();
    }

    /**
     * Polls the instance power state until it matches the expected target state.
     *
     * @param ctx          the task context for cancellation support
     * @param instanceId   the instance ID
     * @param targetState  the expected power state (e.g. "ON", "OFF")
     * @throws HpeException           if polling fails or times out
     * @throws TaskCancelledException if the task is cancelled during polling
     */
    private void pollForPowerState(TaskContext ctx, Integer instanceId, String targetState)
            throws HpeException, TaskCancelledException {

        HpeOperationUtil.polling()
                .withCondition(() -> {
                    try {
                        Optional<String> currentState = fetchPowerState(instanceId);
                        // equalsIgnoreCase(null) is false, so an unavailable state keeps the poll
                        // going rather than failing it.
                        return targetState.equalsIgnoreCase(currentState.orElse(null));
                    } catch (Exception e) {
                        // Lookup errors are retried as in the process check, but logged only at
                        // trace.
                        log.trace("Error fetching power state for instance {}, retrying: {}",
                                instanceId, e.getMessage());
                        return false;
                    }
                })
                .withTimeout(HpeConstants.POWER_OP_TIMEOUT)
                .withInterval(HpeConstants.POWER_OP_INTERVAL)
                .withCancellationCheck(ctx)
                .withTimeoutMessage("Timed out waiting for instance %s to reach power state %s".formatted(instanceId, targetState))
                .poll();
    }
}
