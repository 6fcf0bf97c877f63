package com.solbevo.horizon.sg.xpe.lib.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.horizon.sg.xpe.model.Snapshot.VmRecoveryPoints;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Wraps Prism v4 VM and data-protection calls over OkHttp. The snapshot methods report their
 * outcome through the returned VmTask. The revert entry points throw ApeException unless both the
 * revert and the cleanup of its recovery point succeed.
 */
@Slf4j
@RequiredArgsConstructor
public class ApeServiceImplV4 {

    /** VM data and its ETag, taken from one read of the VM. */
    private static final class VmGetResult {
        private final JsonNode data;
        private final String etag;

        private VmGetResult(JsonNode data, String etag) {
            this.data = data;
            this.etag = etag;
        }
    }

    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final ConnectionManager connectionManager;
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    // ── Remove Category ─────────────────────────────────────────────────

    /**
     * Disassociates all categories currently attached to a VM.
     *
     * <p>Reads the VM's current categories from the VM GET, builds a single
     * {@code $actions/disassociate-categories} POST removing all of them,
     * and blocks on the resulting Prism task before returning.
     *
     * @return {@code true} if nothing was attached or the disassociate task
     *         succeeded; {@code false} if the VM GET failed or the
     *         disassociate POST or its task failed.
     */
    public boolean disassociateAllInheritedCategories(String vmName, String vmUuid) {
        log.info("V4: disassociateAllInheritedCategories vmName={} , vmUuid={}", vmName, vmUuid);

        try {
            String getVmUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request getRequest = apeRequests.getRequests(getVmUrl);

            try (Response getResponse = okHttpClient.newCall(getRequest).execute()) {
                if (!getResponse.isSuccessful() || ObjectUtils.isEmpty(getResponse.body())) {
                    // GET failed: it cannot be confirmed that the VM carries no categories.
                    log.warn("V4: disassociateAllInheritedCategories — GET VM {} (vmUuid={}) failed HTTP {}; cannot confirm inherited categories were removed",
                            vmName, vmUuid, getResponse.code());
                    return false;
                }

                JsonNode json = objectMapper.readTree(getResponse.body().string());
                JsonNode categories = json.path("data").path("categories");
                // A missing, non-array or empty categories node counts as nothing attached and
                // reports success.
                if (!categories.isArray() || categories.isEmpty()) {
                    log.info("V4: disassociateAllInheritedCategories — no categories to disassociate for VM {}", vmName);
                    return true;
                }

                java.util.List<Map<String, String>> categoryRefs = new ArrayList<>();
                for (JsonNode category : categories) {
                    // A category without extId is skipped and stays attached. If every entry lacks
                    // one, the method returns true at the check below.
                    String extId = category.path("extId").asText(null);
                    if (ObjectUtils.isNotEmpty(extId)) {
                        log.info("V4: disassociateAllInheritedCategories — VM {} inherited category key={} value={}, will disassociate extId={}",
                                vmName,
                                category.path("key").asText(""),
                                category.path("value").asText(""),
                                extId);
                        categoryRefs.add(Map.of("extId", extId));
                    }
                }

                if (categoryRefs.isEmpty()) {
                    return true;
                }

                // The ETag comes from a separate request, not from getResponse above. So the
                // categories and the ETag are not taken from the same read.
                String etag = getVirtualMachineEtagV4Api(vmUuid);

                String disassocUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/disassociate-categories", vmUuid);
                // Sends one request for all categories, e.g.
                // {"categories":[{"extId":"a"},{"extId":"b"}]}.
                java.util.Map<String, Object> body = Map.of("categories", categoryRefs);
                String jsonBody = objectMapper.writeValueAsString(body);
                Request postRequest = apeRequests.postRequests(disassocUrl, jsonBody, etag);

                try (Response postResponse = okHttpClient.newCall(postRequest).execute()) {
                    if (!postResponse.isSuccessful()) {
                        log.warn("V4: disassociateAllInheritedCategories — disassociate HTTP {} for VM {}", postResponse.code(), vmName);
                        return false;
                    }
                    if (ObjectUtils.isEmpty(postResponse.body())) {
                        log.warn("V4: disassociateAllInheritedCategories — HTTP success but empty body; cannot poll Prism task for VM {}", vmName);
                        return false;
                    }
                    // Disassociation runs as a Prism task; wait for it before reporting success.
                    String taskUuid = extractTaskExtId(postResponse);
                    if (ObjectUtils.isEmpty(taskUuid)) {
                        log.warn("V4: disassociateAllInheritedCategories — HTTP success but missing task extId for VM {}", vmName);
                        return false;
                    }
                    VmTask disassocTask = VmTask.builder()
                            .vmOperation(VmTask.VmOperation.REMOVE_CATEGORY)
                            .taskIterationCounter(1)
                            .name(vmName)
                            .build();
                    VmTask polled = pollAndValidateTask(vmUuid, disassocTask, taskUuid);
                    if (isTaskSucceeded(polled)) {
                        log.info("V4: disassociateAllInheritedCategories — disassociated {} inherited category(ies) from VM {}",
                                categoryRefs.size(), vmName);
                        return true;
                    }
                    log.warn("V4: disassociateAllInheritedCategories — Prism task failed for VM {}: {}",
                            vmName, polled != null ? polled.getErrorMessage() : "null task");
                    return false;
                }
            }

        } catch (Exception e) {
            log.warn("V4: disassociateAllInheritedCategories failed for VM {}: {}", vmName, LogHelper.getCause(e));
            return false;
        }
    }

