package com.solbevo.vdi.provider.gdc.operations;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.api.model.spec.WorkloadContainerSpec;
import com.solbevo.vdi.provider.common.task.TaskCancelledException;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;
import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachine;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineService;
import com.solbevo.vdi.provider.gdc.util.GdcRequestValidator;

import java.util.List;

/**
 * Handles VM power operations: power on, power off, and restart.
 */
public final class GdcPowerOperationsHandler extends AbstractGdcOperationHandler {

  private static final Logger log = Logger.getLogger(GdcPowerOperationsHandler.class);

  private final GdcVirtualMachineService vmService;
  private final GdcResourceStateMonitor stateMonitor;

  /**
   * Instantiates a new GDC power operations handler.
   *
   * @param connectionConfig gDC connection config
   * @param taskManager task manager
   * @param vmService vm service
   * @param stateMonitor state monitor
   */
  public GdcPowerOperationsHandler(
      GdcConnectionConfig connectionConfig,
      TaskManager taskManager,
      GdcVirtualMachineService vmService,
      GdcResourceStateMonitor stateMonitor) {
    super(taskManager, connectionConfig);
    this.vmService = vmService;
    this.stateMonitor = stateMonitor;
  }

  /**
   * Power on.
   *
   * @param request the request
   * @return the task handle
   */
  public TaskHandle<VmOpsResponse> powerOn(VmPowerRequest request) {
    // The task name comes from the enum, so a power-on task and its operationName in the log
    // messages always match.
    return submitGdcTask(
        request.getRequestId(),
        PowerOperationType.POWER_ON.operationName,
        ctx -> executePowerOperation(request, ctx, PowerOperationType.POWER_ON));
  }

  /**
   * Power off.
   *
   * @param request the request
   * @return the task handle
   */
  public TaskHandle<VmOpsResponse> powerOff(VmPowerRequest request) {
    return submitGdcTask(
        request.getRequestId(),
        PowerOperationType.POWER_OFF.operationName,
        ctx -> executePowerOperation(request, ctx, PowerOperationType.POWER_OFF));
  }

  /**
   * Restart VM.
   *
   * @param request the request
   * @return the task handle
   */
  public TaskHandle<VmOpsResponse> restart(VmPowerRequest request) {
    return submitGdcTask(
        request.getRequestId(),
        "Restart",
        ctx -> executeRestart(request, ctx));
  }

  /**
   * Executes a restart: captures the VM's current "Running" transition time as a baseline, issues
   * the restart, then waits on the state monitor for the restart to complete. If the VM is
   * already powered off, delegates to a normal power-on operation instead.
   */
  private VmOpsResponse executeRestart(VmPowerRequest request, TaskContext ctx)
      throws GdcException, TaskCancelledException {
    // If the VM turns out to be powered off, this request is validated a second time inside
    // executePowerOperation.
    GdcRequestValidator.validatePowerRequest(request, connectionConfig.getProviderUuid());
    String namespace = request.getWorkloadContainerSpec().getName();
    VmSpec vmSpec =
        GdcRequestValidator.validateAndGetFirstVmSpec(
            request.getVmSpecs(), connectionConfig.getProviderUuid());
    String vmName = vmSpec.getName();

    ctx.checkCancelled();
    GdcVirtualMachine current = vmService.getVirtualMachine(namespace, vmName);
    // A powered-off VM is started rather than restarted, and the caller still gets SUCCEEDED.
    if (current.isPoweredOff()) {
      log.debug(
          "VM {} in namespace {} is powered off; starting it instead of restarting", vmName, namespace);
      return executePowerOperation(request, ctx, PowerOperationType.POWER_ON);
    }
    // This must be read before restartVirtualMachine so that the value passed to awaitVmRestart
    // comes from before the restart.
    String baselineRunningTime = current.getStateTransitionTime("Running");

    ctx.checkCancelled();
    log.debug(
        "Restarting VM {} in namespace {} (baselineRunningTime={})",
        vmName, namespace, baselineRunningTime);
    vmService.restartVirtualMachine(namespace, vmName);

    ctx.checkCancelled();
    stateMonitor.awaitVmRestart(namespace, vmName, baselineRunningTime, ctx);
    log.debug("VM {} in namespace {} completed Restart", vmName, namespace);
    return new VmOpsResponse(OperationStatus.SUCCEEDED);
  }

