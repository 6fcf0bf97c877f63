/*
 * Validates provider requests for Hyper-V virtual machines, snapshots and templates and turns each
 * into an HVOperationSpecs, sometimes a chain of them linked through setNextOperation. Each public
 * mapper checks the request ID and the first VmSpec or template entry, throws ProviderException at
 * the first missing field, then passes the extracted IDs to a static HVOperationSpecs factory.
 * Deleting all snapshots and creating a template hand chain building to the injected snapshot
 * builder, and every step in such a chain shares one HVOperationContext. Cloning also resolves the
 * storage type, either from request data or by running a script through the executors. It then
 * appends a network-assignment or MAC-reset step chosen from the request's network specs.
 */
package com.solbevo.vdi.provider.hyperv.hvoperations.impl;

import com.google.gson.JsonElement;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.spec.ComputeProfileSpec;
import com.solbevo.vdi.provider.api.model.spec.NetworkSpec;
import com.solbevo.vdi.provider.api.model.spec.SnapshotSpec;
import com.solbevo.vdi.provider.api.model.spec.StorageContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.TemplateSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVConstants;
import com.solbevo.vdi.provider.hyperv.common.HVHardwareSpec;
import com.solbevo.vdi.provider.hyperv.common.HVJsonHelper;
import com.solbevo.vdi.provider.hyperv.common.HVNetworkInfo;
import com.solbevo.vdi.provider.hyperv.common.HVOperationContext;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.common.HVOperationType;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVDelSnapshotPackerBuilder;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVPacketDecorator;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;
import com.solbevo.vdi.provider.hyperv.scripts.HVCloneScripts;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * Maps incoming requests to HVOperationSpecs.
 */
public class HVPacketDecorator implements IHVPacketDecorator {

  private static final Logger log = Logger.getLogger(HVPacketDecorator.class);
  /**
   * Appended to the message that validateMacAddress throws for a malformed MAC.
   */
  private final String MAC_ADDRESS_FORMAT_ERROR_SUFFIX = ". The MAC address format must be XX-XX-XX-XX-XX-XX or XX:XX:XX:XX:XX:XX.";
  /**
   * Six hex pairs in either case, joined by five separators; each separator is matched on its own,
   * so "00-15:5D-01:02-03" passes just like the all-dash and all-colon forms, while "00155D010203"
   * with no separators fails.
   */
  private final String MAC_ADDRESS_CORRECT_FORMAT_PATTERN = "^[A-Fa-f0-9]{2}[-:][A-Fa-f0-9]{2}[-:][A-Fa-f0-9]{2}[-:][A-Fa-f0-9]{2}[-:][A-Fa-f0-9]{2}[-:][A-Fa-f0-9]{2}$";

  /**
   * Builds the delete-all-snapshots chains used both by snapshot deletion and by template
   * creation; it returns the head spec of a chain, and the template mapper treats a null head as
   * nothing to prepend.
   */
  private final IHVDelSnapshotPackerBuilder builder;
  /**
   * Used only by getStorageType to run the storage-type script; it is null when the one-argument
   * constructor is used, and getStorageType then returns null without running anything.
   */
  private final HVExecutors executors;

  /**
   * Constructor for HVPacketDecorator with Snapshot Packet Builder.
   *
   * @param hvDelSnapshotPackerBuilder the snapshot packet builder for deletion operations
   * @param executors                  the HV executors
   */
  public HVPacketDecorator(IHVDelSnapshotPackerBuilder hvDelSnapshotPackerBuilder, HVExecutors executors) {
    this.builder = hvDelSnapshotPackerBuilder;
    this.executors = executors;
  }

  /**
   * Leaves executors null, so a clone request mapped by this instance must carry a "csv" or "smb"
   * fileSystemType in its storage container's additional data; otherwise the storage type cannot
   * be resolved and the clone mapper throws.
   */
  public HVPacketDecorator(IHVDelSnapshotPackerBuilder hvDelSnapshotPackerBuilder) {
    this(hvDelSnapshotPackerBuilder, null);
  }

