package com.solbevo.horizon.sg.xpe.lib.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmNameMatch;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.slf4j.Slf4j;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class ApeServiceImplV4 {

    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final ConnectionManager connectionManager;
    private final VirtualMachineCache virtualMachineCache;
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    public VmTask getVirtualMachineByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        String displayName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
            .vmOperation(VmTask.VmOperation.GET_VM)
            .name(displayName)
            .id(vmUuid)
            .build();

        // Read-only, so a missing ETag is tolerated.
        VmGetResult vm = requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "get vm");
        if (vm == null) {
            return vmTask;
        }
        vmTask.setVirtualMachine(buildVirtualMachineFromV4Node(vm.data));
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        return vmTask;
    }

    /**
     * Never returns null. A 404, any other error status, a missing data node or an exception all
     * yield an empty VirtualMachine.
     */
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
        return new VirtualMachine();
    }

    public String getVirtualMachineUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, Integer offset, String uuid) {
        try {
            String key = vmTemplateNutanix.getName() + "_+_" + vmName;

            // Cache keys have the form "<template name>_+_<vm name>", e.g. "pool1_+_vm-01".
            if (virtualMachineCache.containsTemplateVmId(key)) {
                log.info("V4: VM {} found in cache: {}", key, virtualMachineCache.getTemplateVmId(key));
                return virtualMachineCache.getTemplateVmId(key);
            } else {
                uuid = getVirtualMachineUuidFromVmmNameFilter(vmTemplateNutanix, vmName, uuid);
                // Both helpers may fill the cache as they go, so the cached id is rechecked after
                // each one and wins over the returned uuid.
                if (virtualMachineCache.containsTemplateVmId(key)) {
                    return virtualMachineCache.getTemplateVmId(key);
                }
                uuid = getVirtualMachineUuidFromVmmList(vmTemplateNutanix, vmName, offset, uuid);
                if (virtualMachineCache.containsTemplateVmId(key)) {
                    uuid = virtualMachineCache.getTemplateVmId(key);
                }
            }
            return uuid;
        } catch (Exception e) {
            // Any failure, including a runtime one, surfaces as ApeException.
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
        HttpUrl apiUrl = Objects
            .requireNonNull(HttpUrl.parse(hostUrl() + vmmBase() + "/ahv/config/vms"))
            .newBuilder()
            .addQueryParameter("$filter", String.format("name eq '%s'", escapeODataStringLiteral(vmName)))
            .addQueryParameter("$limit", String.valueOf(100))
            .build();
        Request request = apeRequests.getRequests(apiUrl.toString());
        // Up to 4 attempts; 429 and 5xx responses and IO errors are retried.
        try (Response response = executeRequestWithRetry(request, "V4 getVirtualMachineUuid VMM name filter", 0, 4)) {
            if (response.isSuccessful() && !ObjectUtils.isEmpty(response.body())) {
                JsonNode json = objectMapper.readTree(response.body().string());
                JsonNode dataNode = json.path("data");
                if (dataNode.isArray()) {
                    for (JsonNode vmNode : dataNode) {
                        String nodeName = vmNode.path("name").asText(null);
                        String nodeExtId = vmNode.path("extId").asText(null);
                        if (vmName.equals(nodeName) && !ObjectUtils.isEmpty(nodeExtId) && hasTemplateCategory(vmNode, vmTemplateNutanix, categoryExtId)) {
                            // The first id cached for a key is kept; a later match does not
                            // replace it.
                            if (!virtualMachineCache.containsTemplateVmId(key)) {
                                virtualMachineCache.setTemplateVmId(key, nodeExtId);
                            }
                            return nodeExtId;
                        }
                    }
                }
                return uuid;
            }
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
            // With skipTemplateIdCheck no category lookups are made, and every VM with the exact
            // name counts.
            String categoryExtId = skipTemplateIdCheck ? null : getCategoryExtId(vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            String internalCategoryExtId = skipTemplateIdCheck ? null : getCategoryExtId(vmTemplateNutanix.getId(), "InternalVMs");
            String templateVmParent = vmTemplateNutanix.getImage() == null ? null : vmTemplateNutanix.getImage().getId();

            // Only one page of up to 100 filter results is read. Each entry's name is still
            // compared exactly below.
            HttpUrl apiUrl = Objects
                .requireNonNull(HttpUrl.parse(hostUrl() + vmmBase() + "/ahv/config/vms"))
                .newBuilder()
                .addQueryParameter("$filter", String.format("name eq '%s'", escapeODataStringLiteral(vmName)))
                .addQueryParameter("$limit", String.valueOf(100))
                .build();
            Request request = apeRequests.getRequests(apiUrl.toString());
            try (Response response = executeRequestWithRetry(request, "V4 findVirtualMachinesByName", 0, 4)) {
                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    return failTask(vmTask, new ApeException(formatHttpError("V4 findVirtualMachinesByName", response)));
                }
                List<VmNameMatch> matches = new ArrayList<>();
                JsonNode json = objectMapper.readTree(response.body().string());
                JsonNode dataNode = json.path("data");
                if (dataNode.isArray()) {
                    for (JsonNode vmNode : dataNode) {
                        String extId = vmNode.path("extId").asText(null);
                        // The template image's own id is skipped, so the source VM never counts as
                        // a pool member or a duplicate.
                        if (!vmName.equals(vmNode.path("name").asText(null)) || ObjectUtils.isEmpty(extId) || extId.equals(templateVmParent)) {
                            continue;
                        }
                        if (!skipTemplateIdCheck) {
                            // A VM belongs to the pool when it carries the pool's category, or the
                            // InternalVMs category under the template id key.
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
        // Single quotes are doubled for an OData string literal, so a'b is sent as 'a''b'. Null
        // becomes an empty literal.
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
        // offset is a starting page number, not an item count; null starts at page 0.
        int pageIndex = offset == null ? 0 : offset;
        while (true) {
            String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms" + String.format("?$page=%d&$limit=%d", pageIndex, 100);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = executeRequestWithRetry(request, "V4 getVirtualMachineUuid VMM list", pageIndex, 4)) {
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
                        // Every pool VM on the page is cached, not only vmName, so later lookups
                        // for other names in the same pool can hit the cache. An existing entry is
                        // never overwritten.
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
                if (virtualMachineCache.containsTemplateVmId(key)) {
                    return virtualMachineCache.getTemplateVmId(key);
                }
                // Stop once this page reaches the reported total. With 250 results, pages 0, 1 and
                // 2 are read, and 3 × 100 ≥ 250 ends the loop. A missing total reads as 0, so only
                // the first page is scanned.
                if (((pageIndex + 1) * 100) >= total) {
                    return uuid;
                }
                pageIndex++;
            }
        }
    }

    private boolean hasTemplateCategory(JsonNode vmNode, VmTemplateNutanix vmTemplateNutanix, String categoryExtId) {
        return hasTemplateCategory(vmNode, vmTemplateNutanix.getId(), vmTemplateNutanix.getName(), categoryExtId);
    }

    private boolean hasTemplateCategory(JsonNode vmNode, String categoriesKey, String categoriesValue, String categoryExtId) {
        JsonNode categories = vmNode.path("categories");
        if (!categories.isArray()) {
            return false;
        }
        for (JsonNode category : categories) {
            // The extId match is tried only when a category id was resolved. Otherwise only the
            // key/value pair, template id and name, can match.
            String key = ObjectUtils.isNotEmpty(categoryExtId) ? category.path("extId").asText(null) : null;
            if (ObjectUtils.isNotEmpty(categoryExtId) && categoryExtId.equals(key)) {
                return true;
            }
            if (categoriesKey.equals(category.path("key").asText("")) && categoriesValue.equals(category.path("value").asText(""))) {
                return true;
            }
        }
        return false;
    }

    private static final class VmGetResult {
        private final JsonNode data;
        private final String etag;

        private VmGetResult(JsonNode data, String etag) {
            this.data = data;
            this.etag = etag;
        }
    }

    /**
     * Makes up to 3 GETs of the VM and returns its data node with the ETag header value. Throws
     * before any request if no connection config is set.
     */
    private VmGetResult fetchVirtualMachineV4WithRetry(String vmUuid) throws ApeException, IOException {
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            throw new ApeException("Prism Central connection is not configured");
        }

        final String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
        Request request = apeRequests.getRequests(apiUrl);
        IOException lastIo = null;

        for (int attempt = 1; attempt <= 3; attempt++) {
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    if (ObjectUtils.isEmpty(response.body())) {
                        log.warn("V4: GET VM {} returned empty body (attempt {}/{})", vmUuid, attempt, 3);
                        // An empty body is not retried. Leaving the loop with lastIo still null
                        // ends in the generic failure below.
                        break;
                    }
                    String bodyStr = response.body().string();
                    JsonNode dataNode = objectMapper.readTree(bodyStr).path("data");

                    String etag = extractEtagHeader(response);
                    // A missing ETag is retried only on attempts 1 and 2. The third attempt
                    // returns the result with whatever ETag it has, possibly none, so callers that
                    // mutate must check vm.etag themselves.
                    if (!ObjectUtils.isNotEmpty(etag) && attempt != 3) {
                        log.warn("V4: GET VM {} succeeded but ETag header missing (attempt {}/{})", vmUuid, attempt, 3);
                        sleepBeforeRequestRetry(null, attempt, "GET VM " + vmUuid);
                        continue;
                    }
                    return new VmGetResult(dataNode, etag);
                }

                int code = response.code();
                if (code == 404) {
                    // ApeException is unchecked, so this throw and the one below leave through the
                    // IOException catch and are not retried. A 404 ends the lookup at once.
                    throw new ApeException("V4: VM " + vmUuid + " not found (HTTP 404)");
                }
                if (isRetryableEtagFetchStatus(code) && attempt < 3) {
                    log.warn("V4: GET VM {} HTTP {} (attempt {}/{}), retrying", vmUuid, code, attempt, 3);
                    sleepBeforeRequestRetry(response, attempt, "GET VM " + vmUuid);
                    continue;
                }

                log.error("V4: GET VM {} failed HTTP {} (attempt {}/{})", vmUuid, code, attempt, 3);
                String detail;
                try {
                    detail = formatHttpError("V4 HTTP", response);
                } catch (IOException ioe) {
                    detail = "Response Code: " + code;
                }
                throw new ApeException("V4: GET VM failed for " + vmUuid + " after " + attempt + " attempt(s). " + detail);
            } catch (IOException e) {
                lastIo = e;
                if (attempt >= 3) {
                    throw e;
                }
                log.warn("V4: GET VM {} IO error (attempt {}/{}): {}", vmUuid, attempt, 3, e.getMessage());
                sleepBeforeRequestRetry(null, attempt, "GET VM " + vmUuid);
            }
        }

        if (lastIo != null) {
            throw new ApeException("V4: GET VM failed for " + vmUuid + " after 3 attempts: " + lastIo.getMessage(), lastIo);
        }
        throw new ApeException("V4: GET VM failed for " + vmUuid + " after 3 attempt(s)");
    }

    /**
     * Returns null after recording the failure on vmTask; callers must stop on null.
     */
    private VmGetResult requireVmByGivenUuid(
        VmTask vmTask,
        String vmName,
        String vmUuid,
        boolean requireIfMatch,
        String operation
    ) {
        try {
            VmGetResult vm = fetchVirtualMachineV4WithRetry(vmUuid);
            String actualName = vm.data.path("name").asText("");
            // The UUID must still belong to a VM with the expected name, so a mismatched id is
            // refused rather than acted on.
            if (!actualName.equals(vmName)) {
                failTask(vmTask, new ApeException(
                    "V4: VM " + vmUuid + " is named '"
                        + actualName + "', not '" + vmName + "'; refusing " + operation
                ));
                return null;
            }
            // Mutating callers pass requireIfMatch so they never send a write without an ETag for
            // If-Match.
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
            VmGetResult vm = fetchVirtualMachineV4WithRetry(vmUuid);
            if (ObjectUtils.isNotEmpty(vm.etag)) {
                return vm.etag;
            }
            throw new ApeException(
                "V4: ETag unavailable for vm " + vmUuid
                    + " after 3 attempt(s); refusing mutating request without If-Match"
            );
        } catch (IOException e) {
            // Only IOExceptions are wrapped here; ApeExceptions from the fetch pass through as
            // thrown.
            throw new ApeException("V4: ETag fetch failed for vm " + vmUuid + ": " + e.getMessage(), e);
        }
    }

    private static String extractEtagHeader(Response response) {
        String etag = response.header("ETag");
        if (ObjectUtils.isNotEmpty(etag)) {
            return etag;
        }
        return response.header("etag");
    }

    private static boolean isRetryableEtagFetchStatus(int statusCode) {
        return statusCode == 429 || statusCode >= 500;
    }

    private Response executeRequestWithRetry(Request request, String operation, int offset, int maxAttempts) throws IOException {
        IOException lastException = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                Response response = okHttpClient.newCall(request).execute();
                // The last attempt returns even a failing response so the caller can read its
                // status and body. The caller owns every returned response and must close it.
                if (response.isSuccessful() || !isRetryableRequestStatus(response.code()) || attempt == maxAttempts) {
                    return response;
                }
                log.warn("{} offset {} returned HTTP {} (attempt {}/{}), retrying", operation, offset, response.code(), attempt, maxAttempts);
                long retryAfterMs = parseRetryAfterMs(response.header("Retry-After"));
                // The failed response is closed before sleeping so its connection is released
                // during the wait.
                response.close();
                sleepBeforeRequestRetry(retryAfterMs, attempt, operation);
            } catch (IOException e) {
                lastException = e;
                if (attempt == maxAttempts) {
                    throw e;
                }
                log.warn("{} offset {} failed with {} (attempt {}/{}), retrying", operation, offset, e.getClass().getSimpleName(), attempt, maxAttempts);
                sleepBeforeRequestRetry(-1L, attempt, operation);
            }
        }
        // Reached only when maxAttempts is below 1, since the last attempt either returns or
        // rethrows.
        throw lastException == null ? new IOException(operation + " failed after retry exhaustion") : lastException;
    }

    private boolean isRetryableRequestStatus(int statusCode) {
        return statusCode == 429 || statusCode >= 500;
    }

    private void sleepBeforeRequestRetry(Response response, int attempt, String operation) {
        sleepBeforeRequestRetry(parseRetryAfterMs(response == null ? null : response.header("Retry-After")), attempt, operation);
    }

    private void sleepBeforeRequestRetry(long retryAfterMs, int attempt, String operation) {
        // Backoff doubles per attempt and caps at 30 s. Attempt 1 sleeps 1000–1499 ms, attempt 2
        // sleeps 2000–2999 ms and attempt 3 sleeps 4000–5999 ms. From attempt 6 (1000 × 32) the
        // cap applies, and jitter then adds up to 15 s.
        long backoffMs = Math.min(30000L, 1000L * (1L << Math.max(0, attempt - 1)));
        // nextLong needs a bound above its origin; Math.max keeps the bound at least 1.
        long jitterMs = ThreadLocalRandom.current().nextLong(0L, Math.max(1L, backoffMs / 2L));
        // A non-negative Retry-After replaces both backoff and jitter and is not capped. Passing
        // -1 forces the computed backoff.
        long sleepMs = retryAfterMs >= 0L ? retryAfterMs : backoffMs + jitterMs;
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            // Restore the interrupt flag before aborting so callers up the stack still see it.
            Thread.currentThread().interrupt();
            throw new ApeException("Interrupted while retrying " + operation, e);
        }
    }
}
