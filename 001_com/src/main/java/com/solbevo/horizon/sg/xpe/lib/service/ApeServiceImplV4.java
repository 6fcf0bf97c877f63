package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.exceptions.XpeErrorHandler;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.lib.serializer.VirtualMachineDeserializer;
import com.solbevo.horizon.sg.xpe.lib.task.ConnectionTask;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.lib.task.TaskStatusPollerV4;
import com.solbevo.horizon.sg.xpe.lib.utils.FileProcessor;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.EntityReference;
import com.solbevo.horizon.sg.xpe.model.Health.PCHealth;
import com.solbevo.horizon.sg.xpe.model.Health.SystemHealth;
import com.solbevo.horizon.sg.xpe.model.Health.XPEHealth;
import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.Spec;
import com.solbevo.horizon.sg.xpe.model.Status;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.util.ArrayList;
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
    private final TaskManager taskManager;
    private final ConnectionManager connectionManager;
    private final FileProcessor fileProcessor;
    private final ConnectionTask connectionTask;
    private final VirtualMachineCache virtualMachineCache;
    private final VirtualMachineDeserializer virtualMachineDeserializer;
    private final NutanixApiVersion nutanixApiVersion;
    private final TaskStatusPollerV4 taskStatusPollerV4;

    private static final int WAIT_TIME = 10000;
    private static final int ETAG_FETCH_MAX_ATTEMPTS = 3;
    private static final int POST_CLONE_STEP_MAX_ATTEMPTS = 3;
    private static final int CLONE_CLEANUP_DELETE_MAX_ATTEMPTS = 3;
    public static final String CLONE_ORPHAN_CLEANUP_FAILED_CODE = "ORPHAN_CLEANUP_NEEDED_ON_PC";
    private static final int CLONE_POST_MAX_ATTEMPTS = 5;
    private static final String INTERNAL_VMS_CATEGORY_VALUE = "InternalVMs";
    private static final String VM_NOT_FOUND_SUFFIX = " not found (HTTP 404)";
    private static final long CLONE_POST_MAX_REPLAY_DELAY_MS = 30000L;
    private static final int VM_LIST_FETCH_MAX_ATTEMPTS = 4;
    private static final int RECOVERY_POINT_DELETE_MAX_ATTEMPTS = 5;
    private static final long VM_LIST_RETRY_BASE_DELAY_MS = 1000L;
    private static final long VM_LIST_RETRY_MAX_DELAY_MS = 30000L;
    private static final int VM_PAGE_LIMIT = 100;
    private static final long UNKNOWN_OWNER_CATEGORY_COUNT = -1L;
    private static final int CATEGORY_PAGE_LIMIT = 100;

    private static final String RETRY_AFTER_HEADER = "Retry-After";
    private static final String REVERT_RECOVERYPOINT_NAME = "Revert-Recoverypoint";

    /**
     * The doubled %% survives String.format as a single %, so the filter holds %20, a URL-encoded
     * space. For example, "vmExtId%%20eq%%20'%s'" becomes "vmExtId%20eq%20'<id>'".
     */
    private static final String SNAPSHOT_BY_ATTACHED_VM_ID = "/config/recovery-points?$filter=vmRecoveryPoints/any(v:v/vmExtId%%20eq%%20'%s')&$select=*";

    private static final String INTERNAL_PARENT_VM_SUFFIX = "_itvm";
    private static final String INTERNAL_PARENT_VM_KEY_PREFIX = "internal_parent_vm_uuid:";
    private static final String INTERNAL_PARENT_VM_KEY_SEPARATOR = "::";
    private static final String HCS_ITVM_SCOPE_CATEGORY_KEY = "hcs_itvm_scope";
    private static final String HCS_ITVM_OWNER_CATEGORY_KEY_PREFIX = "hcs_itvm_owner_";
    private static final String DEFAULT_CLUSTER_SCOPE = "__default_cluster__";
    /**
     * This cache is per instance and bounded at 500 entries, matching CACHE_MAX_SIZE. The cache at
     * line 90 has the same bound.
     */
    private final Cache<String, VirtualMachine> parentVmCacheByUuid = Caffeine.newBuilder().maximumSize(500L).build();
    private static final int CACHE_MAX_SIZE = 500;
    private static final int CATEGORY_LOCK_CACHE_MAX_SIZE = 200;
    private final Cache<String, String> internalParentVmCacheByKey = Caffeine.newBuilder().maximumSize(500L).build();
    /**
     * This map is static, so every instance of this service shares it. It is bounded at 200
     * entries to match CATEGORY_LOCK_CACHE_MAX_SIZE.
     */
    private static final Cache<String, Object> categoryMutationLocks = Caffeine.newBuilder().maximumSize(200L).build();
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    private static final String CLOUD_CONFIG_HEADER = "#cloud-config";
    private static final String CLOUD_INIT_SCRIPT_PATH = "C:\\Windows\\Temp\\hzn_customize.ps1";

    public ApeServiceImplV4(ConnectionManager connectionManager,
                            FileProcessor fileProcessor,
                            TaskManager taskManager,
                            ApeRequests apeRequests,
                            OkHttpClient okHttpClient,
                            ConnectionTask connectionTask,
                            VirtualMachineCache virtualMachineCache,
                            VirtualMachineDeserializer virtualMachineDeserializer,
                            NutanixApiVersion nutanixApiVersion,
                            TaskStatusPollerV4 taskStatusPollerV4) {
        this.connectionManager = connectionManager;
        this.fileProcessor = fileProcessor;
        this.taskManager = taskManager;
        this.apeRequests = apeRequests;
        this.okHttpClient = okHttpClient;
        this.connectionTask = connectionTask;
        this.virtualMachineCache = virtualMachineCache;
        this.virtualMachineDeserializer = virtualMachineDeserializer;
        this.nutanixApiVersion = nutanixApiVersion;
        this.taskStatusPollerV4 = taskStatusPollerV4;
    }

    public XPEHealth getXPEHealth(String providerId) {
        log.trace("V4 getXPEHealth({}) invoked", providerId);

        XPEHealth health = new XPEHealth();
        PCHealth pcHealth = new PCHealth();
        health.status = SystemHealth.HealthStatus.HEALTHY;

        try {
            String errorMessage = connectionTask.checkConnectionV4(connectionManager.getConnectionConfig());
            // A non-empty message means the check failed. A null or empty message counts as a
            // healthy connection.
            if (ObjectUtils.isNotEmpty(errorMessage)) {
                String errorCode = XpeErrorHandler.classifyHttpFailureMessage(errorMessage);
                pcHealth.status = SystemHealth.HealthStatus.UNHEALTHY;
                pcHealth.healthDescription = XpeErrorHandler.describe(errorCode);
                log.warn("V4 PC health check failed for provider {} [errorCode={}]: {}", providerId, errorCode, errorMessage);
            } else {
                pcHealth.status = SystemHealth.HealthStatus.HEALTHY;
            }
        } catch (Exception e) {
            String errorCode = XpeErrorHandler.determineErrorCode(e);
            pcHealth.status = SystemHealth.HealthStatus.UNHEALTHY;
            pcHealth.healthDescription = XpeErrorHandler.describe(errorCode);
            log.error("V4 failed to get PC Health for provider {} [errorCode={}]", providerId, errorCode, e);
        }

        health.pcHealth = pcHealth;
        // Overall health follows PC health only. As a side effect, the shared connection config's
        // valid-credential flag is set on every call, so any failure, including network errors,
        // marks the credentials invalid.
        if (pcHealth.status.equals(SystemHealth.HealthStatus.HEALTHY)) {
            health.status = SystemHealth.HealthStatus.HEALTHY;
            connectionManager.getConnectionConfig().setValidCred(true);
        } else {
            health.status = SystemHealth.HealthStatus.UNHEALTHY;
            connectionManager.getConnectionConfig().setValidCred(false);
        }

        log.info("V4 getXPEHealth for provider {} status: {}, description: {}", providerId, pcHealth.status, pcHealth.healthDescription);
        return health;
    }

    /**
     * Every base path picks v4.2 or v4.0 from the configured API version. The other base helpers
     * follow the same rule.
     */
    String vmmBase() {
        return NutanixApiVersion.isV42(nutanixApiVersion) ? "/api/vmm/v4.2" : "/api/vmm/v4.0";
    }

    String clusterBase() {
        return NutanixApiVersion.isV42(nutanixApiVersion) ? "/api/clustermgmt/v4.2" : "/api/clustermgmt/v4.0";
    }

    String dataProtectionBase() {
        return NutanixApiVersion.isV42(nutanixApiVersion) ? "/api/dataprotection/v4.2" : "/api/dataprotection/v4.0";
    }

    String prismBase() {
        return NutanixApiVersion.isV42(nutanixApiVersion) ? "/api/prism/v4.2" : "/api/prism/v4.0";
    }

    String networkingBase() {
        return NutanixApiVersion.isV42(nutanixApiVersion) ? "/api/networking/v4.2" : "/api/networking/v4.0";
    }

    /**
     * The Prism Central port is always appended, so the configured URL must not already contain a
     * port.
     */
    private String hostUrl() {
        return connectionManager.getConnectionConfig().getUrl() + ":" + V3Api.PRISM_CENTRAL_PORT;
    }

    public TemplateTask getAllVirtualMachinesTask(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        List<VirtualMachine> virtualMachineList = new ArrayList<>();
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.LIST_VMS)
                .taskStatus(XpeTask.TaskStatus.RUNNING)
                .id(vmTemplateNutanix.getId())
                .build()
                .setVirtualMachineList(virtualMachineList);

        // Without a connection config this fails early, and the exception carries the RUNNING
        // task.
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            throw new ApeException("Prism Central Connection Failed", templateTask);
        }

        log.info("V4: Getting all VMs for Template: {} Id: {}", vmTemplateNutanix.getName(), vmTemplateNutanix.getId());
        templateTask = getAllVirtualMachines(virtualMachineList, vmTemplateNutanix.getId(), vmTemplateNutanix.getName(), templateTask);

        // The task status is COMPLETED on both paths. Failure is carried only by the Prism Central
        // task status and the error message.
        if (XpeTask.PrismCentralTaskStatus.FAILED.equals(templateTask.getPrismCentralTaskStatus())) {
            templateTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            log.error("V4: Failed to fetch VMs for Template: {} Id: {}", vmTemplateNutanix.getName(), vmTemplateNutanix.getId());
            return templateTask;
        }

        templateTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        log.info("V4: Fetched {} VMs for Template: {} Id: {}", virtualMachineList.size(), vmTemplateNutanix.getName(), vmTemplateNutanix.getId());
        return templateTask;
    }

    private TemplateTask getAllVirtualMachines(List<VirtualMachine> accumulator, String dTemplateId,
                                               String dTemplateName, TemplateTask templateTask) throws ApeException {
        try {
            String categoryExtId = getCategoryExtId(dTemplateId, dTemplateName);
            int currentPage = 0;

            while (true) {
                String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms"
                        + String.format("?$page=%d&$limit=%d", currentPage, VM_PAGE_LIMIT);
                Request request = apeRequests.getRequests(apiUrl);

                // List pages are retried up to VM_LIST_FETCH_MAX_ATTEMPTS times. The
                // try-with-resources closes each response before the next page is requested.
                try (Response response = executeRequestWithRetry(request, "V4 getAllVMs VMM list", currentPage, VM_LIST_FETCH_MAX_ATTEMPTS)) {
                    // On a failed page this returns without setting the list again. VMs already
                    // added to the accumulator from earlier pages stay in it, so the caller can
                    // see a partial list next to a FAILED status.
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                                .setErrorMessage(formatHttpError("V4 getAllVMs VMM list", response));
                        return templateTask;
                    }

                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode dataNode = json.path("data");
                    int total = json.path("metadata").path("totalAvailableResults").asInt(0);

                    if (dataNode.isArray()) {
                        for (JsonNode vmNode : dataNode) {
                            // VMs are filtered here, on the client side, after fetching them, so
                            // every VM on Prism Central is paged through. The total used for
                            // paging counts all VMs, not just the ones that match.
                            if (!hasTemplateCategory(vmNode, dTemplateId, dTemplateName, categoryExtId)) {
                                continue;
                            }
                            VirtualMachine vm = buildVirtualMachineFromV4Node(vmNode);
                            accumulator.add(vm);

                            String vmName = vmNode.path("name").asText(null);
                            String vmUuid = vmNode.path("extId").asText(null);
                            // A VM with no name or extId is still added to the list above, but it
                            // gets no cache entry.
                            if (ObjectUtils.isNotEmpty(vmName) && ObjectUtils.isNotEmpty(vmUuid)) {
                                // The key is template name, "_+_", then VM name. This is the same
                                // form that getVirtualMachineByName reports when a lookup fails.
                                String cacheKey = dTemplateName + "_+_" + vmName;
                                // The cache is only written when the key is missing. If two VMs
                                // share a name under one template, the first extId seen keeps the
                                // entry, and later pages never overwrite it.
                                if (!virtualMachineCache.containsTemplateVmId(cacheKey)) {
                                    virtualMachineCache.setTemplateVmId(cacheKey, vmUuid);
                                }
                            }
                        }
                    }

                    // Pagination stops once the pages read cover the reported total. For example,
                    // a total of 250 with a limit of 100 reads pages 0, 1 and 2, then stops
                    // because 3 * 100 >= 250. A missing total counts as 0, so only the first page
                    // is read.
                    if ((currentPage + 1) * VM_PAGE_LIMIT >= total) {
                        break;
                    }
                    currentPage++;
                }
            }

            templateTask.setVirtualMachineList(accumulator);
            // SUCCEEDED is set only when no Prism Central status exists yet, so a status set
            // earlier is kept.
            if (ObjectUtils.isEmpty(templateTask.getPrismCentralTaskStatus())) {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
            }
            return templateTask;
        } catch (Exception e) {
            log.error("V4 getAllVMs VMM list exception: {}", LogHelper.getCause(e));
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
            return templateTask;
        }
    }

    /**
     * Maps a V4 VMM VM node onto the V3-shaped VirtualMachine model.
     */
    private VirtualMachine buildVirtualMachineFromV4Node(JsonNode vmNode) {
        VirtualMachine vm = new VirtualMachine();
        String extId = vmNode.path("extId").asText(null);
        String name = vmNode.path("name").asText(null);
        // A missing powerState becomes "UNKNOWN" rather than null.
        String powerState = vmNode.path("powerState").asText("UNKNOWN");
        String clusterExtId = vmNode.path("cluster").path("extId").asText(null);

        Metadata metadata = new Metadata();
        metadata.setUuid(extId);
        metadata.setKind("vm");
        vm.setMetadata(metadata);

        // Status and spec get this same map instance, so changing resources through one changes
        // the other.
        Map<String, Object> resources = new LinkedHashMap<>();
        resources.put("power_state", powerState);

        JsonNode guestToolsNode = vmNode.path("guestTools");
        // When guestTools is missing or null, guest_tools is absent. When it is present but has no
        // isEnabled flag, it maps to DISABLED.
        if (!guestToolsNode.isMissingNode() && !guestToolsNode.isNull()) {
            boolean enabled = guestToolsNode.path("isEnabled").asBoolean(false);
            Map<String, Object> ngtMap = new LinkedHashMap<>();
            ngtMap.put("state", enabled ? "ENABLED" : "DISABLED");
            resources.put("guest_tools", Map.of("nutanix_guest_tools", ngtMap));
        }

        JsonNode vtpmConfigNode = vmNode.path("vtpmConfig");
        if (!vtpmConfigNode.isMissingNode() && !vtpmConfigNode.isNull()) {
            resources.put("vtpm_config", Map.of("vtpm_enabled", vtpmConfigNode.path("isVtpmEnabled").asBoolean(false)));
        }

        JsonNode disksNode = vmNode.path("disks");
        // A disk with no storage container still adds an empty map, so the list keeps one entry
        // per disk in source order. NICs follow the same rule below.
        List<Map<String, Object>> diskList = new ArrayList<>();
        if (disksNode.isArray()) {
            for (JsonNode disk : disksNode) {
                Map<String, Object> diskMap = new LinkedHashMap<>();
                String containerExtId = disk.path("backingInfo").path("storageContainer").path("extId").asText(null);
                if (ObjectUtils.isNotEmpty(containerExtId)) {
                    diskMap.put("storage_config", Map.of("storage_container_reference", Map.of("uuid", containerExtId)));
                }
                diskList.add(diskMap);
            }
        }
        resources.put("disk_list", diskList);

        JsonNode hostNode = vmNode.path("host");
        if (!hostNode.isMissingNode() && !hostNode.isNull()) {
            String hostExtId = hostNode.path("extId").asText(null);
            if (ObjectUtils.isNotEmpty(hostExtId)) {
                resources.put("host_reference", Map.of("uuid", hostExtId));
            }
        }

        // The GPU list is always empty, because no GPU data is read from the node.
        resources.put("gpu_list", new ArrayList<>());

        JsonNode bootConfigNode = vmNode.path("bootConfig");
        if (!bootConfigNode.isMissingNode() && !bootConfigNode.isNull()) {
            String objectType = bootConfigNode.path("$objectType").asText("");
            Map<String, Object> bootConfigMap = new LinkedHashMap<>();
            // The boot type is matched by a substring of $objectType. Any other type, or a missing
            // one, leaves boot_config out completely.
            if (objectType.contains("LegacyBoot")) {
                bootConfigMap.put("boot_type", "LEGACY");
                JsonNode bootOrderNode = bootConfigNode.path("bootDeviceOrderList");
                if (bootOrderNode.isArray()) {
                    List<String> bootOrder = new ArrayList<>();
                    for (JsonNode item : bootOrderNode) {
                        bootOrder.add(item.asText());
                    }
                    bootConfigMap.put("boot_device_order_list", bootOrder);
                }
            } else if (objectType.contains("UefiBoot")) {
                boolean secureBootEnabled = bootConfigNode.path("isSecureBootEnabled").asBoolean(false);
                bootConfigMap.put("boot_type", secureBootEnabled ? "SECURE_BOOT" : "UEFI");
            }
            if (!bootConfigMap.isEmpty()) {
                resources.put("boot_config", bootConfigMap);
            }
        }

        JsonNode nicsNode = vmNode.path("nics");
        List<Map<String, Object>> nicList = new ArrayList<>();
        if (nicsNode.isArray()) {
            for (JsonNode nic : nicsNode) {
                Map<String, Object> nicMap = new LinkedHashMap<>();
                String subnetExtId = nic.path("networkInfo").path("subnet").path("extId").asText(null);
                if (ObjectUtils.isNotEmpty(subnetExtId)) {
                    nicMap.put("subnet_reference", Map.of("uuid", subnetExtId));
                }
                String mac = nic.path("backingInfo").path("macAddress").asText(null);
                if (ObjectUtils.isNotEmpty(mac)) {
                    nicMap.put("mac_address", mac);
                }
                nicList.add(nicMap);
            }
        }
        resources.put("nic_list", nicList);

        Status<Object> status = new Status<>();
        status.setName(name);
        status.setResources(resources);
        if (ObjectUtils.isNotEmpty(clusterExtId)) {
            EntityReference clusterRef = EntityReference.builder().uuid(clusterExtId).build();
            status.setCluster_reference(clusterRef);
        }
        vm.setStatus(status);

        Spec<Object> spec = new Spec<>();
        spec.setName(name);
        spec.setResources(resources);
        vm.setSpec(spec);

        return vm;
    }

    public VmTask getVirtualMachineByName(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.GET_VM).build();
        String vmUuid = "";
        try {
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            if (ObjectUtils.isEmpty(vmUuid)) {
                throw new ApeException(String.format("Could not find VM on Prism Central using %s",
                        vmTemplateNutanix.getName() + "_+_" + vmName));
            }

            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request request = apeRequests.getRequests(apiUrl);

            // The single-VM fetch makes one attempt, with no retry, unlike the list fetch.
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode dataNode = json.path("data");
                    // A successful response with no data node still reports success, but no VM is
                    // set on the task.
                    if (!dataNode.isMissingNode()) {
                        VirtualMachine vm = buildVirtualMachineFromV4Node(dataNode);
                        vmTask.setVirtualMachine(vm);
                        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                                .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                        return vmTask;
                    }
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    return vmTask;
                }
                // A 404 is treated as success with no VM set, so callers must check for a null VM
                // rather than a failed status.
                if (response.code() == 404) {
                    log.info("V4: VM {} not found on Prism Central", vmUuid);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    return vmTask;
                }
                // Any other non-success status is handed to handleHttpError.
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            // Every exception is wrapped again here, including the ApeException thrown above when
            // no UUID is found.
            throw new ApeException(resolveTaskErrorMessage(e, vmTask), e);
        }
    }

}
