package com.solbevo.horizon.sg.xpe.lib.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Cluster;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Host;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4StorageContainer;
import com.solbevo.horizon.sg.xpe.lib.utils.NutanixSubnetClusterReferences;
import com.solbevo.horizon.sg.xpe.model.Cluster.Cluster;
import com.solbevo.horizon.sg.xpe.model.Cluster.Clusters;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.ClustersResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfileInfo;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.StorageConfig;
import com.solbevo.horizon.sg.xpe.model.EntityReference;
import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.Spec;
import com.solbevo.horizon.sg.xpe.model.Status;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnet;
import com.solbevo.horizon.sg.xpe.model.Subnet.SubnetDetail;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnets;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class ApeServiceImplV4 {
    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    /**
     * Pairs a VM's JSON body with the etag returned alongside it.
     */
    private static final class VmGetResult {
        private final JsonNode data;
        private final String etag;

        private VmGetResult(JsonNode data, String etag) {
            this.data = data;
            this.etag = etag;
        }
    }

    private VmTask createGpuOnUuid(VmTask vmTask, String dName, String vmUuid, GpuProfileInfo gpuProfileInfo)
            throws Exception {
        VmGetResult vmGet = fetchVirtualMachineV4WithRetry(vmUuid);
        String powerState = vmGet.data.path("powerState").asText("");
        // vGPU changes are refused unless the VM reports powerState OFF. A missing powerState
        // reads as "" and is refused too. The ApeException is meant to reach the caller rather
        // than become a failed task.
        if (!"OFF".equalsIgnoreCase(powerState)) {
            throw new ApeException("V4: VM " + dName + " must be powered off to attach vGPU (current state: " + powerState + ")");
        }

        // The etag is read right before the POST so it matches the VM as it stands when the attach
        // request is sent.
        String etag = getVirtualMachineEtagV4Api(vmUuid);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("$objectType", "vmm.v4.ahv.config.Gpu");
        body.put("deviceId", gpuProfileInfo.getProfileId());
        body.put("mode", gpuProfileInfo.getType());
        body.put("vendor", gpuProfileInfo.getVendorName());
        String jsonBody = objectMapper.writeValueAsString(body);
        log.info("V4: createGpu: vmUuid: {}, jsonBody: {}", vmUuid, jsonBody);
        String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/gpus", vmUuid);
        log.info("V4: createGpu url: {}", apiUrl);
        Request request = apeRequests.postRequests(apiUrl, jsonBody, etag);
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                // On success, the outcome comes from polling the returned task for this VM, not
                // from the HTTP status alone.
                return pollAndValidateTask(vmUuid, vmTask, extractTaskExtId(response));
            }
            return handleHttpError(response, vmTask);
        }
    }

    public VmTask deleteGpu(VmTemplateNutanix vmTemplateNutanix, String vmName) throws ApeException {
        // The display name joins template and VM name, e.g. "tpl" and "vm1" give "tpl_+_vm1".
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.DELETE_GPU).taskIterationCounter(1).name(dName).build();
        try {
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) {
                return buildErrorTask(vmTask, dName, "VM");
            }
            return deleteGpuOnUuid(vmTask, dName, vmUuid);
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    public VmTask deleteGpuByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.DELETE_GPU).taskIterationCounter(1).name(dName).id(vmUuid).build();
        try {
            // A null result means no usable VM was found for the given uuid. The task is returned
            // without attempting any delete.
            if (requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "delete GPU") == null) {
                return vmTask;
            }
            return deleteGpuOnUuid(vmTask, dName, vmUuid);
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private VmTask deleteGpuOnUuid(VmTask vmTask, String dName, String vmUuid) throws Exception {
        VmGetResult vmGet = fetchVirtualMachineV4WithRetry(vmUuid);
        String powerState = vmGet.data.path("powerState").asText("");
        // This is the same power-off rule as attach. The ApeException passes through the public
        // wrappers unchanged.
        if (!"OFF".equalsIgnoreCase(powerState)) {
            throw new ApeException("V4: VM " + dName + " must be powered off to remove vGPU (current state: " + powerState + ")");
        }

        List<String> gpuExtIds = fetchAttachedGpuExtIds(vmUuid, vmTask);
        // A null list means the GPU listing call failed and its response was handed to
        // handleHttpError with this task. The task is returned as it stands.
        if (gpuExtIds == null) {
            return vmTask;
        }
        // Having nothing to remove counts as success, so repeating a delete on a VM without vGPU
        // completes cleanly.
        if (gpuExtIds.isEmpty()) {
            log.info("V4: VM {} has no vGPU attached, deleteGpu is a no-op", dName);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            return vmTask;
        }

        List<String> errors = new ArrayList<>();
        // Each GPU is removed on its own. A failure is collected and the loop goes on, so one bad
        // device doesn't leave the others attached.
        for (String gpuExtId : gpuExtIds) {
            try {
                // A fresh etag is read for every GPU, because each completed delete changes the VM
                // and with it the etag the next request must carry.
                String etag = getVirtualMachineEtagV4Api(vmUuid);
                log.info("V4: deleteGpu, deleting gpuExtId: {} ", gpuExtId);
                String deleteUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/gpus/%s", vmUuid, gpuExtId);
                log.info("V4: deleteGpu deleteUrl: {}", deleteUrl);
                Request deleteRequest = apeRequests.deleteRequests(deleteUrl, etag);
                try (Response response = okHttpClient.newCall(deleteRequest).execute()) {
                    if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                        String taskUuid = extractTaskExtId(response);
                        // A separate task is polled for each GPU so per-device results never
                        // overwrite the status of the task returned to the caller.
                        VmTask subTask = VmTask.builder()
                                .vmOperation(VmTask.VmOperation.DELETE_GPU)
                                .taskIterationCounter(1)
                                .name(dName)
                                .build();
                        VmTask polled = pollAndValidateTask(vmUuid, subTask, taskUuid);
                        if (!isTaskSucceeded(polled)) {
                            log.info("V4: unable to removed gpu: {}", polled.getErrorMessage());
                            errors.add(polled.getErrorMessage());
                        }
                        log.info("V4: successfully removed gpu: {}", gpuExtId);
                    } else {
                        errors.add(formatHttpError("V4 deleteGpu", response));
                    }
                }
            } catch (Exception e) {
                // Any exception for one GPU becomes an error message here and does not abort the
                // remaining deletes.
                errors.add(resolveTaskErrorMessage(e, (VmTask) null));
            }
        }

        // When every delete reported success, the VM is listed again to confirm no vGPU remains.
        // If any error was collected, the joined messages become the task's error, e.g. "msgA;
        // msgB".
        if (errors.isEmpty()) {
            List<String> remainingGpuExtIds = fetchAttachedGpuExtIds(vmUuid, vmTask);
            // If the confirming list call fails, only a log line is added. The task keeps whatever
            // the failed listing left on it.
            if (remainingGpuExtIds == null) {
                log.error("V4: unable to confirm that vm: {} has no vGPU attached", dName);
            } else if (remainingGpuExtIds.isEmpty()) {
                log.info("V4: deleteGpu confirmed there are no vGPU attached: {}", dName);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            } else {
                // The task is still COMPLETED, but the Prism Central status is FAILED and lists
                // the extIds that are still attached.
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage("V4: deleteGpu could not confirm VM " + dName
                                + " has no vGPU attached; still present: " + remainingGpuExtIds);
            }
        } else {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(String.join("; ", errors));
        }
        return vmTask;
    }

    /**
     * Returns null when the list call is not successful. Returns an empty list when the body is
     * empty or has no data. Entries without an extId are skipped.
     */
    private List<String> fetchAttachedGpuExtIds(String vmUuid, VmTask vmTask) throws IOException {
        List<String> extIds = new ArrayList<>();
        String listUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/gpus", vmUuid);
        Request listRequest = apeRequests.getRequests(listUrl);
        try (Response response = okHttpClient.newCall(listRequest).execute()) {
            if (!response.isSuccessful()) {
                handleHttpError(response, vmTask);
                return null;
            }
            if (ObjectUtils.isNotEmpty(response.body())) {
                JsonNode json = objectMapper.readTree(response.body().string());
                for (JsonNode gpu : json.path("data")) {
                    String extId = gpu.path("extId").asText(null);
                    log.info("V4: fetchAttachedGpuExtIds: extId: {}", extId);
                    if (ObjectUtils.isNotEmpty(extId)) {
                        extIds.add(extId);
                    }
                }
            }
        }
        return extIds;
    }

    public ClustersResponse getClusters() throws ApeException {
        ClustersResponse clustersResponse = new ClustersResponse();
        try {
            String apiUrl = hostUrl() + clusterBase() + "/config/clusters";
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // A non-2xx status or an empty body is treated as an error before any parsing.
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw new ApeException(formatHttpError("V4 getClusters", response));
                }
                JsonNode json = objectMapper.readTree(response.body().string());
                V4Cluster v4ClusterResponse = objectMapper.readValue(json.toString(), V4Cluster.class);
                for (V4Cluster.Cluster cluster : v4ClusterResponse.getData()) {
                    clustersResponse.getClusterInfoList().add(
                            ClustersResponse.ClusterInfo.builder()
                                    .clusterName(cluster.getName())
                                    .clusterId(cluster.getExtId())
                                    .prismCentralVersion(cluster.getConfig().getBuildInfo().getVersion())
                                    .clusterType(cluster.getConfig().getClusterFunction().get(0))
                                    .build()
                    );
                }
                return clustersResponse;
            }
        } catch (Exception e) {
            // Every failure, including the ApeException for an HTTP error above, is wrapped in a
            // new ApeException that keeps the original as its cause.
            throw new ApeException(LogHelper.getCause(e), e);
        }
    }

    public Clusters getAllClusters() throws ApeException {
        List<Cluster> clusterList = new ArrayList<>();
        try {
            String apiUrl = hostUrl() + clusterBase() + "/config/clusters";
            log.info("getAllClusters apiUrl= {}", apiUrl);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw new ApeException(formatHttpError("V4 getAllClusters", response));
                }
                JsonNode json = objectMapper.readTree(response.body().string());
                V4Cluster v4ClusterResponse = objectMapper.readValue(json.toString(), V4Cluster.class);
                for (V4Cluster.Cluster c : v4ClusterResponse.getData()) {
                    Metadata metadata = new Metadata();
                    metadata.setUuid(c.getExtId());
                    Status<Object> status = new Status<>();
                    status.setName(c.getName());
                    Map<String, Object> resources = new HashMap<>();
                    // clusterFunction is added only when config is present and the list is
                    // non-empty. Otherwise resources stays an empty map.
                    if (ObjectUtils.isNotEmpty(c.getConfig()) && ObjectUtils.isNotEmpty(c.getConfig().getClusterFunction())) {
                        resources.put("clusterFunction", c.getConfig().getClusterFunction());
                    }
                    status.setResources(resources);
                    Cluster cluster = new Cluster();
                    cluster.setMetadata(metadata);
                    cluster.setStatus(status);
                    clusterList.add(cluster);
                }
            }
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            throw new ApeException(LogHelper.getCause(e), e);
        }
        Clusters clusters = new Clusters();
        clusters.setEntities(clusterList);
        return clusters;
    }

    public List<ClustersResponse.ClusterHost> getAllHostByClusterId(String clusterId) throws ApeException {
        List<ClustersResponse.ClusterHost> hosts = new ArrayList<>();
        try {
            String apiUrl = hostUrl() + clusterBase() + String.format("/config/clusters/%s/hosts", clusterId);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw new ApeException(formatHttpError("V4 getAllHostByClusterId", response));
                }
                JsonNode json = objectMapper.readTree(response.body().string());
                V4Host v4Host = objectMapper.readValue(json.toString(), V4Host.class);
                for (V4Host.Host h : v4Host.getData()) {
                    hosts.add(ClustersResponse.ClusterHost.builder()
                            .hostName(h.getHostName())
                            .hostType(h.getHostType())
                            .hostId(h.getExtId())
                            .hostVersion(h.getHypervisor().getFullName())
                            .build());
                }
                return hosts;
            }
        } catch (Exception e) {
            // Any failure here, including the HTTP-error ApeException, surfaces as an ApeException
            // built from LogHelper's cause message.
            throw new ApeException(LogHelper.getCause(e));
        }
    }

    public StorageConfig getAllStorageContainers() throws ApeException {
        StorageConfig storageConfig = new StorageConfig();
        try {
            String apiUrl = hostUrl() + clusterBase() + "/config/storage-containers";
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw new ApeException(formatHttpError("V4 getAllStorageContainers", response));
                }
                JsonNode json = objectMapper.readTree(response.body().string());
                V4StorageContainer v4sc = objectMapper.readValue(json.toString(), V4StorageContainer.class);
                for (V4StorageContainer.StorageContainer sc : v4sc.getData()) {
                    storageConfig.getStorageContainers().add(
                            StorageConfig.StorageContainerObject.builder()
                                    .name(sc.getName())
                                    .id(sc.getContainerExtId())
                                    .clusterId(sc.getClusterExtId())
                                    .clusterName(sc.getClusterName())
                                    .build());
                }
                return storageConfig;
            }
        } catch (Exception e) {
            // Failures are reported the same way as in getAllHostByClusterId: a new ApeException
            // built from LogHelper's cause message.
            throw new ApeException(LogHelper.getCause(e));
        }
    }

    public Subnets getAllSubnets() throws ApeException {
        List<Subnet> subnetList = new ArrayList<>();
        int page = 0;
        // total starts at Integer.MAX_VALUE so the first page is always requested. After that it
        // comes from each response's metadata.
        int total = Integer.MAX_VALUE;
        try {
            // Pages hold 100 entries. With totalAvailableResults of 250, pages 0, 1 and 2 are
            // read, and the loop stops when page reaches 3 (300 is not below 250).
            while (page * 100 < total) {
                String apiUrl = hostUrl() + networkingBase() + "/config/subnets"
                        + String.format("?$page=%d&$limit=%d", page, 100);
                log.info("getAllSubnets apiUrl= {}", apiUrl);
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                        throw new ApeException(formatHttpError("V4 getAllSubnets", response));
                    }
                    JsonNode json = objectMapper.readTree(response.body().string());
                    // A missing total reads as 0, which ends the loop after the current page.
                    total = json.path("metadata").path("totalAvailableResults").asInt(0);
                    JsonNode dataNode = json.path("data");
                    // A page with no data array, or an empty one, ends paging even if the reported
                    // total is larger.
                    if (!dataNode.isArray() || dataNode.size() <= 0) {
                        break;
                    }
                    for (JsonNode n : dataNode) {
                        Metadata metadata = new Metadata();
                        metadata.setUuid(n.path("extId").asText(null));
                        Map<String, Object> resources = new HashMap<>();
                        resources.put("subnet_type", n.path("subnetType").asText(""));
                        Status<Object> status = new Status<>();
                        status.setName(n.path("name").asText(null));
                        status.setResources(resources);
                        Spec<Object> spec = new Spec<>();
                        // The full reference list is kept, and the first entry doubles as the
                        // single cluster_reference.
                        List<EntityReference> clusterRefs = NutanixSubnetClusterReferences.fromPcSubnetJson(n);
                        if (!clusterRefs.isEmpty()) {
                            spec.setCluster_reference_list(clusterRefs);
                            spec.setCluster_reference(clusterRefs.get(0));
                        }
                        Subnet subnet = new Subnet();
                        subnet.setMetadata(metadata);
                        subnet.setStatus(status);
                        subnet.setSpec(spec);
                        subnetList.add(subnet);
                    }
                }
                page++;
            }
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            throw new ApeException(LogHelper.getCause(e));
        }
        Subnets subnets = new Subnets();
        subnets.setEntities(subnetList);
        return subnets;
    }

    public SubnetDetail getSubnetById(String subnetExtId) throws ApeException {
        try {
            String apiUrl = hostUrl() + networkingBase() + String.format("/config/subnets/%s", subnetExtId);
            log.info("getSubnetById apiUrl= {}", apiUrl);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw new ApeException(formatHttpError("V4 getSubnetById", response));
                }
                JsonNode json = objectMapper.readTree(response.body().string());
                // The response is accepted both wrapped in "data" and as the bare subnet object.
                JsonNode n = json.has("data") ? json.path("data") : json;
                SubnetDetail subnet = new SubnetDetail();
                subnet.setExtId(n.path("extId").asText(null));
                subnet.setName(n.path("name").asText(null));
                subnet.setSubnetType(n.path("subnetType").asText(null));
                JsonNode usage = n.path("ipUsage");
                // A subnet counts as IPAM-managed if ipUsage lists any pool usage or any ipConfig
                // entry has an IPv4 or IPv6 pool. Missing nodes have size 0, so absent fields
                // count as no pools.
                boolean hasPoolUsages = usage.path("ipPoolUsages").isArray()
                        && usage.path("ipPoolUsages").size() > 0;
                boolean hasIpConfigPools = false;
                for (JsonNode cfg : n.path("ipConfig")) {
                    if (cfg.path("ipv4").path("poolList").size() > 0 || cfg.path("ipv6").path("poolList").size() > 0) {
                        hasIpConfigPools = true;
                        break;
                    }
                }
                subnet.setIpamManaged(hasPoolUsages || hasIpConfigPools);
                // IpUsage is attached only when ipUsage is a JSON object. Counters that are absent
                // or null are left unset rather than set to 0.
                if (usage.isObject()) {
                    SubnetDetail.IpUsage ipUsage = new SubnetDetail.IpUsage();
                    if (usage.hasNonNull("numMacs")) {
                        ipUsage.setNumMacs(usage.get("numMacs").asInt());
                    }
                    if (usage.hasNonNull("numFreeIPs")) {
                        ipUsage.setNumFreeIPs(usage.get("numFreeIPs").asInt());
                    }
                    if (usage.hasNonNull("numAssignedIPs")) {
                        ipUsage.setNumAssignedIPs(usage.get("numAssignedIPs").asInt());
                    }
                    subnet.setIpUsage(ipUsage);
                }
                return subnet;
            }
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            throw new ApeException(LogHelper.getCause(e));
        }
    }

}