    // ── Snapshot Operations ──────────────────────────────────────────────

    /**
     * Creates a crash-consistent recovery point for the VM found by name.
     */
    public VmTask createSnapshot(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName) throws ApeException {
        // Display name joins template and VM, e.g. "T1" and "vm-01" give "T1_+_vm-01".
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CREATE_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) {
                return buildErrorTask(vmTask, dName, "VM");
            }
            return createSnapshotForUuid(vmTask, vmUuid, snapshotName);
        } catch (Exception e) {
            // Exceptions from the lookup or the snapshot request become a failed task rather than
            // propagating.
            return failTask(vmTask, e);
        }
    }

    public VmTask createSnapshotByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName, String vmUuid) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CREATE_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dName)
                .id(vmUuid)
                .build();

        try {
            // A null result ends the call, and vmTask is returned as the outcome. The VM data read
            // here is not used further.
            VmGetResult vmGet = requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "create snapshot");
            if (vmGet == null) {
                return vmTask;
            }
            return createSnapshotForUuid(vmTask, vmUuid, snapshotName);
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private VmTask createSnapshotForUuid(VmTask vmTask, String vmUuid, String snapshotName) throws Exception {
        String apiUrl = hostUrl() + dataProtectionBase() + "/config/recovery-points";
        // Body e.g.
        // {"name":"snap1","recoveryPointType":"CRASH_CONSISTENT","vmRecoveryPoints":[{"vmExtId":"<uuid>"}]}.
        // Map.of rejects null values, so a null snapshotName or vmUuid throws
        // NullPointerException, which both callers turn into a failed task.
        Map<String, Object> body = Map.of(
                "name", snapshotName,
                "recoveryPointType", "CRASH_CONSISTENT",
                "vmRecoveryPoints", java.util.Collections.singletonList(Map.of("vmExtId", vmUuid))
        );
        String jsonBody = objectMapper.writeValueAsString(body);
        // Unlike the VM actions, this POST carries no ETag.
        Request request = apeRequests.postRequests(apiUrl, jsonBody);
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                String taskUuid = extractTaskExtId(response);
                vmTask = pollAndValidateTask("", vmTask, taskUuid);
                // Expects the polled task to carry a snapshot. A null snapshot throws
                // NullPointerException, which callers catch and turn into a failed task.
                vmTask.getSnapshot().setName(snapshotName);
                return vmTask;
            }
            // A non-success status or an empty body goes to handleHttpError.
            return handleHttpError(response, vmTask);
        }
    }

    public VmTask getAllSnapshotsForVMTask(VmTemplateNutanix vmTemplateNutanix, String vmName) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.GET_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) {
                return buildErrorTask(vmTask, dName, "VM");
            }
            Snapshots snapshots = getAllSnapshotsForVM(vmUuid);
            // With no recovery points the snapshots field stays unset, yet the task still reports
            // success below.
            if (ObjectUtils.isNotEmpty(snapshots.getSnapshotList())) {
                vmTask.setSnapshots(snapshots);
            }
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        } catch (Exception e) {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, vmTask));
        }
        return vmTask;
    }

    public VmTask getAllSnapshotsForVMByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.GET_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dName)
                .id(vmUuid)
                .build();

        // Called outside the try, so anything it throws propagates instead of becoming a failed
        // task.
        if (requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "get snapshot") == null) {
            return vmTask;
        }

        try {
            Snapshots snapshots = getAllSnapshotsForVM(vmUuid);
            if (ObjectUtils.isNotEmpty(snapshots.getSnapshotList())) {
                vmTask.setSnapshots(snapshots);
            }
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        } catch (Exception e) {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, vmTask));
        }
        return vmTask;
    }

    public Snapshots getAllSnapshotsForVM(String vmUuid) throws ApeException {
        Snapshots snapshots = Snapshots.builder().build();
        try {
            // Matches recovery points whose name starts with the VM uuid, not recovery points that
            // contain the VM. A recovery point named otherwise is not listed here.
            String apiUrl = hostUrl() + dataProtectionBase() + String.format("/config/recovery-points?$filter=startswith(name,'%s')&$select=*", vmUuid);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode json = objectMapper.readTree(response.body().string());
                    // A missing or empty data node yields an empty Snapshots with its list unset.
                    if (ObjectUtils.isNotEmpty(json.get("data"))) {
                        List<Snapshots.Snapshot> list = objectMapper.readValue(
                                json.get("data").toString(),
                                new TypeReference<List<Snapshots.Snapshot>>() {}
                        );
                        snapshots.setSnapshotList(list);
                    }
                } else {
                    throw new ApeException("V4 getAllSnapshotsForVM HTTP " + response.code());
                }
            }
        } catch (Exception e) {
            // Every failure, including the HTTP status thrown above, leaves as ApeException.
            throw new ApeException(LogHelper.getCause(e));
        }
        return snapshots;
    }

    /**
     * Recovery points for this VM.
     * Unlike {@link #getAllSnapshotsForVM}, filters on vmRecoveryPoints/any(vmExtId), not RP name.
     */
    private Snapshots getRecoveryPointsAttachedToVm(String vmUuid) throws ApeException {
        Snapshots snapshots = Snapshots.builder().build();
        try {
            String apiUrl = hostUrl() + dataProtectionBase()
                    + String.format("/config/recovery-points?$filter=vmRecoveryPoints/any(v:v/vmExtId%%20eq%%20'%s')&$select=*", vmUuid);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode json = objectMapper.readTree(response.body().string());
                    if (ObjectUtils.isNotEmpty(json.get("data"))) {
                        List<Snapshots.Snapshot> list = objectMapper.readValue(
                                json.get("data").toString(),
                                new TypeReference<List<Snapshots.Snapshot>>() {}
                        );
                        snapshots.setSnapshotList(list);
                    }
                } else {
                    throw new ApeException("V4 getRecoveryPointsAttachedToVm HTTP " + response.code());
                }
            }
        } catch (Exception e) {
            throw new ApeException(LogHelper.getCause(e));
        }
        return snapshots;
    }

    public VmTask revertSnapshotTask(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName) throws ApeException {
        // Without a connection config no request is made. The returned task carries only the
        // operation, with no name or id.
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            return failConnectionTask(
                    VmTask.builder().vmOperation(VmTask.VmOperation.REVERT_SNAPSHOT).build(),
                    VmTask.VmOperation.REVERT_SNAPSHOT
            );
        }
        // A null uuid makes revertRecoveryPoint look the VM up by name.
        VmTask revertTask = revertRecoveryPoint(vmTemplateNutanix, vmName, snapshotName, null);
        return finishRevert(revertTask, vmName);
    }

    public VmTask revertSnapshotTaskByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName, String vmUuid) throws ApeException {
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            return failConnectionTask(
                    VmTask.builder().vmOperation(VmTask.VmOperation.REVERT_SNAPSHOT).build(),
                    VmTask.VmOperation.REVERT_SNAPSHOT
            );
        }
        return finishRevert(revertRecoveryPoint(vmTemplateNutanix, vmName, snapshotName, vmUuid), vmName);
    }

    private VmTask finishRevert(VmTask revertTask, String vmName) throws ApeException {
        // Only COMPLETED together with SUCCEEDED counts as success. Any other combination throws
        // ApeException carrying the task.
        if (revertTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) && revertTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
            // Delete the temp recovery point if exists
            String revertRpId = (revertTask.getSnapshot() != null && revertTask.getSnapshot().getVmRecoveryPoints() != null && !revertTask.getSnapshot().getVmRecoveryPoints().isEmpty())
                    ? revertTask.getSnapshot().getVmRecoveryPoints().get(0).getExtId() : null;
            log.info("V4: revertSnapshotTask revertRpId= {}", revertRpId);
            VmTask deleteRevertRecoveryPointTask = deleteRevertRecoveryPoint(
                    revertTask.getId(),
                    vmName,
                    revertRpId,
                    revertTask.getName()
            );
            // A failed cleanup fails the whole call even though the VM revert itself succeeded.
            if (XpeTask.TaskStatus.COMPLETED.equals(deleteRevertRecoveryPointTask.getTaskStatus()) && XpeTask.PrismCentralTaskStatus.SUCCEEDED.equals(deleteRevertRecoveryPointTask.getPrismCentralTaskStatus())) {
                return revertTask;
            } else {
                throw new ApeException(deleteRevertRecoveryPointTask.getErrorMessage(), deleteRevertRecoveryPointTask);
            }
        } else {
            throw new ApeException(revertTask.getErrorMessage(), revertTask);
        }
    }

    private VmTask revertRecoveryPoint(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName, String givenUuid) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.REVERT_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dName)
                .id(givenUuid)
                .build();
        try {
            String vmUuid;
            String etag;
            // With a given uuid, the ETag comes from the same read that confirmed the VM exists.
            // The name path fetches it with a second request.
            if (ObjectUtils.isNotEmpty(givenUuid)) {
                // The fourth argument is true only here, the one caller that uses vmGet.etag.
                VmGetResult vmGet = requireVmByGivenUuid(vmTask, vmName, givenUuid, true, "revert snapshot");
                if (vmGet == null) {
                    return vmTask;
                }
                vmUuid = givenUuid;
                etag = vmGet.etag;
            } else {
                vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
                if (ObjectUtils.isEmpty(vmUuid)) {
                    return buildErrorTask(vmTask, dName, "VM");
                }
                etag = getVirtualMachineEtagV4Api(vmUuid);
            }

            // Find the named recovery point among those attached to this VM; the revert
            // takes the extId of its VM recovery point, not the recovery point's own extId.
            Snapshots snapshots = getRecoveryPointsAttachedToVm(vmUuid);
            Snapshots.Snapshot snapshot = null;
            if (ObjectUtils.isNotEmpty(snapshots.getSnapshotList())) {
                for (Snapshots.Snapshot s : snapshots.getSnapshotList()) {
                    // The first recovery point in list order with this exact name wins. A null
                    // snapshotName throws NullPointerException, which ends in failTask below.
                    if (snapshotName.equals(s.getName())) {
                        snapshot = s;
                        break;
                    }
                }
            }
            if (ObjectUtils.isEmpty(snapshot)) {
                return buildErrorTask(vmTask, snapshotName, "RecoveryPoint");
            }

            // Only the first VM recovery point of the match is used.
            String vmRecExtId = (snapshot.getVmRecoveryPoints() != null && !snapshot.getVmRecoveryPoints().isEmpty())
                    ? snapshot.getVmRecoveryPoints().get(0).getExtId()
                    : null;
            if (ObjectUtils.isEmpty(vmRecExtId)) {
                return buildErrorTask(vmTask, snapshotName, "VmRecoveryPoint");
            }

            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/revert", vmUuid);
            Map<String, String> body = Map.of("vmRecoveryPointExtId", vmRecExtId);
            Request request = apeRequests.postRequests(apiUrl, objectMapper.writeValueAsString(body), etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
                    // Replaces the recovery point list with a single entry holding the extId of
                    // the snapshot from the polled task. finishRevert reads this entry back as the
                    // recovery point to delete.
                    VmRecoveryPoints.VmRecoveryPoint rp = VmRecoveryPoints.VmRecoveryPoint.builder()
                            .extId(vmTask.getSnapshot().getExtId())
                            .build();
                    vmTask.getSnapshot().setVmRecoveryPoints(List.of(rp));
                    return vmTask;
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            // The failed task is returned here, and finishRevert then throws ApeException with its
            // error message.
            return failTask(vmTask, e);
        }
    }
}
