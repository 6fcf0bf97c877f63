/*
 * Runs VM lifecycle requests (clone, get, delete, update) as tasks: each public method hands a
 * lambda to submitGdcTask, and the private worker behind it validates the request, calls the VM,
 * disk or image service, and waits on the state monitor until the resource settles. Clone fetches
 * the golden image for its minimum disk size, creates the disk and waits for it, then creates the
 * VM and waits for it to reach the powered-off state. If any of those steps fails, clone deletes
 * only what that attempt created. Delete removes a VM if present and waits for it to disappear,
 * and update acts only on a vTPM change for a powered-off VM. Cancellation is checked before
 * remote calls, so a cancelled task stops between steps.
 */
package com.solbevo.vdi.provider.gdc.operations;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.request.UpdateVmRequest;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.CloneSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.common.task.RetryPolicy;
import com.solbevo.vdi.provider.common.task.TaskCancelledException;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;
import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachine;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDisk;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImage;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineDiskService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineImageService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineService;
import com.solbevo.vdi.provider.gdc.util.GdcDiscoveryHelper;
import com.solbevo.vdi.provider.gdc.util.GdcOperationTimings;
import com.solbevo.vdi.provider.gdc.util.GdcOperationUtil;
import com.solbevo.vdi.provider.gdc.util.GdcRequestFactory;
import com.solbevo.vdi.provider.gdc.util.GdcRequestValidator;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles VM lifecycle: clone, get, delete, update.
 *
 * <p>Clone tasks use {@link #CLONE_RETRY_POLICY} and the {@link
 * GdcOperationTimings#CLONE_VM} timeout unless others are given at construction.
 */
public final class GdcLifecycleOperationsHandler extends AbstractGdcOperationHandler {

  private static final Logger log = Logger.getLogger(GdcLifecycleOperationsHandler.class);

  /**
   * Default clone policy, used by the public constructor: RetryPolicy.fixedDelay with a count of 1
   * and a 30-second delay.
   */
  private static final RetryPolicy CLONE_RETRY_POLICY =
      RetryPolicy.fixedDelay(1, Duration.ofSeconds(30));

  private final GdcVirtualMachineDiskService diskService;
  private final GdcVirtualMachineService vmService;
  private final GdcVirtualMachineImageService imageService;
  /**
   * Shared by clone, rollback and delete to block until disks and VMs reach the awaited state or
   * are gone.
   */
  private final GdcResourceStateMonitor stateMonitor;
  /**
   * Only clone passes a policy and timeout; get, delete and update use the shorter submitGdcTask
   * form and so whatever defaults it applies.
   */
  private final RetryPolicy cloneRetryPolicy;
  private final Duration cloneTimeout;

  public GdcLifecycleOperationsHandler(
      GdcConnectionConfig connectionConfig,
      TaskManager taskManager,
      GdcVirtualMachineDiskService diskService,
      GdcVirtualMachineService vmService,
      GdcVirtualMachineImageService imageService,
      GdcResourceStateMonitor stateMonitor) {
    // Delegates with the class default policy and the CLONE_VM timing's timeout.
    this(connectionConfig, taskManager, diskService, vmService, imageService, stateMonitor,
        CLONE_RETRY_POLICY, GdcOperationTimings.CLONE_VM.timeout());
  }

  /** Allows a custom clone retry policy and timeout. */
  GdcLifecycleOperationsHandler(
      GdcConnectionConfig connectionConfig,
      TaskManager taskManager,
      GdcVirtualMachineDiskService diskService,
      GdcVirtualMachineService vmService,
      GdcVirtualMachineImageService imageService,
      GdcResourceStateMonitor stateMonitor,
      RetryPolicy cloneRetryPolicy,
      Duration cloneTimeout) {
    // The base class keeps connectionConfig, which later code reads for the provider UUID in
    // validation and error reports.
    super(taskManager, connectionConfig);
    this.diskService = diskService;
    this.vmService = vmService;
    this.imageService = imageService;
    this.stateMonitor = stateMonitor;
    // Only the policy and timeout are null-checked here; the services and monitor are stored as
    // given.
    this.cloneRetryPolicy = Objects.requireNonNull(cloneRetryPolicy, "cloneRetryPolicy cannot be null");
    this.cloneTimeout = Objects.requireNonNull(cloneTimeout, "cloneTimeout cannot be null");
  }

  /**
   * Clone VM: creates a disk from a golden image and a corresponding VM object in GDC.
   *
   * <p>Rolls back already-created VM and disk if either step fails before the VM reaches the
   * target state, preventing orphaned partial-clone resources.
   */
  public TaskHandle<CreateVmResourceResponse> clone(CloneVmRequest request) {
    return submitGdcTask(
        request.getRequestId(),
        "Clone VM",
        ctx -> cloneVm(request, ctx),
        cloneRetryPolicy,
        cloneTimeout);
  }

  /**
   * Steps run in a fixed order: validate, read the image, create the disk, wait, create the VM,
   * wait; each later step depends on the one before.
   */
  private CreateVmResourceResponse cloneVm(CloneVmRequest request, TaskContext ctx)
      throws GdcException, TaskCancelledException {
    // Runs before the chained spec getters below, which dereference nested specs without null
    // checks of their own.
    GdcRequestValidator.validateCloneRequest(request, connectionConfig.getProviderUuid());
    CloneSpec cloneSpec = request.getCloneSpec();
    String namespace = cloneSpec.getWorkloadContainerSpec().getName();
    String imageName = cloneSpec.getGoldenImageSpec().getName();
    VmSpec vmSpec =
        GdcRequestValidator.validateAndGetFirstVmSpec(
            request.getVmSpecs(), connectionConfig.getProviderUuid());
    String vmName = vmSpec.getName();
    // The disk name is derived from the VM name, so the create, wait and rollback calls all
    // address the same disk.
    String diskName = GdcOperationUtil.diskNameFor(vmName);
    String computeType = cloneSpec.getComputeProfileSpec().getName();
    // A missing VM attributes spec means vTPM off.
    boolean vTpmEnabled = isVTpmEnabled(cloneSpec);

    ctx.checkCancelled();
    // The image is read before the try block, so a failure here or in extractDiskSize has created
    // nothing and needs no rollback.
    GdcVirtualMachineImage image = imageService.getVirtualMachineImage(namespace, imageName);
    // The size string is passed verbatim from the image's minimumDiskSize into the disk
    // definition.
    String diskSize = extractDiskSize(image, imageName);

    // Each flag is true only if this attempt created the resource. If a disk or VM already
    // existed, for example one left by an earlier attempt whose rollback failed, the create call
    // returns false and rollback leaves it in place.
    boolean diskCreated = false;
    boolean vmCreated = false;
    try {
      ctx.checkCancelled();
      diskCreated = createDiskResource(diskName, namespace, imageName, diskSize);

      log.debug("Waiting for disk {} to be ready in namespace {}", diskName, namespace);
      // The VM is created only after its disk is ready, since buildVm is given the disk name.
      stateMonitor.awaitDiskReady(namespace, diskName, ctx);
      log.debug("Disk {} is ready in namespace {}", diskName, namespace);

      ctx.checkCancelled();
      vmCreated = createVmObject(vmName, namespace, computeType, diskName, vTpmEnabled);

      // A clone counts as done only once the VM reaches the POWER_OFF target state; the response
      // carries just the VM name.
      stateMonitor.awaitVmTargetState(namespace, vmName, ctx, PowerOperationType.POWER_OFF);
      log.debug("VM {} reached the powered-off state in namespace {}", vmName, namespace);
    } catch (GdcException | TaskCancelledException | RuntimeException e) {
      log.debug("Clone VM {} has failed.", vmName, e);
      try {
        // A rollback failure is attached as suppressed, so the caller still sees the original
        // cause.
        rollback(vmCreated, namespace, vmName, diskCreated, diskName, ctx);
      } catch (Exception ex) {
        log.debug("Rollback of clone VM {} has failed.", vmName, ex);
        e.addSuppressed(ex);
      }
      // The multi-catch parameter is effectively final, so it is rethrown with its precise types,
      // matching the method's throws clause.
      throw e;
    }

    log.debug("VM {} successfully created in namespace {}", vmName, namespace);
    return new CreateVmResourceResponse(vmName);
  }

  @SuppressWarnings("LineLength")
  /**
   * Create Disk Resource.
   *
   * @param diskName the disk name
   * @param namespace the namespace
   * @param imageName the image name
   * @param diskSize the disk size
   * @return true, if successful
   * @throws GdcException the gdc exception
   */
  private boolean createDiskResource(
      final String diskName, final String namespace, final String imageName, final String diskSize)
      throws GdcException {
    log.debug("Creating disk {} in namespace {} from image {}", diskName, namespace, imageName);
    GdcVirtualMachineDisk disk =
        GdcRequestFactory.buildDisk(namespace, diskName, imageName, diskSize);
    // Returns false when a disk of that name already exists; that value becomes diskCreated in
    // cloneVm.
    boolean created = diskService.createVirtualMachineDiskIfAbsent(namespace, disk);
    if (!created) {
      log.debug("Disk {} already exists in namespace {}, skipping creation", diskName, namespace);
    }
    return created;
  }

  /**
   * Create Vm Object.
   *
   * @param vmName the vm name
   * @param namespace the namespace
   * @param computeType the compute type
   * @param diskName the disk name
   * @param vTpmEnabled the vtpm enabled
   * @return true, if successful
   * @throws GdcException the gdc exception
   */
  private boolean createVmObject(
      final String vmName,
      final String namespace,
      final String computeType,
      final String diskName,
      final boolean vTpmEnabled)
      throws GdcException {
    log.debug(
        "Creating VM {} in namespace {} with compute type {}", vmName, namespace, computeType);
    GdcVirtualMachine vm =
        GdcRequestFactory.buildVm(namespace, vmName, computeType, diskName, vTpmEnabled);
    // Returns false when the VM already exists, which keeps rollback from deleting a VM this
    // attempt did not create.
    boolean created = vmService.createVirtualMachineIfAbsent(namespace, vm);
    if (!created) {
      log.debug("VM {} already exists in namespace {}, skipping creation", vmName, namespace);
    }
    return created;
  }

  private String extractDiskSize(GdcVirtualMachineImage image, String imageName) {
    // Rejects a null spec or a blank size, meaning null, empty or whitespace only; for example "
    // " fails with INVALID_CONFIGURATION.
    if (image.getSpec() == null || StringUtils.isBlank(image.getSpec().getMinimumDiskSize())) {
      throw new ProviderException(
          ProviderErrorType.INVALID_CONFIGURATION,
          ProviderType.GDC,
          connectionConfig.getProviderUuid(),
          "VirtualMachineImage '" + imageName + "' does not specify minimumDiskSize");
    }
    return image.getSpec().getMinimumDiskSize();
  }

  private static boolean isVTpmEnabled(CloneSpec cloneSpec) {
    // Null-safe: an absent attributes spec yields false instead of a NullPointerException.
    return cloneSpec.getVmAttributesSpec() != null
        && cloneSpec.getVmAttributesSpec().isVTpmEnabled();
  }

  /**
   * Rolls back resources that were created in this attempt.
   *
   * <p>The disk cleanup is still attempted if the VM cleanup fails, so a failed VM delete does
   * not leave the disk behind.
   */
  private void rollback(
      final boolean vmCreated,
      final String namespace,
      final String vmName,
      final boolean diskCreated,
      final String diskName,
      final TaskContext ctx)
      throws GdcException, TaskCancelledException {
    // The VM, built with the disk name, is removed before the disk. If both cleanups throw, the
    // exception from the finally block replaces the VM one.
    try {
      cleanupVm(vmCreated, namespace, vmName, ctx);
    } finally {
      cleanupDisk(namespace, diskCreated, diskName, ctx);
    }
  }

  private void cleanupDisk(
      final String namespace,
      final boolean diskCreated,
      final String diskName,
      final TaskContext ctx)
      throws GdcException, TaskCancelledException {
    // Short-circuits: the delete call is made only if this attempt created the disk, and the wait
    // happens only when that call reports the disk was present.
    if (diskCreated && GdcOperationUtil.deleteDiskIfPresent(namespace, diskName, diskService)) {
      stateMonitor.awaitDiskDeleted(namespace, diskName, ctx);
    }
  }

  private void cleanupVm(
      final boolean vmCreated, final String namespace, final String vmName, final TaskContext ctx)
      throws GdcException, TaskCancelledException {
    // Same pattern as the disk: delete only a VM this attempt created, and wait only if it was
    // present.
    if (vmCreated && GdcOperationUtil.deleteVmIfPresent(namespace, vmName, vmService)) {
      stateMonitor.awaitVmDeleted(namespace, vmName, ctx);
    }
  }

  /**
   * Gets the VM.
   *
   * @param request the request
   * @return the VM
   */
  public TaskHandle<GetVmResponse> get(GetVmRequest request) {
    // No retry policy or timeout is passed, so the task runs under submitGdcTask's defaults.
    return submitGdcTask(
        request.getRequestId(), "Get VM", ctx -> getVm(request, ctx));
  }

  @SuppressWarnings("LineLength")
  /**
   * Gets the VM.
   *
   * @param request the request
   * @param ctx the ctx
   * @return the VM
   * @throws GdcException the gdc exception
   * @throws TaskCancelledException the task cancelled exception
   */
  private GetVmResponse getVm(final GetVmRequest request, final TaskContext ctx)
      throws GdcException, TaskCancelledException {
    // Unlike clone, get validates the namespace and VM name individually rather than through a
    // single request check.
    String namespace =
        GdcRequestValidator.validateAndGetNamespace(
            request.getWorkloadContainerSpec(),
            connectionConfig.getProviderUuid());
    VmSpec vmSpec =
        GdcRequestValidator.validateAndGetFirstVmSpec(
            request.getVmSpecs(),
            connectionConfig.getProviderUuid());
    String vmName =
            GdcRequestValidator.validateName(vmSpec.getName(), connectionConfig.getProviderUuid());

    ctx.checkCancelled();
    // A read only; any failure propagates with no cleanup, since nothing is created.
    GdcVirtualMachine vm = vmService.getVirtualMachine(namespace, vmName);
    // The service model is mapped to the API's VmInfo before being wrapped in the response.
    VmInfo vmInfo = GdcDiscoveryHelper.toVirtualMachineInfo(vm);
    return new GetVmResponse(vmInfo);
  }

  /**
   * Delete VM.
   *
   * @param request the request
   * @return task result
   */
  public TaskHandle<VmOpsResponse> delete(DeleteVmRequest request) {
    return submitGdcTask(
        request.getRequestId(),
        "Delete VM",
        ctx -> deleteVm(request, ctx));
  }

  /**
   * Delete VM.
   *
   * @param request the request
   * @param ctx the ctx
   * @return task result
   * @throws GdcException the gdc exception
   * @throws TaskCancelledException the task cancelled exception
   */
  private VmOpsResponse deleteVm(final DeleteVmRequest request, final TaskContext ctx)
      throws GdcException, TaskCancelledException {
    // Delete checks cancellation before validation, so a cancelled task fails before any remote
    // call.
    ctx.checkCancelled();
    String namespace =
        GdcRequestValidator.validateAndGetNamespace(
            request.getWorkloadContainerSpec(),
            connectionConfig.getProviderUuid());
    VmSpec vmSpec =
        GdcRequestValidator.validateAndGetFirstVmSpec(
            request.getVmSpecs(),
            connectionConfig.getProviderUuid());
    String vmName =
            GdcRequestValidator.validateName(vmSpec.getName(), connectionConfig.getProviderUuid());

    // Idempotent: an absent VM returns success without waiting. The disk created by clone is not
    // touched here.
    if (GdcOperationUtil.deleteVmIfPresent(namespace, vmName, vmService)) {
      stateMonitor.awaitVmDeleted(namespace, vmName, ctx);
    }
    log.debug("VM {} successfully deleted in namespace {}", vmName, namespace);
    // Any return is SUCCEEDED; failures leave only as exceptions.
    return new VmOpsResponse(OperationStatus.SUCCEEDED);
  }

  /**
   * Update VM.
   *
   * @param request the request
   * @return task result
   */
  public TaskHandle<VmOpsResponse> update(UpdateVmRequest request) {
    return submitGdcTask(
        request.getRequestId(),
        "Update VM",
        ctx -> updateVm(request, ctx));
  }

  /**
   * Update VM.
   *
   * @param request the request
   * @param ctx the ctx
   * @return task result
   * @throws GdcException the gdc exception
   * @throws TaskCancelledException the task cancelled exception
   */
  private VmOpsResponse updateVm(final UpdateVmRequest request, final TaskContext ctx)
      throws GdcException, TaskCancelledException {
    ctx.checkCancelled();
    String namespace =
        GdcRequestValidator.validateAndGetNamespace(
            request.getWorkloadContainerSpec(),
            connectionConfig.getProviderUuid());
    VmSpec vmSpec =
        GdcRequestValidator.validateAndGetFirstVmSpec(
            request.getVmSpecs(),
            connectionConfig.getProviderUuid());
    String vmName =
            GdcRequestValidator.validateName(vmSpec.getName(), connectionConfig.getProviderUuid());

    List<UpdateVmRequest.UpdateType> updateTypes = request.getVmUpdateTypes();
    // A null list, or one without VTPM, skips this block and falls through to the no-op success at
    // the end.
    if (updateTypes != null && updateTypes.contains(UpdateVmRequest.UpdateType.VTPM)) {
      // A vTPM update without an attributes spec fails with MISSING_REQUIRED_PARAMETER before any
      // remote call.
      if (request.getVmAttributesSpec() == null) {
        throw new ProviderException(
            ProviderErrorType.MISSING_REQUIRED_PARAMETER,
            ProviderType.GDC,
            connectionConfig.getProviderUuid(),
            "UpdateVmRequest must include a VmAttributesSpec for a vTPM update");
      }
      boolean desiredVtpm = request.getVmAttributesSpec().isVTpmEnabled();
      ctx.checkCancelled();
      GdcVirtualMachine vm = vmService.getVirtualMachine(namespace, vmName);
      // The VM must already be powered off; otherwise the update fails with OPERATION_FAILED and
      // nothing is changed.
      if (!vm.isPoweredOff()) {
        throw new ProviderException(
            ProviderErrorType.OPERATION_FAILED,
            ProviderType.GDC,
            connectionConfig.getProviderUuid(),
            "VM '" + vmName + "' must be powered off before updating vTPM configuration");
      }
      // Example: desired true and VM already reports vTPM enabled, so the result is success with
      // no write.
      if (vm.isVtpmEnabled() == desiredVtpm) {
        log.debug(
            "VM {} in namespace {} already has vTPM enabled={}; skipping update",
            vmName,
            namespace,
            desiredVtpm);
        return new VmOpsResponse(OperationStatus.SUCCEEDED);
      }
      // Checked again because the get above may have taken time; the task stops before the only
      // write if cancelled.
      ctx.checkCancelled();
      log.debug("Updating vTPM enabled={} for VM {} in namespace {}", desiredVtpm, vmName, namespace);
      // No wait follows the write; success is returned as soon as setVtpmEnabled returns.
      vmService.setVtpmEnabled(namespace, vmName, desiredVtpm);
      log.debug("VM {} in namespace {} vTPM updated to enabled={}", vmName, namespace, desiredVtpm);
      return new VmOpsResponse(OperationStatus.SUCCEEDED);
    }

    // Any other requested update types are ignored and still reported as SUCCEEDED.
    log.debug("No vTPM update requested for VM {} in namespace {}; nothing to do", vmName, namespace);
    return new VmOpsResponse(OperationStatus.SUCCEEDED);
  }
}
