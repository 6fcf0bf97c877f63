package com.solbevo.horizon.sg.xpe.lib.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Cluster;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Host;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4StorageContainer;
import com.solbevo.horizon.sg.xpe.lib.utils.FileProcessor;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.ClustersResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.StorageConfig;
import com.solbevo.horizon.sg.xpe.model.PrismObjects;
import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VtpmConfig;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

import static org.apache.commons.lang3.ObjectUtils.isNotEmpty;

/**
 * Calls Prism Central v3 and v4 REST endpoints. Every URL is built from the connection config URL
 * plus PRISM_CENTRAL_PORT.
 */
@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2 {
    private final OkHttpClient okHttpClient;

    private final ApeRequests apeRequests;

    private final ConnectionManager connectionManager;

    private final FileProcessor fileProcessor;

    ObjectMapper objectMapper = CustomObjectMapper.getInstance();


    /**
     * Fills the file template with the VM id and spec, then returns it Base64-encoded from UTF-8
     * bytes.
     */
    private String buildCloudInitUserData(String vmId, String lcmSpec) {
        String customScript = fileProcessor.replaceValuesInFile(vmId, lcmSpec);
        return Base64.getEncoder().encodeToString(customScript.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Metadata JSON holds uuid, hostname and name, for example
     * {"uuid":"u1","hostname":"vm1","name":"vm1"}, then is Base64-encoded. Key order follows
     * HashMap iteration and is not fixed.
     */
    private String buildCloudInitMetadata(String vmId, String vmName) throws JsonProcessingException {
        Map<String, String> meta = new HashMap<>();
        meta.put("uuid", vmId);
        meta.put("hostname", vmName);
        meta.put("name", vmName);
        String metaJson = objectMapper.writeValueAsString(meta);
        return Base64.getEncoder().encodeToString(metaJson.getBytes(StandardCharsets.UTF_8));
    }


    @Override
    public VmTask updateVtpm(VmTemplateNutanix vmTemplateNutanix, String vmName, Boolean expectedState) throws ApeException {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.UPDATE_VTPM)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();

        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            // An empty uuid means the VM was not found by template category, and an error task is
            // returned without contacting the VM endpoint.
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            if (ObjectUtils.isEmpty(vmUuid)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }

            // The built URL is passed again to String.format as a format string, so it must
            // contain no '%'. Example result: "<url>:<port>/api/nutanix/v3/vms/<uuid>".
            String apiUrl = String.format(
                    String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s", vmUuid)));

            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            VtpmConfig vtpmConfig = null;

            if (virtualMachine.getStatus() != null && virtualMachine.getStatus().getResources() instanceof Map) {
                Map<String, Object> resources = (Map<String, Object>) virtualMachine.getStatus().getResources(); // Cast to Map
                if (resources != null) {
                    // Deserialize to VtpmConfig object
                    vtpmConfig = objectMapper.convertValue(resources.get("vtpm_config"), VtpmConfig.class);
                }
            }
            // A VM with no status, non-map resources or no vtpm_config counts as vTPM disabled. A
            // request to disable it then completes as SUCCEEDED without any PUT.
            if (ObjectUtils.isEmpty(vtpmConfig)) {
                vtpmConfig = new VtpmConfig();
                vtpmConfig.setVtpm_enabled(false);
            }
            boolean currentState = vtpmConfig.isVtpm_enabled();
            // expectedState is a boxed Boolean and is unboxed here. A null value throws
            // NullPointerException, which the outer catch turns into a FAILED task.
            if (currentState == expectedState) {
                log.info("VM {} with VM Uuid {} already have vTPM in {} state", dTemplateVmName, vmUuid, currentState ? "enabled" : "disabled");
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                return vmTask;
            }
            vtpmConfig.setVtpm_enabled(expectedState);
            // The version read from status is cleared before the config is copied into the spec.
            vtpmConfig.setVersion(null);
            ((Map<String, Object>) virtualMachine.getSpec().getResources()).put("vtpm_config", vtpmConfig);
            // The fetched status is dropped so the PUT body carries the edited spec, not the state
            // read back from the server.
            virtualMachine.setStatus(null);

            // currentState true means the VM is being switched off, hence "Disabling".
            log.info("{} vTPM VM {} with VM Uuid {}", currentState ? "Disabling" : "Enabling", dTemplateVmName, vmUuid);
            String jsonBody = objectMapper.writeValueAsString(virtualMachine);
            Request request = apeRequests.putRequests(apiUrl, jsonBody);

            try (Response response = okHttpClient.newCall(request).execute()) {
                // handleErrorMessage builds the exception that is thrown here. The catch just
                // below receives it, so it never leaves this method and ends as a FAILED task
                // instead.
                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                // Requires status.execution_context.task_uuid in the reply. A missing node throws
                // NullPointerException, which is recorded as a FAILED task.
                String taskUuid = jsonNode.get("status").get("execution_context").get("task_uuid").asText();
                vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(errorMessage);
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(errorMessage);
        }

        return vmTask;
    }

    /**
     * A non-success reply is only logged and yields an empty cluster list. A missing connection
     * config and every other error surface as ApeException.
     */
    public ClustersResponse getClusters() throws ApeException {
        ClustersResponse clustersResponse = new ClustersResponse();
        try {
            log.info("Fetching Clusters from Prism Central");
            if (isNotEmpty(connectionManager.getConnectionConfig())) {
                String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                        V3Api.PRISM_CENTRAL_PORT, "/api/clustermgmt/v4.0",
                        "/config/clusters"));
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && isNotEmpty(response.body())) {
                        log.info("Successfully fetched Clusters from Prism Central");
                        final JsonNode jsonNode = objectMapper.readTree(response.body().string());
                        V4Cluster v4ClusterResponse = objectMapper.readValue(jsonNode.toString(), V4Cluster.class);
                        for (V4Cluster.Cluster cluster : v4ClusterResponse.getData()) {
                            clustersResponse.getClusterInfoList().add(ClustersResponse.ClusterInfo.builder()
                                    .clusterName(cluster.getName())
                                    .clusterId(cluster.getExtId())
                                    .prismCentralVersion(cluster.getConfig().getBuildInfo().getVersion())
                                    .clusterType((String) cluster.getConfig().getClusterFunction().get(0))
                                    .build());
                        }
                        log.trace("Clusters Response: {}", objectMapper.writerWithDefaultPrettyPrinter().
                                writeValueAsString(clustersResponse));
                    } else {
                        log.error("Request was not successful. Response Code: {}, Response Message: {}", response.code(), response.message());
                    }
                } catch (ApeException e) {
                    throw new ApeException(e.getMessage(), e);
                }
            } else {
                throw new ApeException("Couldn't reach Prism Central. Please check credentials");
            }
        } catch (Exception e) {
            throw new ApeException(e.getMessage(), e);
        }
        return clustersResponse;
    }

    /**
     * Unlike getClusters, a non-success or empty reply throws here. The outer catch rethrows every
     * failure with the message from LogHelper.getCause.
     */
    @Override
    public List<ClustersResponse.ClusterHost> getAllHostByClusterId(String clusterId) throws ApeException {
        List<ClustersResponse.ClusterHost> clusterHosts = new ArrayList<ClustersResponse.ClusterHost>();
        // URL to fetch the host list of the cluster
        try {
            log.info("Fetching all Host from Prism Central for Cluster Id : {}", clusterId);
            String apiUrl = String.format(
                    "%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/clustermgmt/v4.0",
                    String.format("/config/clusters/%s/hosts", clusterId));
            // Send request to get host list
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    log.error("Request was not successful. Response Code: {}, Response Message: {}", response.code(), response.message());
                    throw new ApeException(response.message());
                }
                log.info("Successfully fetched Host for cluster {} from Prism Central", clusterId);
                // Parse response to V4Host
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                V4Host v4HostResponse = objectMapper.readValue(jsonNode.toString(), V4Host.class);
                for (V4Host.Host v4Host : v4HostResponse.getData()) {
                    clusterHosts.add(ClustersResponse.ClusterHost.builder()
                            .hostName(v4Host.getHostName())
                            .hostType(v4Host.getHostType())
                            .hostId(v4Host.getExtId())
                            .hostVersion(v4Host.getHypervisor().getFullName())
                            .build());
                }
                log.trace("Cluster Host Response: {}", objectMapper.writerWithDefaultPrettyPrinter().
                        writeValueAsString(v4HostResponse));
                log.info("Fetched all Host for Cluster {} from Prism Central", clusterId);
            }
        } catch (Exception e) {
            log.error("Failed to retrieve Hosts for cluster {} from Prism Central", clusterId, e);
            throw new ApeException(LogHelper.getCause(e));
        }
        return clusterHosts;
    }

    /**
     * A non-success or empty reply throws, and any failure is rethrown as ApeException with the
     * cause message, so a partial list is never returned.
     */
    @Override
    public StorageConfig getAllStorageContainers() throws ApeException {
        StorageConfig storageConfig = new StorageConfig();
        // URL to fetch the storage container list
        try {
            log.info("Fetching all Storage Containers from Prism Central");
            String apiUrl = String.format(
                    "%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/clustermgmt/v4.0",
                    "/config/storage-containers");

            // Send request to get storage container list
            Request request = apeRequests.getRequests(apiUrl);

            try (Response response = okHttpClient.newCall(request).execute()) {

                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    log.error("Request was not successful. Response Code: {}, Response Message: {}", response.code(), response.message());
                    throw new ApeException(response.message());
                }
                log.info("Successfully fetched Storage Containers from Prism Central");
                final JsonNode jsonNode = objectMapper.readTree(response.body().string());
                V4StorageContainer v4StorageContainerResponse = objectMapper.readValue(jsonNode.toString(), V4StorageContainer.class);
                for (V4StorageContainer.StorageContainer storageContainer : v4StorageContainerResponse.getData()) {
                    storageConfig.getStorageContainers().add(StorageConfig.StorageContainerObject.builder()
                            .name(storageContainer.getName())
                            .id(storageContainer.getContainerExtId())
                            .clusterId(storageContainer.getClusterExtId())
                            .clusterName(storageContainer.getClusterName())
                            .build());
                }

                log.trace("Storage Containers Response: {}",
                        objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(v4StorageContainerResponse));
                log.info("Fetched all Storage Containers from Prism Central");
            }
        } catch (Exception e) {
            log.error("Failed to retrieve all Storage Containers from Prism Central", e);
            throw new ApeException(LogHelper.getCause(e));
        }
        return storageConfig;
    }

    /**
     * Creates a crash-consistent recovery point covering only the one VM. Errors are recorded on
     * the returned task instead of being thrown.
     */
    @Override
    public VmTask createSnapshot(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName)
            throws ApeException {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CREATE_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(),
                    vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            if (ObjectUtils.isEmpty(vmUuid)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }
            String apiUrl = String.format(
                    String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                            V3Api.PRISM_CENTRAL_PORT, "/api/dataprotection/v4.0", "/config/recovery-points"));
            Map<String, Object> requestMap = Map.of(
                    "name", snapshotName,
                    "recoveryPointType", "CRASH_CONSISTENT",
                    "vmRecoveryPoints", Collections.singletonList(Map.of("vmExtId", vmUuid))
            );

            log.info("Creating Snapshot {} for VM {} with VM Uuid {}", snapshotName, vmName, vmUuid);
            String requestMapString = objectMapper.writeValueAsString(requestMap);
            Request request = apeRequests.postRequests(apiUrl, requestMapString);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                // The extId is expected as two parts joined by ':' and only the second part is
                // used as the task id, so "a:b" gives "b". An extId without ':' throws
                // ArrayIndexOutOfBoundsException, which the inner catch records as a FAILED task.
                String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                // The task is polled with an empty VM uuid, since the recovery-point reply gives
                // only a task id.
                vmTask = pollAndValidateTask("", vmTask, taskUuid);
                // Assumes polling leaves a snapshot on the task. If it is null, the
                // NullPointerException ends as a FAILED task.
                vmTask.getSnapshot().setName(snapshotName);
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(errorMessage);
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(errorMessage);
        }

        return vmTask;
    }

    /**
     * Only ApeException escapes, and it carries the failed task. Other exceptions are only
     * recorded on the returned task. With an empty list the task is marked SUCCEEDED. With a
     * non-empty list only the snapshots are set and the status is left as built.
     */
    @Override
    public VmTask getAllSnapshotsForVMTask(VmTemplateNutanix vmTemplateNutanix, String vmName) throws ApeException {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.GET_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();
        try {
            if (isNotEmpty(connectionManager.getConnectionConfig())) {
                log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
                vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
                if (ObjectUtils.isEmpty(vmUuid)) {
                    return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
                }
                log.info("Finding Snapshots for VM {} VM-UUID {}", vmName, vmUuid);
                Snapshots snapshots = getAllSnapshotsForVM(vmUuid);
                if (isNotEmpty(snapshots.getSnapshotList())) {
                    vmTask.setSnapshots(snapshots);
                } else {
                    // ::: NOT found
                    log.info("No Snapshots found for VM {} with VM Uuid {}", dTemplateVmName, vmUuid);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                }
            } else {
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage("Prism Central Connection Failed");
            }

        } catch (ApeException e) {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(e.getMessage());
            throw new ApeException(e.getMessage(), vmTask);
        } catch (Exception e) {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(e.getMessage());
        }

        return vmTask;
    }

    /**
     * Without a connection config this logs and returns a Snapshots with no list set rather than
     * failing. A non-success reply throws with its code, message and body. A reply without "data"
     * also leaves the list unset.
     */
    public Snapshots getAllSnapshotsForVM(String vmUuid) throws ApeException {
        Snapshots snapshots = Snapshots.builder().build();
        try {
            if (isNotEmpty(connectionManager.getConnectionConfig())) {
                String apiUrl = String.format(
                        String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                                V3Api.PRISM_CENTRAL_PORT, "/api/dataprotection/v4.0",
                                String.format("/config/recovery-points?$filter=startswith(name,'%s')&$select=*", vmUuid)));
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && isNotEmpty(response.body())) {
                        JsonNode json = objectMapper.readTree(response.body().string());
                        if (isNotEmpty(json.get("data"))) {
                            List<Snapshots.Snapshot> snapshotList = objectMapper.readValue(
                                    json.get("data").toString(),
                                    new TypeReference<List<Snapshots.Snapshot>>() {
                                    }
                            );
                            snapshots.setSnapshotList(snapshotList);
                        }
                    } else {
                        String responseBodyString = "";
                        if (isNotEmpty(response) && isNotEmpty(response.body())) {
                            responseBodyString = response.body().string();
                        }
                        String errorMessage = String.format("Request to fetch Snapshot was not successful. Response Code: %s, Response Message: %s, " + "Response Body: %s", response.code(), response.message(), responseBodyString);
                        log.error(errorMessage);
                        throw new ApeException(errorMessage);
                    }
                } catch (ApeException e) {
                    throw new ApeException(e.getMessage());
                }
            } else {
                log.error("Prism Central Connection Failed");
            }
        } catch (Exception e) {
            throw new ApeException(e.getMessage());
        }
        return snapshots;
    }


    /**
     * The snapshot name is used as the name prefix, so every recovery point starting with it is
     * returned. Failures are logged and give an empty Snapshots instead of an exception.
     */
    public Snapshots getSnapshotBySnapshotByName(String snapshotName) throws ApeException {
        try {
            if (isNotEmpty(connectionManager.getConnectionConfig())) {
                Snapshots snapshots =  getAllSnapshotsForVM(snapshotName);
                return snapshots;
            } else {
                log.error("Prism Central Connection Failed");
            }
        } catch (ApeException e) {
            log.error("Error while fetching snapshot by snapshot name: {}", e.getMessage());
        }
        return Snapshots.builder().build();
    }

    /**
     * Looks among recovery points whose names start with vmUuid and returns the first exact,
     * case-sensitive name match. It returns null when nothing matches, there is no connection or
     * an ApeException occurs. A snapshot with a null name throws NullPointerException, which is
     * not caught here.
     */
    public Snapshots.Snapshot getAndParseSnapshotByVmUuid(String snapshotName, String vmUuid) throws ApeException {
        try {
            if (isNotEmpty(connectionManager.getConnectionConfig())) {
                Snapshots snapshots =  getAllSnapshotsForVM(vmUuid);
                if(isNotEmpty(snapshots.getSnapshotList())) {
                    for (Snapshots.Snapshot s : snapshots.getSnapshotList()) {
                        if (s.getName().equals(snapshotName)) {
                            return s;
                        }
                    }
                }
            } else {
                log.error("Prism Central Connection Failed");
            }
        } catch (ApeException e) {
            log.error("Error while fetching snapshot by snapshot name: {}", e.getMessage());
        }
        return null;
    }

}
