package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.exceptions.XpeErrorHandler;
import com.solbevo.horizon.sg.xpe.lib.task.ConnectionTask;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.Health.PCHealth;
import com.solbevo.horizon.sg.xpe.model.Health.SystemHealth;
import com.solbevo.horizon.sg.xpe.model.Health.XPEHealth;
import com.solbevo.horizon.sg.xpe.model.PrismObjects;
import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.horizon.sg.xpe.model.Snapshot.VmRecoveryPoints;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;

@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2 {
    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final ConnectionManager connectionManager;
    private final ConnectionTask connectionTask;
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    @Override
    public VmTask revertSnapshotTask(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName) throws ApeException {

        // Both the revert and the follow-up delete run only when a connection config is present.
        if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
            VmTask revertSnapshotTask = revertRecoveryPoint(vmTemplateNutanix, vmName, snapshotName);
            // A revert counts as successful only when the task is COMPLETED and Prism Central
            // reports SUCCEEDED. Any other pair throws with the task attached.
            if (!revertSnapshotTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) || !revertSnapshotTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                throw new ApeException(revertSnapshotTask.getErrorMessage(), revertSnapshotTask);
            } else {
                // Revert Operation succeeded, now delete revert-snapshot
                VmTask deleteRevertRecoveryPointTask = deleteRevertRecoveryPoint(revertSnapshotTask.getId(), vmName, revertSnapshotTask.getSnapshot().getVmRecoveryPoints().get(0).getExtId(), revertSnapshotTask.getName());
                if (!deleteRevertRecoveryPointTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) || !deleteRevertRecoveryPointTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                    throw new ApeException(revertSnapshotTask.getErrorMessage(), revertSnapshotTask);
                }
            }
            return revertSnapshotTask;
        }
        // Without a connection config nothing is sent. A task marked COMPLETED with PC status
        // FAILED is returned instead of an exception.
        return VmTask.builder()
                .taskStatus(XpeTask.TaskStatus.COMPLETED)
                .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .errorMessage("Prism Central Connection Failed")
                .vmOperation(VmTask.VmOperation.REVERT_SNAPSHOT).build();
    }

    @Override
    public VmTask deleteRevertRecoveryPoint(String vmUuid, String vmName, String revertRecoveryPointId, String dtemplateVMName) throws ApeException {
        // This stays empty if no Revert-Recoverypoint matches the given recovery point id.
        String snapshotId = "";
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dtemplateVMName)
                .build();

        try {
            if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                log.info("Finding Revert-Recoverypoint for VM {} with VM Uuid {}", vmName, vmUuid);
                Snapshots snapshots = getSnapshotBySnapshotByName("Revert-Recoverypoint");
                for (Snapshots.Snapshot snapshot : snapshots.getSnapshotList()) {
                    // Each snapshot must have at least one VM recovery point, because get(0) on an
                    // empty list throws and the catch below marks the task FAILED. The loop does
                    // not stop at a match, so the last matching snapshot wins.
                    if (snapshot.getVmRecoveryPoints().get(0).getExtId().equals(revertRecoveryPointId)) {
                        snapshotId = snapshot.getExtId();
                        log.info("Found Revert-Recoverypoint for VM {} with VM Uuid {}", vmName, vmUuid);
                    }
                }
                log.info("Deleting Revert-Recoverypoint for VM {} with VM Uuid {}", vmName, vmUuid);
                vmTask = deleteRecoveryPoint(snapshotId, vmTask, vmName, vmUuid);
                log.info("Deleted Revert-Recoverypoint for VM {} with VM Uuid {}", vmName, vmUuid);
            }
        } catch (Exception e) {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(e.getLocalizedMessage());
        }
        return vmTask;
    }

    @Override
    @Retryable(value = ApeException.class, maxAttempts = 3, backoff = @Backoff(delay = 1000))
    public VmTask deleteRecoveryPoint(String snapshotId, VmTask vmTask, String vmName, String vmUuid) throws ApeException {
        try {
            log.info("Deleting Recovery Point with ID {} for VM {} with VM Uuid {}", snapshotId, vmName, vmUuid);
            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/dataprotection/v4.0",
                    String.format("/config/recovery-points/%s", snapshotId)));
            Request request = apeRequests.deleteRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {

                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    // The task extId is expected as "prefix:uuid", and only the part after the
                    // first colon is polled. A value without a colon throws here, and the outer
                    // catch turns that into a FAILED task.
                    String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
                return vmTask;
            } catch (ApeException e) {
                String errorMessage = resolveVmTaskErrorMessage(e, vmTask);

                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);

            }
        } catch (Exception e) {
            String errorMessage = resolveVmTaskErrorMessage(e, vmTask);

            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
        }
        return vmTask;
    }

    @Override
    public VmTask revertRecoveryPoint(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName) throws ApeException {
        String vmUuid = "";
        // The template VM name is the template name, "_+_", and the VM name. For example, "tmpl"
        // and "vm1" give "tmpl_+_vm1".
        String dtemplateVMName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.REVERT_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dtemplateVMName)
                .build();
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            // Get Template VM with categoryName and categoryValue
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);

            String etag = getVirtualMachineEtagV4Api(vmUuid);

            // An error task is returned only when both the uuid and the etag are empty. If either
            // one is present, processing continues.
            if (ObjectUtils.isEmpty(vmUuid) && ObjectUtils.isEmpty(etag)) {
                return createVmErrorTaskResponse(vmTask, dtemplateVMName, PrismObjects.VM.getName());
            }

            log.info("Finding Recovery Point with {} for VM {} with Vm Uuid {}", snapshotName, dtemplateVMName, vmUuid);
            // check if snapshot available for given template name
            Snapshots.Snapshot snapshot = getAndParseSnapshotByVmUuid(snapshotName, vmUuid);

            if (ObjectUtils.isEmpty(snapshot)) {
                return createVmErrorTaskResponse(vmTask, snapshotName, PrismObjects.RECOVERY_POINT.getName());
            }
            log.info("Found Recovery Point with {} for VM {} with Vm Uuid {}", snapshotName, dtemplateVMName, vmUuid);

            // Revert Snapshot Operation
            log.info("Reverting to Recovery Point with {} for VM {} with Vm Uuid {}", snapshotName, dtemplateVMName, vmUuid);
            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/vmm/v4.0",
                    String.format("/ahv/config/vms/%s/$actions/revert", vmUuid)));
            // The revert targets the first VM recovery point of the matched snapshot.
            Map<String, String> requestMap = Map.of("vmRecoveryPointExtId", snapshot.getVmRecoveryPoints().get(0).getExtId());
            String requestMapString = objectMapper.writeValueAsString(requestMap);
            // The etag read just above is sent with the revert POST.
            Request request = apeRequests.postRequests(apiUrl, requestMapString, etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
                    VmRecoveryPoints.VmRecoveryPoint vmRecoveryPoints = VmRecoveryPoints.VmRecoveryPoint.builder()
                            .extId(vmTask.getSnapshot().getExtId())
                            .build();
                    List<VmRecoveryPoints.VmRecoveryPoint> recoveryPointsList = new ArrayList<>();
                    recoveryPointsList.add(vmRecoveryPoints);
                    // The snapshot's recovery points are replaced by a single entry holding the
                    // snapshot extId. revertSnapshotTask reads get(0) of this list to find the
                    // recovery point to delete, so the list must keep exactly this first element.
                    vmTask.getSnapshot().setVmRecoveryPoints(recoveryPointsList);
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
                log.info("Successfully reverted to Recovery Point with {} for VM {} with Vm Uuid {}", snapshotName, dtemplateVMName, vmUuid);

                return vmTask;
            } catch (Exception e) {
                // An error from the request, the response parsing or the polling ends here. The VM
                // lookup and snapshot lookup above are handled by the outer catch.
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);
            }


        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
        }
        return vmTask;

    }


    @Override
    public VmTask deleteSnapshotTask(VmTemplateNutanix vmTemplateNutanix, String vmName) throws ApeException {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();
        int failedCount = 0;

        try {
            if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());

                // Get Template VM uuid using categoryId and categoryValue
                vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);

                // Without a uuid there is nothing to look up, so no snapshot query is sent.
                if (ObjectUtils.isEmpty(vmUuid)) {
                    return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
                }

                // Get Snapshots for VM
                log.info("Finding Snapshots for VM {} VM-UUID {}", vmName, vmUuid);

                Snapshots snapshots = getAllSnapshotsForVM(vmUuid);
                // An empty snapshot list leaves failedCount at zero, and the task is reported as
                // SUCCEEDED.
                if (ObjectUtils.isNotEmpty(snapshots.getSnapshotList())) {
                    log.info("Found {} Snapshots for VM {} VM-UUID {}", snapshots.getSnapshotList().size(), vmName, vmUuid);
                    for (Snapshots.Snapshot snapshot : snapshots.getSnapshotList()) {
                        log.info("Deleting Snapshot {} for VM {} with VM Uuid {}", snapshot.getName(), vmName, vmUuid);
                        // Delete Snapshots
                        vmTask = deleteRecoveryPoint(snapshot.getExtId(), vmTask, vmName, vmUuid);
                        // The same vmTask is passed through every delete, so whatever state one
                        // deletion leaves on it is still there for the next snapshot's check.
                        if (vmTask.getErrorMessage() != null || vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.FAILED)) {
                            log.error("Failed to delete Snapshot {} for VM {} with VM Uuid {}", snapshot.getName(), vmName, vmUuid);
                            failedCount++;

                        } else {
                            log.info("Deleted Snapshot {} for VM {} with VM Uuid {}", snapshot.getName(), vmName, vmUuid);
                        }
                    }
                }
                if (failedCount > 0) {
                    String errorMessage = "";
                    if (ObjectUtils.isNotEmpty(vmTask.getErrorMessage())) {
                        errorMessage = vmTask.getErrorMessage();
                    }
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                            .setErrorMessage(errorMessage + " Failed to delete " + failedCount + " snapshots for VM " + vmName + " with VM Uuid " + vmUuid);
                    log.info("{} Snapshots failed to delete for VM {} VM-UUID {}", failedCount, vmName, vmUuid);

                } else {
                    log.info("Deleted All Snapshots for VM {} VM-UUID {}", vmName, vmUuid);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                }
            } else {
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage("Prism Central Connection Failed");
            }
        } catch (ApeException e) {
            String errorMessage = resolveVmTaskErrorMessage(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            throw new ApeException(errorMessage, vmTask);

        } catch (Exception e) {
            String errorMessage = resolveVmTaskErrorMessage(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
        }
        return vmTask;
    }


    public XPEHealth getXPEHealth(String providerId) {
        log.trace("getHealth({}) invoked", providerId);
        XPEHealth xpeHealth = new XPEHealth();
        PCHealth pcHealth = new PCHealth();
        xpeHealth.status = SystemHealth.HealthStatus.HEALTHY;
        try {
            String errorMessage = connectionTask.checkConnection(connectionManager.getConnectionConfig());
            // An empty message from checkConnection means the connection is healthy. Any text is
            // classified into an error code for the health description.
            if (ObjectUtils.isNotEmpty(errorMessage)) {
                String errorCode = XpeErrorHandler.classifyHttpFailureMessage(errorMessage);
                pcHealth.status = SystemHealth.HealthStatus.UNHEALTHY;
                pcHealth.healthDescription = XpeErrorHandler.describe(errorCode);
                log.warn("PC health check failed for provider {} [errorCode={}]: {}", providerId, errorCode, errorMessage);
            } else {
                pcHealth.status = SystemHealth.HealthStatus.HEALTHY;
            }
        } catch (Exception exp) {
            // Exceptions are classified from the exception itself, not from a message.
            String errorCode = XpeErrorHandler.determineErrorCode(exp);
            pcHealth.status = SystemHealth.HealthStatus.UNHEALTHY;
            pcHealth.healthDescription = XpeErrorHandler.describe(errorCode);
            log.error("Failed to get PC Health for provider {} [errorCode={}]", providerId, errorCode, exp);
        }
        xpeHealth.pcHealth = pcHealth;

        // The overall status always mirrors the PC status, which overwrites the HEALTHY default
        // set at the start. The validCred flag on the shared connection config is updated to
        // match.
        if (pcHealth.status.equals(SystemHealth.HealthStatus.HEALTHY)) {
            xpeHealth.status = SystemHealth.HealthStatus.HEALTHY;
            connectionManager.getConnectionConfig().setValidCred(true);
        } else {
            xpeHealth.status = SystemHealth.HealthStatus.UNHEALTHY;
            connectionManager.getConnectionConfig().setValidCred(false);

        }
        return xpeHealth;
    }

}