  /**
   * Maps a get-VM request to one GET_VMINFO_BY_ID spec keyed by the first VmSpec's PID, and passes
   * the computer name on unchecked. A missing PID is reported with the MISSING_REQUIRED_PARAMETER
   * error type, while the other failures use the message-only constructor.
   */
  @Override
  public HVOperationSpecs mapGetVmRequestToOperationSpecs(@NonNull GetVmRequest request) throws ProviderException {
    if (request == null) {
      throw new ProviderException("GetVmRequest is null");
    }
    // Validate shared request fields
    if (HVCommon.isStringEmpty(request.getRequestId())) {
      throw new ProviderException("Request ID is null or empty");
    }

    // Extract VM spec and required fields
    VmSpec vmSpec = HVCommon.getFirstVmSpec(request, HVOperationType.GET_VMINFO_BY_ID);
    if (vmSpec == null) {
      throw new ProviderException("VmSpecs list is null or empty in GetVmRequest");
    }
    String vmId = vmSpec.getPid();
    if (HVCommon.isStringEmpty(vmId)) {
      throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, "Pid is null or empty in GetVmRequest", null);
    }
    // Build operation spec
    HVOperationSpecs specs = HVOperationSpecs.prepareForGetVmInfoById(request.getRequestId(), vmId, vmSpec.getComputerName());
    // A null from the factory is turned into an exception, so callers of this method never receive
    // null.
    if (specs == null) {
      throw new ProviderException("Failed to prepare operation specs for GetVmInfo");
    }
    return specs;
  }

  /**
   * Builds a CREATE_SNAPSHOT_BY_ID spec from the first VmSpec's PID and the name of its first
   * SnapshotSpec. This factory takes the computer name before the VM ID, the reverse of the order
   * used by the get-VM factory.
   */
  @Override
  public HVOperationSpecs mapCreateSnapshotRequestToOperationSpecs(@NonNull CreateVmSnapshotRequest request) throws ProviderException {
    if (request == null) {
      throw new ProviderException("CreateVmSnapshotRequest is null");
    }

    // Validate request fields
    if (HVCommon.isStringEmpty(request.getRequestId())) {
      throw new ProviderException("Request ID is null or empty");
    }
    VmSpec vmSpec = HVCommon.getFirstVmSpec(request, HVOperationType.CREATE_SNAPSHOT_BY_ID);
    if (vmSpec == null) {
      throw new ProviderException("VmSpecs list is null or empty in CreateVmSnapshotRequest");
    }

    String vmId = vmSpec.getPid();
    if (HVCommon.isStringEmpty(vmId)) {
      throw new ProviderException("Pid is null or empty in CreateVmSnapshotRequest");
    }

    if (vmSpec.getSnapshotSpecs() == null || vmSpec.getSnapshotSpecs().isEmpty()) {
      throw new ProviderException("SnapshotSpecs list is null or empty in VmSpec");
    }

    // Extract snapshot name
    SnapshotSpec snapshotSpec = vmSpec.getSnapshotSpecs().get(0);
    String snapshotName = snapshotSpec.getName();
    if (HVCommon.isStringEmpty(snapshotName)) {
      throw new ProviderException("Snapshot name is null or empty");
    }

    // Build operation specs
    HVOperationSpecs specs = HVOperationSpecs.prepareForCreateSnapshotById(request.getRequestId(), vmSpec.getComputerName(), vmId, snapshotName);
    if (specs == null) {
      throw new ProviderException("Failed to prepare operation specs for CreateSnapshot");
    }
    return specs;
  }

  /**
   * Follows the snapshot-creation mapper, but here the target snapshot is identified by the PID of
   * the first SnapshotSpec rather than by its name, so a spec that carries only a name fails.
   */
  @Override
  public HVOperationSpecs mapRevertSnapshotRequestToOperationSpecs(@NonNull RevertVmSnapshotRequest request) throws ProviderException {
    if (request == null) {
      throw new ProviderException("RevertVmSnapshotRequest is null");
    }
    // Validate request fields
    if (HVCommon.isStringEmpty(request.getRequestId())) {
      throw new ProviderException("Request ID is null or empty");
    }
    VmSpec vmSpec = HVCommon.getFirstVmSpec(request, HVOperationType.REVERT_TO_SNAPSHOT_BY_ID);
    if (vmSpec == null) {
      throw new ProviderException("VmSpecs list is null or empty in RevertVmSnapshotRequest");
    }
    String vmId = vmSpec.getPid();
    if (HVCommon.isStringEmpty(vmId)) {
      throw new ProviderException("Pid is null or empty in RevertVmSnapshotRequest");
    }
    if (vmSpec.getSnapshotSpecs() == null || vmSpec.getSnapshotSpecs().isEmpty()) {
      throw new ProviderException("SnapshotSpecs list is null or empty in VmSpec");
    }
    // Extract snapshot PID
    SnapshotSpec snapshotSpec = vmSpec.getSnapshotSpecs().get(0);
    String snapshotPid = snapshotSpec.getPid();
    if (HVCommon.isStringEmpty(snapshotPid)) {
      throw new ProviderException("Snapshot PID is null or empty");
    }

    // Build operation specs
    HVOperationSpecs specs = HVOperationSpecs.prepareForRevertToSnapshotById(request.getRequestId(), vmSpec.getComputerName(), vmId, snapshotPid);
    if (specs == null) {
      throw new ProviderException("Failed to prepare operation specs for RevertSnapshot");
    }
    return specs;
  }

  /**
   * Returns one of two shapes: a single delete-one-snapshot spec, or a chain from the builder when
   * isDeleteAllSnapshots is true. Both reuse the caller's sharedContext instead of creating a
   * context from the request ID, so the request ID is validated here but not passed on.
   */
  @Override
  public HVOperationSpecs mapDeleteAllSnapshotsRequestToOperationSpecs(@NonNull HVOperationContext sharedContext, @NonNull DeleteVmSnapshotRequest request) throws ProviderException {
    if (sharedContext == null) {
      throw new NullPointerException("sharedContext is marked non-null but is null");
    }
    if (request == null) {
      throw new ProviderException("DeleteVmSnapshotRequest is null");
    }
    // Validate request fields
    if (HVCommon.isStringEmpty(request.getRequestId())) {
      throw new ProviderException("Request ID is null or empty");
    }
    // The VmSpec is looked up with GET_ALL_SNAPSHOTS_BY_ID for both branches, including the
    // single-snapshot case.
    VmSpec vmSpec = HVCommon.getFirstVmSpec(request, HVOperationType.GET_ALL_SNAPSHOTS_BY_ID);
    if (vmSpec == null) {
      throw new ProviderException("VmSpecs list is null or empty in DeleteVmSnapshotRequest");
    }

    String vmId = vmSpec.getPid();
    if (HVCommon.isStringEmpty(vmId)) {
      throw new ProviderException("Pid is null or empty in DeleteAllSnapshots.");
    }

    // A request for one snapshot deletes only the snapshot its first SnapshotSpec names.
    if (!request.isDeleteAllSnapshots()) {
      if (vmSpec.getSnapshotSpecs() == null || vmSpec.getSnapshotSpecs().isEmpty()) {
        throw new ProviderException("SnapshotSpecs list is null or empty in VmSpec");
      }
      return HVOperationSpecs.prepareForDeleteOneSnapshotById(sharedContext, vmSpec.getComputerName(), vmId, vmSpec.getSnapshotSpecs().get(0).getPid());
    }

    // The builder's head spec is returned without a null check, so whatever it yields reaches the
    // caller.
    return builder.buildDeleteAllSnapshotsChain(sharedContext, vmSpec.getComputerName(), vmId);
  }

  /**
   * One validation path serves every power action: operationType goes both to getFirstVmSpec and
   * to the factory, so the caller decides which action the spec performs. The factory result is
   * returned without a null check.
   */
  @Override
  public HVOperationSpecs mapVmPowerRequestToOperationSpecs(@NonNull VmPowerRequest request, HVOperationType operationType) throws ProviderException {
    if (request == null) {
      throw new ProviderException("VmPowerRequest is null");
    }
    // Validate request fields
    if (HVCommon.isStringEmpty(request.getRequestId())) {
      throw new ProviderException("Request ID is null or empty");
    }
    VmSpec vmSpec = HVCommon.getFirstVmSpec(request, operationType);
    if (vmSpec == null) {
      throw new ProviderException("VmSpecs list is null or empty in VmPowerRequest");
    }
    if (HVCommon.isStringEmpty(vmSpec.getPid())) {
      throw new ProviderException("Pid is null or empty in VmPowerRequest");
    }
    // Build operation spec
    return HVOperationSpecs.prepareForPowerOperationById(request.getRequestId(), vmSpec.getComputerName(), vmSpec.getPid(), operationType);
  }

  /**
   * Follows the get-VM mapper: a missing PID is reported with MISSING_REQUIRED_PARAMETER, and a
   * null factory result becomes an exception.
   */
  @Override
  public HVOperationSpecs mapDeleteVmRequestToOperationSpecs(@NonNull DeleteVmRequest request) throws ProviderException {
    if (request == null) {
      throw new ProviderException("DeleteVmRequest is null");
    }

    // Validate request fields
    if (HVCommon.isStringEmpty(request.getRequestId())) {
      throw new ProviderException("Request ID is null or empty");
    }

    VmSpec vmSpec = HVCommon.getFirstVmSpec(request, HVOperationType.DELETE_VM_BY_ID);
    if (vmSpec == null) {
      throw new ProviderException("VmSpecs list is null or empty in DeleteVmRequest");
    }

    if (HVCommon.isStringEmpty(vmSpec.getPid())) {
      throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, "Pid is null or empty in DeleteVmRequest", null);
    }

    // Build operation spec
    HVOperationSpecs specs = HVOperationSpecs.prepareForDeleteVMById(request.getRequestId(), vmSpec.getComputerName(), vmSpec.getPid());
    if (specs == null) {
      throw new ProviderException("Failed to prepare operation specs for DeleteVM");
    }

    return specs;
  }

  /**
   * Validation runs top-down and stops at the first missing part: clone spec, golden image,
   * compute container, storage container, then a named VmSpec. The storage type picks the CSV or
   * SMB clone factory, and the clone spec then always gets exactly one next operation: network
   * assignment when networks were resolved, otherwise a MAC reset.
   */
  @Override
  public HVOperationSpecs mapCloneVmRequestToOperationSpecs(@NonNull CloneVmRequest request) throws ProviderException {
    if (request == null) {
      throw new ProviderException("CloneVmRequest is null");
    }
    // Logs the full request via toString at info level before any validation, so rejected requests
    // also appear in the log.
    log.info("Received clone request as " + request.toString());

    // Validate request fields
    if (HVCommon.isStringEmpty(request.getRequestId())) {
      throw new ProviderException("Request ID is null or empty");
    }

    // Extract cloning details
    if (request.getCloneSpec() == null) {
      throw new ProviderException("CloneSpec is null in CloneVmRequest");
    }

    if (request.getCloneSpec().getGoldenImageSpec() == null) {
      throw new ProviderException("GoldenImageSpec is null in CloneSpec");
    }

    if (request.getCloneSpec().getComputeContainerSpec() == null) {
      throw new ProviderException("ComputeContainerSpec is null in CloneSpec");
    }

    if (request.getCloneSpec().getStorageContainerSpec() == null) {
      throw new ProviderException("StorageContainerSpec is null in CloneSpec");
    }

    if (request.getVmSpecs() == null || request.getVmSpecs().isEmpty()) {
      throw new ProviderException("VmSpecs list is null or empty in CloneVmRequest");
    }

    // Only the first VmSpec is checked and used; this mapper does not read later entries.
    if (HVCommon.isStringEmpty(request.getVmSpecs().get(0).getName())) {
      throw new ProviderException("Target VM name is empty in VmSpec");
    }

    // The CSV factory also takes the cluster PID, while the SMB factory does not.
    String srcTemplateId = request.getCloneSpec().getGoldenImageSpec().getPid();
    String targetClusterId = request.getCloneSpec().getComputeContainerSpec().getPid();
    String targetStorageId = request.getCloneSpec().getStorageContainerSpec().getPid();
    String targetMachineName = request.getVmSpecs().get(0).getName();

    // Runs before storage resolution, so an out-of-range CPU or RAM value fails the request before
    // any storage-type script is run.
    HVHardwareSpec targetHwSpec = getHardwareDetails(request.getCloneSpec().getComputeProfileSpec());
    HVOperationSpecs specs = null;
    // The storage container is known to be non-null from the earlier check, and resolveStorageType
    // relies on that.
    String storageType = resolveStorageType(request.getCloneSpec().getStorageContainerSpec());
    if (storageType == null) {
      throw new ProviderException("Unable to determine storage type for storage ID: " + targetStorageId +
          ". Clone operation requires a valid storage ID with type CSV or SMB.");
    }

    // The cases match the lowercase values produced by normalizeStorageType; for example, a
    // fileSystemType of " CSV " arrives here as "csv".
    switch (storageType) {
      case "csv":
        specs = HVOperationSpecs.prepareForCloneTemplateToVMStorageCSV(request.getRequestId(), srcTemplateId, targetMachineName, targetClusterId, targetStorageId, targetHwSpec);
        break;
      case "smb":
        specs = HVOperationSpecs.prepareForCloneTemplateToVMStorageSMB(request.getRequestId(), srcTemplateId, targetMachineName, targetStorageId, targetHwSpec);
        break;
      default:
        throw new ProviderException("Unable to determine storage type for storage ID: " + targetStorageId +
            ". Clone operation requires a valid storage ID with type CSV or SMB.");
    }

    // Must follow the switch because the follow-up step is built from the clone spec's operation
    // context, which makes the network or MAC-reset step share the clone's context.
    List<HVNetworkInfo> hvNetworkSpecs = convertToHVNetworkSpecs(request);

    if (!HVCommon.isListEmpty(hvNetworkSpecs)) {
      // Create VM network attachment spec as next operation
      HVOperationSpecs networkSpecs = HVOperationSpecs.prepareForAssignNetworkToVM(specs.getOperationContext(), targetMachineName, null, hvNetworkSpecs);
      specs.setNextOperation(networkSpecs);
    } else {
      // When no network is provided, add a Reset-MAC step as the next operation
      HVOperationSpecs resetMacSpecs = HVOperationSpecs.prepareForResetMacInVm(specs.getOperationContext(), targetMachineName);
      specs.setNextOperation(resetMacSpecs);
    }

    return specs;
  }

  /**
   * Builds the chain head-first. The conversion spec is created first only to get its operation
   * context; the builder then creates the snapshot-deletion chain with that context, and the
   * conversion is attached after the chain's last link. Example: a builder chain D1 -> D2 becomes
   * D1 -> D2 -> convert and is returned as D1, while a null head returns the conversion alone.
   */
  @Override
  public HVOperationSpecs mapCreateTemplateRequestToOperationSpecs(@NonNull CreateTemplateRequest request) throws ProviderException {
    if (request == null) {
      throw new ProviderException("Request ID is null or empty");
    }

    // Validate request fields
    if (HVCommon.isStringEmpty(request.getRequestId())) {
      throw new ProviderException("Request ID is null or empty");
    }
    if (request.getGoldenImageSpec() == null) {
      throw new ProviderException("GoldenImageSpec is null in CreateTemplateRequest");
    }

    if (request.getGoldenImageSpec().getParent() == null) {
      throw new ProviderException("Parent of GoldenImageSpec is null in CreateTemplateRequest");
    }

    // The parent's PID serves as the golden template ID and the golden image's own PID as the VM
    // to convert; both must be non-empty.
    String goldenTemplateId = request.getGoldenImageSpec().getParent().getPid();
    if (HVCommon.isStringEmpty(goldenTemplateId)) {
      throw new ProviderException("Parent PID of GoldenImageSpec is null or empty in CreateTemplateRequest");
    }
    String itVmId = request.getGoldenImageSpec().getPid();
    if (HVCommon.isStringEmpty(itVmId)) {
      throw new ProviderException("PID of GoldenImageSpec is null or empty in CreateTemplateRequest");
    }
    if (request.getTemplateSpecs() == null || request.getTemplateSpecs().isEmpty()) {
      throw new ProviderException("TemplateSpecs list is null or empty in CreateTemplateRequest");
    }
    // Only the first TemplateSpec's name is used as the template name.
    String targetTemplateName = request.getTemplateSpecs().get(0).getName();
    if (HVCommon.isStringEmpty(targetTemplateName)) {
      throw new ProviderException("Target template name is null or empty in TemplateSpec");
    }
    // Build the main operation (convert VM to template) - this is the tail of the chain
    HVOperationSpecs createTemplateSpecs = HVOperationSpecs.prepareForConvertVMToTemplate(request.getRequestId(), goldenTemplateId, itVmId, targetTemplateName);
    HVOperationContext context = createTemplateSpecs.getOperationContext();

    // Prepend snapshot deletion chain before the conversion
    HVOperationSpecs headDeleteSpec = builder.buildDeleteAllSnapshotsChain(context, targetTemplateName, itVmId);
    if (headDeleteSpec != null) {
      // Snapshots exist - append conversion to the end of the snapshot deletion chain
      HVOperationSpecs tail = headDeleteSpec;
      // Walks to the last link because the builder may return several steps; setting the head's
      // next operation instead would replace its successor and cut off the rest of the deletion
      // chain.
      while (tail.getNextOperation() != null) {
        tail = tail.getNextOperation();
      }
      tail.setNextOperation(createTemplateSpecs);
      return headDeleteSpec;
    }
    // No snapshots - the conversion is the only operation
    log.debug("No snapshots to delete. Proceeding directly to template creation. RequestId=" + request.getRequestId());
    return createTemplateSpecs;
  }

  /**
   * Rejects a null first TemplateSpec entry explicitly, requires its PID to be non-empty, and
   * passes its name on unchecked. The factory result is returned without a null check.
   */
  @Override
  public HVOperationSpecs mapDeleteTemplateRequestToOperationSpecs(@NonNull DeleteTemplateRequest request) throws ProviderException {
    if (request == null) {
      throw new ProviderException("DeleteTemplateRequest is null");
    }

    // Validate request fields
    if (HVCommon.isStringEmpty(request.getRequestId())) {
      throw new ProviderException("Request ID is null or empty in DeleteTemplateRequest");
    }

    if (HVCommon.isListEmpty(request.getTemplateSpecs())) {
      throw new ProviderException("TemplateSpecs list is null or empty in DeleteTemplateRequest");
    }

    TemplateSpec templateSpec = request.getTemplateSpecs().get(0);
    if (templateSpec == null) {
      throw new ProviderException("First TemplateSpec is null in DeleteTemplateRequest");
    }

    String templateId = templateSpec.getPid();
    if (HVCommon.isStringEmpty(templateId)) {
      throw new ProviderException("Template PID is null or empty in DeleteTemplateRequest");
    }
    // Build operation spec
    return HVOperationSpecs.prepareForDeleteTemplate(request.getRequestId(), templateSpec.getName(), templateId);
  }

  /**
   * A null or empty MAC passes; any other value must match the whole pattern, so
   * "00:15:5d:0a:0b:0c" passes while "00:15:5d:0a:0b", with five pairs, throws.
   */
  private void validateMacAddress(String macAddress) throws ProviderException {
    // MAC address is optional - skip if empty
    if (HVCommon.isStringEmpty(macAddress)) {
      return;
    }

    // MAC address is provided - validate format
    if (!macAddress.matches(MAC_ADDRESS_CORRECT_FORMAT_PATTERN)) {
      throw new ProviderException("Invalid MAC address format: '" + macAddress + "'. MAC address must be in the format " + "XX-XX-XX-XX-XX-XX or XX:XX:XX:XX:XX:XX" + MAC_ADDRESS_FORMAT_ERROR_SUFFIX);
    }
  }

  /**
   * Converts NetworkSpecs from CloneVmRequest.getVmSpecs() and CloneVmRequest.getCloneSpec().getNetworkSpecs()
   * to HVNetworkInfo list with MAC addresses preserved.
   *
   * <ul>
   *   <li>Both lists null/empty → returns null (no network assigned)</li>
   *   <li>VmSpecs NetworkSpecs present → uses PID from CloneSpec at same index + MAC from VmSpecs</li>
   *   <li>VmSpecs NetworkSpecs absent + useGoldenImageNetwork=false → uses CloneSpec NetworkSpecs</li>
   *   <li>VmSpecs NetworkSpecs absent + useGoldenImageNetwork=true → returns null (golden image's network preserved)</li>
   * </ul>
   *
   * @param request The CloneVmRequest containing network specifications
   * @return List of HVNetworkInfo with MAC address preserved, or null if no network should be assigned
   */
  private List<HVNetworkInfo> convertToHVNetworkSpecs(CloneVmRequest request) {
    if (request == null) {
      return null;
    }

    log.info("convertToHVNetworkSpecs: useGoldenImageNetwork=" + request.isUseGoldenImageNetwork() + ", requestId=" + request.getRequestId());

    // Check if VmSpecs NetworkSpecs exist
    List<NetworkSpec> vmNetworkSpecs = getVmNetworkSpecs(request);

    // The first VmSpec's network list takes priority over the flag: when it is present, it is used
    // even if useGoldenImageNetwork is true.
    if (!HVCommon.isListEmpty(vmNetworkSpecs)) {
      // VmSpecs NetworkSpecs exist - use PID from CloneSpec with MAC from VmSpecs
      return buildNetworkSpecsFromVmSpecs(request, vmNetworkSpecs);
    } else if (!request.isUseGoldenImageNetwork()) {
      // VmSpecs NetworkSpecs empty AND useGoldenImageNetwork is false - use CloneSpec NetworkSpecs
      return buildNetworkSpecsFromCloneSpec(request);
    }
    // VmSpecs NetworkSpecs empty AND useGoldenImageNetwork is true - return null (golden image's network preserved)
    return null;
  }

  /**
   * Gets the NetworkSpecs of the first VmSpec, or null if there is none.
   */
  private List<NetworkSpec> getVmNetworkSpecs(CloneVmRequest request) {
    if (!HVCommon.isListEmpty(request.getVmSpecs()) && request.getVmSpecs().get(0) != null) {
      return request.getVmSpecs().get(0).getNetworkSpecs();
    }
    return null;
  }

  /**
   * Builds HVNetworkInfo list from VmSpecs NetworkSpecs and CloneSpec NetworkSpecs.
   * Uses PID from CloneSpec NetworkSpecs at the same index and MAC from VmSpecs NetworkSpecs.
   */
  private List<HVNetworkInfo> buildNetworkSpecsFromVmSpecs(CloneVmRequest request, List<NetworkSpec> vmNetworkSpecs) {
    // A missing clone spec becomes a null list, so mapSingleNetworkSpec then drops every entry and
    // the result is an empty list rather than null.
    List<NetworkSpec> cloneNetworkSpecs = request.getCloneSpec() != null ? request.getCloneSpec().getNetworkSpecs() : null;
    List<HVNetworkInfo> result = new ArrayList<>();

    // Entries pair by position. With VM specs [A with MAC M1, B with MAC M2] and clone specs [X],
    // index 0 yields X's PID with M1, and index 1 is logged and dropped, leaving one entry.
    for (int i = 0; i < vmNetworkSpecs.size(); i++) {
      HVNetworkInfo info = mapSingleNetworkSpec(request, vmNetworkSpecs.get(i), cloneNetworkSpecs, i);
      if (info != null) {
        result.add(info);
      }
    }
    // The list is empty when every entry was dropped, and is never null.
    return result;
  }

  /**
   * Maps a single VmSpecs NetworkSpec entry to an HVNetworkInfo by combining PID from
   * the corresponding CloneSpec NetworkSpec with the MAC address from VmSpecs.
   * Returns null if either NetworkSpec or its PID is missing.
   */
  private HVNetworkInfo mapSingleNetworkSpec(CloneVmRequest request, NetworkSpec ns, List<NetworkSpec> cloneNetworkSpecs, int index) {
    // Validate the current VmSpecs NetworkSpec
    if (ns == null || HVCommon.isStringEmpty(ns.getPid())) {
      // The VmSpecs entry's own PID must be present, even though only the clone spec's PID goes
      // into the result.
      log.error("NetworkSpec/PID null at index " + index + ". RequestId=" + request.getRequestId());
      return null;
    }

    // Validate the corresponding CloneSpec NetworkSpec
    if (cloneNetworkSpecs == null || cloneNetworkSpecs.size() <= index) {
      // Reached when the clone list is shorter than the VM list or absent; the entry is skipped
      // rather than failing the request.
      log.error("No CloneSpec NetworkSpec at index " + index + ". RequestId=" + request.getRequestId());
      return null;
    }

    // The MAC is checked only after both PIDs pass. A malformed MAC throws ProviderException and
    // aborts the whole clone mapping, instead of dropping the entry as the PID checks do.
    NetworkSpec cloneNs = cloneNetworkSpecs.get(index);
    if (cloneNs == null || HVCommon.isStringEmpty(cloneNs.getPid())) {
      log.error("CloneSpec NetworkSpec/PID null at index " + index + ". RequestId=" + request.getRequestId());
      return null;
    }

    // Validate MAC address if provided
    validateMacAddress(ns.getMacAddress());

    // Build HVNetworkInfo: uses PID from CloneSpec, MAC from VmSpecs, no custom index
    return new HVNetworkInfo(null, cloneNs.getPid(), ns.getMacAddress());
  }

  /**
   * Builds HVNetworkInfo list from CloneSpec NetworkSpecs only.
   */
  private List<HVNetworkInfo> buildNetworkSpecsFromCloneSpec(CloneVmRequest request) {
    // Returns null rather than an empty list when the clone spec has no networks, which sends the
    // clone mapper to the MAC-reset branch.
    if (request.getCloneSpec() == null || HVCommon.isListEmpty(request.getCloneSpec().getNetworkSpecs())) {
      return null;
    }
    List<HVNetworkInfo> result = new ArrayList<>();
    for (NetworkSpec ns : request.getCloneSpec().getNetworkSpecs()) {
      // Only null entries and null PIDs are skipped; unlike mapSingleNetworkSpec, an empty PID is
      // kept.
      if (ns == null || ns.getPid() == null) {
        continue;
      }
      // This path passes no MAC address, only the network PID.
      result.add(new HVNetworkInfo(null, ns.getPid()));
    }
    return result;
  }

  /**
   * A zero value skips the range check and is kept as zero, as is everything when no profile is
   * given. For example, numCPU 0 with memoryInMB 4096 checks only the RAM against the HVConstants
   * limits. Any nonzero value, negative ones included, must lie within those bounds.
   */
  private HVHardwareSpec getHardwareDetails(ComputeProfileSpec computeProfileSpec) {
    int cpus = 0;
    int ram = 0;
    if (computeProfileSpec != null) {
      cpus = computeProfileSpec.getNumCPU();
      if (cpus != 0 && (cpus < HVConstants.MIN_CPU || cpus > HVConstants.MAX_CPU)) {
        throw new ProviderException("Invalid number of CPUs: " + cpus + ". Hyper-V supports between 1 and 64 CPUs.");
      }
      ram = computeProfileSpec.getMemoryInMB();
      if (ram != 0 && (ram < HVConstants.MIN_RAM || ram > HVConstants.MAX_RAM)) {
        throw new ProviderException("Invalid amount of RAM: " + ram + " MB. Hyper-V supports between 1024 MB (1 GB) and 65536 MB (64 GB) of RAM.");
      }
    }
    return new HVHardwareSpec(cpus, ram);
  }

  /**
   * Request data wins: a "csv" or "smb" fileSystemType in additionalData is used without running a
   * script. Any other value, such as "NTFS", normalizes to null and falls back to a query by the
   * storage PID.
   */
  private String resolveStorageType(StorageContainerSpec storageContainerSpec) {
    String storageType = null;
    if (storageContainerSpec.getAdditionalData() != null) {
      storageType = normalizeStorageType(storageContainerSpec.getAdditionalData().get("fileSystemType"));
    }

    if (storageType != null) {
      log.debug("Using storage type from CloneVmRequest: " + storageType);
      return storageType;
    }

    return getStorageType(storageContainerSpec.getPid());
  }

  /**
   * Trims and lowercases, then keeps only the two supported types, so " SMB " gives "smb" and
   * "ReFS" gives null.
   */
  private String normalizeStorageType(String storageType) {
    if (HVCommon.isStringEmpty(storageType)) {
      return null;
    }

    String normalizedStorageType = storageType.trim().toLowerCase();
    return (normalizedStorageType.equals("csv") || normalizedStorageType.equals("smb")) ? normalizedStorageType : null;
  }

  /**
   * Returns null when there is no storage ID or no executors, on a non-success response, on an
   * unsupported payload, or when reading the response throws. The script call itself sits outside
   * the try, so an exception from executeScriptSync reaches the clone mapper.
   */
  private String getStorageType(String storageId) {
    if (HVCommon.isStringEmpty(storageId) || executors == null) {
      return null;
    }

    JsonElement result = executors.executeScriptSync(HVCloneScripts.getStorageTypeScript(storageId));
    try {
      if (!HVJsonHelper.isSuccessResponse(result)) {
        return null;
      }

      String storageType = HVJsonHelper.getJsonValue(result, "payload");
      storageType = normalizeStorageType(storageType);
      if (storageType == null) {
        return null;
      }

      log.debug("Storage type for storage ID " + storageId + " is: " + storageType);
      return storageType;
    } catch (Exception e) {
      // Logged only at debug level; the clone mapper then reports its generic storage-type error.
      log.debug("Failed to determine storage type for " + storageId + ": " + e.getMessage());
      return null;
    }
  }
}