  /**
   * Synchronously powers off a VM and waits for the POWER_OFF target state to be confirmed.
   * Runs in the caller's task context rather than being submitted as a separate task.
   */
  public void powerOffAndAwait(String namespace, String vmName, String requestId, TaskContext ctx)
      throws TaskCancelledException, GdcException {
    // Builds a minimal request so the same validation and short-circuits as a submitted power off
    // apply. It blocks in the caller's context, and a cancellation surfaces as
    // TaskCancelledException to the caller.
    VmSpec vmSpec = new VmSpec();
    vmSpec.setName(vmName);
    WorkloadContainerSpec workloadContainerSpec = new WorkloadContainerSpec();
    workloadContainerSpec.setName(namespace);
    VmPowerRequest request = new VmPowerRequest();
    // For example, "req-42" becomes "req-42-poweroff". A null requestId yields "null-poweroff".
    request.setRequestId(requestId + "-poweroff");
    request.setVmSpecs(List.of(vmSpec));
    request.setWorkloadContainerSpec(workloadContainerSpec);
    executePowerOperation(request, ctx, PowerOperationType.POWER_OFF);
  }

  /**
   * Sets the VM's desired running state and waits on the state monitor for the target state.
   *
   * <p>Two short-circuits:
   * <ul>
   *   <li>VM spec and status both already have the target state — success without changes.
   *   <li>VM spec already targets the state, or status already reports the transitioning state —
   *       the running state is not set again; the handler just waits for convergence.
   * </ul>
   */
  private VmOpsResponse executePowerOperation(VmPowerRequest request, TaskContext ctx, PowerOperationType type)
      throws GdcException, TaskCancelledException {
    GdcRequestValidator.validatePowerRequest(request, connectionConfig.getProviderUuid());
    String namespace = request.getWorkloadContainerSpec().getName();
    VmSpec vmSpec =
        GdcRequestValidator.validateAndGetFirstVmSpec(
            request.getVmSpecs(), connectionConfig.getProviderUuid());
    String vmName = vmSpec.getName();

    ctx.checkCancelled();
    GdcVirtualMachine current = vmService.getVirtualMachine(namespace, vmName);
    // Both spec and status must match before returning early. A spec that is set while the status
    // lags still goes on to the wait below.
    if (current.hasSpecRunningState(type.targetState)
        && current.hasStatusState(type.targetState)) {
      log.debug("VM {} in namespace {} is already in desired state for {}, skipping", vmName, namespace, type.operationName);
      return new VmOpsResponse(OperationStatus.SUCCEEDED);
    }
    // Avoids setting the running state again while the VM is already converging. For example, a
    // spec that already holds the target state, or a status showing the transitioning state, goes
    // straight to waiting.
    if (needsRunningStatePatch(current, type)) {
      log.debug("Setting runningState={} for VM {} in namespace {}", type.targetState, vmName, namespace);
      vmService.setRunningState(namespace, vmName, type.targetState);
    } else {
      log.debug(
          "VM {} in namespace {} already progressing toward {}; waiting for convergence",
          vmName, namespace, type.targetState);
    }

    // Every path that does not return early waits here, including the case where no patch was
    // sent.
    ctx.checkCancelled();
    stateMonitor.awaitVmTargetState(namespace, vmName, ctx, type);
    log.debug("VM {} in namespace {} completed {}", vmName, namespace, type.operationName);
    return new VmOpsResponse(OperationStatus.SUCCEEDED);
  }

  /**
   * Returns true when the VM's spec does not yet have the target running state and its status
   * does not already report the transitioning state.
   */
  private static boolean needsRunningStatePatch(GdcVirtualMachine vm, PowerOperationType type) {
    // The patch is needed only when neither is true: the spec lacks the target state, and the
    // status does not show the transitioning state.
    return !vm.hasSpecRunningState(type.targetState)
        && !vm.hasStatusState(type.transitioningState);
  }
}
