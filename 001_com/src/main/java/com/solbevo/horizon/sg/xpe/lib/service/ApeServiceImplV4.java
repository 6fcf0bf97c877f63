/*
 * Prism Central v4 REST client that lists, creates, clones, powers, snapshots, reconfigures and
 * deletes the VMs of a template, and manages the Prism categories that tie those VMs to it. Most
 * operations follow the same path: build a VmTask or TemplateTask, resolve the VM UUID from
 * VirtualMachineCache, a name filter or a paged list, read a fresh ETag when the call mutates the
 * VM, send the request with okHttpClient, then register the returned Prism task with TaskManager
 * and poll it to completion. V4 VM JSON is mapped onto the V3-shaped VirtualMachine model, so
 * callers see a single shape. The HCS path keeps one internal parent VM ("_itvm") per template and
 * cluster. That VM is tagged with scope and owner categories, all changes to it run under a static
 * lock per template and cluster, and it is deleted only when no owner category remains. Many
 * operations report a failure as a COMPLETED task with Prism status FAILED and an error message
 * instead of throwing.
 */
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
import com.solbevo.horizon.sg.xpe.model.VmNameMatch;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import okhttp3.HttpUrl;
import com.fasterxml.jackson.core.type.TypeReference;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import okhttp3.ResponseBody;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.ClustersResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.StorageConfig;
import com.solbevo.horizon.sg.xpe.model.Template.Template;
import com.solbevo.horizon.sg.xpe.model.Template.VmSpec;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import lombok.RequiredArgsConstructor;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.horizon.sg.xpe.model.Snapshot.VmRecoveryPoints;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfileDetail;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfileInfo;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfilesResponse;
import java.util.Set;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Cluster;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Host;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4StorageContainer;
import com.solbevo.horizon.sg.xpe.lib.utils.NutanixSubnetClusterReferences;
import com.solbevo.horizon.sg.xpe.model.Cluster.Cluster;
import com.solbevo.horizon.sg.xpe.model.Cluster.Clusters;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnet;
import com.solbevo.horizon.sg.xpe.model.Subnet.SubnetDetail;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnets;
import java.util.HashMap;
import com.solbevo.horizon.sg.xpe.lib.model.DeploymentType;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;

@Slf4j
public class ApeServiceImplV4 {

    /**
     * Sends every HTTP call in this class. Each Response is closed by try-with-resources, except
     * that executeRequestWithRetry closes a retryable response itself before it sleeps.
     */
    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    /**
     * Holds VmTask records keyed by Prism task UUID while they are polled. pollAndValidateTask and
     * deleteDtemplateInternal register, read back and remove entries here, so one entry lives only
     * for one operation.
     */
    private final TaskManager taskManager;
    private final ConnectionManager connectionManager;
    private final FileProcessor fileProcessor;
    /**
     * Used only by getXPEHealth, to run the v4 connection check against the current connection
     * config.
     */
    private final ConnectionTask connectionTask;
    /**
     * Maps keys of the form "<templateName>_+_<vmName>" to VM UUIDs. List and name lookups and
     * successful clone or deploy calls fill it; deletes clear entries, either by key or only when
     * the entry still holds the deleted UUID.
     */
    private final VirtualMachineCache virtualMachineCache;
    private final VirtualMachineDeserializer virtualMachineDeserializer;
    /**
     * Read by the *Base() helpers and getAllTemplatesTask to choose between the v4.2 and v4.0 path
     * prefixes.
     */
    private final NutanixApiVersion nutanixApiVersion;
    private final TaskStatusPollerV4 taskStatusPollerV4;

    /**
     * Milliseconds cloneVirtualMachine sleeps after Prism accepts the clone POST and before it
     * starts polling the clone task.
     */
    private static final int WAIT_TIME = 10000;
    /**
     * Number of reads in fetchVirtualMachineV4WithRetry. An IO error, an HTTP 429/5xx or a missing
     * ETag on attempts 1 and 2 leads to another read. Whatever attempt 3 returns is final, even an
     * empty ETag.
     */
    private static final int ETAG_FETCH_MAX_ATTEMPTS = 3;
    /**
     * Attempts for each post-clone step, namely removing inherited categories and adding the
     * template category, made before the created VM is deleted again.
     */
    private static final int POST_CLONE_STEP_MAX_ATTEMPTS = 3;
    /**
     * Delete attempts deleteClonedVmWithRetry makes on a partially created VM before it gives up
     * with the orphan-cleanup error.
     */
    private static final int CLONE_CLEANUP_DELETE_MAX_ATTEMPTS = 3;
    /**
     * The orphan-cleanup messages from deleteClonedVmWithRetry, postCreateWithReplay and
     * unresolvedCreatedVmUuid all start with this same text. Callers can search an error message
     * for it to learn that a VM may be left on Prism Central.
     */
    public static final String CLONE_ORPHAN_CLEANUP_FAILED_CODE = "ORPHAN_CLEANUP_NEEDED_ON_PC";
    /**
     * Total create POST attempts in postCreateWithReplay, counting the first. The fifth failure is
     * returned as the final result.
     */
    private static final int CLONE_POST_MAX_ATTEMPTS = 5;
    private static final String INTERNAL_VMS_CATEGORY_VALUE = "InternalVMs";
    private static final String VM_NOT_FOUND_SUFFIX = " not found (HTTP 404)";
    /**
     * Upper bound on a server-supplied Retry-After before a create POST is replayed. For example,
     * a Retry-After of 45 seconds (45000 ms) is cut to 30000 ms.
     */
    private static final long CLONE_POST_MAX_REPLAY_DELAY_MS = 30000L;
    /**
     * Attempt count passed to executeRequestWithRetry by the paged VM list, the name-filter
     * lookups and findVirtualMachinesByName.
     */
    private static final int VM_LIST_FETCH_MAX_ATTEMPTS = 4;
    /**
     * Attempt count for each recovery-point DELETE sent through executeRequestWithRetry in
     * deleteRecoveryPoint.
     */
    private static final int RECOVERY_POINT_DELETE_MAX_ATTEMPTS = 5;
    /**
     * Base of the exponential backoff in sleepBeforeRequestRetry. Attempts 1, 2, 3 wait 1000,
     * 2000, 4000 ms plus jitter, and attempt 6 would compute 32000 ms, which the 30000 ms maximum
     * below caps.
     */
    private static final long VM_LIST_RETRY_BASE_DELAY_MS = 1000L;
    private static final long VM_LIST_RETRY_MAX_DELAY_MS = 30000L;
    /**
     * Page size for every paged VMM list and the $limit of the name-filter queries. A name filter
     * therefore sees at most 100 VMs, because it reads a single page.
     */
    private static final int VM_PAGE_LIMIT = 100;
    /**
     * Sentinel returned by countInternalParentOwnerCategoriesOnVmV4 when a VM's categories cannot
     * be read. Callers treat it as "keep the VM or scope" rather than as zero owners.
     */
    private static final long UNKNOWN_OWNER_CATEGORY_COUNT = -1L;
    /**
     * Page size getAllCategories uses when walking /config/categories.
     */
    private static final int CATEGORY_PAGE_LIMIT = 100;

    private static final String RETRY_AFTER_HEADER = "Retry-After";
    private static final String REVERT_RECOVERYPOINT_NAME = "Revert-Recoverypoint";

    private static final String SNAPSHOT_BY_ATTACHED_VM_ID = "/config/recovery-points?$filter=vmRecoveryPoints/any(v:v/vmExtId%%20eq%%20'%s')&$select=*";

    private static final String INTERNAL_PARENT_VM_SUFFIX = "_itvm";
    private static final String INTERNAL_PARENT_VM_KEY_PREFIX = "internal_parent_vm_uuid:";
    private static final String INTERNAL_PARENT_VM_KEY_SEPARATOR = "::";
    private static final String HCS_ITVM_SCOPE_CATEGORY_KEY = "hcs_itvm_scope";
    private static final String HCS_ITVM_OWNER_CATEGORY_KEY_PREFIX = "hcs_itvm_owner_";
    private static final String DEFAULT_CLUSTER_SCOPE = "__default_cluster__";
    /**
     * This cache is per instance and bounded at CACHE_MAX_SIZE (500) entries, as is
     * internalParentVmCacheByKey below.
     * The cache holds at most 500 parent VMs. Only non-empty lookups are stored, so a failed fetch
     * is retried on the next miss.
     */
    private final Cache<String, VirtualMachine> parentVmCacheByUuid = Caffeine.newBuilder().maximumSize(CACHE_MAX_SIZE).build();
    /**
     * This is a compile-time constant, so the instance cache initializers above can use it even
     * though it is declared after them.
     */
    private static final int CACHE_MAX_SIZE = 500;
    private static final int CATEGORY_LOCK_CACHE_MAX_SIZE = 200;
    // Internal-parent cache key -> vm-uuid mapping.
    private final Cache<String, String> internalParentVmCacheByKey = Caffeine.newBuilder().maximumSize(CACHE_MAX_SIZE).build();
    /**
     * This map is static, so every instance of this service shares it. Values are held weakly,
     * so a lock stays cached while any caller still references it.
     * Lock objects per template+cluster used to serialize category mutations.
     */
    private static final Cache<String, Object> categoryMutationLocks = Caffeine.newBuilder().weakValues().build();
    /**
     * Taken from CustomObjectMapper.getInstance(). It is used for every JSON read, tree conversion
     * and body serialization in this class.
     */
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
        // Starts as HEALTHY. The overall status is set again after the PC check, so this first
        // value never survives.
        health.status = SystemHealth.HealthStatus.HEALTHY;

        try {
            // checkConnectionV4 reports a failed check as a non-empty message rather than an
            // exception. The message is classified into an error code, whose description becomes
            // the PC health text.
            String errorMessage = connectionTask.checkConnectionV4(connectionManager.getConnectionConfig());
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
        // The overall status simply mirrors the PC status. The credential-validity flag is also
        // set on the config returned by getConnectionConfig, true when healthy and false
        // otherwise.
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

    String vmmBase() {
        // Each of the five base helpers returns the v4.2 prefix when NutanixApiVersion.isV42 says
        // so, and the v4.0 prefix otherwise. Request URLs are hostUrl() + base + resource path.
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

    private String hostUrl() {
        // Every request URL in this class starts from this value: the configured URL, a colon and
        // the Prism Central port.
        return connectionManager.getConnectionConfig().getUrl() + ":" + V3Api.PRISM_CENTRAL_PORT;
    }

    public TemplateTask getAllVirtualMachinesTask(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        List<VirtualMachine> virtualMachineList = new ArrayList<>();
        // The task is built around the same list object that paging fills. VMs appended by
        // getAllVirtualMachines are therefore visible through the task as soon as they are added.
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.LIST_VMS)
                .taskStatus(XpeTask.TaskStatus.RUNNING)
                .id(vmTemplateNutanix.getId())
                .build()
                .setVirtualMachineList(virtualMachineList);

        // With no connection config the call throws with the task attached instead of returning a
        // FAILED task, unlike the listing failures below.
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            throw new ApeException("Prism Central Connection Failed", templateTask);
        }

        log.info("V4: Getting all VMs for Template: {} Id: {}", vmTemplateNutanix.getName(), vmTemplateNutanix.getId());
        templateTask = getAllVirtualMachines(virtualMachineList, vmTemplateNutanix.getId(), vmTemplateNutanix.getName(), templateTask);

        // Both branches end with task status COMPLETED. Callers tell failure apart only by the
        // Prism status FAILED and the error message set during listing.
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
            // Resolved once before paging. If the lookup fails it is the empty string, and
            // hasTemplateCategory then matches only on the key/value pair (templateId,
            // templateName).
            String categoryExtId = getCategoryExtId(dTemplateId, dTemplateName);
            int currentPage = 0;

            while (true) {
                String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms"
                        + String.format("?$page=%d&$limit=%d", currentPage, VM_PAGE_LIMIT);
                Request request = apeRequests.getRequests(apiUrl);

                // A 429, a 5xx or an IO error is retried up to 4 times with backoff. The last
                // response is returned even when it failed, and the check below turns it into a
                // FAILED task.
                try (Response response = executeRequestWithRetry(request, "V4 getAllVMs VMM list", currentPage, VM_LIST_FETCH_MAX_ATTEMPTS)) {
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                                .setErrorMessage(formatHttpError("V4 getAllVMs VMM list", response));
                        return templateTask;
                    }

                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode dataNode = json.path("data");
                    // A missing totalAvailableResults reads as 0, which ends paging after the
                    // first page.
                    int total = json.path("metadata").path("totalAvailableResults").asInt(0);

                    if (dataNode.isArray()) {
                        for (JsonNode vmNode : dataNode) {
                            if (!hasTemplateCategory(vmNode, dTemplateId, dTemplateName, categoryExtId)) {
                                continue;
                            }
                            VirtualMachine vm = buildVirtualMachineFromV4Node(vmNode);
                            accumulator.add(vm);

                            String vmName = vmNode.path("name").asText(null);
                            String vmUuid = vmNode.path("extId").asText(null);
                            if (ObjectUtils.isNotEmpty(vmName) && ObjectUtils.isNotEmpty(vmUuid)) {
                                // Each matching VM is cached under "<templateName>_+_<vmName>". An
                                // existing entry is kept, so a name already mapped to another UUID
                                // is not overwritten by this scan.
                                String cacheKey = dTemplateName + "_+_" + vmName;
                                if (!virtualMachineCache.containsTemplateVmId(cacheKey)) {
                                    virtualMachineCache.setTemplateVmId(cacheKey, vmUuid);
                                }
                            }
                        }
                    }

                    // Example with 250 VMs: page 0 gives (0+1)*100 = 100 < 250, so paging
                    // continues; page 1 gives 200 < 250, so it continues; page 2 gives 300 >= 250,
                    // so it stops after three pages.
                    if ((currentPage + 1) * VM_PAGE_LIMIT >= total) {
                        break;
                    }
                    currentPage++;
                }
            }

            templateTask.setVirtualMachineList(accumulator);
            // SUCCEEDED is set only if nothing marked the task earlier. An HTTP failure has
            // already returned with FAILED inside the loop.
            if (ObjectUtils.isEmpty(templateTask.getPrismCentralTaskStatus())) {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
            }
            return templateTask;
        } catch (Exception e) {
            // Parse and transport errors end the listing here. VMs gathered from earlier pages
            // stay in the accumulator, but the task is marked FAILED.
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
        // V4 camelCase fields are copied into the snake_case V3 resource map that callers read.
        // Only the fields handled below carry over; absent ones are left out or defaulted.
        VirtualMachine vm = new VirtualMachine();
        String extId = vmNode.path("extId").asText(null);
        String name = vmNode.path("name").asText(null);
        // The power state defaults to UNKNOWN when the node has none, so power_state is always
        // present in resources.
        String powerState = vmNode.path("powerState").asText("UNKNOWN");
        String clusterExtId = vmNode.path("cluster").path("extId").asText(null);

        Metadata metadata = new Metadata();
        // The metadata carries only the VM extId as uuid and the fixed kind "vm". No spec version
        // or categories are copied.
        metadata.setUuid(extId);
        metadata.setKind("vm");
        vm.setMetadata(metadata);

        Map<String, Object> resources = new LinkedHashMap<>();
        resources.put("power_state", powerState);

        JsonNode guestToolsNode = vmNode.path("guestTools");
        // Guest tools appear only when the node has a non-null guestTools object. isEnabled maps
        // to the state ENABLED or DISABLED under nutanix_guest_tools.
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
        List<Map<String, Object>> diskList = new ArrayList<>();
        // Every disk yields one map, which stays empty when the disk has no storage container
        // extId. disk_list therefore keeps the VM's disk count.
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

        // Always an empty list: GPUs are not read from the V4 node here. Code that needs attached
        // GPUs uses fetchAttachedGpuExtIds instead.
        resources.put("gpu_list", new ArrayList<>());

        JsonNode bootConfigNode = vmNode.path("bootConfig");
        if (!bootConfigNode.isMissingNode() && !bootConfigNode.isNull()) {
            String objectType = bootConfigNode.path("$objectType").asText("");
            Map<String, Object> bootConfigMap = new LinkedHashMap<>();
            // A LegacyBoot type maps to LEGACY with its device order. A UefiBoot type maps to
            // SECURE_BOOT or UEFI by isSecureBootEnabled. Any other type adds no boot_config.
            // cloneVirtualMachine reverses this mapping to build the clone's bootConfig.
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
        // One map per NIC, holding a subnet_reference uuid and a mac_address when present. A NIC
        // with neither still yields an empty map.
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
        // The cluster reference is set only when the node names a cluster. getClusterScopeFromVm
        // falls back to the default scope when it is absent.
        if (ObjectUtils.isNotEmpty(clusterExtId)) {
            EntityReference clusterRef = EntityReference.builder().uuid(clusterExtId).build();
            status.setCluster_reference(clusterRef);
        }
        vm.setStatus(status);

        // Spec and status share the same resources map instance, so a change made through one is
        // visible through the other.
        Spec<Object> spec = new Spec<>();
        spec.setName(name);
        spec.setResources(resources);
        vm.setSpec(spec);

        return vm;
    }

    public VmTask getVirtualMachineByName(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.GET_VM).build();
        // The empty string is the fallback getVirtualMachineUuid returns when no lookup finds the
        // VM.
        String vmUuid = "";
        try {
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            // This ApeException is caught by the catch below and rethrown wrapped, with its
            // message folded into the " Error Message: ... | Error Cause: ..." form.
            if (ObjectUtils.isEmpty(vmUuid)) {
                throw new ApeException(String.format("Could not find VM on Prism Central using %s",
                        vmTemplateNutanix.getName() + "_+_" + vmName));
            }

            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request request = apeRequests.getRequests(apiUrl);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode dataNode = json.path("data");
                    // A successful response without a data node still counts as success but leaves
                    // the task's VirtualMachine unset.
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
                // A 404 is reported as success with no VirtualMachine, so callers must check for a
                // missing VM rather than a failed task.
                if (response.code() == 404) {
                    log.info("V4: VM {} not found on Prism Central", vmUuid);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    return vmTask;
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            // Unlike most VM operations here, failures escape as an exception rather than being
            // returned as a FAILED task.
            throw new ApeException(resolveTaskErrorMessage(e, vmTask), e);
        }
    }

    public VmTask getVirtualMachineByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        String displayName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
            .vmOperation(VmTask.VmOperation.GET_VM)
            .name(displayName)
            .id(vmUuid)
            .build();

        // requireVmByGivenUuid refuses a VM whose current name differs from vmName, so a UUID now
        // held by another VM is not reported. On refusal or a read error it has already marked the
        // task FAILED and returns null.
        VmGetResult vm = requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "get vm");
        if (vm == null) {
            return vmTask;
        }
        vmTask.setVirtualMachine(buildVirtualMachineFromV4Node(vm.data));
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        return vmTask;
    }

    public VirtualMachine getVirtualMachineById(String vmUuid) {
        try {
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode dataNode = json.path("data");
                    if (!dataNode.isMissingNode()) {
                        return buildVirtualMachineFromV4Node(dataNode);
                    }
                } else if (response.code() == 404) {
                    log.info("V4: VM {} not found", vmUuid);
                }
            }
        } catch (Exception e) {
            log.warn("V4: getVirtualMachineById({}) failed: {}", vmUuid, LogHelper.getCause(e));
        }
        // Every failure path returns an empty VirtualMachine rather than null.
        // ObjectUtils.isNotEmpty is true for any non-null VirtualMachine, so callers detect a miss
        // through getMetadata().
        return new VirtualMachine();
    }

    public String getVirtualMachineUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, Integer offset, String uuid) {
        try {
            String key = vmTemplateNutanix.getName() + "_+_" + vmName;

            // Lookup order is the cache, then an exact-name filter query, then a scan of the full
            // paged list. The first source that yields the key wins.
            if (virtualMachineCache.containsTemplateVmId(key)) {
                log.info("V4: VM {} found in cache: {}", key, virtualMachineCache.getTemplateVmId(key));
                return virtualMachineCache.getTemplateVmId(key);
            } else {
                uuid = getVirtualMachineUuidFromVmmNameFilter(vmTemplateNutanix, vmName, uuid);
                // The name-filter lookup caches any match under this key, so the cache is checked
                // again instead of relying on its return value alone.
                if (virtualMachineCache.containsTemplateVmId(key)) {
                    return virtualMachineCache.getTemplateVmId(key);
                }
                // The list scan starts at page offset and caches every template VM it sees. One
                // scan can therefore fill the cache for later lookups of other names.
                uuid = getVirtualMachineUuidFromVmmList(vmTemplateNutanix, vmName, offset, uuid);
                if (virtualMachineCache.containsTemplateVmId(key)) {
                    uuid = virtualMachineCache.getTemplateVmId(key);
                }
            }
            return uuid;
        } catch (Exception e) {
            // Any failure, including an interrupted retry sleep, is rethrown as an unchecked
            // ApeException carrying the root cause text.
            throw new ApeException(LogHelper.getCause(e), e);
        }
    }

    private String getVirtualMachineUuidFromVmmNameFilter(
        VmTemplateNutanix vmTemplateNutanix,
        String vmName,
        String uuid
    ) throws IOException {
        String key = vmTemplateNutanix.getName() + "_+_" + vmName;
        String categoryExtId = getCategoryExtId(vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
        // Single quotes in the name are doubled first, so a'b becomes the OData literal 'a''b'.
        // addQueryParameter then percent-encodes the whole filter.
        HttpUrl apiUrl = Objects
            .requireNonNull(HttpUrl.parse(hostUrl() + vmmBase() + "/ahv/config/vms"))
            .newBuilder()
            .addQueryParameter("$filter", String.format("name eq '%s'", escapeODataStringLiteral(vmName)))
            .addQueryParameter("$limit", String.valueOf(VM_PAGE_LIMIT))
            .build();
        Request request = apeRequests.getRequests(apiUrl.toString());
        try (Response response = executeRequestWithRetry(request, "V4 getVirtualMachineUuid VMM name filter", 0, VM_LIST_FETCH_MAX_ATTEMPTS)) {
            if (response.isSuccessful() && !ObjectUtils.isEmpty(response.body())) {
                JsonNode json = objectMapper.readTree(response.body().string());
                JsonNode dataNode = json.path("data");
                if (dataNode.isArray()) {
                    for (JsonNode vmNode : dataNode) {
                        String nodeName = vmNode.path("name").asText(null);
                        String nodeExtId = vmNode.path("extId").asText(null);
                        // Only an exact name match that has an extId and carries this template's
                        // category is accepted. The first such VM in the page wins.
                        if (vmName.equals(nodeName) && !ObjectUtils.isEmpty(nodeExtId) && hasTemplateCategory(vmNode, vmTemplateNutanix, categoryExtId)) {
                            if (!virtualMachineCache.containsTemplateVmId(key)) {
                                virtualMachineCache.setTemplateVmId(key, nodeExtId);
                            }
                            return nodeExtId;
                        }
                    }
                }
                // With no match, the caller's default uuid is returned unchanged.
                return uuid;
            }
            // A failed HTTP response is only logged. getVirtualMachineUuid then falls through to
            // the paged list scan.
            log.warn("V4: getVirtualMachineUuid name-filter lookup failed: {}", formatHttpError("V4 getVirtualMachineUuid VMM name filter", response));
        }
        return uuid;
    }

    // Lists the VMs named vmName; the one whose id equals vmUuid is ACTIVE, the others DUPLICATE.
    public VmTask findVirtualMachinesByName(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid, boolean skipTemplateIdCheck) {
        VmTask vmTask = VmTask.builder()
            .vmOperation(VmTask.VmOperation.FIND_VMS_BY_NAME)
            .name(vmTemplateNutanix.getName() + "_+_" + vmName)
            .build();
        try {
            // When skipTemplateIdCheck is true, no category lookups run and every VM with this
            // exact name counts, across all pools.
            String categoryExtId = skipTemplateIdCheck ? null : getCategoryExtId(vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            // A VM belongs to the pool if it carries the template category, or the category keyed
            // by the template id with value InternalVMs.
            String internalCategoryExtId = skipTemplateIdCheck ? null : getCategoryExtId(vmTemplateNutanix.getId(), "InternalVMs");
            // The VM named by the template's image id is skipped, so a source VM that shares the
            // name is never listed as a match.
            String templateVmParent = vmTemplateNutanix.getImage() == null ? null : vmTemplateNutanix.getImage().getId();

            HttpUrl apiUrl = Objects
                .requireNonNull(HttpUrl.parse(hostUrl() + vmmBase() + "/ahv/config/vms"))
                .newBuilder()
                .addQueryParameter("$filter", String.format("name eq '%s'", escapeODataStringLiteral(vmName)))
                .addQueryParameter("$limit", String.valueOf(VM_PAGE_LIMIT))
                .build();
            Request request = apeRequests.getRequests(apiUrl.toString());
            try (Response response = executeRequestWithRetry(request, "V4 findVirtualMachinesByName", 0, VM_LIST_FETCH_MAX_ATTEMPTS)) {
                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    return failTask(vmTask, new ApeException(formatHttpError("V4 findVirtualMachinesByName", response)));
                }
                List<VmNameMatch> matches = new ArrayList<>();
                JsonNode json = objectMapper.readTree(response.body().string());
                JsonNode dataNode = json.path("data");
                if (dataNode.isArray()) {
                    for (JsonNode vmNode : dataNode) {
                        String extId = vmNode.path("extId").asText(null);
                        // A result is skipped if its name differs from the exact name (the
                        // server-side filter alone is not trusted), if it has no extId, or if it
                        // is the template's image VM.
                        if (!vmName.equals(vmNode.path("name").asText(null)) || ObjectUtils.isEmpty(extId) || extId.equals(templateVmParent)) {
                            continue;
                        }
                        if (!skipTemplateIdCheck) {
                            boolean inPool = hasTemplateCategory(vmNode, vmTemplateNutanix, categoryExtId)
                                || hasTemplateCategory(vmNode, vmTemplateNutanix.getId(), "InternalVMs", internalCategoryExtId);
                            if (!inPool) {
                                continue;
                            }
                        }
                        matches.add(VmNameMatch.builder()
                            .uuid(extId)
                            .name(vmName)
                            .state(extId.equals(vmUuid) ? VmNameMatch.State.ACTIVE : VmNameMatch.State.DUPLICATE)
                            .createTime(vmNode.path("createTime").asText(null))
                            .powerState(vmNode.path("powerState").asText(null))
                            .build());
                    }
                }
                long duplicateCount = matches.stream().filter(m -> m.getState() == VmNameMatch.State.DUPLICATE).count();
                log.info("V4: findVirtualMachinesByName {} ({}): {} VM(s), {} duplicate(s), tracked {} {}",
                    vmName,
                    skipTemplateIdCheck ? "all pools" : "pool " + vmTemplateNutanix.getName(),
                    matches.size(),
                    duplicateCount,
                    vmUuid,
                    matches.stream().anyMatch(m -> m.getState() == VmNameMatch.State.ACTIVE) ? "found" : "not found");
                // Only one page of at most 100 matches is read, so the list covers at most that
                // many same-named VMs.
                vmTask.setVmNameMatches(matches);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                return vmTask;
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private String escapeODataStringLiteral(String value) {
        // A null value becomes the empty string, so the filter reads name eq ''.
        return value == null ? "" : value.replace("'", "''");
    }

    private String getVirtualMachineUuidFromVmmList(
        VmTemplateNutanix vmTemplateNutanix,
        String vmName,
        Integer offset,
        String uuid
    ) throws IOException {
        String key = vmTemplateNutanix.getName() + "_+_" + vmName;
        String categoryExtId = getCategoryExtId(vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
        // A null offset starts the scan at page 0. A positive offset skips earlier pages entirely.
        int pageIndex = offset == null ? 0 : offset;
        while (true) {
            String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms" + String.format("?$page=%d&$limit=%d", pageIndex, VM_PAGE_LIMIT);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = executeRequestWithRetry(request, "V4 getVirtualMachineUuid VMM list", pageIndex, VM_LIST_FETCH_MAX_ATTEMPTS)) {
                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    log.warn("V4: getVirtualMachineUuid fallback list failed: {}", formatHttpError("V4 getVirtualMachineUuid VMM list", response));
                    return uuid;
                }
                JsonNode json = objectMapper.readTree(response.body().string());
                JsonNode dataNode = json.path("data");
                int total = json.path("metadata").path("totalAvailableResults").asInt(0);
                if (dataNode.isArray()) {
                    for (JsonNode vmNode : dataNode) {
                        String nodeName = vmNode.path("name").asText(null);
                        String nodeExtId = vmNode.path("extId").asText(null);
                        if (hasTemplateCategory(vmNode, vmTemplateNutanix, categoryExtId)
                            && ObjectUtils.isNotEmpty(nodeName)
                            && ObjectUtils.isNotEmpty(nodeExtId)) {
                            String cacheKey = vmTemplateNutanix.getName() + "_+_" + nodeName;
                            if (!virtualMachineCache.containsTemplateVmId(cacheKey)) {
                                virtualMachineCache.setTemplateVmId(cacheKey, nodeExtId);
                            }
                        }
                    }
                }
                // Checked after each page, so the scan stops as soon as the wanted name is cached.
                // That includes an entry cached by an earlier lookup.
                if (virtualMachineCache.containsTemplateVmId(key)) {
                    return virtualMachineCache.getTemplateVmId(key);
                }
                // Same end rule as getAllVirtualMachines: when (page+1)*100 reaches the reported
                // total, the caller's default uuid is returned.
                if (((pageIndex + 1) * VM_PAGE_LIMIT) >= total) {
                    return uuid;
                }
                pageIndex++;
            }
        }
    }

    private boolean hasTemplateCategory(JsonNode vmNode, VmTemplateNutanix vmTemplateNutanix, String categoryExtId) {
        // Uses the template id as the category key and the template name as the category value.
        return hasTemplateCategory(vmNode, vmTemplateNutanix.getId(), vmTemplateNutanix.getName(), categoryExtId);
    }

    private boolean hasTemplateCategory(JsonNode vmNode, String categoriesKey, String categoriesValue, String categoryExtId) {
        JsonNode categories = vmNode.path("categories");
        if (!categories.isArray()) {
            return false;
        }
        for (JsonNode category : categories) {
            // When an extId is given, any category whose extId equals it matches immediately.
            String key = ObjectUtils.isNotEmpty(categoryExtId) ? category.path("extId").asText(null) : null;
            if (ObjectUtils.isNotEmpty(categoryExtId) && categoryExtId.equals(key)) {
                return true;
            }
            // The key/value pair is tested on every category, even when an extId is given, so a
            // category can still match by key and value when the extId lookup failed.
            // categoriesKey and categoriesValue must be non-null, because equals is called on
            // them.
            if (categoriesKey.equals(category.path("key").asText("")) && categoriesValue.equals(category.path("value").asText(""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holder for a Prism Central V4 VM read. The entity payload is at {@code data}; the {@code ETag}
     * response header is carried alongside so mutating calls can send it as If-Match.
     * VM data and its ETag, taken from one read of the VM.
     * Pairs a VM's JSON body with the etag returned alongside it.
     */
    private static final class VmGetResult {
        /**
         * The VM entity node under "data"; it is a missing node when the body had none.
         */
        private final JsonNode data;
        /**
         * May be null or empty when the final read carried no ETag header. Callers that mutate
         * must check it themselves.
         */
        private final String etag;

        private VmGetResult(JsonNode data, String etag) {
            this.data = data;
            this.etag = etag;
        }
    }

    private VmGetResult fetchVirtualMachineV4WithRetry(String vmUuid) throws ApeException, IOException {
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            throw new ApeException("Prism Central connection is not configured");
        }

        final String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
        Request request = apeRequests.getRequests(apiUrl);
        IOException lastIo = null;

        // Each attempt reuses the same GET request. The first usable answer ends the loop, and
        // non-retryable failures throw at once.
        for (int attempt = 1; attempt <= ETAG_FETCH_MAX_ATTEMPTS; attempt++) {
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    // A successful response with no body is not retried. The loop breaks and the
                    // method ends with the ApeException after the loop.
                    if (ObjectUtils.isEmpty(response.body())) {
                        log.warn("V4: GET VM {} returned empty body (attempt {}/{})", vmUuid, attempt, ETAG_FETCH_MAX_ATTEMPTS);
                        break;
                    }
                    String bodyStr = response.body().string();
                    JsonNode dataNode = objectMapper.readTree(bodyStr).path("data");

                    String etag = extractEtagHeader(response);
                    // A missing ETag on attempts 1 and 2 leads to another read after a backoff. On
                    // attempt 3 the result is returned with the empty ETag, and callers needing
                    // If-Match reject it.
                    if (!ObjectUtils.isNotEmpty(etag) && attempt != ETAG_FETCH_MAX_ATTEMPTS) {
                        log.warn("V4: GET VM {} succeeded but ETag header missing (attempt {}/{})", vmUuid, attempt, ETAG_FETCH_MAX_ATTEMPTS);
                        // A null response means the wait is pure backoff, because there is no
                        // Retry-After header to honour.
                        sleepBeforeRequestRetry(null, attempt, "GET VM " + vmUuid);
                        continue;
                    }
                    return new VmGetResult(dataNode, etag);
                }

                int code = response.code();
                if (code == 404) {
                    // The message contains " not found (HTTP 404)", the marker isVmNotFound looks
                    // for. ApeException is unchecked and not an IOException, so it escapes the
                    // loop without further attempts.
                    throw new ApeException("V4: VM " + vmUuid + " not found (HTTP 404)");
                }
                // A 429 or 5xx is retried while attempts remain, and a Retry-After header on that
                // response sets the wait.
                if (isRetryableEtagFetchStatus(code) && attempt < ETAG_FETCH_MAX_ATTEMPTS) {
                    log.warn("V4: GET VM {} HTTP {} (attempt {}/{}), retrying", vmUuid, code, attempt, ETAG_FETCH_MAX_ATTEMPTS);
                    sleepBeforeRequestRetry(response, attempt, "GET VM " + vmUuid);
                    continue;
                }

                log.error("V4: GET VM {} failed HTTP {} (attempt {}/{})", vmUuid, code, attempt, ETAG_FETCH_MAX_ATTEMPTS);
                String detail;
                try {
                    // Reading the error body can itself fail. In that case only the status code
                    // goes into the message.
                    detail = formatHttpError("V4 HTTP", response);
                } catch (IOException ioe) {
                    detail = "Response Code: " + code;
                }
                throw new ApeException("V4: GET VM failed for " + vmUuid + " after " + attempt + " attempt(s). " + detail);
            } catch (IOException e) {
                lastIo = e;
                if (attempt >= ETAG_FETCH_MAX_ATTEMPTS) {
                    throw e;
                }
                log.warn("V4: GET VM {} IO error (attempt {}/{}): {}", vmUuid, attempt, ETAG_FETCH_MAX_ATTEMPTS, e.getMessage());
                sleepBeforeRequestRetry(null, attempt, "GET VM " + vmUuid);
            }
        }

        // Reached only after an empty body caused the break. lastIo is non-null only when an
        // earlier attempt had an IO error.
        if (lastIo != null) {
            throw new ApeException("V4: GET VM failed for " + vmUuid + " after 3 attempts: " + lastIo.getMessage(), lastIo);
        }
        throw new ApeException("V4: GET VM failed for " + vmUuid + " after 3 attempt(s)");
    }

    private VmGetResult requireVmByGivenUuid(
        VmTask vmTask,
        String vmName,
        String vmUuid,
        boolean requireIfMatch,
        String operation
    ) {
        try {
            VmGetResult vm = fetchVirtualMachineV4WithRetry(vmUuid);
            // A missing name reads as "", which never equals a real vmName, so a VM without a name
            // is always refused.
            String actualName = vm.data.path("name").asText("");
            if (!actualName.equals(vmName)) {
                failTask(vmTask, new ApeException(
                    "V4: VM " + vmUuid + " is named '"
                        + actualName + "', not '" + vmName + "'; refusing " + operation
                ));
                return null;
            }
            // Only mutating callers pass requireIfMatch = true. Read-only callers accept a VM
            // whose final read lacked an ETag.
            if (requireIfMatch && ObjectUtils.isEmpty(vm.etag)) {
                failTask(vmTask, new ApeException(
                    "V4: ETag unavailable for vm " + vmUuid + "; refusing " + operation + " without If-Match"
                ));
                return null;
            }
            return vm;
        } catch (Exception e) {
            failTask(vmTask, e);
            return null;
        }
    }

    public String getVirtualMachineEtagV4Api(String vmUuid) {
        try {
            // Each call makes a fresh GET, so the ETag reflects the VM at call time. A 404 arrives
            // as the ApeException thrown by the fetch.
            VmGetResult vm = fetchVirtualMachineV4WithRetry(vmUuid);
            if (ObjectUtils.isNotEmpty(vm.etag)) {
                return vm.etag;
            }
            throw new ApeException(
                "V4: ETag unavailable for vm " + vmUuid
                    + " after 3 attempt(s); refusing mutating request without If-Match"
            );
        } catch (IOException e) {
            // IO errors that outlast the retries are rewrapped as an unchecked ApeException, so
            // every caller sees a single exception type.
            throw new ApeException("V4: ETag fetch failed for vm " + vmUuid + ": " + e.getMessage(), e);
        }
    }

    private static String extractEtagHeader(Response response) {
        // Tries the header named "ETag", then "etag". It returns null when neither is present.
        String etag = response.header("ETag");
        if (ObjectUtils.isNotEmpty(etag)) {
            return etag;
        }
        return response.header("etag");
    }

    private static boolean isRetryableEtagFetchStatus(int statusCode) {
        // Rate limiting (429) and any server error (500 and above) count as transient. Every other
        // status is final.
        return statusCode == 429 || statusCode >= 500;
    }

    private Response executeRequestWithRetry(Request request, String operation, int offset, int maxAttempts) throws IOException {
        IOException lastException = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                Response response = okHttpClient.newCall(request).execute();
                // The response is returned when it succeeded, when its status is not retryable, or
                // when this was the last attempt. The caller must close it and check isSuccessful
                // itself.
                if (response.isSuccessful() || !isRetryableRequestStatus(response.code()) || attempt == maxAttempts) {
                    return response;
                }
                log.warn("{} offset {} returned HTTP {} (attempt {}/{}), retrying", operation, offset, response.code(), attempt, maxAttempts);
                // Retry-After is read before close, because the response is unusable after it.
                long retryAfterMs = parseRetryAfterMs(response.header("Retry-After"));
                // Closed here because this response is discarded. Leaving it open would hold its
                // connection until the retry finishes.
                response.close();
                sleepBeforeRequestRetry(retryAfterMs, attempt, operation);
            } catch (IOException e) {
                lastException = e;
                if (attempt == maxAttempts) {
                    throw e;
                }
                log.warn("{} offset {} failed with {} (attempt {}/{}), retrying", operation, offset, e.getClass().getSimpleName(), attempt, maxAttempts);
                // For IO errors there is no header, so -1 selects exponential backoff with jitter.
                sleepBeforeRequestRetry(-1L, attempt, operation);
            }
        }
        // Every path of the final attempt returns or throws inside the loop, so this is reached
        // only when maxAttempts is below 1.
        throw lastException == null ? new IOException(operation + " failed after retry exhaustion") : lastException;
    }

    private boolean isRetryableRequestStatus(int statusCode) {
        return statusCode == 429 || statusCode >= 500;
    }

    private void sleepBeforeRequestRetry(Response response, int attempt, String operation) {
        // A null response, or one without Retry-After, gives -1, which means backoff.
        sleepBeforeRequestRetry(parseRetryAfterMs(response == null ? null : response.header("Retry-After")), attempt, operation);
    }

    private void sleepBeforeRequestRetry(long retryAfterMs, int attempt, String operation) {
        // Backoff is 1000 * 2^(attempt-1) ms, capped at 30000. Attempt 3, for example, gives 4000
        // ms. The jitter is drawn from [0, backoff/2), here [0, 2000), so the sleep falls between
        // 4000 and 5999 ms.
        long backoffMs = Math.min(VM_LIST_RETRY_MAX_DELAY_MS, VM_LIST_RETRY_BASE_DELAY_MS * (1L << Math.max(0, attempt - 1)));
        long jitterMs = ThreadLocalRandom.current().nextLong(0L, Math.max(1L, backoffMs / 2L));
        // A non-negative Retry-After value replaces backoff and jitter entirely. A header of "0"
        // therefore retries at once.
        long sleepMs = retryAfterMs >= 0L ? retryAfterMs : backoffMs + jitterMs;
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the ApeException is thrown, so callers up the
            // stack can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApeException("Interrupted while retrying " + operation, e);
        }
    }

    private long parseRetryAfterMs(String retryAfter) {
        if (ObjectUtils.isEmpty(retryAfter)) {
            return -1L;
        }
        try {
            // The seconds form comes first: "5" gives 5000 ms, and a negative number such as "-5"
            // is clamped to 0.
            long seconds = Long.parseLong(retryAfter.trim());
            return Math.max(0L, seconds * 1000L);
        } catch (NumberFormatException ignored) {
        }
        try {
            // Otherwise the header is parsed as an RFC 1123 date. A date in the past gives 0, and
            // text that is neither form gives -1, which means backoff.
            Instant retryAt = ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            return Math.max(0L, Duration.between(Instant.now(), retryAt).toMillis());
        } catch (Exception ignored) {
            return -1L;
        }
    }

    // ──────────────────────────────────────────────────────
    // Template Category management  (Prism v4 /config)
    // ──────────────────────────────────────────────────────

    /**
     * Escapes a value for use inside a single-quoted OData string literal.
     */
    private static String escapeODataLiteral(String value) {
        // Unlike escapeODataStringLiteral, null stays null. String.format then writes the text
        // null into the filter.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Look up the extId (UUID) of an existing Prism category keyed by templateId. Returns an empty
     * string when no matching category exists or the lookup fails; never throws.
     */
    public String getCategoryExtId(String templateId, String templateName) {
        try {
            // The filter requires both key and value to match exactly, with $limit=1, so only the
            // first matching category's extId is returned.
            String apiUrl = Objects
                    .requireNonNull(HttpUrl.parse(hostUrl() + prismBase() + "/config/categories"))
                    .newBuilder()
                    .addQueryParameter("$filter", String.format("key eq '%s' and value eq '%s'",
                            escapeODataLiteral(templateId), escapeODataLiteral(templateName)))
                    .addQueryParameter("$limit", "1")
                    .build()
                    .toString();
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode dataNode = json.path("data");
                    if (dataNode.isArray() && dataNode.size() > 0) {
                        return dataNode.get(0).path("extId").asText("");
                    }
                }
            }
        } catch (Exception e) {
            log.warn("V4: getCategoryExtId failed for {}/{}: {}", templateId, templateName, LogHelper.getCause(e));
        }
        return "";
    }

    /**
     * Fetch all categories from Prism v4 (paginated), each converted to a map.
     */
    public List<Map<String, Object>> getAllCategories() throws ApeException {
        List<Map<String, Object>> result = new ArrayList<>();
        int page = 0;
        int pageSize = CATEGORY_PAGE_LIMIT;
        // total starts at Integer.MAX_VALUE so the first page is always fetched, and is replaced
        // by the server's count after each page.
        int total = Integer.MAX_VALUE;
        try {
            while (page * pageSize < total) {
                String apiUrl =
                        hostUrl()
                                + prismBase()
                                + "/config/categories"
                                + String.format("?$page=%d&$limit=%d", page, pageSize);
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    // Any failed page throws, and categories gathered from earlier pages are
                    // discarded along with the call.
                    if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body()))
                        throw new ApeException("V4 getAllCategories failed HTTP " + response.code());
                    JsonNode json = objectMapper.readTree(response.body().string());
                    total = json.path("metadata").path("totalAvailableResults").asInt(0);
                    JsonNode dataNode = json.path("data");
                    if (dataNode.isArray()) {
                        for (JsonNode cat : dataNode) {
                            // Each category node is converted to a Map as-is, so callers see the
                            // raw v4 field names.
                            result.add(objectMapper.convertValue(cat, new TypeReference<Map<String, Object>>() {
                            }));
                        }
                    }
                    // An empty or missing data array also ends paging. That keeps a total the
                    // server overstates from looping forever.
                    if (!dataNode.isArray() || dataNode.size() == 0) {
                        break;
                    }
                }
                page++;
            }
        } catch (Exception e) {
            throw new ApeException(LogHelper.getCause(e));
        }
        return result;
    }

    /**
     * Create a Prism category (idempotent — returns true if it already exists).
     */
    public boolean createCategory(String templateId, String templateName, TemplateTask templateTask) throws ApeException {
        try {
            String apiUrl = hostUrl() + prismBase() + "/config/categories";
            // Map.of rejects nulls, so a null templateId or templateName fails before any request.
            // The catch below wraps that failure with the task.
            Map<String, String> body = Map.of("key", templateId, "value", templateName);
            String jsonBody = objectMapper.writeValueAsString(body);
            Request request = apeRequests.postRequests(apiUrl, jsonBody);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // The body is read once, up front, because it is needed both for the duplicate
                // check and for the error text. A response body can be read only once.
                String responseBody = ObjectUtils.isNotEmpty(response.body()) ? response.body().string() : "";
                if (response.isSuccessful()) {
                    log.info("V4: Created category key={} value={}", templateId, templateName);
                    return true;
                }
                // 409 or duplicate → idempotent OK
                if (response.code() == 409) {
                    log.info("V4: Category key={} value={} already exists. Continuing.", templateId, templateName);
                    return true;
                }
                // A 400 whose body reports an existing category is also accepted
                if (response.code() == 400 && isCategoryAlreadyExistsResponse(responseBody)) {
                    log.info("V4: Category key={} value={} already exists (HTTP 400). Continuing.", templateId, templateName);
                    return true;
                }
                String err = String.format(
                        "Request was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
                        response.code(), response.message(), responseBody);
                templateTask.setErrorMessage(err);
                // Every response that is not accepted ends in this ApeException carrying the task,
                // with the error also stored on the task.
                throw new ApeException(err, templateTask);
            }
        } catch (ApeException e) {
            // ApeExceptions are rethrown unchanged, so the task-bearing error above is not wrapped
            // a second time by the general catch.
            throw e;
        } catch (Exception e) {
            throw new ApeException(resolveTaskErrorMessage(e, templateTask), templateTask);
        }
    }

    /**
     * Whether a response body says the category already exists; such a 400 is treated as
     * idempotent success.
     */
    private boolean isCategoryAlreadyExistsResponse(String responseBody) {
        if (ObjectUtils.isEmpty(responseBody)) {
            return false;
        }
        // Matching is case-insensitive. A body such as "Category ALREADY EXISTS" or one containing
        // "duplicate" counts as already present.
        String body = responseBody.toLowerCase(Locale.ROOT);
        return body.contains("already exists")
                || body.contains("already present")
                || body.contains("duplicate");
    }

    /**
     * Delete a Prism category by its extId UUID.
     */
    boolean deleteCategoryByExtId(String extId, TemplateTask templateTask) throws ApeException {
        try {
            String apiUrl = hostUrl() + prismBase() + String.format("/config/categories/%s", extId);
            Request request = apeRequests.deleteRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // A 404 means the category is already gone, which counts as success so a repeated
                // delete is harmless.
                if (response.isSuccessful() || response.code() == 404)
                    return true;
                ResponseBody rb = response.body();
                String responseBody = rb != null ? rb.string() : "(no body)";
                // A 400 whose body says the category no longer exists counts as idempotent success.
                if (response.code() == 400 && isCategoryAlreadyGoneResponse(responseBody)) {
                    log.warn("V4: category extId={} already gone (HTTP 400, not-found body). Treating as idempotent success.", extId);
                    return true;
                }
                // Without an HTTP reason phrase, the message is built from the first error entry
                // in the body, or just "HTTP <code>".
                String responseMessage = ObjectUtils.isNotEmpty(response.message()) ? response.message() : buildResponseMessage(response.code(), responseBody);
                String err = String.format(
                        "V4 deleteCategoryByExtId failed Request was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
                        response.code(), responseMessage, responseBody);
                templateTask.setErrorMessage(err);
                // An HTTP failure returns false with the error on the task. Only transport or
                // parsing errors throw.
                return false;
            }
        } catch (Exception e) {
            throw new ApeException(resolveTaskErrorMessage(e, templateTask), templateTask);
        }
    }

    /**
     * Whether a response body says the category was not found, so that its delete can be treated
     * as idempotent success.
     */
    private boolean isCategoryAlreadyGoneResponse(String responseBody) {
        if (ObjectUtils.isEmpty(responseBody)) {
            return false;
        }
        String body = responseBody.toLowerCase(Locale.ROOT);
        // Matched case-insensitively against four phrasings of "not found", which covers errors
        // reported by text and by code name.
        return body.contains("not found")
                || body.contains("does not exist")
                || body.contains("entity_not_found")
                || body.contains("no_entity_found");
    }

    // ──────────────────────────────────────────────────────
    // Prepare/Destroy D-template (catalog) category
    // ──────────────────────────────────────────────────────

    public TemplateTask prepareDtemplate(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.PREPARE)
                .id(vmTemplateNutanix.getId())
                .build();
        try {
            // createCategory treats an existing category as success, so preparing an already
            // prepared template succeeds. Anything it throws lands in the catch with its message.
            boolean created = createCategory(vmTemplateNutanix.getId(), vmTemplateNutanix.getName(), templateTask);
            if (created) {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            } else {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            }
        } catch (ApeException e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
        }
        return templateTask;
    }

    public TemplateTask deleteDtemplate(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        // The non-HCS destroy path: it deletes the VMs and the template category and does not
        // touch any internal parent VM.
        return deleteDtemplateInternal(vmTemplateNutanix, false);
    }

    public TemplateTask deleteTemplateCategoryOnly(VmTemplateNutanix vmTemplateNutanix, boolean force) {
        String templateId = vmTemplateNutanix.getId();
        String templateName = vmTemplateNutanix.getName();
        log.debug("V4 delete template category only flow start: templateId={}, templateName={}, force={}", templateId, templateName, force);
        // The task id is the template name rather than the template id, matching
        // deleteDtemplateInternal.
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.DELETE_TEMPLATE_CATEGORY)
                .id(templateName)
                .build();
        try {
            String catExtId = getCategoryExtId(templateId, templateName);
            // With force, the category is first detached from every template VM, because a
            // category still applied to VMs may be refused for deletion.
            if (force && ObjectUtils.isNotEmpty(catExtId)) {
                boolean disassociated = disassociateTemplateCategoryFromVmsV4(vmTemplateNutanix, catExtId, templateTask);
                if (!disassociated) {
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    return templateTask;
                }
            }
            // An empty extId means no such category exists, which counts as already deleted.
            boolean deleted = ObjectUtils.isEmpty(catExtId) || deleteCategoryByExtId(catExtId, templateTask);
            if (deleted) {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            } else {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            }
            log.debug("V4 delete template category only flow end: templateId={}, templateName={}, catExtId={}, prismStatus={}, taskStatus={}, error={}",
                    templateId, templateName, catExtId, templateTask.getPrismCentralTaskStatus(), templateTask.getTaskStatus(), templateTask.getErrorMessage());
        } catch (Exception e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
            log.debug("V4 delete template category only flow exception: templateId={}, templateName={}", templateId, templateName, e);
        }
        return templateTask;
    }

    /**
     * Removes the template category from every VM of the template; stops at the first failure and
     * records its error on the task.
     */
    private boolean disassociateTemplateCategoryFromVmsV4(VmTemplateNutanix vmTemplateNutanix, String catExtId,
                                                          TemplateTask templateTask) throws ApeException {
        // The VMs are found by the same template-category listing, so only VMs that still carry
        // the category are visited.
        TemplateTask listTask = getAllVirtualMachinesTask(vmTemplateNutanix);
        if (XpeTask.PrismCentralTaskStatus.FAILED.equals(listTask.getPrismCentralTaskStatus())) {
            templateTask.setErrorMessage(listTask.getErrorMessage());
            return false;
        }
        if (ObjectUtils.isEmpty(listTask.getVirtualMachinesList())) {
            return true;
        }
        for (VirtualMachine virtualMachine : listTask.getVirtualMachinesList()) {
            String vmUuid = virtualMachine.getMetadata() != null ? virtualMachine.getMetadata().getUuid() : null;
            String vmName = virtualMachine.getStatus() != null ? virtualMachine.getStatus().getName() : vmUuid;
            if (ObjectUtils.isEmpty(vmUuid)) {
                templateTask.setErrorMessage("V4: Failed to disassociate category because VM UUID is empty");
                return false;
            }
            // Each VM is handled separately with its own ETag read. The first failure stops the
            // loop, and VMs already processed stay detached.
            VmTask removeTask = disassociateCategoryFromVmV4(vmUuid, vmName, catExtId);
            if (!isTaskSucceeded(removeTask)) {
                templateTask.setErrorMessage(ObjectUtils.isNotEmpty(removeTask.getErrorMessage())
                        ? removeTask.getErrorMessage()
                        : "V4: Failed to disassociate category from VM " + vmName);
                return false;
            }
        }
        return true;
    }

    private VmTask disassociateCategoryFromVmV4(String vmUuid, String vmName, String categoryValueExtId) {
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.REMOVE_CATEGORY)
                .taskIterationCounter(1)
                .name(vmName)
                .build();
        try {
            // The ETag is read just before the POST. The body lists only this one category extId,
            // so the VM's other categories stay attached.
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/disassociate-categories", vmUuid);
            Map<String, Object> body = Map.of("categories", List.of(Map.of("extId", categoryValueExtId)));
            String jsonBody = objectMapper.writeValueAsString(body);
            Request request = apeRequests.postRequests(apiUrl, jsonBody, etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    // A successful POST yields a Prism task that is polled to completion, so the
                    // category is detached by the time this returns success.
                    return pollAndValidateTask(vmUuid, vmTask, taskUuid);
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private TemplateTask deleteDtemplateInternal(VmTemplateNutanix vmTemplateNutanix, boolean retainSharedInternalParentVm) throws ApeException {
        String dTemplateId = vmTemplateNutanix.getId();
        String dTemplateName = vmTemplateNutanix.getName();
        // The image id when present, otherwise the template id. Together with the cluster scope it
        // selects the shared mutation lock and the hashed scope category value.
        String prismTemplateId = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        // This is the same static lock object that prepareDtemplateWithInternalParentVm and
        // unPrimeDtemplateWithInternalParentVm synchronize on for this template and cluster.
        Object mutexLock = getCategoryMutationLock(prismTemplateId, clusterScope);
        List<String> successfulVms = new ArrayList<>();
        List<String> failedVms = new ArrayList<>();
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.DESTROY)
                .id(dTemplateName)
                .build()
                .setSuccessfulVms(successfulVms)
                .setFailedVms(failedVms);
        try {
            TemplateTask listTask = getAllVirtualMachinesTask(vmTemplateNutanix);
            if (XpeTask.PrismCentralTaskStatus.FAILED.equals(listTask.getPrismCentralTaskStatus())) {
                // A failed listing ends the destroy before any VM or category is touched.
                return fail(templateTask, listTask.getErrorMessage());
            }
            List<VirtualMachine> vmList = listTask.getVirtualMachinesList();

            if (ObjectUtils.isEmpty(vmList)) {
                boolean categoryCleanupSucceeded;
                // Category mutations run under the lock, so they do not interleave with other
                // holders of the same template-and-cluster lock.
                synchronized (mutexLock) {
                    // When retainSharedInternalParentVm is false the detach is skipped by
                    // short-circuit. Both steps still run before the && test, so category values
                    // are deleted even when the detach failed.
                    boolean detachedOwner = !retainSharedInternalParentVm
                            || detachTemplateOwnerCategoryFromInternalParentVm(vmTemplateNutanix, dTemplateId, dTemplateName, templateTask);
                    boolean deletedValues = deleteTemplateCategoryValuesV4(dTemplateId, dTemplateName, prismTemplateId, clusterScope, retainSharedInternalParentVm, templateTask);
                    categoryCleanupSucceeded = deletedValues && detachedOwner;
                }
                if (categoryCleanupSucceeded) {
                    log.info("V4: Destroy template completed for Id={}, Name={}. No VMs to delete.", dTemplateId, dTemplateName);
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                } else {
                    log.error("V4: Destroy template failed (category cleanup) for Id={}, Name={}", dTemplateId, dTemplateName);
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                }
                return templateTask;
            }

            // Kick off async delete for each VM
            List<String> vmTaskIdList = new ArrayList<>();
            for (VirtualMachine vm : vmList) {
                String uuid = vm.getMetadata() != null ? vm.getMetadata().getUuid() : null;
                String name = vm.getStatus() != null ? vm.getStatus().getName() : uuid;
                // A VM without a UUID cannot be deleted and counts as failed, which later blocks
                // category cleanup.
                if (ObjectUtils.isEmpty(uuid)) {
                    failedVms.add(name);
                    continue;
                }
                try {
                    VmTask deleteTask = deleteVmAsync(uuid, name, dTemplateId, dTemplateName);
                    // There are three outcomes. A RUNNING task with a Prism task id is polled
                    // below, a VM already gone succeeds at once, and anything else counts as
                    // failed.
                    if (XpeTask.TaskStatus.RUNNING.equals(deleteTask.getTaskStatus())
                            && ObjectUtils.isNotEmpty(deleteTask.getTaskUuid())) {
                        vmTaskIdList.add(deleteTask.getTaskUuid());
                    } else if (isTaskSucceeded(deleteTask)) {
                        successfulVms.add(name);
                    } else {
                        failedVms.add(name);
                    }
                } catch (ApeException e) {
                    // A failure to start one delete is recorded and the loop moves on, so the
                    // other VMs are still deleted.
                    log.error("V4: VM {} ({}) failed to start delete: {}", name, uuid, e.getMessage());
                    failedVms.add(name);
                }
            }

            // Poll all VM-delete tasks to completion
            taskPollerV4(vmTaskIdList);
            for (String vmTaskId : vmTaskIdList) {
                // The task is read back from the task manager, which holds the state the poll left
                // for this task id.
                VmTask vmTask = (VmTask) taskManager.getTask(vmTaskId);
                if (ObjectUtils.isNotEmpty(vmTask)
                        && ObjectUtils.isNotEmpty(vmTask.getPrismCentralTaskStatus())
                        && ObjectUtils.isNotEmpty(vmTask.getTaskStatus())) {
                    // The stored name is "<templateName>_+_<vmName>", and the prefix is removed
                    // for the result lists. For template T, "T_+_vm1" becomes "vm1".
                    String vmName = ObjectUtils.isNotEmpty(vmTask.getName())
                            ? vmTask.getName().replace(dTemplateName + "_+_", "")
                            : vmTask.getId();
                    if (isTaskSucceeded(vmTask)) {
                        // The cache entry is dropped only for confirmed deletes, keyed by the
                        // template and the stripped VM name.
                        virtualMachineCache.removeTemplateVmId(dTemplateName + "_+_" + vmName);
                        successfulVms.add(vmName);
                    } else if (XpeTask.TaskStatus.COMPLETED.equals(vmTask.getTaskStatus())
                            && XpeTask.PrismCentralTaskStatus.FAILED.equals(vmTask.getPrismCentralTaskStatus())) {
                        // A task that is neither succeeded nor COMPLETED+FAILED is left out of
                        // both lists.
                        failedVms.add(vmName);
                    }
                }
                // Removed whatever the outcome, so polled entries do not accumulate in the task
                // manager.
                taskManager.removeTask(vmTaskId);
            }
            templateTask.setSuccessfulVms(successfulVms)
                    .setSuccessfulVmsCount(successfulVms.size())
                    .setFailedVms(failedVms)
                    .setFailedVmsCount(failedVms.size());

            // Categories are cleaned only when every VM delete succeeded. Surviving VMs keep the
            // template category, so a later destroy can still find them by listing.
            if (failedVms.isEmpty()) {
                boolean categoryCleanupSucceeded;
                synchronized (mutexLock) {
                    boolean detachedOwner = !retainSharedInternalParentVm
                            || detachTemplateOwnerCategoryFromInternalParentVm(vmTemplateNutanix, dTemplateId, dTemplateName, templateTask);
                    boolean deletedValues = deleteTemplateCategoryValuesV4(dTemplateId, dTemplateName, prismTemplateId, clusterScope, retainSharedInternalParentVm, templateTask);
                    categoryCleanupSucceeded = deletedValues && detachedOwner;
                }
                if (categoryCleanupSucceeded) {
                    log.info("V4: Destroy template completed successfully for Id={}, Name={}", dTemplateId, dTemplateName);
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                } else {
                    log.error("V4: Destroy template failed (category cleanup) for Id={}, Name={}", dTemplateId, dTemplateName);
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                }
            } else {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage("V4: Failed to delete VMs: " + failedVms);
            }
        } catch (ApeException e) {
            // Both catch blocks record the failure the same way. A message already on the task is
            // kept, in preference to the exception's text.
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
        } catch (Exception e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
        }
        return templateTask;
    }

	/**
	 * Deletes the template category values, disassociating them from VMs first.
	 * Non-HCS flow only removes category value templateId:templateName.
	 * HCS flow also removes the owner category value (true) and, unless still shared,
	 * the scope category value.
	 */
	private boolean deleteTemplateCategoryValuesV4(String dTemplateId, String dTemplateName,
			String prismTemplateUuid, String clusterScope, boolean hcsFlow, TemplateTask templateTask)
			throws ApeException {
		// The plain template category (key templateId, value templateName) is always handled
		// first, and a failure is only logged so the later steps still run.
		boolean deletedDefault = deleteCategoryValueWithDisassociateV4(dTemplateId, dTemplateName, templateTask);
		if (!deletedDefault) {
			log.warn("V4: Failed to delete template category key={} value={}", dTemplateId, dTemplateName);
		}

		if (!hcsFlow) {
			return deletedDefault;
		}

		// Owner categories are keyed "hcs_itvm_owner_<templateId>" with the value "true". This
		// removes this template's ownership marker.
		String ownerKey = getInternalParentOwnerCategoryKey(dTemplateId);
		boolean deletedOwnerValue = deleteCategoryValueWithDisassociateV4(ownerKey, "true", templateTask);
		if (!deletedOwnerValue) {
			log.warn("V4: Failed to delete owner category value key={}", ownerKey);
		}

		// The scope value is a hash of the cluster scope and template UUID. This template's owner
		// value has already been handled above when this check runs.
		String scopedValue = getInternalParentScopeCategoryValue(prismTemplateUuid, clusterScope);
		boolean deletedScope = true;
		if (ObjectUtils.isNotEmpty(scopedValue)) {
			// The scope category is shared by every template on the same ITVM, so it is deleted
			// only when no scoped VM still has an owner.
			if (shouldRetainSharedScopeCategoryV4(prismTemplateUuid, clusterScope)) {
				log.debug("V4: retaining shared scope category {}={} for template {} — scoped ITVM still has owner category(ies)",
						"hcs_itvm_scope", scopedValue, dTemplateId);
			} else {
				deletedScope = deleteCategoryValueWithDisassociateV4("hcs_itvm_scope",
						scopedValue, templateTask);
				if (!deletedScope) {
					log.warn("V4: Failed to delete scope category value={} in key={}",
							scopedValue, "hcs_itvm_scope");
				}
			}
		}

		// Every deletion is attempted even after an earlier one fails. The result is true only
		// when every attempted deletion succeeded.
		return deletedDefault && deletedOwnerValue && deletedScope;
	}

	/**
	 * The shared scope category must be retained while any VM carrying it still has owner
	 * categories, or when their count on such a VM is unknown.
	 */
	private boolean shouldRetainSharedScopeCategoryV4(String prismTemplateUuid, String clusterScope)
			throws ApeException {
		String scopedValue = getInternalParentScopeCategoryValue(prismTemplateUuid, clusterScope);
		if (ObjectUtils.isEmpty(scopedValue)) {
			return false;
		}
		try {
			// Lists every VM carrying the scope category. A single VM with at least one owner
			// category, or with an unreadable count, keeps the scope. For example, owner counts of
			// 0 and 2 on two scoped VMs retain it.
			List<String> otherScoped = getVmUuidsWithCategoryAppliedV4("hcs_itvm_scope",
					scopedValue);
			for (String vmUuid : otherScoped) {
				long remainingOwners = countInternalParentOwnerCategoriesOnVmV4(vmUuid);
				if (remainingOwners == UNKNOWN_OWNER_CATEGORY_COUNT) {
					log.warn("V4: unknown owner category count on scoped ITVM {}; retain scope {}",
							vmUuid, scopedValue);
					return true;
				}
				if (remainingOwners > 0L) {
					log.debug("V4: scoped ITVM {} still has {} owner categor(ies); retain scope {}",
							vmUuid, remainingOwners, scopedValue);
					return true;
				}
			}
			return false;
		} catch (ApeException e) {
			// ApeExceptions from the listing pass through unchanged. Other errors are wrapped with
			// the template and cluster in the message.
			throw e;
		} catch (Exception e) {
			throw new ApeException(String.format(
					"V4: Failed to evaluate scope retention for template %s cluster %s: %s",
					prismTemplateUuid, clusterScope, LogHelper.getCause(e)));
		}
	}

	private List<String> getVmUuidsWithCategoryAppliedV4(String categoryKey, String categoryValue)
			throws ApeException {
		if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
			throw new ApeException("Prism Central Connection Failed");
		}
		// An unknown category returns an empty list with no VM listing, which callers read as
		// "nothing to detach".
		String catExtId = getCategoryExtId(categoryKey, categoryValue);
		if (ObjectUtils.isEmpty(catExtId)) {
			return java.util.Collections.emptyList();
		}
		return listVmExtIdsWithCategoryExtIdV4(catExtId);
	}

	/**
	 * Lists VM extIds whose category list contains {@code categoryExtId}, paging through
	 * the v4 VMM list API.
	 */
	private List<String> listVmExtIdsWithCategoryExtIdV4(String categoryExtId) throws ApeException {
		if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
			throw new ApeException("Prism Central Connection Failed");
		}
		if (ObjectUtils.isEmpty(categoryExtId)) {
			return java.util.Collections.emptyList();
		}

		// Only the part after the last colon is compared, so prefixed and bare extIds of the same
		// category match.
		String normalizedTarget = normalizeCategoryExtId(categoryExtId);
		LinkedHashSet<String> vmUuids = new LinkedHashSet<>();
		int pageSize = VM_PAGE_LIMIT;
		int page = 0;
		// total starts at Integer.MAX_VALUE so the first page is always fetched.
		int total = Integer.MAX_VALUE;

		try {
			while (page * pageSize < total) {
				String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms"
						+ String.format("?$page=%d&$limit=%d", page, pageSize);
				Request request = apeRequests.getRequests(apiUrl);
				try (Response response = okHttpClient.newCall(request).execute()) {
					// A failed page ends the scan quietly, and the VMs found so far are returned
					// as the full result.
					if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
						break;
					}
					JsonNode json = objectMapper.readTree(response.body().string());
					// A missing total keeps the previous value rather than zero, so paging
					// continues until an empty page.
					total = json.path("metadata").path("totalAvailableResults")
							.asInt(total);
					JsonNode dataNode = json.path("data");
					if (!dataNode.isArray() || dataNode.isEmpty()) {
						break;
					}
					for (JsonNode vmNode : dataNode) {
						String vmUuid = vmNode.path("extId").asText(null);
						if (ObjectUtils.isEmpty(vmUuid)) {
							continue;
						}
						// When the list payload carries categories, the match is decided from it
						// without a per-VM GET.
						if (vmJsonNodeHasCategoryExtId(vmNode, normalizedTarget)) {
							vmUuids.add(vmUuid);
							continue;
						}
						// Verify per VM only when the list payload carries no categories.
						if (!hasCategoriesOnListNode(vmNode) && vmHasCategoryExtId(vmUuid, categoryExtId)) {
							vmUuids.add(vmUuid);
						}
					}
				}
				page++;
			}
		} catch (ApeException e) {
			throw e;
		} catch (Exception e) {
			throw new ApeException(String.format(
					"V4: Failed to list VMs with category extId %s: %s",
					categoryExtId, LogHelper.getCause(e)));
		}

		// The LinkedHashSet removes duplicate UUIDs across pages while keeping the order in which
		// VMs were first seen.
		return new ArrayList<>(vmUuids);
	}

	private boolean hasCategoriesOnListNode(JsonNode vmNode) {
		JsonNode categories = vmNode.path("categories");
		// Only a non-empty array counts. A missing, null or empty categories field sends the VM to
		// the per-VM GET check.
		return categories.isArray() && !categories.isEmpty();
	}

	private boolean vmJsonNodeHasCategoryExtId(JsonNode vmNode, String normalizedTargetExtId) {
		JsonNode categories = vmNode.path("categories");
		if (!categories.isArray()) {
			return false;
		}
		for (JsonNode categoryNode : categories) {
			// The target has been normalized by the caller, and each candidate extId is normalized
			// here before comparison.
			if (normalizedTargetExtId.equals(
					normalizeCategoryExtId(categoryNode.path("extId").asText(null)))) {
				return true;
			}
		}
		return false;
	}

	private String normalizeCategoryExtId(String extId) {
		if (ObjectUtils.isEmpty(extId)) {
			return extId;
		}
		// Keeps the text after the last colon. For example, "k:v:abc" becomes "abc", a value
		// without a colon is unchanged, and null or empty is returned as-is.
		int colon = extId.lastIndexOf(':');
		return colon >= 0 ? extId.substring(colon + 1) : extId;
	}

	private boolean deleteCategoryValueWithDisassociateV4(String categoryKey, String categoryValue,
			TemplateTask templateTask) throws ApeException {
		// Detaching first matters because a category that is still applied may not be deletable. A
		// detach failure leaves the category in place and returns false.
		if (!disassociateCategoryFromAppliedEntitiesV4(categoryKey, categoryValue, templateTask)) {
			return false;
		}
		// The extId is looked up again after the detach. An empty result means the category is
		// already gone, which counts as deleted.
		String catExtId = getCategoryExtId(categoryKey, categoryValue);
		return ObjectUtils.isEmpty(catExtId) || deleteCategoryByExtId(catExtId, templateTask);
	}

	private boolean disassociateCategoryFromAppliedEntitiesV4(String categoryKey, String categoryValue,
			TemplateTask templateTask) {
		String catExtId = getCategoryExtId(categoryKey, categoryValue);
		// With no such category there is nothing applied, so the detach trivially succeeds.
		if (ObjectUtils.isEmpty(catExtId)) {
			return true;
		}
		try {
			List<String> vmUuids = getVmUuidsWithCategoryAppliedV4(categoryKey, categoryValue);
			for (String vmUuid : vmUuids) {
				if (ObjectUtils.isEmpty(vmUuid)) {
					templateTask.setErrorMessage(
							"V4: Failed to disassociate category because VM UUID is empty");
					return false;
				}
				// The VM is read only to get a readable name for messages. An unreadable VM falls
				// back to its UUID.
				VirtualMachine vm = getVirtualMachineById(vmUuid);
				String vmName = ObjectUtils.isNotEmpty(vm)
						&& ObjectUtils.isNotEmpty(vm.getStatus())
						&& ObjectUtils.isNotEmpty(vm.getStatus().getName())
						? vm.getStatus().getName()
						: vmUuid;
				// The un-normalized extId from the category lookup is sent in the disassociate
				// body.
				VmTask removeTask = disassociateCategoryFromVmV4(vmUuid, vmName, catExtId);
				if (!isTaskSucceeded(removeTask)) {
					templateTask.setErrorMessage(
							ObjectUtils.isNotEmpty(removeTask.getErrorMessage())
									? removeTask.getErrorMessage()
									: "V4: Failed to disassociate category from VM " + vmName);
					return false;
				}
			}
			return true;
		} catch (ApeException e) {
			// Failures are reported by returning false, with the message stored on the template
			// task, and never by throwing.
			templateTask.setErrorMessage(e.getMessage());
			return false;
		} catch (Exception e) {
			templateTask.setErrorMessage(String.format(
					"V4: Failed to disassociate category %s/%s from applied entities: %s",
					categoryKey, categoryValue, LogHelper.getCause(e)));
			return false;
		}
	}

	public java.util.List<Template> getAllTemplatesTask() throws ApeException {
		java.util.List<Template> templates = new java.util.ArrayList<>();
		int pageSize = 100;
		int page = 0;
		int total = Integer.MAX_VALUE;

		try {
			// The same choice as vmmBase(), written out with the content/templates path.
			String baseUrl = NutanixApiVersion.isV42(nutanixApiVersion)
					? "/api/vmm/v4.2/content/templates"
					: "/api/vmm/v4.0/content/templates";
			while (page * pageSize < total) {
				// This strips every ":<port>" from hostUrl() and appends one. If the configured
				// URL already ends in ":P", hostUrl() gives host:P:P, and the result becomes
				// host:P.
				String apiUrl = hostUrl().replace(":" + V3Api.PRISM_CENTRAL_PORT, "")
						+ ":" + V3Api.PRISM_CENTRAL_PORT + baseUrl
						+ apeRequests.buildQueryParams(page, pageSize);
				Request request = apeRequests.getRequests(apiUrl);

				try (Response response = okHttpClient.newCall(request).execute()) {
					if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
						throw new ApeException(formatHttpError("V4 getAllTemplatesTask", response));
					}

					String responsBodyString = response.body().string();
					com.fasterxml.jackson.databind.JsonNode json = objectMapper.readTree(responsBodyString);
					// A missing total reads as 0, so paging stops after the first page. Any failed
					// page throws and discards all templates gathered so far.
					total = json.path("metadata").path("totalAvailableResults").asInt(0);
					com.fasterxml.jackson.databind.JsonNode dataNode = json.path("data");

					if (dataNode.isArray()) {
						// Each data page is deserialized straight into Template objects and
						// appended in server order.
						java.util.List<Template> batch = objectMapper.readValue(dataNode.toString(),
								new com.fasterxml.jackson.core.type.TypeReference<java.util.List<Template>>() {
								});
						templates.addAll(batch);
					}
				}
				page++;
			}
		} catch (Exception e) {
			throw new ApeException(LogHelper.getCause(e));
		}

		// Enrichment runs after all pages are read. Its failures are only logged, so templates may
		// come back without storage or cluster names.
		populateTemplateStorageAndClusterDetails(templates);
		return templates;
	}

	public Template getTemplateById(String templateId) throws ApeException {
		try {
			String templatePath = NutanixApiVersion.isV42(nutanixApiVersion)
					? "/content/templates/%s"
					: "/content/templates/%s";
			String apiUrl = hostUrl() + vmmBase()
					+ String.format(templatePath, templateId);
			Request request = apeRequests.getRequests(apiUrl);

			try (Response response = okHttpClient.newCall(request).execute()) {
				if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
					throw new ApeException(formatHttpError("V4 getTemplateById", response));
				}

				com.fasterxml.jackson.databind.JsonNode json = objectMapper.readTree(response.body().string());
				// A response without a data node makes json.get return null. The resulting
				// exception is wrapped below as an ApeException.
				return objectMapper.readValue(json.get("data").toString(), Template.class);
			}
		} catch (ApeException e) {
			throw e;
		} catch (Exception e) {
			throw new ApeException(LogHelper.getCause(e));
		}
	}

	private void populateTemplateStorageAndClusterDetails(java.util.List<Template> templates) {
		if (ObjectUtils.isEmpty(templates)) {
			return;
		}

		try {
			// Duplicate container ids keep the first entry. Containers without an id are dropped
			// so the map keys stay non-empty.
			java.util.Map<String, StorageConfig.StorageContainerObject> storageById = getAllStorageContainers()
					.getStorageContainers()
					.stream()
					.filter(sc -> ObjectUtils.isNotEmpty(sc.getId()))
					.collect(java.util.stream.Collectors.toMap(
							StorageConfig.StorageContainerObject::getId,
							java.util.function.Function.identity(),
							(existing, replacement) -> existing));

			// Cluster names come from getClusters. Any failure in either lookup skips all
			// enrichment and is logged as one warning.
			java.util.Map<String, String> clusterNameById = getClusters()
					.getClusterInfoList()
					.stream()
					.filter(c -> ObjectUtils.isNotEmpty(c.getClusterId()))
					.collect(java.util.stream.Collectors.toMap(
							ClustersResponse.ClusterInfo::getClusterId,
							ClustersResponse.ClusterInfo::getClusterName,
							(existing, replacement) -> existing));

			// Each template costs one extra getTemplateById request, because the list payload
			// lacks the details needed here.
			for (Template template : templates) {
				enrichTemplateFromDetail(template, storageById, clusterNameById);
			}
		} catch (Exception e) {
			log.warn("V4: Failed to enrich templates with storage/cluster details: {}", LogHelper.getCause(e));
		}
	}

	private void enrichTemplateFromDetail(
			Template template,
			java.util.Map<String, StorageConfig.StorageContainerObject> storageById,
			java.util.Map<String, String> clusterNameById) {
		// Only templates that already have a vmSpec are enriched. The detail's fields are copied
		// into that existing vmSpec.
		if (ObjectUtils.isEmpty(template) || ObjectUtils.isEmpty(template.getExtId())
				|| template.getTemplateVersionSpec() == null
				|| template.getTemplateVersionSpec().getVmSpec() == null) {
			return;
		}

		try {
			Template templateDetail = getTemplateById(template.getExtId());
			if (templateDetail == null
					|| templateDetail.getTemplateVersionSpec() == null
					|| templateDetail.getTemplateVersionSpec().getVmSpec() == null) {
				return;
			}

			VmSpec detailVmSpec = templateDetail.getTemplateVersionSpec().getVmSpec();
			VmSpec vmSpec = template.getTemplateVersionSpec().getVmSpec();

			// The cluster from the detail wins. The storage container's cluster is used only when
			// neither the detail nor the list item had one.
			if (detailVmSpec.getCluster() != null) {
				vmSpec.setCluster(detailVmSpec.getCluster());
			}

			String containerExtId = extractPrimaryStorageContainerExtId(detailVmSpec);
			StorageConfig.StorageContainerObject storage = null;
			if (ObjectUtils.isNotEmpty(containerExtId)) {
				storage = storageById.get(containerExtId);
				if (storage != null) {
					vmSpec.setStorageName(storage.getName());
					// The storage name is copied whenever the container is known, whether or not
					// it supplies the cluster.
					if (vmSpec.getCluster() == null
							&& (ObjectUtils.isNotEmpty(storage.getClusterId())
							|| ObjectUtils.isNotEmpty(storage.getClusterName()))) {
						VmSpec.ClusterReference clusterRef = new VmSpec.ClusterReference();
						clusterRef.setExtId(storage.getClusterId());
						clusterRef.setName(storage.getClusterName());
						vmSpec.setCluster(clusterRef);
					}
				}
			}

			// Runs even when no container was found, so a cluster known only by id can still get
			// its name.
			resolveClusterName(vmSpec, storage, clusterNameById);
		} catch (Exception e) {
			log.warn("V4: Failed to enrich template {}: {}", template.getExtId(), LogHelper.getCause(e));
		}
	}

	private void resolveClusterName(
			VmSpec vmSpec,
			StorageConfig.StorageContainerObject storage,
			java.util.Map<String, String> clusterNameById) {
		if (vmSpec == null || vmSpec.getCluster() == null) {
			return;
		}
		VmSpec.ClusterReference cluster = vmSpec.getCluster();
		// A cluster that already has a name is left alone. Otherwise the container's cluster name
		// is used first, then the name looked up by extId.
		if (ObjectUtils.isNotEmpty(cluster.getName())) {
			return;
		}
		if (storage != null && ObjectUtils.isNotEmpty(storage.getClusterName())) {
			cluster.setName(storage.getClusterName());
			return;
		}
		if (ObjectUtils.isNotEmpty(cluster.getExtId())) {
			String clusterName = clusterNameById.get(cluster.getExtId());
			if (ObjectUtils.isNotEmpty(clusterName)) {
				cluster.setName(clusterName);
			}
		}
	}

	private String extractPrimaryStorageContainerExtId(VmSpec vmSpec) {
		if (vmSpec == null || ObjectUtils.isEmpty(vmSpec.getDisks())) {
			return null;
		}

		// The first disk that names a storage container decides. Later disks are ignored even if
		// they use other containers.
		for (VmSpec.Disk disk : vmSpec.getDisks()) {
			if (disk != null
					&& disk.getBackingInfo() != null
					&& disk.getBackingInfo().getStorageContainer() != null) {
				String containerExtId = disk.getBackingInfo().getStorageContainer().getExtId();
				if (ObjectUtils.isNotEmpty(containerExtId)) {
					return containerExtId;
				}
			}
		}
		return null;
	}

	public VmTask powerOnVm(VmTemplateNutanix vmTemplateNutanix, String vmName,
	        String vmUuid, Callable<?> nutanixGuestToolsFunction) {
	    String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
	    VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.POWER_ON)
	            .taskIterationCounter(1).name(dName).build();

	    try {
	        // A caller that already knows the UUID skips the lookup. Otherwise the VM is resolved
	        // by template and name.
	        if (ObjectUtils.isEmpty(vmUuid)) {
	            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
	        }

	        if (ObjectUtils.isEmpty(vmUuid)) {
	            return buildErrorTask(vmTask, dName, "VM");
	        }

	        // The ETag is read right before the POST. The action body is empty, and the ETag
	        // travels through postRequests.
	        String etag = getVirtualMachineEtagV4Api(vmUuid);
	        String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/power-on", vmUuid);
	        Request request = apeRequests.postRequests(apiUrl, "", etag);

	        try (Response response = okHttpClient.newCall(request).execute()) {
	            if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
	                String taskUuid = extractTaskExtId(response);
	                // The polled task replaces vmTask, so the status checks below look at the
	                // outcome of the Prism task.
	                vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);

	                // If the task succeeded, invoke the NGT callback
	                if (vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
	                        && vmTask.getPrismCentralTaskStatus()
	                                .equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
	                    // The guest-tools callback runs only after a confirmed power-on. Its
	                    // failure is logged and does not change the task's success.
	                    if (ObjectUtils.isNotEmpty(nutanixGuestToolsFunction)) {
	                        try {
	                            nutanixGuestToolsFunction.call();
	                        } catch (Exception ngtEx) {
	                            log.warn("V4: NGT post-power-on callback failed for {}: {}",
	                                    dName, LogHelper.getCause(ngtEx));
	                        }
	                    }
	                }
	                return vmTask;
	            }

	            return handleHttpError(response, vmTask);
	        }
	    } catch (Exception e) {
	        return failTask(vmTask, e);
	    }
	}
    public VmTask powerOffVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
		String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
		VmTask vmTask = VmTask.builder()
				.vmOperation(VmTask.VmOperation.POWER_OFF)
				.taskIterationCounter(1)
				.name(dName)
				.build();

		try {
			// There is no UUID parameter here, so the VM is always resolved by template and name.
			String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");

			if (ObjectUtils.isEmpty(vmUuid)) {
				return buildErrorTask(vmTask, dName, "VM");
			}

			String etag = getVirtualMachineEtagV4Api(vmUuid);
			String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/power-off", vmUuid);
			Request request = apeRequests.postRequests(apiUrl, "", etag);

			try (Response response = okHttpClient.newCall(request).execute()) {
				// The VM id passed to pollAndValidateTask is the resolved UUID, so the returned
				// task records which VM was powered off.
				if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
					String taskUuid = extractTaskExtId(response);
					return pollAndValidateTask(vmUuid, vmTask, taskUuid);
				}

				return handleHttpError(response, vmTask);
			}
		} catch (Exception e) {
			return failTask(vmTask, e);
		}
	}


    public VmTask rebootVmAcpi(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.REBOOT)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) return buildErrorTask(vmTask, dName, "VM");

            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/reboot", vmUuid);
            Request request = apeRequests.postRequests(apiUrl, "", etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    // The poll is given an empty VM id, so the task's id field is set to "" rather
                    // than the VM UUID.
                    return pollAndValidateTask("", vmTask, extractTaskExtId(response));
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    public VmTask shutdownVmAcpi(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.GUEST_SHUTDOWN)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) return buildErrorTask(vmTask, dName, "VM");

            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/shutdown", vmUuid);
            Request request = apeRequests.postRequests(apiUrl, "", etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return pollAndValidateTask("", vmTask, extractTaskExtId(response));
                }
                // Any unsuccessful ACPI shutdown response falls back to a hard power-off. That
                // resolves the VM again and reads a fresh ETag.
                log.warn("V4: ACPI shutdown failed for {}, falling back to power-off", dName);
                return powerOffVm(vmTemplateNutanix, vmName);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    public VmTask resetVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.RESET_VM)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) return buildErrorTask(vmTask, dName, "VM");

            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/reset", vmUuid);
            Request request = apeRequests.postRequests(apiUrl, "", etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    // The reset result is polled with an empty VM id, as for reboot, so the task
                    // id is "".
                    return pollAndValidateTask("", vmTask, extractTaskExtId(response));
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    // ---------------------------------------------------------------------
    // UUID-bound VM operations
    // ---------------------------------------------------------------------

    public VmTask powerOnVmByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        // pollVmId is vmUuid here, so the returned task records the VM; reboot and reset below
        // pass "" instead.
        return postGivenVmAction(vmTemplateNutanix, vmName, vmUuid, VmTask.VmOperation.POWER_ON,
                "/ahv/config/vms/%s/$actions/power-on", vmUuid, "power on");
    }

    public VmTask powerOffVmByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        return postGivenVmAction(vmTemplateNutanix, vmName, vmUuid, VmTask.VmOperation.POWER_OFF,
                "/ahv/config/vms/%s/$actions/power-off", vmUuid, "power off");
    }

    public VmTask rebootVmAcpiByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        return postGivenVmAction(vmTemplateNutanix, vmName, vmUuid, VmTask.VmOperation.REBOOT,
                "/ahv/config/vms/%s/$actions/reboot", "", "restart");
    }

    public VmTask resetVmByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        return postGivenVmAction(vmTemplateNutanix, vmName, vmUuid, VmTask.VmOperation.RESET_VM,
                "/ahv/config/vms/%s/$actions/reset", "", "reset");
    }

    public VmTask shutdownVmAcpiByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.GUEST_SHUTDOWN)
                .taskIterationCounter(1)
                .name(dName)
                .id(vmUuid)
                .build();
        // The name check and ETag presence are enforced before any request, and the ETag from this
        // same read is used for If-Match.
        VmGetResult vm = requireVmByGivenUuid(vmTask, vmName, vmUuid, true, "shut down");
        if (vm == null) return vmTask;

        try {
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/shutdown", vmUuid);
            Request request = apeRequests.postRequests(apiUrl, "", vm.etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return pollAndValidateTask("", vmTask, extractTaskExtId(response));
                }
                // A 412 (Precondition Failed) means the If-Match ETag no longer matches, so the VM
                // changed since it was read. That error is reported as-is instead of forcing a
                // power-off.
                if (response.code() == 412) return handleHttpError(response, vmTask);
                // Other failures fall back to a hard power-off of the same UUID. That path
                // re-reads the VM and checks its name again.
                log.warn("V4: ACPI shutdown failed for {}, falling back to power-off of uuid {}", dName, vmUuid);
                return powerOffVmByGivenUuid(vmTemplateNutanix, vmName, vmUuid);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private VmTask postGivenVmAction(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid,
                                     VmTask.VmOperation operation, String apiTemplate, String pollVmId,
                                     String action) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(operation)
                .taskIterationCounter(1)
                .name(dName)
                .id(vmUuid)
                .build();
        // requireIfMatch is true, so a VM whose final read lacked an ETag is refused here and no
        // action is posted.
        VmGetResult vm = requireVmByGivenUuid(vmTask, vmName, vmUuid, true, action);
        if (vm == null) return vmTask;

        try {
            String apiUrl = hostUrl() + vmmBase() + String.format(apiTemplate, vmUuid);
            // The ETag comes from the same GET that verified the name, so the action applies only
            // to the VM state that was checked.
            Request request = apeRequests.postRequests(apiUrl, "", vm.etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return pollAndValidateTask(pollVmId, vmTask, extractTaskExtId(response));
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    public VmTask deleteVm(VmTemplateNutanix vmTemplateNutanix, String vmName, Map<String, String> vmParams) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .name(dName)
                .build();
        try {
            // Not finding the VM is taken as already deleted, so a repeated delete reports
            // success.
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) {
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                log.info("V4: VM {} not found, marking as already deleted", dName);
                return vmTask;
            }
            // This path clears the cache by key on success, whatever UUID the entry holds.
            return deleteVmByUuid(vmUuid, vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * DELETE an already-known Prism Central VM UUID after checking that the VM still carries the
     * expected name. Uses the fetched ETag for If-Match.
     */
    public VmTask deleteVmByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .id(vmUuid)
                .name(dName)
                .build();
        String etag;
        try {
            // The VM is read once to check that its name is still vmName and to get the ETag for
            // If-Match.
            VmGetResult vm = fetchVirtualMachineV4WithRetry(vmUuid);
            String actualName = vm.data.path("name").asText("");
            if (!actualName.equals(vmName)) {
                return failTask(vmTask, new ApeException("V4: VM " + vmUuid + " is named '" + actualName
                        + "', not '" + vmName + "'; refusing delete"));
            }
            if (ObjectUtils.isEmpty(vm.etag)) {
                return failTask(vmTask, new ApeException("V4: ETag unavailable for vm " + vmUuid
                        + "; refusing delete without If-Match"));
            }
            etag = vm.etag;
        } catch (Exception e) {
            // A 404 during the read counts as already deleted. The cache entry is dropped only if
            // it still maps this name to this UUID.
            if (isVmNotFound(e)) {
                virtualMachineCache.removeTemplateVmIdIfMatches(dName, vmUuid);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                log.info("V4: VM {} uuid {} not found, marking as already deleted", dName, vmUuid);
                return vmTask;
            }
            return failTask(vmTask, e);
        }

        log.info("V4: Deleting VM {} by given uuid {}", dName, vmUuid);
        // clearCacheOnlyIfMatches is true, so a cache entry that now points at a different VM of
        // the same name survives.
        return submitDeleteAndPoll(vmTask, vmUuid, dName, etag, true);
    }

    private VmTask deleteVmByUuid(String vmUuid, String vmName, String dTemplateId, String dTemplateName) {
        String dName = dTemplateName + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .id(vmUuid)
                .name(dName)
                .build();
        try {
            // A 404 from the ETag read reaches failTask here, so a VM that vanished between lookup
            // and delete is reported FAILED on this path.
            return submitDeleteAndPoll(vmTask, vmUuid, dName, getVirtualMachineEtagV4Api(vmUuid), false);
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * Shared DELETE + task-poll body. A 404 from Prism Central is treated as already-deleted
     * (cache cleared, task marked SUCCEEDED). When {@code clearCacheOnlyIfMatches} is true,
     * the cache entry is removed only if it still holds this UUID; otherwise it is removed by name.
     */
    private VmTask submitDeleteAndPoll(VmTask vmTask, String vmUuid, String dName, String etag,
                                       boolean clearCacheOnlyIfMatches) {
        try {
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            // The base headers are copied and If-Match is added explicitly, so the DELETE succeeds
            // only against the read ETag.
            Request.Builder rb = new Request.Builder()
                    .url(apiUrl)
                    .headers(apeRequests.getHeaders().newBuilder()
                            .add("If-Match", etag)
                            .build())
                    .delete();
            try (Response response = okHttpClient.newCall(rb.build()).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
                    if (vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                        vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                        // The cache is cleared only after Prism confirms the delete. A failed task
                        // leaves the mapping in place.
                        clearVmCache(dName, vmUuid, clearCacheOnlyIfMatches);
                    }
                    return vmTask;
                }
                // A 404 on the DELETE itself also counts as already deleted and clears the cache
                // the same way.
                if (response.code() == 404) {
                    clearVmCache(dName, vmUuid, clearCacheOnlyIfMatches);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    return vmTask;
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private void clearVmCache(String dName, String vmUuid, boolean onlyIfMatches) {
        // The conditional removal protects a mapping that another create has already pointed at a
        // new VM of the same name.
        if (onlyIfMatches) {
            virtualMachineCache.removeTemplateVmIdIfMatches(dName, vmUuid);
        } else {
            virtualMachineCache.removeTemplateVmId(dName);
        }
    }

    /**
     * Submits a V4 DELETE_VM without polling. The returned task carries the Prism Central task UUID
     * and is registered with the task manager; a 404 is treated as already deleted.
     */
    public VmTask deleteVmAsync(String vmUuid, String vmName, String dTemplateId, String dTemplateName) throws ApeException {
        String dName = dTemplateName + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .id(vmUuid)
                .name(dName)
                .build();
        try {
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request.Builder rb = new Request.Builder()
                    .url(apiUrl)
                    .headers(apeRequests.getHeaders().newBuilder()
                            .add("If-Match", etag)
                            .build())
                    .delete();
            try (Response response = okHttpClient.newCall(rb.build()).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    // Without a task id the delete could not be polled, so the call fails instead
                    // of returning a RUNNING task.
                    if (ObjectUtils.isEmpty(taskUuid)) {
                        throw new ApeException("V4: deleteVmAsync missing task extId for VM " + dName, vmTask);
                    }
                    // The iteration counter defaults to 1 when unset, as pollAndValidateTask does,
                    // before the task is stored.
                    if (vmTask.getTaskIterationCounter() == null) vmTask.setTaskIterationCounter(1);
                    vmTask.setTaskStatus(XpeTask.TaskStatus.RUNNING)
                            .setTaskUuid(taskUuid);
                    log.info("V4: Started async DELETE_VM for VM {} vmUuid={} taskId={}", dName, vmUuid, taskUuid);
                    // Registered under the Prism task id. The caller polls it later through
                    // taskPollerV4 and then reads and removes the entry.
                    taskManager.updateTask(taskUuid, vmTask);
                    return vmTask;
                }
                if (response.code() == 404) {
                    virtualMachineCache.removeTemplateVmId(dName);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    log.info("V4: VM {} not found during async delete, treating as already deleted", dName);
                    return vmTask;
                }
                // Other HTTP failures throw with the task attached, and the caller counts the VM
                // as failed.
                String err = formatHttpError("V4 HTTP", response);
                vmTask.setErrorMessage(err);
                throw new ApeException(err, vmTask);
            }
        } catch (ApeException e) {
            // A 404 from the ETag read arrives here as an ApeException carrying the not-found
            // marker, and is treated as already deleted.
            if (isVmNotFound(e)) {
                virtualMachineCache.removeTemplateVmId(dName);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                log.info("V4: VM {} not found during async delete, treating as already deleted", dName);
                return vmTask;
            }
            throw e;
        } catch (Exception e) {
            throw new ApeException(resolveTaskErrorMessage(e, vmTask), vmTask);
        }
    }

    /**
     * Deletes a VM by UUID and polls the resulting task. Returns true when the VM was deleted or
     * was already gone; otherwise throws so the call can be retried.
     */
    @Retryable(retryFor = ApeException.class, maxAttempts = 3, backoff = @Backoff(delay = 1000))
    public Boolean deleteVm(String dtemplateVMName, String vmUuid) {
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .name(dtemplateVMName)
                .build();
        try {
            // The ETag read throws on 404. That exception is wrapped below with the " not found
            // (HTTP 404)" text kept in the message.
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request.Builder rb = new Request.Builder()
                    .url(apiUrl)
                    .headers(apeRequests.getHeaders().newBuilder()
                            .add("If-Match", etag)
                            .build())
                    .delete();
            try (Response response = okHttpClient.newCall(rb.build()).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
                    if (vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                            vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                        virtualMachineCache.removeTemplateVmId(dtemplateVMName);
                        return true;
                    }
                    // A failed Prism task throws instead of returning false, so Spring Retry's
                    // @Retryable can make another attempt.
                    throw new ApeException(vmTask.getErrorMessage(), vmTask);
                }
                // Any failure other than 404 throws. A 404 falls through to the cache clear and
                // counts as deleted.
                if (response.code() != 404) {
                    throw new ApeException("V4 deleteVm HTTP " + response.code());
                }
                virtualMachineCache.removeTemplateVmId(dtemplateVMName);
                return true;
            }
        } catch (Exception e) {
            // The wrap keeps the original message inside " Error Message: ...", so isVmNotFound
            // still finds the 404 marker in it.
            throw new ApeException(resolveTaskErrorMessage(e, vmTask), vmTask);
        }
    }

    public VmTask cloneVirtualMachineTaskH8(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        VmTask cloneVmTask = VmTask.builder().vmOperation(VmTask.VmOperation.CLONE_VM).build();
        // With no connection config a fresh FAILED task is returned and no Prism call is made.
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            return failConnectionTask(cloneVmTask, VmTask.VmOperation.CLONE_VM);
        }

        try {
            String dName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
            // cloneVirtualMachine returns a task in every case; its own errors are already folded
            // into a FAILED task.
            cloneVmTask = cloneVirtualMachine(vmTemplateNutanix, nutanixVmCustomization);
            if (cloneVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                    cloneVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                log.info("Successfully cloned VM {} with Template Name {}", dName, vmTemplateNutanix.getName());

                String vmName = nutanixVmCustomization.getVmId();
                // cloneVirtualMachine polls with an empty VM id, so any id on the returned task
                // was set by the task-manager entry during polling.
                String actualClonedVmUuid = cloneVmTask.getId();
                if (ObjectUtils.isEmpty(actualClonedVmUuid)) {
                    throw unresolvedCreatedVmUuid("clone", cloneVmTask, vmName);
                }
                log.info("V4: Resolved cloned VM UUID {} for name '{}'", actualClonedVmUuid, vmName);

                // Finalizing deletes the clone and throws if either category step fails, and that
                // exception lands in the catch below.
                return finalizeClonedVm(vmTemplateNutanix, cloneVmTask, dName, vmName, actualClonedVmUuid);
            }

            log.error("Failed to clone VM {} with Template Name {}. Error: {}", dName, vmTemplateNutanix.getName(), cloneVmTask.getErrorMessage());
            // A failed clone goes to rollback, which deletes the VM when the failed task still
            // names one.
            return rollbackFailedCreate(cloneVmTask, dName);
        } catch (ApeException e) {
            // Errors thrown during finalize, including orphan-cleanup failures, become a FAILED
            // task that keeps any message already set.
            cloneVmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, cloneVmTask));
            return cloneVmTask;
        }
    }

    private VmTask cloneVirtualMachineTaskHcs(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        VmTask cloneVmTask = VmTask.builder().vmOperation(VmTask.VmOperation.CLONE_VM).build();
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            return failConnectionTask(cloneVmTask, VmTask.VmOperation.CLONE_VM);
        }
        try {
            String dName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
            String vmName = nutanixVmCustomization.getVmId();
            cloneVmTask = cloneVirtualMachine(vmTemplateNutanix, nutanixVmCustomization);
            if (cloneVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                    cloneVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                log.info("V4 HCS: Successfully cloned VM {} with Template Name {}", dName, vmTemplateNutanix.getName());
                String actualClonedVmUuid = cloneVmTask.getId();
                if (ObjectUtils.isEmpty(actualClonedVmUuid)) {
                    throw unresolvedCreatedVmUuid("clone", cloneVmTask, vmName);
                }
                log.info("V4 HCS: Resolved cloned VM UUID {} for name '{}'", actualClonedVmUuid, vmName);
                // The clone is powered on by UUID before categories are adjusted. A null callback
                // means no guest-tools step.
                VmTask powerOnTask = powerOnVm(vmTemplateNutanix, vmName, actualClonedVmUuid, null);
                if (powerOnTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                        powerOnTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                    // finalizeClonedVm deletes the cloned VM and throws ApeException on any failure.
                    return finalizeClonedVm(vmTemplateNutanix, cloneVmTask, dName, vmName, actualClonedVmUuid);
                } else {
                    log.error("V4 HCS: Failed to power on cloned VM {}. Error: {}", dName, powerOnTask.getErrorMessage());
                    // If power-on fails the clone is deleted right away. A delete failure throws
                    // and is also caught below.
                    deleteVm(dName, actualClonedVmUuid);
                    throw new ApeException(powerOnTask.getErrorMessage(), cloneVmTask);
                }
            } else {
                // On the HCS path a failed clone is logged, then rolled back in the same way as on
                // the non-HCS path.
                return handleCloneFailure(cloneVmTask, dName);
            }
        } catch (ApeException e) {
            cloneVmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, cloneVmTask));
            return cloneVmTask;
        }
    }

    /**
     * Removes inherited categories and adds the VM to the source-template
     * category, each retried up to 3 times. Returns the success {@link VmTask} when both
     * steps succeed; on any failure deletes the created VM (with retry) and throws
     * {@link ApeException}.
     */
    private VmTask finalizeClonedVm(VmTemplateNutanix vmTemplateNutanix, VmTask cloneVmTask,
                                    String dName, String vmName, String actualClonedVmUuid) throws ApeException {
        // Inherited categories are removed first, so the clone does not stay in the parent's pools
        // before it joins its own template.
        if (!disassociateInheritedCategoriesWithRetry(vmName, actualClonedVmUuid)) {
            String err = "V4: could not remove inherited categories from VM " + dName
                    + " (vmUuid=" + actualClonedVmUuid + ") after 3 attempts";
            log.error(err);
            deleteClonedVmWithRetry(dName, actualClonedVmUuid);
            throw new ApeException(err, cloneVmTask);
        }
        VmTask catTask = addVMToCategoryWithRetry(vmName, actualClonedVmUuid,
                vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
        if (catTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                catTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
            // The name-to-UUID mapping is cached only after both steps succeed, so a failed
            // finalize leaves no cache entry for the deleted VM.
            virtualMachineCache.setTemplateVmId(dName, actualClonedVmUuid);
            return cloneVmTask;
        }
        log.error("Failed to add VM {} with Template Name {} to category. Error: {}",
                dName, vmTemplateNutanix.getName(), catTask.getErrorMessage());
        // The clone is deleted before the exception is thrown. If that delete also fails, the
        // orphan-cleanup ApeException replaces this one.
        deleteClonedVmWithRetry(dName, actualClonedVmUuid);
        throw new ApeException(catTask.getErrorMessage(), cloneVmTask);
    }

    /** Disassociates inherited categories, retrying up to 3 times. */
    private boolean disassociateInheritedCategoriesWithRetry(String vmName, String vmUuid) {
        // Sleeps only between attempts. With attempt-based backoff, the waits are about 1000–1499
        // ms and then 2000–2999 ms.
        for (int attempt = 1; attempt <= POST_CLONE_STEP_MAX_ATTEMPTS; attempt++) {
            if (disassociateAllInheritedCategories(vmName, vmUuid)) {
                return true;
            }
            log.warn("V4: disassociate inherited categories for VM {} (vmUuid={}) failed (attempt {}/{})",
                    vmName, vmUuid, attempt, POST_CLONE_STEP_MAX_ATTEMPTS);
            if (attempt < POST_CLONE_STEP_MAX_ATTEMPTS) {
                sleepBeforeRequestRetry(-1L, attempt, "disassociate categories " + vmUuid);
            }
        }
        return false;
    }

    /** Adds the VM to its source-template category, retrying up to 3 times. */
    private VmTask addVMToCategoryWithRetry(String vmName, String vmUuid, String templateId, String templateName) {
        VmTask catTask = null;
        for (int attempt = 1; attempt <= POST_CLONE_STEP_MAX_ATTEMPTS; attempt++) {
            catTask = addVMToCategory(vmName, vmUuid, templateId, templateName);
            // Only COMPLETED with Prism SUCCEEDED ends the retries. A null task counts as a failed
            // attempt.
            if (catTask != null
                    && catTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                    && catTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                return catTask;
            }
            log.warn("V4: add-to-category for VM {} (vmUuid={}) failed (attempt {}/{}): {}",
                    vmName, vmUuid, attempt, POST_CLONE_STEP_MAX_ATTEMPTS,
                    catTask == null ? "null task" : catTask.getErrorMessage());
            if (attempt < POST_CLONE_STEP_MAX_ATTEMPTS) {
                sleepBeforeRequestRetry(-1L, attempt, "add-to-category " + vmUuid);
            }
        }
        // catTask is null only if no attempt ran. In that case a FAILED task is built so callers
        // never get null.
        if (catTask == null) {
            catTask = failTask(VmTask.builder().vmOperation(VmTask.VmOperation.ADD_CATEGORY).name(vmName).build(),
                    new ApeException("V4: add-to-category returned no task for VM " + vmName));
        }
        return catTask;
    }

    /**
     * Deletes the just-created VM with retry to undo a partially successful create.
     * Returns normally if the VM is deleted (including already-absent 404).
     * Throws {@link ApeException} containing {@code ORPHAN_CLEANUP_NEEDED_ON_PC} if all
     * attempts fail.
     */
    private void deleteClonedVmWithRetry(String dName, String vmUuid) {
        RuntimeException lastFailure = null;
        for (int attempt = 1; attempt <= CLONE_CLEANUP_DELETE_MAX_ATTEMPTS; attempt++) {
            try {
                // Each deleteVm call throws on failure, and a clean return means the VM was
                // deleted or already gone.
                deleteVm(dName, vmUuid);
                return;
            } catch (RuntimeException e) {
                // A not-found found anywhere in the exception chain or message counts as already
                // removed, so no further attempts are made.
                if (isVmNotFound(e)) {
                    log.info("V4: cleanup delete of created VM {} (vmUuid={}): VM not found, already removed",
                            dName, vmUuid);
                    return;
                }
                lastFailure = e;
                log.warn("V4: cleanup delete of created VM {} (vmUuid={}) failed (attempt {}/{}): {}",
                        dName, vmUuid, attempt, CLONE_CLEANUP_DELETE_MAX_ATTEMPTS, LogHelper.getCause(e));
                if (attempt < CLONE_CLEANUP_DELETE_MAX_ATTEMPTS) {
                    sleepBeforeRequestRetry(-1L, attempt, "cleanup delete " + vmUuid);
                }
            }
        }
        String cause = lastFailure == null ? "n/a" : LogHelper.getCause(lastFailure);
        log.error("V4: cleanup delete of created VM {} (vmUuid={}) failed after {} attempts; "
                + "VM left on Prism Central. Last error: {}", dName, vmUuid, CLONE_CLEANUP_DELETE_MAX_ATTEMPTS, cause);
        // The message starts with the orphan-cleanup code and names the UUID, so the leftover VM
        // can be found and removed on Prism Central.
        throw new ApeException("ORPHAN_CLEANUP_NEEDED_ON_PC: created VM " + vmUuid + " ("
                + dName + ") could not be removed after 3"
                + " attempts. Cause: " + cause, lastFailure);
    }

    private VmTask handleCloneFailure(VmTask cloneVmTask, String dName) throws ApeException {
        log.error("Failed to clone VM {}. Error: {}", dName, cloneVmTask.getErrorMessage());
        return rollbackFailedCreate(cloneVmTask, dName);
    }

    private VmTask rollbackFailedCreate(VmTask createTask, String dName) {
        // The failed create task may still carry a VM id from polling. That id identifies the
        // partially created VM to remove.
        String vmUuid = createTask.getId();
        createTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        // Without an id nothing is deleted. The task is returned FAILED with its original error.
        if (ObjectUtils.isEmpty(vmUuid)) {
            log.error("VM UUID is empty or invalid for VM Name: {}, Cloned VM won't be deleted", dName);
            return createTask;
        } else {
            log.error("Failed to clone VM {} deleting vmUUid: {}", dName, vmUuid);
        }
        try {
            deleteClonedVmWithRetry(dName, vmUuid);
        } catch (ApeException cleanupFailure) {
            // A cleanup failure keeps both errors, cleanup first, so the orphan-cleanup code
            // starts the final message.
            createTask.setErrorMessage(cleanupFailure.getMessage()
                    + ". Original error: " + createTask.getErrorMessage());
        }
        return createTask;
    }

    /**
     * Builds the error for a create that succeeded on Prism Central but whose new VM UUID
     * could not be resolved from the task's entities. Embeds ORPHAN_CLEANUP_NEEDED_ON_PC.
     */
    private ApeException unresolvedCreatedVmUuid(String operation, VmTask createTask, String vmName) {
        // Thrown when a create task succeeded but left no VM id. Callers treat it like any other
        // creation failure.
        return new ApeException("ORPHAN_CLEANUP_NEEDED_ON_PC: " + operation
                + " task " + createTask.getTaskUuid()
                + " for VM '" + vmName + "' succeeded but the new VM UUID could not be resolved "
                + "from its entitiesAffected; a VM may exist on Prism Central.");
    }

    public VmTask cloneVirtualMachine(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CLONE_VM)
                .cloneIterationCounter(1)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            log.info("Cloning VM {} with Template Name {}", dName, vmTemplateNutanix.getName());
            // The parent is the template's image id. For an ITVM clone, buildCloneSourceTemplate
            // has put the ITVM UUID there.
            String parentVmUuid = vmTemplateNutanix.getImage().getId();
            String vmId = nutanixVmCustomization.getVmId();

            // Parent VMs are cached per instance after the first successful read, so repeated
            // clones of one template skip the GET.
            VirtualMachine parentVirtualMachine = getParentVirtualMachineForClone(parentVmUuid, vmTask);
            if (ObjectUtils.isEmpty(parentVirtualMachine.getMetadata())) {
                throw new ApeException(String.format("Could not find parent VM : %s", parentVmUuid));
            }

            vmTask.setParentVmUuid(parentVmUuid);

            // Extract source VM boot configuration
            Map<String, Object> parentResources = (Map<String, Object>) parentVirtualMachine.getStatus().getResources();
            Map<String, Object> v4BootConfig = null;
            if (parentResources != null && parentResources.get("boot_config") != null) {
                Map<String, Object> bootConfigMap = (Map<String, Object>) parentResources.get("boot_config");
                if (ObjectUtils.isNotEmpty(bootConfigMap) && ObjectUtils.isNotEmpty(bootConfigMap.get("boot_type"))) {
                    String bootType = (String) bootConfigMap.get("boot_type");
                    log.info("Parent VM Name {} with Id {} is configured with {}. Setting boot type to {} for cloned VM {}",
                            parentVirtualMachine.getSpec().getName(), parentVmUuid, bootType, bootType, dName);

                    v4BootConfig = new LinkedHashMap<>();
                    // LEGACY keeps the parent's device order. Any other boot type becomes
                    // UefiBoot, with secure boot on only for SECURE_BOOT.
                    if (bootType.equalsIgnoreCase("LEGACY")) {
                        v4BootConfig.put("$objectType", "vmm.v4.ahv.config.LegacyBoot");
                        List<String> bootOrder = (List<String>) bootConfigMap.get("boot_device_order_list");
                        if (ObjectUtils.isNotEmpty(bootOrder)) {
                            log.info("Setting boot device order for LEGACY boot type for cloned VM {} and boot device order list {}", dName, bootOrder);
                            v4BootConfig.put("bootDeviceOrderList", bootOrder);
                        }
                    } else {
                        v4BootConfig.put("$objectType", "vmm.v4.ahv.config.UefiBoot");
                        v4BootConfig.put("isSecureBootEnabled", bootType.equalsIgnoreCase("SECURE_BOOT"));
                    }
                } else {
                    log.info("No boot configuration found for Parent VM Name {} with Id {}. Proceeding without boot config.",
                            parentVirtualMachine.getSpec().getName(), parentVmUuid);
                }
            }

            Map<String, Object> overrideParams = new LinkedHashMap<>();
            // The clone's name is the customization's vmId. CPU and memory always come from the
            // template's vmSpec rather than the parent.
            overrideParams.put("name", vmId);
            overrideParams.put("numSockets", vmTemplateNutanix.getVmSpec().getNumSockets());
            overrideParams.put("numCoresPerSocket", vmTemplateNutanix.getVmSpec().getNumVcpusPerSocket());
            overrideParams.put("numThreadsPerCore", vmTemplateNutanix.getVmSpec().getNumThreadsPerCore());
            // The long literal makes the whole product long, so 4096 MiB gives 4294967296 bytes
            // without int overflow.
            overrideParams.put("memorySizeBytes", vmTemplateNutanix.getVmSpec().getMemorySizeMib() * 1024L * 1024L); // Convert MiB to bytes
            if (v4BootConfig != null) {
                overrideParams.put("bootConfig", v4BootConfig);
            }

            // Handle Network Configuration
            NetworkConfigNutanix network = vmTemplateNutanix.getNetwork();
            // With no network or no subnet list, no NIC override is sent, and the clone keeps the
            // parent's NICs.
            boolean useParentImgNetwork = (network == null || network.getSubnets() == null);

            if (useParentImgNetwork) {
                log.debug("Network configuration not provided, using parent image network settings.");
            } else {
                List<Map<String, Object>> nics = new ArrayList<>();
                for (SubnetConfigNutanix subnet : network.getSubnets()) {
                    Map<String, Object> nic = new LinkedHashMap<>();

                    // Backing Info
                    Map<String, Object> backingInfo = new LinkedHashMap<>();
                    // An unset isConnected means connected. Only an explicit false creates a
                    // disconnected NIC.
                    boolean isConnected = subnet.getIsConnected() == null || subnet.getIsConnected();
                    backingInfo.put("isConnected", isConnected);
                    if (ObjectUtils.isNotEmpty(subnet.getMacAddress())) {
                        backingInfo.put("macAddress", subnet.getMacAddress());
                    }
                    nic.put("backingInfo", backingInfo);

                    // Network Info
                    Map<String, Object> networkInfo = new LinkedHashMap<>();
                    networkInfo.put("nicType", "NORMAL_NIC");
                    networkInfo.put("subnet", Map.of("extId", subnet.getUuid()));
                    networkInfo.put("vlanMode", "ACCESS");
                    nic.put("networkInfo", networkInfo);

                    nics.add(nic);
                }
                overrideParams.put("nics", nics);
            }

            // Handle Cloud-Init if provided
            if (nutanixVmCustomization.getCloudInit() != null) {
                // fileProcessor.replaceValuesInFile receives vmId and the raw user data. Its
                // output is wrapped by ensureCloudConfigHeader and then base64-encoded for the
                // request.
                String rawUserData = fileProcessor.replaceValuesInFile(
                        vmId,
                        nutanixVmCustomization.getCloudInit().getUser_data());

                String encoded = Base64.getEncoder()
                        .encodeToString(ensureCloudConfigHeader(rawUserData, vmId).getBytes(StandardCharsets.UTF_8));

                overrideParams.put("guestCustomization", buildCloudInitGuestCustomization(encoded));
            }

            // Serialize to JSON
            String jsonBody = objectMapper.writeValueAsString(overrideParams);

            // Build API request
            String apiUrl = hostUrl() + vmmBase()
                    + String.format("/ahv/config/vms/%s/$actions/clone", parentVmUuid);

            log.info("Starting VM Clone for VM Name {} | Template Name {}", dName, vmTemplateNutanix.getName());
            log.debug("Clone Request Params: {}", jsonBody); // log debug only
            log.debug("Clone Request Params input param: {}", objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonBody));
            // The clone action runs against the parent VM, so the parent's current ETag is read
            // right before the POST.
            String etag = getVirtualMachineEtagV4Api(parentVmUuid);
            log.debug("V4: Using parent VM etag {} for clone VM {} parentVmUuid={}", etag, dName, parentVmUuid);
            CreatePostResult post = postCreateWithReplay("clone POST", apiUrl, jsonBody,
                    etag, nutanixVmCustomization.getRequestId(), dName);
            // A rejected or unconfirmed POST fails the task with the replay result's error, which
            // may carry the orphan-cleanup code.
            if (!post.isAccepted()) {
                return post.failTask(vmTask);
            }

            // --------- SUCCESS --------- //
            log.info("VM Cloning started {} | Template Name {}", vmId, vmTemplateNutanix.getName());

            // A fixed wait of WAIT_TIME ms happens before polling begins.
            Thread.sleep(WAIT_TIME);
            // Polled with an empty VM id. The clone's UUID, if any, comes from the polled task
            // entry.
            return pollAndValidateTask("", vmTask, post.taskUuid);
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * Posts a clone/create request with a stable {@code NTNX-Request-Id}, generating one
     * when the caller supplies none, and replays it on any failure up to 5 attempts.
     * If any attempt failed with an {@link IOException} that does not prove the request
     * was never sent, the final failure carries {@code ORPHAN_CLEANUP_NEEDED_ON_PC},
     * since a VM may exist on Prism Central with no UUID known to XPE.
     */
    private CreatePostResult postCreateWithReplay(String operation, String apiUrl, String jsonBody,
                                                  String eTag, String requestId, String dName) throws InterruptedException {
        // A caller-supplied request id is reused as-is. Otherwise one random UUID is generated and
        // shared by every attempt.
        if (ObjectUtils.isEmpty(requestId)) {
            // Fallback generator if no ID is provided.
            requestId = UUID.randomUUID().toString();
        } else {
            log.info("V4: {} for VM {} using caller-supplied NTNX-Request-Id={}",
                    operation, dName, requestId);
        }
        boolean outcomeUnknown = false;
        String lastError = null;
        // The loop has no bound in its header. It ends by returning on acceptance, or after
        // CLONE_POST_MAX_ATTEMPTS attempts.
        for (int attempt = 1; ; attempt++) {
            long retryAfterMs = -1L;
            // The request is rebuilt each attempt with the same body, ETag and request id, so
            // every replay is the same logical create.
            Request request = apeRequests.postRequests(apiUrl, jsonBody, eTag, requestId);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    if (attempt > 1) {
                        log.info("V4: {} for VM {} answered on attempt {}/{} (NTNX-Request-Id={})"
                                        + " taskId={}", operation, dName, attempt, CLONE_POST_MAX_ATTEMPTS,
                                requestId, taskUuid);
                    }
                    // A success status with a body is accepted even when the task id is missing.
                    // extractTaskExtId then returns null.
                    return CreatePostResult.accepted(taskUuid);
                }
                int code = response.code();
                // Every HTTP failure, including 4xx, is replayed until the attempts run out. The
                // formatted error keeps status, reason and body.
                lastError = formatHttpError("V4 HTTP", response);
                retryAfterMs = parseRetryAfterMs(response.header("Retry-After"));
                log.warn("V4: {} for VM {} got HTTP {} (attempt {}/{}, NTNX-Request-Id={})",
                        operation, dName, code, attempt, CLONE_POST_MAX_ATTEMPTS, requestId);
            } catch (IOException e) {
                lastError = LogHelper.getCause(e);
                // Only a failure that proves nothing was sent leaves outcomeUnknown false. Once
                // set to true it stays true for all later attempts.
                if (!isRequestNotSent(e)) {
                    outcomeUnknown = true;
                }
                log.warn("V4: {} for VM {} got no response (attempt {}/{}, NTNX-Request-Id={}): {}",
                        operation, dName, attempt, CLONE_POST_MAX_ATTEMPTS, requestId,
                        lastError);
            }
            // Example: attempt 1 hits a read timeout and attempts 2–5 get HTTP 500. The final
            // result still carries the orphan-cleanup code, because attempt 1 may have created a
            // VM.
            if (attempt >= CLONE_POST_MAX_ATTEMPTS) {
                if (outcomeUnknown) {
                    // At least one request may have reached Prism Central, so a VM may exist there.
                    String err = "ORPHAN_CLEANUP_NEEDED_ON_PC: " + operation + " for VM " + dName
                            + " was not confirmed by Prism Central after " + attempt
                            + " attempt(s) (NTNX-Request-Id=" + requestId
                            + "); a VM may exist on Prism Central with no UUID known to XPE. Last error: "
                            + lastError;
                    log.error(err);
                    return CreatePostResult.failed(err);
                }
                // lastError is the single formatted line: HTTP 4xx/5xx response body, or IOException cause.
                log.error(lastError);
                return CreatePostResult.failed(lastError);
            }
            // Waits the capped Retry-After when the last response sent one, and exponential
            // backoff otherwise.
            sleepBeforeClonePostReplay(retryAfterMs, attempt, dName);
        }
    }

    /**
     * The factories set exactly one side: accepted has a null error, failed has a null taskUuid.
     * isAccepted relies on this.
     * An accepted result has a null error. A failed result carries only the error and no task
     * UUID.
     */
    private static final class CreatePostResult {
        private final String taskUuid;
        private final String error;

        private CreatePostResult(String taskUuid, String error) {
            this.taskUuid = taskUuid;
            this.error = error;
        }

        static CreatePostResult accepted(String taskUuid) {
            return new CreatePostResult(taskUuid, null);
        }

        static CreatePostResult failed(String error) {
            return new CreatePostResult(null, error);
        }

        boolean isAccepted() {
            // The factories decide acceptance: failed() always stores an error, so any result it
            // makes is not accepted.
            return error == null;
        }

        /**
         * Fails {@code vmTask} with this result's error (callers must check {@link #isAccepted()} first).
         * This mutates and returns the given task, marking it COMPLETED with Prism status FAILED
         * and the stored error.
         */
        VmTask failTask(VmTask vmTask) {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(error);
            return vmTask;
        }
    }

    /**
     * True when {@code e} or one of its causes carries the
     * {@code not found (HTTP 404)} marker in its message.
     */
    private static boolean isVmNotFound(Throwable e) {
        // Walks the cause chain. A message such as "V4: VM u1 not found (HTTP 404)", or a wrapper
        // whose message embeds it, matches.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && t.getMessage().contains(" not found (HTTP 404)")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when {@code e} shows the request never left the socket (connection
     * refused, unknown host, connect timeout), so Prism Central cannot have created
     * a VM. Every other {@link IOException} leaves the outcome unknown.
     */
    public static boolean isRequestNotSent(IOException e) {
        // Connection refused and unknown host both happen before any bytes are written, so no VM
        // can have been created.
        if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return true;
        }
        // Only a connect timeout proves nothing was sent. Other timeouts, such as a read timeout,
        // may follow a delivered request.
        return e instanceof SocketTimeoutException && e.getMessage() != null
                && e.getMessage().toLowerCase(Locale.ROOT).contains("connect timed out");
    }

    
    /**
     * Sleeps before replaying the create POST, with the Prism-supplied
     * {@code retryAfterMs} capped by {@link #capReplayRetryAfter}.
     */
    public void sleepBeforeClonePostReplay(long retryAfterMs, int attempt, String dName) {
        // The capped value is handed to the shared sleeper, so a negative value still means
        // backoff with jitter.
        sleepBeforeRequestRetry(capReplayRetryAfter(retryAfterMs), attempt, "create POST " + dName);
    }

    /** Negative values map to -1; other values are capped at 30 seconds. */
    public static long capReplayRetryAfter(long retryAfterMs) {
        // Examples: -1 stays -1 (backoff), 0 retries at once, and 45000 becomes 30000.
        return retryAfterMs < 0
                ? -1L
                : Math.min(retryAfterMs, CLONE_POST_MAX_REPLAY_DELAY_MS);
    }

    private VirtualMachine getParentVirtualMachineForClone(String parentVmUuid, VmTask vmTask) {
        //  try to get the parent VM from the cache by Parent VM UUID
        VirtualMachine cachedParentVm = parentVmCacheByUuid.getIfPresent(parentVmUuid);
        // A cache hit returns the stored object itself, so the parent's resources are not re-read
        // for later clones.
        if (ObjectUtils.isNotEmpty(cachedParentVm)) {
            log.info("Parent VM cache hit for Parent VM UUID: {}", parentVmUuid);
            return cachedParentVm;
        }

        //  if the parent VM is not in the cache, fetch it from Prism Central and store it in the cache
        log.info("Parent VM cache miss for Parent VM UUID: {}. Fetching from Prism Central.", parentVmUuid);
        VirtualMachine parentVm = getVirtualMachineById(parentVmUuid);
        // Only a read with metadata is cached. The empty VirtualMachine from a failed fetch is
        // returned uncached, so the next clone retries the GET.
        if (ObjectUtils.isNotEmpty(parentVm) && ObjectUtils.isNotEmpty(parentVm.getMetadata())) {
            parentVmCacheByUuid.put(parentVmUuid, parentVm);
        }
        return parentVm;
    }

    // Deploy VM+addVm2category : -- Combined
    public VmTask deployVirtualMachineTaskH8(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        try {
            if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
                // The thrown exception is caught at the end, so callers get a FAILED DEPLOY_VM
                // task instead.
                throw new ApeException("Prism Central Connection Failed");
            }

            String dName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
            String vmName = nutanixVmCustomization.getVmId();

            VmTask deployTask = deployVm(vmTemplateNutanix, nutanixVmCustomization);
            if (!deployTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) ||
                    !deployTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                // A failed deploy is rolled back the same way as a failed clone, deleting the VM
                // when the task carries an id.
                return rollbackFailedCreate(deployTask, dName);
            }

            // A successful deploy task without a VM id cannot be cleaned up here and is reported
            // with the orphan-cleanup code.
            String actualVmUuid = deployTask.getId();
            if (ObjectUtils.isEmpty(actualVmUuid)) {
                throw unresolvedCreatedVmUuid("deploy", deployTask, vmName);
            }
            log.info("V4: Resolved deployed VM UUID {} for name '{}'", actualVmUuid, vmName);
            deployTask.setId(actualVmUuid);

            // Unlike cloning, inherited categories are not removed. Only the template category is
            // added, with retry.
            VmTask catTask = addVMToCategoryWithRetry(vmName, actualVmUuid, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            if (!catTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) ||
                    !catTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                log.error("Failed to add deployed VM {} to category. Error: {}", dName, catTask.getErrorMessage());
                // The deployed VM is deleted before failing. If that delete fails, its
                // orphan-cleanup exception takes the place of this one.
                deleteClonedVmWithRetry(dName, actualVmUuid);
                throw new ApeException(catTask.getErrorMessage(), catTask);
            }

            // The cache is written only after the VM carries the template category, so the lookup
            // paths and the cache agree.
            virtualMachineCache.setTemplateVmId(dName, actualVmUuid);
            return deployTask;
        } catch (ApeException e) {
            // Exceptions that carry a task return that task. Others become a fresh FAILED
            // DEPLOY_VM task with the exception's message.
            return e.getXpeTask() != null ? (VmTask) e.getXpeTask() : VmTask.builder()
                    .taskStatus(XpeTask.TaskStatus.COMPLETED).prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).errorMessage(resolveTaskErrorMessage(e, (VmTask) null)).vmOperation(VmTask.VmOperation.DEPLOY_VM).build();
        }
    }

    public VmTask deployVm(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.DEPLOY_VM).taskIterationCounter(1).name(dName).build();
        try {

            String vmName = nutanixVmCustomization.getVmId();
            // The VM name and vmId are the same customization value. vmId is used for cloud-init
            // substitution and the hostname.
            String vmId = nutanixVmCustomization.getVmId();

            // Config overrides for the deployed VM, sent under overrideVmConfigMap
            Map<String, Object> resources = new LinkedHashMap<>();
            resources.put("name", vmName);
            resources.put("numThreadsPerCore", vmTemplateNutanix.getVmSpec().getNumThreadsPerCore());
            resources.put("numCoresPerSocket", vmTemplateNutanix.getVmSpec().getNumVcpusPerSocket());
            resources.put("numSockets", vmTemplateNutanix.getVmSpec().getNumSockets());
            // The cast to long comes before the multiplication, so large memory sizes do not wrap
            // in int arithmetic.
            resources.put("memorySizeBytes", (long) vmTemplateNutanix.getVmSpec().getMemorySizeMib() * 1024 * 1024);

            // One NIC per configured subnet, linked by the subnet UUID in networkInfo.subnet.extId
            if (vmTemplateNutanix.getNetwork() != null
                    && vmTemplateNutanix.getNetwork().getSubnets() != null) {
                List<Map<String, Object>> nics = new ArrayList<>();
                for (SubnetConfigNutanix subnet : vmTemplateNutanix.getNetwork().getSubnets()) {
                    Map<String, Object> backingInfo = new LinkedHashMap<>();
                    // Deployed NICs are always connected, whereas the clone path honours each
                    // subnet's isConnected flag.
                    backingInfo.put("isConnected", true);
                    if (ObjectUtils.isNotEmpty(subnet.getMacAddress())) {
                        // Keep the MAC supplied for this subnet
                        backingInfo.put("macAddress", subnet.getMacAddress());
                    }
                    Map<String, Object> nic = new LinkedHashMap<>();
                    nic.put("backingInfo", backingInfo);
                    nic.put("networkInfo", Map.of(
                            "nicType", "NORMAL_NIC",
                            "subnet", Map.of("extId", subnet.getUuid()),
                            "vlanMode", "ACCESS"
                    ));
                    nics.add(nic);
                }
                resources.put("nics", nics);
            }
            if (nutanixVmCustomization.getCloudInit() != null) {
                String rawUserData = fileProcessor.replaceValuesInFile(vmId, nutanixVmCustomization.getCloudInit().getUser_data());
                // User data without a #cloud-config header is wrapped in a minimal
                // cloud-config; the result is base64-encoded for cloudInitScript.value.
                String cloudInitValue = ensureCloudConfigHeader(rawUserData, vmId);
                String encodedCloudInit = Base64.getEncoder()
                        .encodeToString(cloudInitValue.getBytes(StandardCharsets.UTF_8));

                resources.put("guestCustomization", buildCloudInitGuestCustomization(encodedCloudInit));
            }

            Map<String, Object> overrideMap = new LinkedHashMap<>();
            // numberOfVms is 1, and the override map holds one entry keyed "0" with the per-VM
            // settings.
            overrideMap.put("0", resources);

            // Build request body; versionId is only sent when present
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("numberOfVms", 1);
            // The cluster reference comes from the template's container, the same value
            // getClusterScopeFromTemplate uses as the cluster scope.
            body.put("clusterReference", vmTemplateNutanix.getContainer().getClusterReference());
            // versionId is sent only when the image has one. Without it, which template version
            // Prism deploys is not chosen here.
            if (ObjectUtils.isNotEmpty(vmTemplateNutanix.getImage().getVersionId())) {
                body.put("versionId", vmTemplateNutanix.getImage().getVersionId());
            }
            body.put("overrideVmConfigMap", overrideMap);
            String templateId = vmTemplateNutanix.getImage().getId();
            String apiUrl = hostUrl() + vmmBase() + String.format("/content/templates/%s/$actions/deploy", templateId);
            String jsonBody = objectMapper.writeValueAsString(body);
            log.info("V4: DeployTemplate templateId={} clusterReference={} versionId={} vmName={} url={}",
                    templateId, body.get("clusterReference"), body.get("versionId"), vmName, apiUrl);
            log.debug("V4: DeployTemplate request body: {}", jsonBody);
            // The deploy POST is sent with a null ETag. It acts on a template, not on an existing
            // VM, so no VM ETag is read.
            CreatePostResult post = postCreateWithReplay(
                    "deploy POST", apiUrl, jsonBody, null,
                    nutanixVmCustomization.getRequestId(), dName);
            if (!post.isAccepted()) return post.failTask(vmTask);
            // Polled with an empty VM id. The deployed VM's UUID is taken from the polled task's
            // id by the caller.
            return pollAndValidateTask("", vmTask,post.taskUuid);

        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private String ensureCloudConfigHeader(String rawUserData, String hostname) {
        if (ObjectUtils.isEmpty(rawUserData)) {
            // Null or empty user data is returned unchanged, so no cloud-config is generated for
            // it.
            return rawUserData;
        }
        // Data already starting with "#cloud-config" is passed through untouched. The check is
        // case-sensitive and does not skip leading whitespace.
        if (rawUserData.startsWith("#cloud-config")) {
            return rawUserData;
        }

        // Any other user data is treated as a PowerShell script. It is embedded base64-encoded so
        // its content needs no YAML escaping.
        String scriptB64 = Base64.getEncoder().encodeToString(rawUserData.getBytes(StandardCharsets.UTF_8));

        StringBuilder yaml = new StringBuilder();
        yaml.append("#cloud-config").append('\n');

        if (ObjectUtils.isNotEmpty(hostname)) {
            // Double quotes in the hostname are backslash-escaped inside the quoted YAML string. A
            // hostname of ab"c is written as "ab\"c".
            yaml.append("hostname: \"").append(hostname.replace("\"", "\\\"")).append("\"\n");
        }

        yaml.append("write_files:\n");
        // write_files decodes the script to a fixed temp path in the guest before runcmd executes
        // it.
        yaml.append("  - path: ").append("C:\\Windows\\Temp\\hzn_customize.ps1").append('\n');
        yaml.append("    encoding: b64\n");
        yaml.append("    content: ").append(scriptB64).append('\n');
        yaml.append("runcmd:\n");
        // The script runs with the Bypass execution policy and no profile, so local policy or
        // profile scripts do not block or alter it.
        yaml.append("  - ['powershell.exe', '-ExecutionPolicy', 'Bypass', '-NoProfile', '-File', '")
                .append("C:\\Windows\\Temp\\hzn_customize.ps1")
                .append("']\n");
        // The script file is force-deleted right after it runs.
        yaml.append("  - ['cmd.exe', '/c', 'del', '/f', '/q', '")
                .append("C:\\Windows\\Temp\\hzn_customize.ps1")
                .append("']\n");
        return yaml.toString();
    }

    // -------------------------------------------------------------------------
    // VM Operations
    // -------------------------------------------------------------------------

    // Wraps base64 user data in the V4 CloudInit guest customization structure.
    private Map<String, Object> buildCloudInitGuestCustomization(String encodedUserData) {
        Map<String, Object> cloudInitScript = new LinkedHashMap<>();
        cloudInitScript.put("$objectType", "vmm.v4.ahv.config.Userdata");
        cloudInitScript.put("value", encodedUserData);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("$objectType", "vmm.v4.ahv.config.CloudInit");
        config.put("datasourceType", "CONFIG_DRIVE_V2");
        config.put("cloudInitScript", cloudInitScript);
        // The result nests as config → CloudInit with CONFIG_DRIVE_V2 → cloudInitScript → Userdata
        // value. Both callers place it under guestCustomization.
        return Map.of("config", config);
    }

    public String getNewlyDeployedVmUuid(String vmName) {
        try {
            // The filter text is put into the URL as a string, with only quotes doubled. At most
            // 10 same-named VMs are considered.
            String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms"
                    + String.format("?$filter=name eq '%s'&$limit=10", escapeFilterValue(vmName));
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    if (response != null) {
                        log.warn("V4: getNewlyDeployedVmUuid('{}') HTTP {} — falling through to null", vmName, response.code());
                    }
                    return null;
                }
                JsonNode json = objectMapper.readTree(response.body().string());
                JsonNode dataNode = json.path("data");
                if (dataNode.isMissingNode() || !dataNode.isArray()) {
                    return null;
                }
                long preExisting = dataNode.size();
                // Among the VMs without categories, pick the one with the newest createTime
                // and use the last segment of its extId.
                String latestUuid = null;
                long latestCreate = -1L;
                for (JsonNode vm : dataNode) {
                    JsonNode categories = vm.path("categories");
                    // A VM counts as uncategorised when categories is missing, an empty array, a
                    // scalar or null, or an empty object.
                    boolean hasNoCategory = categories.isMissingNode()
                            || (categories.isArray() && categories.isEmpty())
                            || (!categories.isArray() && !categories.isObject())
                            || (categories.isObject() && categories.isEmpty());
                    if (!hasNoCategory) {
                        continue;
                    }
                    String extId = vm.path("extId").asText(null);
                    if (ObjectUtils.isEmpty(extId)) continue;
                    // createTime is read as a number. A missing or non-numeric value counts as -1,
                    // and on ties the first VM seen is kept.
                    long createMs = vm.path("createTime").asLong(-1L);
                    if (latestUuid == null || createMs > latestCreate) {
                        // Only the last colon-separated segment is returned, so "a:b:u1" yields
                        // "u1".
                        String[] parts = extId.split(":");
                        latestUuid = parts[parts.length - 1];
                        latestCreate = createMs;
                    }
                }
                if (ObjectUtils.isNotEmpty(latestUuid)) {
                    log.info("V4: getNewlyDeployedVmUuid('{}') resolved to {}", vmName, latestUuid);
                    return latestUuid;
                }
                log.warn("V4: getNewlyDeployedVmUuid('{}') — {} VMs found but all have categories", vmName, preExisting);
                return null;
            }
        } catch (Exception e) {
            log.warn("V4: getNewlyDeployedVmUuid('{}') failed: {}", vmName, LogHelper.getCause(e));
            return null;
        }
    }

    /**
     * Looks up a VM's extId by exact name with V4 {@code ?$filter=name eq '<name>'}.
     * Returns the first match, or null when none is found or the call fails.
     */
    public String getVmUuidByName(String vmName) {
        try {
            String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms"
                    + String.format("?$filter=name eq '%s'&$limit=1", escapeFilterValue(vmName));
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode dataNode = json.path("data");
                    if (dataNode.isArray() && dataNode.size() > 0) {
                        String extId = dataNode.get(0).path("extId").asText(null);
                        log.info("V4: getVmUuidByName('{}') resolved to {}", vmName, extId);
                        return extId;
                    }
                }
            }
        } catch (Exception e) {
            log.warn("V4: getVmUuidByName('{}') failed: {}", vmName, LogHelper.getCause(e));
        }
        return null;
    }

    // Quotes inside an OData string literal are escaped by doubling them.
    private static String escapeFilterValue(String value) {
        // A null value stays null. String.format then writes the text null into the filter.
        return value == null ? null : value.replace("'", "''");
    }

    // VmCategory creation
    public VmTask addVMToCategory(String vmName, String vmUuid, String dTemplateId, String dTemplateName) {
        String dName = dTemplateName + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.ADD_CATEGORY).taskIterationCounter(1).name(dName).build();
        try {
            // Create the template's category when it does not exist yet
            String catExtId = getCategoryExtId(dTemplateId, dTemplateName);
            if (ObjectUtils.isEmpty(catExtId)) {
                TemplateTask tmpTask = TemplateTask.builder().templateOperation(TemplateTask.TemplateOperation.PREPARE)
                            .id(dTemplateId).build();
                // createCategory's errors are recorded on a throwaway task. If it throws, the
                // catch below fails this VM task.
                createCategory(dTemplateId, dTemplateName, tmpTask);
                catExtId = getCategoryExtId(dTemplateId, dTemplateName);
            }
            // The extId may still be empty if creation and re-lookup both failed. The association
            // then proceeds with that value.
            return associateCategoryExtIdWithVm(vmUuid, vmName, catExtId, vmTask);
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private VmTask associateCategoryExtIdWithVm(String vmUuid, String vmName, String catExtId,
                                                VmTask vmTask) {
        try {
            // Idempotency: skip the associate call when the VM already has the category.
            if (isVmAlreadyInCategory(vmUuid, catExtId)) {
                log.info("V4: VM {} already has category extId {}. Skipping associate call.", vmUuid, catExtId);
                vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                      .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                return vmTask;
            }

            // The ETag is read right before the associate POST.
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/associate-categories", vmUuid);
            Map<String, Object> body = Map.of("categories", java.util.List.of(
                    Map.of("extId", catExtId)));
            String jsonBody = objectMapper.writeValueAsString(body);
            Request request = apeRequests.postRequests(apiUrl, jsonBody, etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    // A Prism task that failed only because the category is already present is
                    // turned into success.
                    return normalizeDuplicateCategoryAssociateTask(
                            pollAndValidateTask(vmUuid, vmTask, taskUuid));
                }
                // 409 = category already associated to this VM; treated as success.
                if (response.code() == 409) {
                    log.info("V4: associate-categories HTTP 409 for VM {} — category already associated.", vmName);
                    vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                          .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                    return vmTask;
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private VmTask normalizeDuplicateCategoryAssociateTask(VmTask vmTask) {
        // Only a COMPLETED task with Prism status FAILED and a duplicate-style message is changed.
        // Every other task is returned as-is.
        if (vmTask == null
                || !XpeTask.TaskStatus.COMPLETED.equals(vmTask.getTaskStatus())
                || !XpeTask.PrismCentralTaskStatus.FAILED.equals(vmTask.getPrismCentralTaskStatus())
                || !isDuplicateCategoryAssociateError(vmTask.getErrorMessage())) {
            return vmTask;
        }

        log.info("V4: category associate for VM {} already satisfied ({}). Treating as success.",
                vmTask.getName(), vmTask.getErrorMessage());
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                .setErrorMessage(null);
        return vmTask;
    }

    private boolean isDuplicateCategoryAssociateError(String errorMessage) {
        if (ObjectUtils.isEmpty(errorMessage)) {
            return false;
        }
        String msg = errorMessage.toLowerCase(Locale.ROOT);
        // Matched case-insensitively. Any of four phrasings that mean "already associated" turns
        // the failure into success.
        return msg.contains("duplicate values")
                || msg.contains("already associated")
                || msg.contains("already exists")
                || msg.contains("already present");
    }

    /** Returns true when the VM already has the given category extId; false for an empty extId. */
    private boolean isVmAlreadyInCategory(String vmUuid, String catExtId) {
        if (ObjectUtils.isEmpty(catExtId)) {
            return false;
        }
        // Reads the VM's current categories with a GET and compares normalized extIds.
        return vmHasCategoryExtId(vmUuid, catExtId);
    }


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
                // A failed GET returns false. The caller cannot tell whether inherited categories
                // remain, so it retries or deletes the VM.
                if (!getResponse.isSuccessful() || ObjectUtils.isEmpty(getResponse.body())) {
                    // GET failed: it cannot be confirmed that the VM carries no categories.
                    log.warn("V4: disassociateAllInheritedCategories — GET VM {} (vmUuid={}) failed HTTP {}; cannot confirm inherited categories were removed",
                            vmName, vmUuid, getResponse.code());
                    return false;
                }

                JsonNode json = objectMapper.readTree(getResponse.body().string());
                JsonNode categories = json.path("data").path("categories");
                // No categories means nothing to remove, which is success without any POST.
                if (!categories.isArray() || categories.isEmpty()) {
                    log.info("V4: disassociateAllInheritedCategories — no categories to disassociate for VM {}", vmName);
                    return true;
                }

                java.util.List<Map<String, String>> categoryRefs = new ArrayList<>();
                // Categories without an extId cannot be named in the disassociate body, so they
                // are skipped.
                for (JsonNode category : categories) {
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

                // A second GET supplies the ETag for the POST, so the mutation is checked against
                // the VM state at that moment.
                String etag = getVirtualMachineEtagV4Api(vmUuid);

                String disassocUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/disassociate-categories", vmUuid);
                java.util.Map<String, Object> body = Map.of("categories", categoryRefs);
                String jsonBody = objectMapper.writeValueAsString(body);
                // A single POST names every collected extId, so all inherited categories are
                // removed in one Prism task.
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
                    // The task is polled to completion, so success means Prism actually finished
                    // removing the categories.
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
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CREATE_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            // The VM is resolved by template and name. A missing VM gives a "Could not find VM"
            // task and no snapshot request.
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) {
                return buildErrorTask(vmTask, dName, "VM");
            }
            return createSnapshotForUuid(vmTask, vmUuid, snapshotName);
        } catch (Exception e) {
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
            // Only the name check is enforced. Creating a recovery point does not send an ETag, so
            // none is required.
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
        // A single crash-consistent recovery point covers just this VM. Map.of requires a non-null
        // snapshotName.
        Map<String, Object> body = Map.of(
                "name", snapshotName,
                "recoveryPointType", "CRASH_CONSISTENT",
                "vmRecoveryPoints", java.util.Collections.singletonList(Map.of("vmExtId", vmUuid))
        );
        String jsonBody = objectMapper.writeValueAsString(body);
        // The POST goes to the data-protection API without If-Match, because it does not modify
        // the VM entity.
        Request request = apeRequests.postRequests(apiUrl, jsonBody);
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                String taskUuid = extractTaskExtId(response);
                vmTask = pollAndValidateTask("", vmTask, taskUuid);
                // The requested name is written onto whatever Snapshot the polled task carries.
                vmTask.getSnapshot().setName(snapshotName);
                return vmTask;
            }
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
            // An empty result leaves the task's snapshots unset, so callers must treat a null
            // Snapshots as none.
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
            // Matches recovery points whose name begins with the VM UUID. The filter is put into
            // the URL unencoded.
            String apiUrl = hostUrl() + dataProtectionBase() + String.format("/config/recovery-points?$filter=startswith(name,'%s')&$select=*", vmUuid);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode json = objectMapper.readTree(response.body().string());
                    // A missing or null data node leaves the snapshot list unset rather than
                    // empty.
                    if (ObjectUtils.isNotEmpty(json.get("data"))) {
                        List<Snapshots.Snapshot> list = objectMapper.readValue(
                                json.get("data").toString(),
                                new TypeReference<List<Snapshots.Snapshot>>() {}
                        );
                        snapshots.setSnapshotList(list);
                    }
                } else {
                    // A non-success status throws. Like every other error, it is rewrapped below
                    // with only the root cause text.
                    throw new ApeException("V4 getAllSnapshotsForVM HTTP " + response.code());
                }
            }
        } catch (Exception e) {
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
            // In String.format, %% becomes a literal %, so the URL carries %20 for each space:
            // vmRecoveryPoints/any(v:v/vmExtId%20eq%20'<uuid>').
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
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            return failConnectionTask(
                    VmTask.builder().vmOperation(VmTask.VmOperation.REVERT_SNAPSHOT).build(),
                    VmTask.VmOperation.REVERT_SNAPSHOT
            );
        }
        // A revert succeeds only when the temporary revert recovery point is also deleted
        // afterwards. Otherwise finishRevert throws.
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
        // Only a COMPLETED revert with Prism SUCCEEDED goes on to delete the temporary recovery
        // point. Any other outcome throws with the revert task.
        if (revertTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) && revertTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
            // Delete the temp recovery point if exists
            String revertRpId = (revertTask.getSnapshot() != null && revertTask.getSnapshot().getVmRecoveryPoints() != null && !revertTask.getSnapshot().getVmRecoveryPoints().isEmpty())
                    ? revertTask.getSnapshot().getVmRecoveryPoints().get(0).getExtId() : null;
            // A null revertRpId makes the delete match the "Revert-Recoverypoint" by VM UUID
            // instead.
            log.info("V4: revertSnapshotTask revertRpId= {}", revertRpId);
            // revertTask.getId() is the VM UUID, because revertRecoveryPoint polls with vmUuid.
            VmTask deleteRevertRecoveryPointTask = deleteRevertRecoveryPoint(
                    revertTask.getId(),
                    vmName,
                    revertRpId,
                    revertTask.getName()
            );
            // A failed deletion fails the whole revert with the deletion task's error, even though
            // the VM has already been reverted.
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
            // With a given UUID, the name check and the ETag come from one read. Otherwise the VM
            // is resolved by name and its ETag read separately.
            if (ObjectUtils.isNotEmpty(givenUuid)) {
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
            // Only recovery points that list this VM are searched, so a same-named point of
            // another VM is never used.
            if (ObjectUtils.isNotEmpty(snapshots.getSnapshotList())) {
                for (Snapshots.Snapshot s : snapshots.getSnapshotList()) {
                    // The first recovery point with exactly this name wins. Later points with the
                    // same name are ignored.
                    if (snapshotName.equals(s.getName())) {
                        snapshot = s;
                        break;
                    }
                }
            }
            if (ObjectUtils.isEmpty(snapshot)) {
                return buildErrorTask(vmTask, snapshotName, "RecoveryPoint");
            }

            // The revert needs the VM recovery point extId, and only the first VM entry is used.
            String vmRecExtId = (snapshot.getVmRecoveryPoints() != null && !snapshot.getVmRecoveryPoints().isEmpty())
                    ? snapshot.getVmRecoveryPoints().get(0).getExtId()
                    : null;
            if (ObjectUtils.isEmpty(vmRecExtId)) {
                return buildErrorTask(vmTask, snapshotName, "VmRecoveryPoint");
            }

            // The revert action is posted with If-Match set to the ETag read above.
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/revert", vmUuid);
            Map<String, String> body = Map.of("vmRecoveryPointExtId", vmRecExtId);
            Request request = apeRequests.postRequests(apiUrl, objectMapper.writeValueAsString(body), etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
                    // The snapshot extId on the polled task is copied into one VmRecoveryPoint.
                    // finishRevert reads it as revertRpId.
                    VmRecoveryPoints.VmRecoveryPoint rp = VmRecoveryPoints.VmRecoveryPoint.builder()
                            .extId(vmTask.getSnapshot().getExtId())
                            .build();
                    vmTask.getSnapshot().setVmRecoveryPoints(List.of(rp));
                    return vmTask;
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

  /** Snapshot name used for revert recovery points. */
  private static final String REVERT_RECOVERY_POINT_NAME = "Revert-Recoverypoint";

  /**
   * Delete the snapshot named "Revert-Recoverypoint" attached to a VM.
   *
   * <p>The recovery point is matched by {@code revertRpId} when given, otherwise by the
   * VM UUID of its first VM recovery point, among those returned by
   * {@link #getRecoveryPointsAttachedToVm(String)}.</p>
   */
  private VmTask deleteRevertRecoveryPoint(String vmUuid, String vmName, String revertRpId, String dName) throws ApeException {
      VmTask vmTask = VmTask.builder()
              .vmOperation(VmTask.VmOperation.DELETE_SNAPSHOT)
              .taskIterationCounter(1)
              .name(dName)
              .build();

      try {
          // All recovery points attached to the VM are fetched, and the temporary one is picked by
          // name below.
          Snapshots found = getRecoveryPointsAttachedToVm(vmUuid);

          if (ObjectUtils.isEmpty(found.getSnapshotList())) {
              log.info("V4: No Revert-Recoverypoint snapshots found for VM {} with VM Uuid {}", vmName, vmUuid);
          }

          String snapshotId = null;
          if (ObjectUtils.isNotEmpty(found.getSnapshotList())) {
              for (Snapshots.Snapshot s : found.getSnapshotList()) {
                  // Only points named exactly "Revert-Recoverypoint" that have at least one VM
                  // entry are considered.
                  if (!REVERT_RECOVERY_POINT_NAME.equals(s.getName())) continue;
                  if (s.getVmRecoveryPoints() == null || s.getVmRecoveryPoints().isEmpty()) continue;

                  VmRecoveryPoints.VmRecoveryPoint vmRp = s.getVmRecoveryPoints().get(0);
                  // With revertRpId set, it must equal the first VM entry's extId. Without it, the
                  // first VM entry's vmExtId must equal vmUuid.
                  boolean matches = (revertRpId != null && revertRpId.equals(vmRp.getExtId()))
                              || (revertRpId == null && vmUuid != null && vmUuid.equals(vmRp.getVmExtId()));
                  if (matches) {
                      snapshotId = s.getExtId();
                      log.info("V4: Found Revert-Recoverypoint {} for VM {} (matched by {})",
                              snapshotId, vmName, revertRpId != null ? "extId" : "vmExtId");
                      break;
                  }
              }
          }

          // Not finding the point is a failure, not success, so finishRevert throws and the caller
          // sees the revert as unfinished.
          if (ObjectUtils.isEmpty(snapshotId)) {
              log.info("V4: Revert-Recoverypoint not found for VM {} (revertRpId={}, vmUuid={})", vmName, revertRpId, vmUuid);
              vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                      .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
              vmTask.setErrorMessage(String.format("V4: Revert-Recoverypoint not found for VM %s with VM Uuid %s", vmName, vmUuid));
              return vmTask;
          }

          log.info("V4: Deleting Revert-Recoverypoint {} for VM {}", snapshotId, vmName);
          // The matching point's own extId is deleted with retry. The result decides whether the
          // revert counts as finished.
          return deleteRecoveryPoint(snapshotId, vmTask, vmName, vmUuid);

      } catch (Exception e) {
          vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                  .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                  .setErrorMessage(resolveTaskErrorMessage(e, vmTask));
          return vmTask;
      }
  }

  /**
   * Delete a snapshot task
   */
  public VmTask deleteSnapshotTask(VmTemplateNutanix vmTemplateNutanix, String vmName) throws ApeException {
      String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
      VmTask vmTask = VmTask.builder()
              .vmOperation(VmTask.VmOperation.DELETE_SNAPSHOT)
              .taskIterationCounter(1)
              .name(dName)
              .build();

      try {
          // The VM is resolved by template and name before any recovery point is listed.
          String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");

          if (ObjectUtils.isEmpty(vmUuid)) {
              return buildErrorTask(vmTask, dName, "VM");
          }

          return deleteSnapshotsForUuid(vmTask, vmName, vmUuid);
      } catch (Exception e) {
          vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                  .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                  .setErrorMessage(resolveTaskErrorMessage(e, vmTask));
          return vmTask;
      }
  }

  /**
   * Delete a snapshot task using an already-known VM UUID.
   * This avoids looking up the VM by name.
   */
  public VmTask deleteSnapshotTaskByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid){
      String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
      VmTask vmTask = VmTask.builder()
              .vmOperation(VmTask.VmOperation.DELETE_SNAPSHOT)
              .taskIterationCounter(1)
              .name(dName)
              .id(vmUuid)
              .build();

      // The name check runs first. Deleting recovery points does not require an ETag.
      VmGetResult vmGet = requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "delete snapshots");
      if (vmGet == null) {
          return vmTask;
      }

      try {
          return deleteSnapshotsForUuid(vmTask, vmName, vmUuid);
      } catch (Exception e) {
          vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                  .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                  .setErrorMessage(resolveTaskErrorMessage(e, vmTask));
          return vmTask;
      }
  }

  private VmTask deleteSnapshotsForUuid(VmTask vmTask, String vmName, String vmUuid) throws ApeException {
      // Deletes every recovery point whose name starts with the VM UUID, the same set
      // getAllSnapshotsForVM returns.
      Snapshots snapshots = getAllSnapshotsForVM(vmUuid);

      int failed = 0;
      if (ObjectUtils.isNotEmpty(snapshots.getSnapshotList())) {
          for (Snapshots.Snapshot snap : snapshots.getSnapshotList()) {
              // The same vmTask is passed to every delete, so its status and error message reflect
              // the latest delete until they are overwritten below.
              VmTask del = deleteRecoveryPoint(snap.getExtId(), vmTask, vmName, vmUuid);
              // A delete counts as failed when it did not complete or ended with Prism FAILED.
              if (!XpeTask.TaskStatus.COMPLETED.equals(del.getTaskStatus())
                      || XpeTask.PrismCentralTaskStatus.FAILED.equals(del.getPrismCentralTaskStatus())) {
                  failed++;
              }
          }
      }

      // Aggregate: return FAILED task if any individual recovery-point delete failed or errored.
      if (failed == 0) {
          // Zero failures, including the case of no recovery points at all, is reported as
          // success.
          vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                  .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
          return vmTask;
      }

      // Example: 2 of 5 deletes fail, giving "Failed to delete 2 snapshots for VM x". Any error a
      // delete left on the shared task is put in front.
      vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
            .setErrorMessage(resolveTaskErrorMessage(
                    "Failed to delete " + failed + " snapshots for VM " + vmName, vmTask));
      return vmTask;
  }

  /**
   * Delete a specific recovery point (snapshot)
   */
  public VmTask deleteRecoveryPoint(String snapshotId, VmTask vmTask, String vmName, String vmUuid) throws ApeException {
      try {
          String apiUrl = hostUrl() + dataProtectionBase() + String.format("/config/recovery-points/%s", snapshotId);
          Request request = apeRequests.deleteRequests(apiUrl);

          // Each DELETE is retried up to 5 times on 429, 5xx or IO errors. The offset argument
          // only appears in logs.
          try (Response response = executeRequestWithRetry(request, "V4 deleteRecoveryPoint " + snapshotId, 0, RECOVERY_POINT_DELETE_MAX_ATTEMPTS)) {
              if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                  String taskUuid = extractTaskExtId(response);
                  return pollAndValidateTask(vmUuid, vmTask, taskUuid);
              } else {
                  return handleHttpError(response, vmTask);
              }
          }
      } catch (Exception e) {
          vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                  .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                  .setErrorMessage(resolveTaskErrorMessage(e, vmTask));
          return vmTask;
      }
  }

  /** Update VTPM setting, enabling or disabling it based on the expected state. */
   public VmTask updateVtpm(VmTemplateNutanix vmTemplateNutanix, String vmName, Boolean expectedState)  throws ApeException{
       String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
       VmTask vmTask = VmTask.builder()
               .vmOperation(VmTask.VmOperation.UPDATE_VTPM)
               .taskIterationCounter(1)
               .name(dName)
               .build();

       try {
           // The VM is resolved by template and name. The read below then supplies the current
           // vTPM state.
           String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
           if (ObjectUtils.isEmpty(vmUuid)) {
               return buildErrorTask(vmTask, dName, "VM");
           }

           VmGetResult vmGet = fetchVirtualMachineV4WithRetry(vmUuid);

           JsonNode dataNode = vmGet.data;
           boolean currentVtpm = dataNode.path("vtpmConfig").path("isVtpmEnabled").asBoolean(false);
           // expectedState is unboxed for this comparison, so it must be non-null. A matching
           // state returns success without any PUT.
           if (currentVtpm == expectedState) {
               log.info("V4: vTPM already {} for VM {}", expectedState, dName);
               vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                       .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
               return vmTask;
           }

           // A second read supplies the ETag. The body below is still built from the first read's
           // data.
           String etag = getVirtualMachineEtagV4Api(vmUuid);

           Map<String, Object> updateBody = new LinkedHashMap<>();
           // The PUT replaces the whole VM spec, so every field from the read is copied and only
           // vtpmConfig is replaced.
           Map<String, Object> existing = objectMapper.convertValue(dataNode,
                   new TypeReference<Map<String, Object>>() {});
           updateBody.putAll(existing);

           Map<String, Object> vtpmConfig = new LinkedHashMap<>();
           vtpmConfig.put("isVtpmEnabled", expectedState);
           updateBody.put("vtpmConfig", vtpmConfig);

           String putApiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
           String jsonBody = objectMapper.writeValueAsString(updateBody);

           // If-Match carries the ETag, so Prism rejects the PUT if the VM changed after that
           // read.
           Request putReq = new Request.Builder().url(putApiUrl)
                   .headers(apeRequests.getHeaders().newBuilder().add("If-Match", etag).build())
                   .put(RequestBody.create(jsonBody.getBytes(StandardCharsets.UTF_8),
                           MediaType.get("application/json")))
                   .build();

           // A successful PUT yields a Prism task, and its polled result is the outcome.
           try (Response putResp = okHttpClient.newCall(putReq).execute()) {
               if (putResp.isSuccessful() && ObjectUtils.isNotEmpty(putResp.body())) {
                   String taskUuid = extractTaskExtId(putResp);
                   return pollAndValidateTask(vmUuid, vmTask, taskUuid);
               } else {
                   return handleHttpError(putResp, vmTask);
               }
           }
       } catch (Exception e) {
           return failTask(vmTask, e);
       }
   }

   /**
    * Update the VTPM setting using an already-known VM UUID.
    * This avoids looking up the VM by name.
    */
   public VmTask updateVtpmByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, Boolean expectedState, String vmUuid) {
       String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
       VmTask vmTask = VmTask.builder()
               .vmOperation(VmTask.VmOperation.UPDATE_VTPM)
               .taskIterationCounter(1)
               .name(dName)
               .id(vmUuid)
               .build();

       // requireIfMatch is false, so a VM already in the expected state succeeds even without an
       // ETag. The ETag is checked only when a PUT is needed.
       VmGetResult vmGet = requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "update vTPM");
       if (vmGet == null) {
           return vmTask;
       }

       try {
           JsonNode dataNode = vmGet.data;
           boolean currentVtpm = dataNode.path("vtpmConfig").path("isVtpmEnabled").asBoolean(false);
           if (currentVtpm == expectedState) {
               log.info("V4: vTPM already {} for VM {}", expectedState, dName);
               vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                       .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
               return vmTask;
           }

           // Optimistic concurrency: PUT must include the current ETag.
           if (ObjectUtils.isEmpty(vmGet.etag)) {
               return failTask(vmTask, new ApeException(
                       "V4: ETag unavailable for vm " + vmUuid + "; refusing update vTPM without If-Match"));
           }

           Map<String, Object> updateBody = new LinkedHashMap<>();
           // The same read provides the body and the If-Match ETag, so both describe one VM state.
           Map<String, Object> existing = objectMapper.convertValue(vmGet.data,
                   new TypeReference<Map<String, Object>>() {});
           updateBody.putAll(existing);

           Map<String, Object> vtpmConfig = new LinkedHashMap<>();
           vtpmConfig.put("isVtpmEnabled", expectedState);
           updateBody.put("vtpmConfig", vtpmConfig);

           String putApiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
           String jsonBody = objectMapper.writeValueAsString(updateBody);

           Request putReq = new Request.Builder().url(putApiUrl)
                   .headers(apeRequests.getHeaders().newBuilder().add("If-Match", vmGet.etag).build())
                   .put(RequestBody.create(jsonBody.getBytes(StandardCharsets.UTF_8),
                           MediaType.get("application/json")))
                   .build();

           try (Response putResp = okHttpClient.newCall(putReq).execute()) {
               if (putResp.isSuccessful() && ObjectUtils.isNotEmpty(putResp.body())) {
                   return pollAndValidateTask(vmUuid, vmTask, extractTaskExtId(putResp));
               }
               return handleHttpError(putResp, vmTask);
           }
       } catch (Exception e) {
           return failTask(vmTask, e);
       }
   }

   /**
    * Get all available GPU profiles from Prism Central (per cluster).
    * <p>Calls {@code GET .../config/clusters/{clusterId}/virtual-gpu-profiles}
    * with pagination and maps the response into {@link GpuProfileDetail}.</p>
    * <p>The cluster id is taken from the cluster reference of the template's container.</p>
    */
    public GpuProfilesResponse getAllGpuProfiles(VmTemplateNutanix vmTemplateNutanix) throws ApeException {

        // GPU profiles live on the cluster — resolve the cluster id from the template's
        // container.
        if (ObjectUtils.isEmpty(vmTemplateNutanix)
                || ObjectUtils.isEmpty(vmTemplateNutanix.getContainer())) {
            throw new ApeException("V4: getAllGpuProfiles failed - template container/cluster reference is missing");
        }
        // GPU profiles are per cluster. The cluster id is the container's cluster reference, and a
        // null reference goes into the URL as-is.
        String clusterId = vmTemplateNutanix.getContainer().getClusterReference();

        // Deduplicate on deviceId across pages.
        Set<Integer> seenDeviceIds = new LinkedHashSet<>();
        List<GpuProfileDetail> profiles = new ArrayList<>();

        int page = 0;
        int total = Integer.MAX_VALUE; // replaced once metadata.totalAvailableResults is read

        try {
            // Pages of 100 are read until the reported total is reached or a page comes back
            // empty.
            while (page * 100 < total) {
                String apiUrl = hostUrl() + clusterBase()
                        + String.format("/config/clusters/%s/virtual-gpu-profiles", clusterId)
                        + String.format("?$page=%d&$limit=%d", page, 100);
                log.info("V4: getAllGpuProfiles apiUrl: {}", apiUrl);

                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        throw new ApeException(formatHttpError("V4 getAllGpuProfiles", response));
                    }

                    JsonNode json = objectMapper.readTree(response.body().string());
                    // A missing total reads as 0, so paging ends after the first page.
                    total = json.path("metadata").path("totalAvailableResults").asInt(0);
                    JsonNode dataNode = json.path("data");
                    if (!dataNode.isArray() || dataNode.size() <= 0) {
                        break;
                    }

                    for (JsonNode entry : dataNode) {
                        JsonNode cfg = entry.path("virtualGpuConfig");
                        // Entries without a deviceId are skipped, because the device id is the
                        // profile's identity.
                        if (!cfg.hasNonNull("deviceId")) {
                            continue;
                        }
                        Integer deviceId = cfg.path("deviceId").asInt();
                        // Set.add returns false for a device id already seen, so only the first
                        // entry for each device id is kept.
                        if (!seenDeviceIds.add(deviceId)) {
                            continue; // already seen
                        }

                        GpuProfileDetail detail = new GpuProfileDetail();
                        detail.setProfileId(deviceId);
                        detail.setName(cfg.path("deviceName").asText(null));
                        detail.setType(cfg.path("type").asText(null));
                        detail.setVendorName(normalizeVendorName(cfg.path("vendorName").asText(null)));

                        // Bytes are converted to MiB by integer division. For example, 2147483648
                        // bytes becomes 2048.
                        if (cfg.hasNonNull("frameBufferSizeBytes")) {
                            detail.setFrameBufferSizeMb(
                                    cfg.path("frameBufferSizeBytes").asLong() / (1024L * 1024L));
                        }
                        if (cfg.hasNonNull("fraction")) {
                            detail.setFraction(cfg.path("fraction").asInt());
                        }
                        if (cfg.hasNonNull("maxInstancesPerVm")) {
                            detail.setMaxInstancesPerVm(cfg.path("maxInstancesPerVm").asInt());
                        }
                        profiles.add(detail);
                    }
                }
                page++;
            }
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            // ApeExceptions pass through unchanged. Other errors are wrapped with the root cause
            // and the original exception.
            throw new ApeException(LogHelper.getCause(e), e);
        }

        GpuProfilesResponse gpuProfilesResponse = new GpuProfilesResponse();
        gpuProfilesResponse.setGpuProfiles(profiles);

        return gpuProfilesResponse;

    }
    private static String normalizeVendorName(String prismVendorName) {
        if (ObjectUtils.isEmpty(prismVendorName)) return prismVendorName;
        // Any vendor name that contains "nvidia", in any case, is reported as "NVIDIA". Other
        // names pass through unchanged.
        if (prismVendorName.toLowerCase(Locale.ROOT).contains("nvidia")) return "NVIDIA";
        return prismVendorName;
    }

    /**
     * Create a GPU on the VM looked up by name.
     *
     * <p>The GPU profile must carry profileId, vendorName and type; otherwise the task fails
     * without any request being sent.</p>
     */
    public VmTask createGpu(VmTemplateNutanix vmTemplateNutanix, String vmName, GpuProfileInfo gpuProfileInfo) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CREATE_GPU)
                .taskIterationCounter(1)
                .name(dName)
                .build();

        try {
            // The three profile fields are required because they fill deviceId, mode and vendor in
            // the request body.
            if (ObjectUtils.isEmpty(gpuProfileInfo)
                    || ObjectUtils.isEmpty(gpuProfileInfo.getProfileId())
                    || ObjectUtils.isEmpty(gpuProfileInfo.getVendorName())
                    || ObjectUtils.isEmpty(gpuProfileInfo.getType())) {
                return failTask(vmTask, new ApeException("V4: createGpu requires profileId, vendorName and type; got " + gpuProfileInfo));
            }

            // getVirtualMachineUuid throws ApeException on lookup errors. That exception is
            // rethrown below rather than turned into a FAILED task.
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) {
                return buildErrorTask(vmTask, dName, "VM");
            }

            return createGpuOnUuid(vmTask, dName, vmUuid, gpuProfileInfo);
        } catch (ApeException apeEx) {
            throw apeEx;
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * Create a GPU using an already-known VM UUID.
     * This avoids looking up the VM by name.
     */
    public VmTask createGpuByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName,
                                       GpuProfileInfo gpuProfileInfo, String vmUuid) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CREATE_GPU)
                .taskIterationCounter(1)
                .name(dName)
                .id(vmUuid)
                .build();

        try {
            if (ObjectUtils.isEmpty(gpuProfileInfo)
                    || ObjectUtils.isEmpty(gpuProfileInfo.getProfileId())
                    || ObjectUtils.isEmpty(gpuProfileInfo.getVendorName())
                    || ObjectUtils.isEmpty(gpuProfileInfo.getType())) {
                return failTask(vmTask, new ApeException("V4: createGpu requires profileId, vendorName and type; got " + gpuProfileInfo));
            }

            // The name check fails the task and returns it. Other ApeExceptions still propagate.
            VmGetResult vmGet = requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "create GPU");
            if (vmGet == null) {
                return vmTask;
            }

            return createGpuOnUuid(vmTask, dName, vmUuid, gpuProfileInfo);
        } catch (ApeException apeEx) {
            throw apeEx;
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private VmTask createGpuOnUuid(VmTask vmTask, String dName, String vmUuid, GpuProfileInfo gpuProfileInfo)
            throws Exception {
        // The VM is read again here even on the given-UUID path, because the power state has to be
        // current.
        VmGetResult vmGet = fetchVirtualMachineV4WithRetry(vmUuid);
        String powerState = vmGet.data.path("powerState").asText("");
        // A vGPU is attached only while the VM is powered off. Any other state, including an empty
        // one, throws.
        if (!"OFF".equalsIgnoreCase(powerState)) {
            throw new ApeException("V4: VM " + dName + " must be powered off to attach vGPU (current state: " + powerState + ")");
        }

        // A fresh ETag is read just before the POST, after the power-state check.
        String etag = getVirtualMachineEtagV4Api(vmUuid);
        Map<String, Object> body = new LinkedHashMap<>();
        // The device id is the profile id. The mode and vendor come from the profile's type and
        // vendorName.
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
                return pollAndValidateTask(vmUuid, vmTask, extractTaskExtId(response));
            }
            return handleHttpError(response, vmTask);
        }
    }

    public VmTask deleteGpu(VmTemplateNutanix vmTemplateNutanix, String vmName) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.DELETE_GPU).taskIterationCounter(1).name(dName).build();
        try {
            // The VM is resolved by template and name. A lookup that throws propagates, because
            // ApeException is rethrown below.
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
        // As for attaching, the VM must be powered off, and the power state is read fresh.
        VmGetResult vmGet = fetchVirtualMachineV4WithRetry(vmUuid);
        String powerState = vmGet.data.path("powerState").asText("");
        if (!"OFF".equalsIgnoreCase(powerState)) {
            throw new ApeException("V4: VM " + dName + " must be powered off to remove vGPU (current state: " + powerState + ")");
        }

        // null means the GPU listing failed and vmTask has already been marked FAILED by
        // handleHttpError.
        List<String> gpuExtIds = fetchAttachedGpuExtIds(vmUuid, vmTask);
        if (gpuExtIds == null) {
            return vmTask;
        }
        // No attached GPUs is success without any DELETE.
        if (gpuExtIds.isEmpty()) {
            log.info("V4: VM {} has no vGPU attached, deleteGpu is a no-op", dName);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            return vmTask;
        }

        List<String> errors = new ArrayList<>();
        // Each GPU is deleted separately. An error is collected and the loop goes on to the
        // remaining GPUs.
        for (String gpuExtId : gpuExtIds) {
            try {
                // The ETag is re-read before each DELETE, because every GPU removal is a separate
                // mutation of the VM.
                String etag = getVirtualMachineEtagV4Api(vmUuid);
                log.info("V4: deleteGpu, deleting gpuExtId: {} ", gpuExtId);
                String deleteUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/gpus/%s", vmUuid, gpuExtId);
                log.info("V4: deleteGpu deleteUrl: {}", deleteUrl);
                Request deleteRequest = apeRequests.deleteRequests(deleteUrl, etag);
                try (Response response = okHttpClient.newCall(deleteRequest).execute()) {
                    if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                        String taskUuid = extractTaskExtId(response);
                        VmTask subTask = VmTask.builder()
                                .vmOperation(VmTask.VmOperation.DELETE_GPU)
                                .taskIterationCounter(1)
                                .name(dName)
                                .build();
                        // Each deletion gets its own sub-task, so one GPU's poll does not
                        // overwrite the outer task's state.
                        VmTask polled = pollAndValidateTask(vmUuid, subTask, taskUuid);
                        if (!isTaskSucceeded(polled)) {
                            log.info("V4: unable to removed gpu: {}", polled.getErrorMessage());
                            errors.add(polled.getErrorMessage());
                        }
                        log.info("V4: successfully removed gpu: {}", gpuExtId);
                    } else {
                        // An HTTP failure adds a formatted error and leaves that GPU in place.
                        errors.add(formatHttpError("V4 deleteGpu", response));
                    }
                }
            } catch (Exception e) {
                errors.add(resolveTaskErrorMessage(e, (VmTask) null));
            }
        }

        // A clean loop is confirmed by listing again. Success requires that no GPU remains.
        if (errors.isEmpty()) {
            List<String> remainingGpuExtIds = fetchAttachedGpuExtIds(vmUuid, vmTask);
            // If the confirming list fails, handleHttpError has already marked vmTask FAILED, and
            // only a log entry is added here.
            if (remainingGpuExtIds == null) {
                log.error("V4: unable to confirm that vm: {} has no vGPU attached", dName);
            } else if (remainingGpuExtIds.isEmpty()) {
                log.info("V4: deleteGpu confirmed there are no vGPU attached: {}", dName);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            } else {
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

    private List<String> fetchAttachedGpuExtIds(String vmUuid, VmTask vmTask) throws IOException {
        List<String> extIds = new ArrayList<>();
        String listUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/gpus", vmUuid);
        Request listRequest = apeRequests.getRequests(listUrl);
        try (Response response = okHttpClient.newCall(listRequest).execute()) {
            // A failed list marks vmTask FAILED and returns null, which callers treat as
            // "unknown".
            if (!response.isSuccessful()) {
                handleHttpError(response, vmTask);
                return null;
            }
            // A successful empty body gives an empty list, which means no GPUs.
            if (ObjectUtils.isNotEmpty(response.body())) {
                JsonNode json = objectMapper.readTree(response.body().string());
                // A missing data node yields nothing to iterate, so the result is empty.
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
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw new ApeException(formatHttpError("V4 getClusters", response));
                }
                JsonNode json = objectMapper.readTree(response.body().string());
                V4Cluster v4ClusterResponse = objectMapper.readValue(json.toString(), V4Cluster.class);
                // Each cluster must carry config, buildInfo and a non-empty clusterFunction,
                // because the first function becomes the cluster type.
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
                // Each v4 cluster is mapped to a V3-shaped Cluster with only uuid, name and, when
                // present, clusterFunction.
                for (V4Cluster.Cluster c : v4ClusterResponse.getData()) {
                    Metadata metadata = new Metadata();
                    metadata.setUuid(c.getExtId());
                    Status<Object> status = new Status<>();
                    status.setName(c.getName());
                    Map<String, Object> resources = new HashMap<>();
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
                // Host version is the hypervisor's full name, so each host must carry hypervisor
                // information.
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
                // The container, cluster ids and cluster name are copied for each container.
                // Duplicates are handled later by the callers' maps.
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
            throw new ApeException(LogHelper.getCause(e));
        }
    }

    public Subnets getAllSubnets() throws ApeException {
        List<Subnet> subnetList = new ArrayList<>();
        int page = 0;
        int total = Integer.MAX_VALUE;
        try {
            // Pages of 100 subnets are read until the total is reached or a page is empty.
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
                    total = json.path("metadata").path("totalAvailableResults").asInt(0);
                    JsonNode dataNode = json.path("data");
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
                        // The cluster references come from the subnet JSON. The first one becomes
                        // the primary cluster_reference.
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
                // The data node is used when present, otherwise the root, so both enveloped and
                // bare responses parse.
                JsonNode n = json.has("data") ? json.path("data") : json;
                SubnetDetail subnet = new SubnetDetail();
                subnet.setExtId(n.path("extId").asText(null));
                subnet.setName(n.path("name").asText(null));
                subnet.setSubnetType(n.path("subnetType").asText(null));
                JsonNode usage = n.path("ipUsage");
                // A subnet counts as IPAM-managed when its usage lists IP pools or any ipConfig
                // has an IPv4 or IPv6 pool.
                boolean hasPoolUsages = usage.path("ipPoolUsages").isArray()
                        && usage.path("ipPoolUsages").size() > 0;
                boolean hasIpConfigPools = false;
                for (JsonNode cfg : n.path("ipConfig")) {
                    if (cfg.path("ipv4").path("poolList").size() > 0 || cfg.path("ipv6").path("poolList").size() > 0) {
                        hasIpConfigPools = true;
                        break;
                    }
                }
                // For example, no ipPoolUsages but one IPv4 pool in ipConfig still gives
                // ipamManaged = true.
                subnet.setIpamManaged(hasPoolUsages || hasIpConfigPools);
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

    public VmTask pollAndValidateTask(String vmUuid, VmTask vmTask, String taskUuid) {
        // The task is reset before polling: its id becomes vmUuid, an empty Snapshot is installed,
        // and its status becomes RUNNING with this task id.
        vmTask.setId(vmUuid)
                .setSnapshot(Snapshots.Snapshot.builder().build())
                .setTaskStatus(XpeTask.TaskStatus.RUNNING)
                .setTaskUuid(taskUuid);

        // The iteration counter defaults to 1, so the task manager always sees a counter.
        if (vmTask.getTaskIterationCounter() == null) {
            vmTask.setTaskIterationCounter(1);
        }

        log.info("V4: Started {} for VM {} vmUuid={} taskId={}",
                vmTask.getVmOperation(), vmTask.getName(), vmUuid, taskUuid);
        // The task must be registered under the Prism task id before polling, because taskPollerV4
        // polls only ids present in the task map.
        taskManager.updateTask(taskUuid, vmTask);

        // Blocks this thread until the task manager reports the task done, checking every 2
        // seconds.
        taskPollerV4(taskUuid);

        // The returned task is the task manager's entry, which carries whatever state the poll
        // wrote.
        VmTask returned = (VmTask) taskManager.getTaskMap().get(taskUuid);
        if (returned != null) {
            if (XpeTask.TaskStatus.COMPLETED.equals(returned.getTaskStatus())
                    && XpeTask.PrismCentralTaskStatus.SUCCEEDED.equals(returned.getPrismCentralTaskStatus())) {
                log.info("V4: Completed {} for VM {} vmUuid={}",
                        returned.getVmOperation(), returned.getName(), returned.getId());
            } else {
                log.error("V4: Failed {} for VM {} vmUuid={} error={}",
                        returned.getVmOperation(), returned.getName(), returned.getId(), returned.getErrorMessage());
            }
            // The entry is removed after reading, so each poll leaves the task map as it found it.
            taskManager.removeTask(taskUuid);
            return returned;
        }

        // If the entry vanished during polling, the local task is returned in its RUNNING state.
        taskManager.removeTask(taskUuid);
        return vmTask;
    }

    private void taskPollerV4(String taskUuid) {
        // An id missing from the task map is not polled at all, and the method returns at once.
        if (ObjectUtils.isNotEmpty(taskManager.getTaskMap().get(taskUuid))) {
            // Loops while pollTaskStatus returns false, sleeping 2 seconds between checks, with no
            // overall time limit.
            while (!taskManager.pollTaskStatus(taskUuid)) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    // An interrupt restores the flag and stops waiting. The caller then reads
                    // whatever state the task has.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Poll multiple task UUIDs until all complete.
     * Iterates through the list each cycle, removing completed entries until all finish.
     */
    public void taskPollerV4(List<String> taskUuidList) {
        if (ObjectUtils.isEmpty(taskUuidList)) return;

        // The LinkedHashSet drops duplicate ids and keeps the polling order stable.
        Set<String> pending = new LinkedHashSet<>(taskUuidList);
        while (!pending.isEmpty()) {
            Iterator<String> it = pending.iterator();
            while (it.hasNext()) {
                String uuid = it.next();
                // Every pending task is checked once per round. Finished ones leave the set, so
                // each round polls fewer tasks.
                if (taskManager.pollTaskStatus(uuid)) {
                    it.remove();
                }
            }
            // The 2-second sleep is skipped once the set is empty, so the method returns right
            // after the last task finishes.
            if (!pending.isEmpty()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    String extractTaskExtId(Response response) throws IOException {
        // Reads and consumes the response body, so callers must not read the body again after this
        // call.
        JsonNode json = objectMapper.readTree(response.body().string());
        String raw = json.path("data").path("extId").asText(null);
        if (ObjectUtils.isEmpty(raw)) {
            // Falls back to a top-level taskId when data.extId is missing. Both missing gives
            // null.
            raw = json.path("taskId").asText(null);
        }
        return raw;
    }

    private VmTask handleHttpError(Response response, VmTask vmTask) throws IOException {
        // The error text includes status, reason phrase and body. It goes to the log and onto the
        // task.
        String err = formatHttpError("V4 HTTP", response);
        log.error(err);
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(err);
        return vmTask;
    }

    private String formatHttpError(String prefix, Response response) throws IOException {
        // Consumes the body, which must not have been read before; otherwise the text shows what
        // is left of it.
        String body = response.body() != null ? response.body().string() : "(no body)";
        // The reason phrase is used when present. Otherwise a message is built from the status and
        // the first error in the body.
        String responseMessage = ObjectUtils.isNotEmpty(response.message())
                ? response.message()
                : buildResponseMessage(response.code(), body);
        return String.format("%s Request was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
                prefix, response.code(), responseMessage, body);
    }

    private String buildResponseMessage(int responseCode, String body) {
        // For example, status 400 with an extracted message gives "HTTP 400 - <message>", and with
        // none just "HTTP 400".
        String errorMessage = extractErrorMessageFromBody(body);
        if (ObjectUtils.isNotEmpty(errorMessage)) {
            return String.format("HTTP %s - %s", responseCode, errorMessage);
        }
        return String.format("HTTP %s", responseCode);
    }

    private String extractErrorMessageFromBody(String body) {
        try {
            // Looks for data.error as a non-empty array. Any other body shape, or a body that is
            // not JSON, yields "".
            JsonNode errorNode = objectMapper.readTree(body).path("data").path("error");
            if (!errorNode.isArray() || errorNode.isEmpty()) {
                return "";
            }

            JsonNode firstError = errorNode.get(0);
            String code = firstError.path("code").asText("");
            String errorGroup = firstError.path("errorGroup").asText("");
            String message = firstError.path("message").asText("");
            StringBuilder responseMessage = new StringBuilder();

            // Parts are joined as code, space, group, " - ", message. Code C1, group G1 and
            // message msg give "C1 G1 - msg", and missing parts drop their separators.
            if (ObjectUtils.isNotEmpty(code)) {
                responseMessage.append(code);
            }
            if (ObjectUtils.isNotEmpty(errorGroup)) {
                if (responseMessage.length() > 0) {
                    responseMessage.append(" ");
                }
                responseMessage.append(errorGroup);
            }
            if (ObjectUtils.isNotEmpty(message)) {
                if (responseMessage.length() > 0) {
                    responseMessage.append(" - ");
                }
                responseMessage.append(message);
            }

            if (!(responseMessage.length() > 0)) {
                return "";
            } else {
                return responseMessage.toString();
            }
        } catch (Exception e) {
            log.debug("Unable to extract response message from error body", e);
            return "";
        }
    }

    private VmTask failTask(VmTask vmTask, Exception e) {
        // A message already on the task wins over the exception's text, so the most specific error
        // from earlier in the path is kept.
        String err = resolveTaskErrorMessage(e, vmTask);
        log.error("V4 task error: {}", err);
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(err);
        return vmTask;
    }

    /**
     * Prefer an existing vmTask error set within the same operation path.
     * Falls back to exception details when vmTask has not been annotated yet.
     */
    private String resolveTaskErrorMessage(Exception e, VmTask vmTask) {
        // An error already set on the task is kept. The exception text is used only when the task
        // has none.
        if (ObjectUtils.isNotEmpty(vmTask) && ObjectUtils.isNotEmpty(vmTask.getErrorMessage())) {
            return vmTask.getErrorMessage();
        }
        if (e == null) {
            return "Unknown error";
        }

        String msg = e.getMessage();
        String cause = LogHelper.getCause(e);
        // The fallback has the form " Error Message: <msg or n/a> | Error Cause: <root cause or
        // class name>", with a leading space.
        return " Error Message: " + (ObjectUtils.isNotEmpty(msg) ? msg : "n/a") +
                " | Error Cause: " + (ObjectUtils.isNotEmpty(cause) ? cause : e.getClass().getName());
    }

    /**
     * Prefer an existing templateTask error set within the same operation path.
     * Falls back to exception details when templateTask has not been annotated yet.
     */
    private String resolveTaskErrorMessage(Exception e, TemplateTask templateTask) {
        if (ObjectUtils.isNotEmpty(templateTask) && ObjectUtils.isNotEmpty(templateTask.getErrorMessage())) {
            return templateTask.getErrorMessage();
        }
        if (e == null) {
            return "Unknown error";
        }

        String msg = e.getMessage();
        String cause = LogHelper.getCause(e);
        return " Error Message: " + (ObjectUtils.isNotEmpty(msg) ? msg : "n/a") +
                " | Error Cause: " + (ObjectUtils.isNotEmpty(cause) ? cause : e.getClass().getName());
    }

    /**
     * Prefixes the fallback message with the vmTask's own error message when one is set;
     * otherwise returns the fallback unchanged.
     */
    private String resolveTaskErrorMessage(String fallback, VmTask vmTask) {
        if (ObjectUtils.isNotEmpty(vmTask) && ObjectUtils.isNotEmpty(vmTask.getErrorMessage())) {
            // The task's own error goes first, then the fallback, joined by a single space.
            return vmTask.getErrorMessage() + " " + fallback;
        }
        return fallback;
    }

    private VmTask buildErrorTask(VmTask vmTask, String entityName, String entityType) {
        // Produces messages such as "V4: Could not find VM T_+_vm1 on Prism Central" and marks the
        // task FAILED.
        String err = String.format("V4: Could not find %s %s on Prism Central", entityType, entityName);
        log.error(err);
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(err);
        return vmTask;
    }

    private VmTask failConnectionTask(VmTask vmTask, VmTask.VmOperation op) {
        // Builds a fresh FAILED task with the given operation. The task passed in is not modified.
        return VmTask.builder()
                .taskStatus(XpeTask.TaskStatus.COMPLETED)
                .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .errorMessage("Prism Central Connection Failed")
                .vmOperation(op)
                .build();
    }

    public boolean isHcsDeployment() {
        // Decides between the HCS and non-HCS clone paths. With no connection config the answer is
        // false.
        return ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())
                && connectionManager.getConnectionConfig().getDeploymentType() == DeploymentType.HCS;
    }

    private String getPrimaryTemplateUuid(VmTemplateNutanix vmTemplateNutanix) {
        // The image id is preferred, so the internal parent and its lock are keyed by the Prism
        // source rather than the template id.
        if (ObjectUtils.isNotEmpty(vmTemplateNutanix)
                && ObjectUtils.isNotEmpty(vmTemplateNutanix.getImage())
                && ObjectUtils.isNotEmpty(vmTemplateNutanix.getImage().getId())) {
            return vmTemplateNutanix.getImage().getId();
        }
        return vmTemplateNutanix != null ? vmTemplateNutanix.getId() : null;
    }

    /**
     * Derives the cluster scope from the template's container cluster reference or name.
     * Falls back to a fixed default scope when neither is available.
     */
    private String getClusterScopeFromTemplate(VmTemplateNutanix vmTemplateNutanix) {
        if (ObjectUtils.isNotEmpty(vmTemplateNutanix) && ObjectUtils.isNotEmpty(vmTemplateNutanix.getContainer())) {
            // The cluster reference is preferred, then the container name. Only when neither
            // exists is the fixed default scope used.
            if (ObjectUtils.isNotEmpty(vmTemplateNutanix.getContainer().getClusterReference())) {
                return vmTemplateNutanix.getContainer().getClusterReference();
            }
            if (ObjectUtils.isNotEmpty(vmTemplateNutanix.getContainer().getName())) {
                return vmTemplateNutanix.getContainer().getName();
            }
        }
        return "__default_cluster__";
    }

    private String getInternalParentVmName(String templateId) {
        // The internal parent VM name is the template UUID plus "_itvm". For example, t1 becomes
        // "t1_itvm".
        return templateId + "_itvm";
    }

    private boolean isInternalParentVmName(String vmName, String templateId) {
        // Empty inputs never match, so a VM without a name is never taken for an internal parent.
        if (ObjectUtils.isEmpty(vmName) || ObjectUtils.isEmpty(templateId)) {
            return false;
        }
        return vmName.equals(getInternalParentVmName(templateId));
    }

    private String getClusterScopeFromVm(VirtualMachine virtualMachine) {
        // Falls back to the same default scope as getClusterScopeFromTemplate, so VMs and
        // templates without a cluster still compare equal.
        if (ObjectUtils.isEmpty(virtualMachine) || ObjectUtils.isEmpty(virtualMachine.getStatus())) {
            return "__default_cluster__";
        }
        var clusterReference = virtualMachine.getStatus().getCluster_reference();
        if (ObjectUtils.isNotEmpty(clusterReference) && ObjectUtils.isNotEmpty(clusterReference.getUuid())) {
            return clusterReference.getUuid();
        }
        return "__default_cluster__";
    }

    private List<String> getVmCategoryExtIdsV4(String vmUuid) {
        // The lenient variant returns an empty list when the VM cannot be read, so "no categories"
        // and "unreadable" look the same.
        JsonNode dataNode = getVirtualMachineDataNodeV4(vmUuid);
        if (ObjectUtils.isEmpty(dataNode)) {
            return Collections.emptyList();
        }
        List<String> extIds = new ArrayList<>();
        JsonNode categoriesNode = dataNode.path("categories");
        if (categoriesNode.isArray()) {
            for (JsonNode categoryNode : categoriesNode) {
                String extId = categoryNode.path("extId").asText(null);
                if (ObjectUtils.isNotEmpty(extId)) {
                    extIds.add(normalizeCategoryExtId(extId));
                }
            }
        }
        return extIds;
    }

    private List<String> getVmCategoryExtIdsV4Strict(String vmUuid) throws ApeException {
        JsonNode dataNode = getVirtualMachineDataNodeV4(vmUuid);
        // The strict variant throws on an unreadable VM, which lets owner counting report unknown
        // instead of zero.
        if (ObjectUtils.isEmpty(dataNode)) {
            throw new ApeException("V4: failed to read category extIds for VM " + vmUuid);
        }
        List<String> extIds = new ArrayList<>();
        JsonNode categoriesNode = dataNode.path("categories");
        if (categoriesNode.isArray()) {
            for (JsonNode categoryNode : categoriesNode) {
                String extId = categoryNode.path("extId").asText(null);
                if (ObjectUtils.isNotEmpty(extId)) {
                    extIds.add(normalizeCategoryExtId(extId));
                }
            }
        }
        return extIds;
    }

    private JsonNode getVirtualMachineDataNodeV4(String vmUuid) {
        try {
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // Returns the data node of a successful GET. Any failure or empty body returns
                // null, and errors are only logged.
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return objectMapper.readTree(response.body().string()).path("data");
                }
            }
        } catch (Exception e) {
            log.warn("V4: GET VM data failed for {}: {}", vmUuid, LogHelper.getCause(e));
        }
        return null;
    }

    private boolean vmHasCategoryExtId(String vmUuid, String catExtId) {
        if (ObjectUtils.isEmpty(vmUuid) || ObjectUtils.isEmpty(catExtId)) return false;
        // Both sides are normalized before contains, so prefixed and bare extIds of the same
        // category match.
        return getVmCategoryExtIdsV4(vmUuid).contains(normalizeCategoryExtId(catExtId));
    }

    private String getCategoryKeyByExtId(String extId) {
        String normalizedExtId = normalizeCategoryExtId(extId);
        if (ObjectUtils.isEmpty(normalizedExtId)) return null;
        try {
            // Looks up a single category by its normalized extId to learn its key. Any failure
            // returns null.
            String apiUrl = hostUrl() + prismBase() + String.format("/config/categories/%s", normalizedExtId);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return objectMapper.readTree(response.body().string()).path("data").path("key").asText(null);
                }
            }
        } catch (Exception e) {
            log.warn("V4: getCategoryKeyByExtId failed for {}: {}", normalizedExtId, LogHelper.getCause(e));
        }
        return null;
    }

    private long countInternalParentOwnerCategoriesOnVmV4(String vmUuid) {
        List<String> extIds;
        try {
            // An unreadable VM returns the sentinel, and callers then keep the VM or scope rather
            // than deleting it.
            extIds = getVmCategoryExtIdsV4Strict(vmUuid);
        } catch (Exception e) {
            log.warn("V4: failed to count owner categories on VM {}: {}", vmUuid, LogHelper.getCause(e));
            return UNKNOWN_OWNER_CATEGORY_COUNT;
        }
        long count = 0;
        for (String extId : extIds) {
            // One category GET is made per category on the VM. A key lookup that fails counts as
            // not an owner.
            if (isInternalParentOwnerCategoryKey(getCategoryKeyByExtId(extId))) {
                count++;
            }
        }
        return count;
    }

    private String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, so the result is 64 characters long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If SHA-256 is unavailable the input itself is returned, so the scope value is then
            // unhashed.
            return value;
        }
    }

    /**
     * Returns a cluster-scoped owner value used in the internal-parent category,
     * hashed from the cluster scope and the template UUID.
     */
    private String getInternalParentScopeCategoryValue(String prismTemplateUuid, String clusterScope) {
        if (ObjectUtils.isEmpty(prismTemplateUuid) || ObjectUtils.isEmpty(clusterScope)) {
            // With either input empty, the raw cluster scope is used as the scope value, unhashed.
            return clusterScope;
        }
        String scopedKey = clusterScope + "::" + prismTemplateUuid;
        // The value is the first 24 hex characters of SHA-256("<clusterScope>::<templateUuid>"),
        // so it changes when either part changes.
        return sha256Hex(scopedKey).substring(0, 24);
    }

    private String getInternalParentVmKey(String templateId, String clusterScope) {
        // Produces keys of the form "internal_parent_vm_uuid:<templateId>::<clusterScope>".
        return "internal_parent_vm_uuid:" + templateId + "::" + clusterScope;
    }

    private String getInternalParentOwnerCategoryKey(String templateId) {
        return "hcs_itvm_owner_" + templateId;
    }

    private Object getCategoryMutationLock(String prismTemplateUuid, String clusterScope) {
        // The static cache returns the same lock for the same "template::cluster" pair across all
        // instances, and creates it on first use.
        return categoryMutationLocks.get(prismTemplateUuid + "::" + clusterScope, k -> new Object());
    }

    private void registerInternalParentVmMapping(String templateId, String clusterScope, String vmUuid) {
        // A mapping is stored only when all three values are present.
        if (ObjectUtils.isEmpty(templateId) || ObjectUtils.isEmpty(clusterScope) || ObjectUtils.isEmpty(vmUuid)) {
            return;
        }
        String key = getInternalParentVmKey(templateId, clusterScope);
        internalParentVmCacheByKey.put(key, vmUuid);
    }

    private void unregisterTemplateMapping(String templateId, String clusterScope) {
        if (ObjectUtils.isEmpty(templateId) || ObjectUtils.isEmpty(clusterScope)) {
            return;
        }
        String key = getInternalParentVmKey(templateId, clusterScope);
        internalParentVmCacheByKey.invalidate(key);
        // The same key is also dropped from VirtualMachineCache, so neither cache keeps a mapping
        // to a removed ITVM.
        virtualMachineCache.removeTemplateVmId(key);
    }

    public VmTask addVMToCategoryInternal(String vmName, String vmUuid, String catKey, String catValue) {
        // The task name uses the category key in place of the template name, for example
        // "hcs_itvm_scope_+_t1_itvm".
        String dName = catKey + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.ADD_CATEGORY)
                .taskIterationCounter(1)
                .name(dName)
                .build();

        try {
            // The category is created when missing and looked up again. A second miss fails the
            // task without sending a request.
            String catExtId = getCategoryExtId(catKey, catValue);
            if (ObjectUtils.isEmpty(catExtId)) {
                // Category not found — create it then retry lookup
                TemplateTask tmp = TemplateTask.builder()
                        .templateOperation(TemplateTask.TemplateOperation.PREPARE).id(catKey).build();
                createCategory(catKey, catValue, tmp);
                catExtId = getCategoryExtId(catKey, catValue);
            }

            if (ObjectUtils.isEmpty(catExtId)) {
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage("V4: Failed to resolve/create category " + catKey + "/" + catValue);
                return vmTask;
            }

            return associateCategoryExtIdWithVm(vmUuid, vmName, catExtId, vmTask);
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * Resolve internal parent VM uuid from mapping cache and fallback to Prism listing.
     */
    public String getInternalParentVmUuidFromCacheOrPrism(VmTemplateNutanix sourceTemplate) throws ApeException {
        String primaryTemplateUuid = getPrimaryTemplateUuid(sourceTemplate);
        if (ObjectUtils.isEmpty(primaryTemplateUuid)) {
            return null;
        }
        String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
        String key = getInternalParentVmKey(primaryTemplateUuid, clusterScope);
        // The cache is checked first. A hit skips every Prism call and is not re-validated here.
        String cached = internalParentVmCacheByKey.getIfPresent(key);
        if (ObjectUtils.isNotEmpty(cached)) {
            return cached;
        }

        // The ITVM is found through its scope category. Without that category nothing is mapped
        // and null is returned.
        String scopedTemplateValue = getInternalParentScopeCategoryValue(primaryTemplateUuid, clusterScope);
        String catExtId = getCategoryExtId("hcs_itvm_scope", scopedTemplateValue);
        if (ObjectUtils.isEmpty(catExtId)) {
            return null;
        }

        String expectedItvmName = getInternalParentVmName(primaryTemplateUuid);
        try {
            int page = 0;
            int limit = VM_PAGE_LIMIT;
            int total = Integer.MAX_VALUE;
            // The full VM list is paged until the total is reached, an empty page arrives or a
            // request fails.
            while (page * limit < total) {
                String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms"
                        + String.format("?$page=%d&$limit=%d", page, limit);
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        break;
                    }
                    JsonNode json = objectMapper.readTree(response.body().string());
                    total = json.path("metadata").path("totalAvailableResults").asInt(total);
                    JsonNode dataNode = json.path("data");
                    if (!dataNode.isArray() || dataNode.size() == 0) {
                        break;
                    }
                    for (JsonNode vmNode : dataNode) {
                        JsonNode cats = vmNode.path("categories");
                        boolean hasScope = false;
                        if (cats.isArray()) {
                            for (JsonNode cat : cats) {
                                // The comparison is a raw extId equality, without the
                                // normalization the other category checks use.
                                if (catExtId.equals(cat.path("extId").asText(null))) {
                                    hasScope = true;
                                    break;
                                }
                            }
                        }
                        if (!hasScope) {
                            continue;
                        }
                        // Only a VM named "<templateUuid>_itvm" that also carries the scope
                        // category is accepted.
                        String vmName = vmNode.path("name").asText("");
                        if (!expectedItvmName.equals(vmName)) {
                            continue;
                        }
                        String vmUuid = vmNode.path("extId").asText(null);
                        if (ObjectUtils.isNotEmpty(vmUuid)) {
                            // The first match is cached under the template and cluster key, so
                            // later clones resolve it without listing.
                            registerInternalParentVmMapping(primaryTemplateUuid, clusterScope, vmUuid);
                            return vmUuid;
                        }
                    }
                    page++;
                }
            }
        } catch (Exception e) {
            // Transport and parse errors are wrapped. A failed HTTP page only ends the search with
            // null.
            throw new ApeException("V4: Failed resolving ITVM UUID for template " + primaryTemplateUuid + ": "
                    + LogHelper.getCause(e));
        }
        return null;
    }

    private List<String> findInternalParentVmUuidsByName(String prismTemplateUuid, String clusterScope)
            throws ApeException {
        if (ObjectUtils.isEmpty(prismTemplateUuid)) {
            return Collections.emptyList();
        }

        String expectedItvmName = getInternalParentVmName(prismTemplateUuid);
        LinkedHashSet<String> matchedVmUuids = new LinkedHashSet<>();
        try {
            int page = 0;
            int limit = VM_PAGE_LIMIT;
            int total = Integer.MAX_VALUE;
            while (page * limit < total) {
                // The exact name filter is put into the URL as-is. Pages of 100 are read until the
                // total is reached.
                String filter = String.format("?$filter=name eq '%s'&$page=%d&$limit=%d", expectedItvmName, page,
                        limit);
                String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms" + filter;
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        break;
                    }

                    JsonNode json = objectMapper.readTree(response.body().string());
                    total = json.path("metadata").path("totalAvailableResults").asInt(total);
                    JsonNode dataNode = json.path("data");
                    if (!dataNode.isArray() || dataNode.size() == 0) {
                        break;
                    }

                    for (JsonNode vmNode : dataNode) {
                        String vmUuid = vmNode.path("extId").asText(null);
                        if (ObjectUtils.isEmpty(vmUuid)) {
                            continue;
                        }
                        // A VM without a cluster counts as the default scope. Only VMs in the
                        // requested scope are kept.
                        String vmCluster = vmNode.path("cluster").path("extId").asText("__default_cluster__");
                        if (!clusterScope.equals(vmCluster)) {
                            continue;
                        }
                        matchedVmUuids.add(vmUuid);
                    }
                    page++;
                }
            }
        } catch (Exception e) {
            throw new ApeException(String.format("V4: Failed to resolve internal parent VM by name %s: %s",
                    expectedItvmName, LogHelper.getCause(e)));
        }
        return new ArrayList<>(matchedVmUuids);
    }

    private List<String> getInternalParentVmUuidsByScopeAndOwner(VmTemplateNutanix sourceTemplate,
                                                                  String ownerCategoryKey)
            throws ApeException {
        String templateId = getPrimaryTemplateUuid(sourceTemplate);
        if (ObjectUtils.isEmpty(sourceTemplate) || ObjectUtils.isEmpty(templateId)) {
            return Collections.emptyList();
        }

        if (ObjectUtils.isEmpty(this.connectionManager.getConnectionConfig())) {
            throw new ApeException("Prism Central Connection Failed");
        }

        String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
        String scopedTemplateValue = getInternalParentScopeCategoryValue(templateId, clusterScope);
        String scopeExtId = getCategoryExtId("hcs_itvm_scope", scopedTemplateValue);
        // The owner category may be missing. Candidates are then not filtered by owner, but the
        // scope category is still required.
        String ownerExtId = getCategoryExtId(ownerCategoryKey, "true");
        if (ObjectUtils.isEmpty(scopeExtId)) {
            return Collections.emptyList();
        }

        LinkedHashSet<String> matchedVmUuids = new LinkedHashSet<>();
        try {
            // First pass: VMs found by the ITVM name that carry the scope category and, if it
            // exists, the owner category.
            for (String vmUuid : findInternalParentVmUuidsByName(templateId, clusterScope)) {
                if (!vmHasCategoryExtId(vmUuid, scopeExtId)) {
                    continue;
                }
                if (!ObjectUtils.isEmpty(ownerExtId) && !vmHasCategoryExtId(vmUuid, ownerExtId)) {
                    continue;
                }
                matchedVmUuids.add(vmUuid);
            }

            // Second pass: VMs carrying the scope category that were not found by name. These must
            // still have the ITVM name, the cluster scope and the owner category.
            for (String vmUuid : listVmExtIdsWithCategoryExtIdV4(scopeExtId)) {
                if (matchedVmUuids.contains(vmUuid)) {
                    continue;
                }
                VirtualMachine vm = getVirtualMachineById(vmUuid);
                if (ObjectUtils.isEmpty(vm) || ObjectUtils.isEmpty(vm.getStatus())) {
                    continue;
                }
                if (!isInternalParentVmName(vm.getStatus().getName(), templateId)) {
                    continue;
                }
                if (!clusterScope.equals(getClusterScopeFromVm(vm))) {
                    continue;
                }
                if (ObjectUtils.isNotEmpty(ownerExtId) && !vmHasCategoryExtId(vmUuid, ownerExtId)) {
                    continue;
                }
                matchedVmUuids.add(vmUuid);
            }
        } catch (Exception e) {
            throw new ApeException(String.format(
                    "V4: Failed to resolve internal parent VM candidates for template %s and cluster %s: %s",
                    templateId, clusterScope, LogHelper.getCause(e)));
        }
        return new ArrayList<>(matchedVmUuids);
    }

    private List<String> getInternalParentVmUuidsByOwner(VmTemplateNutanix sourceTemplate, String ownerCategoryKey)
            throws ApeException {
        if (ObjectUtils.isEmpty(sourceTemplate) || ObjectUtils.isEmpty(ownerCategoryKey)) {
            return Collections.emptyList();
        }
        if (ObjectUtils.isEmpty(this.connectionManager.getConnectionConfig())) {
            throw new ApeException("Prism Central Connection Failed");
        }

        String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
        String ownerExtId = getCategoryExtId(ownerCategoryKey, "true");
        if (ObjectUtils.isEmpty(ownerExtId)) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> matchedVmUuids = new LinkedHashSet<>();
        try {
            // Any VM carrying the owner category, ending in "_itvm" and in this cluster scope
            // counts. The template UUID in its name is not checked.
            for (String vmUuid : listVmExtIdsWithCategoryExtIdV4(ownerExtId)) {
                VirtualMachine vm = getVirtualMachineById(vmUuid);
                if (ObjectUtils.isEmpty(vm) || ObjectUtils.isEmpty(vm.getStatus())) {
                    continue;
                }
                String vmName = vm.getStatus().getName();
                // The looser suffix test also finds ITVMs of other templates that this template's
                // owner category was attached to.
                if (ObjectUtils.isEmpty(vmName) || !vmName.endsWith("_itvm")) {
                    continue;
                }
                if (!clusterScope.equals(getClusterScopeFromVm(vm))) {
                    continue;
                }
                matchedVmUuids.add(vmUuid);
            }
        } catch (Exception e) {
            throw new ApeException(String.format(
                    "V4: Failed to resolve internal parent VM candidates by owner for cluster %s: %s",
                    clusterScope, LogHelper.getCause(e)));
        }
        return new ArrayList<>(matchedVmUuids);
    }

    /**
     * This builds a new template with the source fields copied, but with the image id replaced by
     * the parent VM uuid.
     */
    private VmTemplateNutanix buildCloneSourceTemplate(VmTemplateNutanix sourceTemplate, String parentVmUuid) {
        // Container, network and vmSpec objects are shared with the source template rather than
        // copied.
        VmTemplateNutanix cloneSource = new VmTemplateNutanix();
        cloneSource.setId(sourceTemplate.getId());
        cloneSource.setOrgId(sourceTemplate.getOrgId());
        cloneSource.setName(sourceTemplate.getName());
        cloneSource.setProvider(sourceTemplate.getProvider());
        // Only the listed fields carry over. Any other field of the source template stays unset on
        // the clone source.
        cloneSource.setContainer(sourceTemplate.getContainer());
        cloneSource.setNetwork(sourceTemplate.getNetwork());
        cloneSource.setVmSpec(sourceTemplate.getVmSpec());
        // The clone source image points at the internal parent VM.
        ImageConfigNutanix imageConfigNutanix = new ImageConfigNutanix();
        imageConfigNutanix.setId(parentVmUuid);
        if (ObjectUtils.isNotEmpty(sourceTemplate.getImage())) {
            imageConfigNutanix.setVersionId(sourceTemplate.getImage().getVersionId());
        }
        cloneSource.setImage(imageConfigNutanix);
        return cloneSource;
    }

    public VmTemplateNutanix getCloneSourceTemplateForInternalParent(VmTemplateNutanix sourceTemplate) {
        String itvmUuid;
        try {
            // Resolution failures are logged, and null is returned as for a missing ITVM.
            itvmUuid = getInternalParentVmUuidFromCacheOrPrism(sourceTemplate);
        } catch (ApeException e) {
            log.warn("V4: Failed to resolve ITVM mapping for template {}: {}",
                    sourceTemplate != null ? sourceTemplate.getId() : null, LogHelper.getCause(e));
            return null;
        }
        if (ObjectUtils.isEmpty(itvmUuid)) {
            return null;
        }
        return buildCloneSourceTemplate(sourceTemplate, itvmUuid);
    }

    /**
     * Prepare template and ensure one internal parent VM per cluster scope.
     */
    public TemplateTask prepareDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        // Preparation stops here unless the template category was created or already existed.
        TemplateTask templateTask = prepareDtemplate(vmTemplateNutanix);
        if (templateTask.getPrismCentralTaskStatus() != XpeTask.PrismCentralTaskStatus.SUCCEEDED
                || templateTask.getTaskStatus() != XpeTask.TaskStatus.COMPLETED) {
            return templateTask;
        }

        String horizonTemplateId = vmTemplateNutanix.getId();
        String prismTemplateUuid = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        // The ITVM name comes from the Prism template UUID and the owner key from the template id,
        // so several templates can own one ITVM.
        String internalParentVmName = getInternalParentVmName(prismTemplateUuid);
        Object mutexLock = getCategoryMutationLock(prismTemplateUuid, clusterScope);
        String scopedTemplateValue = getInternalParentScopeCategoryValue(prismTemplateUuid, clusterScope);
        String ownerCategoryKey = getInternalParentOwnerCategoryKey(horizonTemplateId);

        String createdItvmUuid = null;
        try {
            // Creating categories and deploying or reusing the ITVM all happen under the
            // template-and-cluster lock, so two prepares cannot both deploy an ITVM.
            synchronized (mutexLock) {
                TemplateTask tmpTask = TemplateTask.builder()
                        .templateOperation(TemplateTask.TemplateOperation.PREPARE)
                        .id(prismTemplateUuid)
                        .build();

                // Ensure both the scope and the owner category exist.
                if (!createCategory("hcs_itvm_scope", scopedTemplateValue, tmpTask)) {
                    // Both categories must exist before the ITVM can be tagged. createCategory
                    // throws rather than returning false on HTTP errors.
                    return fail(templateTask, "V4: Failed to create HCS ITVM scope category");
                }
                if (!createCategory(ownerCategoryKey, "true", tmpTask)) {
                    return fail(templateTask, "V4: Failed to create HCS ITVM owner category");
                }

                // Reuse an existing ITVM and make sure both owner and scope categories are attached.
                String existingItvmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
                // An existing ITVM is reused when it can still be read, and both categories are
                // attached to it again in case either was removed.
                if (ObjectUtils.isNotEmpty(existingItvmUuid)) {
                    VirtualMachine existingItvm = getVirtualMachineById(existingItvmUuid);
                    // A mapped UUID whose VM can no longer be read counts as stale, and a new ITVM
                    // is deployed.
                    if (ObjectUtils.isNotEmpty(existingItvm) && ObjectUtils.isNotEmpty(existingItvm.getMetadata())) {
                        VmTask ownerTask = addVMToCategoryInternal(internalParentVmName, existingItvmUuid, ownerCategoryKey, "true");
                        if (!isTaskSucceeded(ownerTask)) {
                            return fail(templateTask, ownerTask.getErrorMessage());
                        }
                        VmTask scopeTask = addVMToCategoryInternal(internalParentVmName, existingItvmUuid, "hcs_itvm_scope", scopedTemplateValue);
                        if (!isTaskSucceeded(scopeTask)) {
                            return fail(templateTask, scopeTask.getErrorMessage());
                        }
                        // The mapping is cached only after both categories are attached, so the
                        // cache never names an untagged ITVM.
                        registerInternalParentVmMapping(prismTemplateUuid, clusterScope, existingItvmUuid);
                        log.info("V4: Reusing existing ITVM {} for template {}", existingItvmUuid, prismTemplateUuid);
                        return templateTask;
                    }

                    // The mapped VM no longer exists; drop the stale mapping and deploy a new ITVM.
                    unregisterTemplateMapping(prismTemplateUuid, clusterScope);
                }

                NutanixVmCustomization itvmCustomization = new NutanixVmCustomization();
                itvmCustomization.setVmId(internalParentVmName);
                // The ITVM is deployed from the template like any VM, named "<templateUuid>_itvm".
                VmTask deployTask = deployInternalParentVm(vmTemplateNutanix, itvmCustomization);
                if (!isTaskSucceeded(deployTask) || ObjectUtils.isEmpty(deployTask.getId())) {
                    String err = ObjectUtils.isNotEmpty(deployTask.getErrorMessage())
                            ? deployTask.getErrorMessage()
                            : "V4: Failed to deploy ITVM for template " + vmTemplateNutanix.getId();
                    return fail(templateTask, err);
                }
                createdItvmUuid = deployTask.getId();

                // If tagging fails the template is reported FAILED. The deployed ITVM is not
                // deleted here.
                VmTask ownerTask = addVMToCategoryInternal(internalParentVmName, createdItvmUuid, ownerCategoryKey, "true");
                if (!isTaskSucceeded(ownerTask)) {
                    return fail(templateTask, ObjectUtils.isNotEmpty(ownerTask.getErrorMessage())
                            ? ownerTask.getErrorMessage() : "V4: Failed to add ITVM owner category");
                }

                VmTask scopeTask = addVMToCategoryInternal(internalParentVmName, createdItvmUuid, "hcs_itvm_scope", scopedTemplateValue);
                if (!isTaskSucceeded(scopeTask)) {
                    return fail(templateTask, ObjectUtils.isNotEmpty(scopeTask.getErrorMessage())
                            ? scopeTask.getErrorMessage() : "V4: Failed to add ITVM scope category");
                }
                // The new ITVM's mapping is cached so later clones find it without listing.
                registerInternalParentVmMapping(prismTemplateUuid, clusterScope, createdItvmUuid);
                log.info("V4: Created ITVM {} for template {}", createdItvmUuid, prismTemplateUuid);
                return templateTask;
            }
        } catch (ApeException e) {
            return fail(templateTask, resolveTaskErrorMessage(e, templateTask));
        } catch (Exception e) {
            return fail(templateTask, resolveTaskErrorMessage(e, templateTask));
        }
    }

    /**
     * Delete template while retaining the shared internal parent VM, then drop its mapping.
     */
    public TemplateTask deleteDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        String primaryTemplateId = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        log.debug("V4 Delete HCS flow start: templateId={}, templateName={}, clusterScope={}",
                primaryTemplateId, vmTemplateNutanix.getName(), clusterScope);
        // true selects the HCS destroy path, which detaches this template's owner category from
        // the shared ITVM instead of deleting it outright.
        TemplateTask templateTask = deleteDtemplateInternal(vmTemplateNutanix, true);
        // The mapping is dropped whatever the destroy outcome, so the next lookup reads Prism
        // again.
        unregisterTemplateMapping(primaryTemplateId, clusterScope);
        log.debug("V4 Delete HCS flow end: prismStatus={}, taskStatus={}, error={}",
                templateTask.getPrismCentralTaskStatus(), templateTask.getTaskStatus(),
                templateTask.getErrorMessage());
        return templateTask;
    }

    /**
     * Clone a VM without using the internal parent VM as source.
     */
    public VmTask cloneVirtualMachineTask(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        // This overload defaults to cloning from the template's own image VM.
        return cloneVirtualMachineTask(vmTemplateNutanix, nutanixVmCustomization, false);
    }

    public VmTask cloneVirtualMachineTask(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization, boolean useInternalParentVm) throws ApeException {
        // With the internal parent enabled, the clone source becomes the ITVM resolved from the
        // cache or from Prism.
        if (useInternalParentVm) {
            String primaryTemplateUuid = getPrimaryTemplateUuid(vmTemplateNutanix);
            String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
            String parentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
            if (ObjectUtils.isEmpty(parentVmUuid)) {
                return VmTask.builder()
                        .taskStatus(XpeTask.TaskStatus.COMPLETED)
                        .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .errorMessage("V4: Internal parent VM mapping missing for template " + primaryTemplateUuid)
                        .vmOperation(VmTask.VmOperation.CLONE_VM)
                        .build();
            }
            // A mapped ITVM that cannot be read causes one refresh: the mapping is dropped and
            // looked up again from Prism.
            VirtualMachine parentVm = getVirtualMachineById(parentVmUuid);
            if (ObjectUtils.isEmpty(parentVm) || ObjectUtils.isEmpty(parentVm.getMetadata())) {
                log.warn("V4: ITVM {} not found for template {}. Invalidating cache and retrying.", parentVmUuid, primaryTemplateUuid);
                unregisterTemplateMapping(primaryTemplateUuid, clusterScope);
                parentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
                if (ObjectUtils.isNotEmpty(parentVmUuid)) {
                    parentVm = getVirtualMachineById(parentVmUuid);
                }
            }
            if (ObjectUtils.isEmpty(parentVmUuid) || ObjectUtils.isEmpty(parentVm) || ObjectUtils.isEmpty(parentVm.getMetadata())) {
                return VmTask.builder()
                        .taskStatus(XpeTask.TaskStatus.COMPLETED)
                        .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .errorMessage("V4: Internal parent VM not found after refresh for template " + primaryTemplateUuid + ": " + parentVmUuid)
                        .vmOperation(VmTask.VmOperation.CLONE_VM)
                        .build();
            }
            // The image id is swapped for the ITVM UUID, so cloneVirtualMachine clones from the
            // ITVM.
            vmTemplateNutanix = buildCloneSourceTemplate(vmTemplateNutanix, parentVmUuid);
        }
        // HCS deployments power the clone on before finalizing; other deployments finalize
        // straight away.
        if (isHcsDeployment()) {
            return cloneVirtualMachineTaskHcs(vmTemplateNutanix, nutanixVmCustomization);
        }
        return cloneVirtualMachineTaskH8(vmTemplateNutanix, nutanixVmCustomization);
    }

    public VmTask deployVirtualMachineTask(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        // There is a single deploy path for every deployment type.
        return deployVirtualMachineTaskH8(vmTemplateNutanix, nutanixVmCustomization);
    }

    /**
     * Deploys the internal parent VM for the given template through deployVm().
     * Returns a failed task when there is no Prism Central connection or the deployment throws.
     */
    public VmTask deployInternalParentVm(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            return VmTask.builder()
                    .taskStatus(XpeTask.TaskStatus.COMPLETED)
                    .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .errorMessage("Prism Central Connection Failed")
                    .vmOperation(VmTask.VmOperation.DEPLOY_VM)
                    .build();
        }

        try {
            // deployVm normally folds its own errors into a FAILED task. This catch covers an
            // ApeException that still escapes.
            return deployVm(vmTemplateNutanix, nutanixVmCustomization);
        } catch (ApeException e) {
            return VmTask.builder()
                    .taskStatus(XpeTask.TaskStatus.COMPLETED)
                    .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .errorMessage(resolveTaskErrorMessage(e, (VmTask) null))
                    .vmOperation(VmTask.VmOperation.DEPLOY_VM)
                    .build();
        }
    }

    private boolean isInternalParentOwnerCategoryKey(String categoryKey) {
        // Owner categories are recognized by their key prefix alone, whatever the template id
        // after it.
        return ObjectUtils.isNotEmpty(categoryKey)
                && categoryKey.startsWith("hcs_itvm_owner_");
    }

    /**
     * Removes the given category from the VM through the V4 disassociate-categories action.
     * Succeeds without a call when the category does not exist.
     */
    VmTask removeTemplateCategoryFromVmV4(String vmUuid, String vmName, String categoryKey) {
        String taskName = categoryKey + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.REMOVE_CATEGORY)
                .taskIterationCounter(1)
                .name(taskName)
                .build();
        try {
            // Only owner-style categories with the value "true" are handled. A missing category
            // counts as already removed.
            String catExtId = getCategoryExtId(categoryKey, "true");
            if (ObjectUtils.isEmpty(catExtId)) {
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                return vmTask;
            }
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/disassociate-categories", vmUuid);
            Map<String, Object> body = Map.of("categories", List.of(Map.of("extId", catExtId)));
            String jsonBody = objectMapper.writeValueAsString(body);
            Request request = apeRequests.postRequests(apiUrl, jsonBody, etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    return pollAndValidateTask(vmUuid, vmTask, taskUuid);
                } else {
                    return handleHttpError(response, vmTask);
                }
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    boolean detachTemplateOwnerCategoryFromInternalParentVm(VmTemplateNutanix vmTemplateNutanix,
                                                                     String ownerTemplateId,
                                                                     String ownerTemplateName,
                                                                     TemplateTask templateTask) throws ApeException {
        String ownerCategoryKey = getInternalParentOwnerCategoryKey(ownerTemplateId);
        // preserveMappedInternalParentVm is false here, so every candidate ITVM, including the
        // mapped one, loses this owner category.
        return detachTemplateOwnerCategoryFromInternalParentVm(
                vmTemplateNutanix, ownerTemplateId, ownerTemplateName, ownerCategoryKey, templateTask, false);
    }

    boolean detachTemplateOwnerCategoryFromInternalParentVm(VmTemplateNutanix vmTemplateNutanix,
                                                                     String ownerTemplateId,
                                                                     String ownerTemplateName,
                                                                     String ownerCategoryKey,
                                                                     TemplateTask templateTask,
                                                                     boolean preserveMappedInternalParentVm) throws ApeException {
        // The mapped ITVM is resolved before candidates are gathered, so it can be left out in
        // preserve mode.
        String mappedInternalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
        // Preserve mode cleans up only stale ITVMs that carry this owner, meaning candidates that
        // are not the mapped ITVM.
        if (preserveMappedInternalParentVm) {
            LinkedHashSet<String> staleInternalParentVmUuids = new LinkedHashSet<>();
            List<String> scopeAndOwnerCandidates = getInternalParentVmUuidsByScopeAndOwner(vmTemplateNutanix, ownerCategoryKey);
            if (ObjectUtils.isNotEmpty(scopeAndOwnerCandidates)) {
                // Candidates are found through scope and owner categories and through owner only.
                // Each is added to the stale set unless it is the mapped ITVM.
                scopeAndOwnerCandidates.stream()
                        .filter(uuid -> ObjectUtils.isEmpty(mappedInternalParentVmUuid) || !uuid.equals(mappedInternalParentVmUuid))
                        .forEach(staleInternalParentVmUuids::add);
            }
            List<String> ownerOnlyCandidates = getInternalParentVmUuidsByOwner(vmTemplateNutanix, ownerCategoryKey);
            if (ObjectUtils.isNotEmpty(ownerOnlyCandidates)) {
                ownerOnlyCandidates.stream()
                        .filter(uuid -> ObjectUtils.isEmpty(mappedInternalParentVmUuid) || !uuid.equals(mappedInternalParentVmUuid))
                        .forEach(staleInternalParentVmUuids::add);
            }
            // For each stale ITVM, the owner category is removed, and the ITVM is deleted when no
            // owner remains. The first failure stops the cleanup.
            for (String staleInternalParentVmUuid : staleInternalParentVmUuids) {
                if (!detachOwnerCategoryAndDeleteIfLastOwnerV4(
                        staleInternalParentVmUuid, ownerCategoryKey, ownerTemplateId, ownerTemplateName, templateTask)) {
                    return false;
                }
            }
            // With a mapped ITVM present it is kept untouched, and only the stale copies have been
            // cleaned.
            if (ObjectUtils.isNotEmpty(mappedInternalParentVmUuid)) {
                log.debug("V4 UnPrime: preserving mapped ITVM {} for template {}. Cleaned stale candidate count={}",
                        mappedInternalParentVmUuid,
                        ownerTemplateId,
                        staleInternalParentVmUuids.size());
                return true;
            }
            // With no mapped ITVM but some stale ones cleaned, the work is done. With neither, the
            // full detach below runs.
            if (ObjectUtils.isNotEmpty(staleInternalParentVmUuids)) {
                log.debug("V4 UnPrime: no mapped ITVM for template {}. Cleaned stale candidate count={}",
                        ownerTemplateId,
                        staleInternalParentVmUuids.size());
                return true;
            }
        }
        // Candidates are gathered from three sources: the mapped ITVM, the owner-category search
        // and the exact-name search. The set removes overlaps.
        LinkedHashSet<String> itvmCandidates = new LinkedHashSet<>();
        if (ObjectUtils.isNotEmpty(mappedInternalParentVmUuid)) {
            itvmCandidates.add(mappedInternalParentVmUuid);
        }
        List<String> ownerCandidates = getInternalParentVmUuidsByOwner(vmTemplateNutanix, ownerCategoryKey);
        if (ObjectUtils.isNotEmpty(ownerCandidates)) {
            itvmCandidates.addAll(ownerCandidates);
        }
        String prismTemplateUuid = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        List<String> nameCandidates = findInternalParentVmUuidsByName(prismTemplateUuid, clusterScope);
        if (ObjectUtils.isNotEmpty(nameCandidates)) {
            itvmCandidates.addAll(nameCandidates);
        }
        // Finding no ITVM is success, because there is no owner category left to detach.
        if (itvmCandidates.isEmpty()) {
            log.debug("V4: no ITVM candidates for template {}. Skipping detach.", ownerTemplateId);
            return true;
        }
        // Each candidate loses this owner category. The first failure stops processing and leaves
        // its error on the template task.
        for (String itvmUuid : itvmCandidates) {
            if (!detachOwnerCategoryAndDeleteIfLastOwnerV4(itvmUuid, ownerCategoryKey, ownerTemplateId, ownerTemplateName, templateTask)) {
                return false;
            }
        }
        return true;
    }

    private boolean detachOwnerCategoryAndDeleteIfLastOwnerV4(String internalParentVmUuid,
                                                             String ownerCategoryKey,
                                                             String ownerTemplateId,
                                                             String ownerTemplateName,
                                                             TemplateTask templateTask) throws ApeException {
        // An ITVM that cannot be read is treated as gone, and detaching counts as done.
        VirtualMachine internalParentVm = getVirtualMachineById(internalParentVmUuid);
        if (ObjectUtils.isEmpty(internalParentVm)
                || ObjectUtils.isEmpty(internalParentVm.getStatus())
                || ObjectUtils.isEmpty(internalParentVm.getStatus().getName())) {
            log.debug("V4: ITVM {} not readable. Skipping detach for template {}.", internalParentVmUuid, ownerTemplateId);
            return true;
        }
        // When the owner category exists but is not on this VM, nothing changes and the VM is
        // kept.
        String ownerExtId = getCategoryExtId(ownerCategoryKey, "true");
        if (ObjectUtils.isNotEmpty(ownerExtId) && !vmHasCategoryExtId(internalParentVmUuid, ownerExtId)) {
            log.debug("V4: owner category {} not applied to ITVM {}. Skipping detach.", ownerCategoryKey, internalParentVmUuid);
            return true;
        }
        log.debug("V4: removing owner category {} from ITVM {} for template {}", ownerCategoryKey, internalParentVmUuid, ownerTemplateId);
        // The owner category is removed with a polled disassociate, using a fresh ETag.
        VmTask removeCatTask = removeTemplateCategoryFromVmV4(internalParentVmUuid, internalParentVm.getStatus().getName(), ownerCategoryKey);
        if (!isTaskSucceeded(removeCatTask)) {
            String err = ObjectUtils.isNotEmpty(removeCatTask.getErrorMessage())
                    ? removeCatTask.getErrorMessage()
                    : "V4: Failed to remove owner category from ITVM";
            log.warn("V4: failed to remove owner category {} from ITVM {}. Error: {}", ownerCategoryKey, internalParentVmUuid, err);
            templateTask.setErrorMessage(err);
            return false;
        }
        // Remaining owners are counted after the removal. Other templates' owner categories keep
        // the shared ITVM alive.
        long remainingOwners = countInternalParentOwnerCategoriesOnVmV4(internalParentVmUuid);
        if (remainingOwners == UNKNOWN_OWNER_CATEGORY_COUNT) {
            log.warn("V4: unknown owner category count on ITVM {}; retain VM {}", internalParentVmUuid, internalParentVm.getStatus().getName());
            return true;
        }
        // At least one remaining owner means another template still uses the ITVM, so it is kept.
        if (remainingOwners > 0L) {
            log.debug("V4: retaining shared ITVM {}. Remaining owner category count={}", internalParentVmUuid, remainingOwners);
            return true;
        }
        // The VM is read again right before deletion. If it has vanished in the meantime, the step
        // succeeds.
        internalParentVm = getVirtualMachineById(internalParentVmUuid);
        if (ObjectUtils.isEmpty(internalParentVm)
                || ObjectUtils.isEmpty(internalParentVm.getStatus())
                || ObjectUtils.isEmpty(internalParentVm.getStatus().getName())) {
            return true;
        }
        String itvmName = internalParentVm.getStatus().getName();
        log.debug("V4: no remaining owners. Deleting ITVM {} ({})", itvmName, internalParentVmUuid);
        // deleteVm returns true or throws. An exception propagates to the caller's catch instead
        // of reaching the check below.
        Boolean deleted = deleteVm(itvmName, internalParentVmUuid);
        if (!Boolean.TRUE.equals(deleted)) {
            log.warn("V4: ITVM delete failed for {} ({}) after last owner removal", itvmName, internalParentVmUuid);
            templateTask.setErrorMessage("V4: Failed to delete ITVM after last owner removal");
            return false;
        }
        return true;
    }

    public TemplateTask unPrimeDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix) {
        String templateId = vmTemplateNutanix.getId();
        String templateName = vmTemplateNutanix.getName();
        String prismTemplateId = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        // The lock is keyed by the Prism template UUID and cluster scope, the same pair that
        // prepare and destroy lock on.
        Object mutexLock = getCategoryMutationLock(prismTemplateId, clusterScope);

        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.UNPRIME)
                .id(templateName)
                .build();
        templateTask.setSuccessfulVms(new ArrayList<>())
                .setSuccessfulVmsCount(0)
                .setFailedVms(new ArrayList<>())
                .setFailedVmsCount(0);

        try {
            final boolean succeeded;
            // The detach runs in preserve mode under the lock, so the mapped ITVM survives and
            // only stale ITVMs are cleaned.
            synchronized (mutexLock) {
                String ownerCategoryKey = getInternalParentOwnerCategoryKey(templateId);
                succeeded = detachTemplateOwnerCategoryFromInternalParentVm(
                        vmTemplateNutanix, templateId, templateName, ownerCategoryKey, templateTask, true);
            }
            // The cached mapping is dropped outside the lock and whatever the outcome, so the next
            // lookup goes back to Prism.
            unregisterTemplateMapping(prismTemplateId, clusterScope);

            if (succeeded) {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            } else {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            }
        } catch (Exception e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
        }
        return templateTask;
    }

    private TemplateTask fail(TemplateTask templateTask, String errorMessage) {
        // Marks the task COMPLETED with Prism FAILED and replaces any earlier error message with
        // this one.
        templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
        return templateTask;
    }

    private boolean isTaskSucceeded(VmTask vmTask) {
        // A null task, or any state other than COMPLETED with Prism SUCCEEDED, counts as not
        // succeeded.
        return vmTask != null
                && XpeTask.TaskStatus.COMPLETED.equals(vmTask.getTaskStatus())
                && XpeTask.PrismCentralTaskStatus.SUCCEEDED.equals(vmTask.getPrismCentralTaskStatus());
    }
}
