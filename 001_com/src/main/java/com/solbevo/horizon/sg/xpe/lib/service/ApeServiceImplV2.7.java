package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.serializer.SubnetDeserializer;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.Categories.Categories;
import com.solbevo.horizon.sg.xpe.model.Cluster.Clusters;
import com.solbevo.horizon.sg.xpe.model.PrismObjects;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnet;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnets;
import com.solbevo.horizon.sg.xpe.model.Template.Template;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Calls Prism Central over HTTP through OkHttp. The VM power operations report failure inside the
 * returned VmTask. The list methods either throw ApeException or, for subnets, return an empty
 * result.
 */
@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2 {

    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final TaskManager taskManager;
    private final ConnectionManager connectionManager;

    /**
     * Shared mapper instance from CustomObjectMapper. Modules registered on it stay registered for
     * later calls.
     */
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();


    public VmTask rebootVmAcpi(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        // The task name joins template name and VM name with "_+_". For example, template "pool"
        // and VM "vm-01" give "pool_+_vm-01".
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.REBOOT).taskIterationCounter(1).name(dTemplateVmName).build();
        String etag = "";
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            // The lookup starts at offset 0 with an empty UUID. An empty result means the VM was
            // not found among the template's category matches.
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            // The v4 action endpoints are sent this ETag along with an empty body.
            etag = getVirtualMachineEtagV4Api(vmUuid);
            if (ObjectUtils.isEmpty(vmUuid) && ObjectUtils.isEmpty(etag)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }
            // The outer String.format treats the assembled URL as a format string, so the URL must
            // contain no '%' characters. "$actions" is a literal part of the v4 path.
            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/vmm/v4.0", String.format("/ahv/config/vms/%s/$actions/reboot", vmUuid)));
            log.info("Rebooting VM {} with VM Uuid {}", dTemplateVmName, vmUuid);

            Request request = apeRequests.postRequests(apiUrl, new String(), etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {

                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    // The v4 task id has the form "<prefix>:<uuid>"
                    String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                    // The v4 actions pass an empty VM UUID to the poller, while the v3 guest
                    // shutdown passes the real one.
                    vmTask = pollAndValidateTask("", vmTask, taskUuid);
                    return vmTask;
                } else {
                    // This throw lands in the catch just below, so an HTTP error and a parse or
                    // poll exception both end in the same FAILED result.
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (Exception e) {
                // The task is marked COMPLETED with a FAILED Prism Central status and the error
                // message, so the caller always gets a VmTask back and no exception escapes.
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    @Override
    public VmTask guestShutDownVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.GUEST_SHUTDOWN).name(dTemplateVmName).build();
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            if (ObjectUtils.isEmpty(vmUuid)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }
            // This operation uses the v3 API, whose response holds the task id directly in
            // "task_uuid" with no prefix to strip.
            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s/guest_shutdown", vmUuid)));
            log.info("Initiating Guest Shutdown on VM {} with VM Uuid {}", dTemplateVmName, vmUuid);
            Request request = apeRequests.postRequests(apiUrl);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode.get("task_uuid").asText();
                    return pollAndValidateTask(vmUuid, vmTask, taskUuid);

                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    public VmTask shutdownVmAcpi(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        // This ACPI shutdown is recorded with the same GUEST_SHUTDOWN operation as the v3 guest
        // shutdown.
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.GUEST_SHUTDOWN).taskIterationCounter(1).name(dTemplateVmName).build();
        String etag = "";
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            etag = getVirtualMachineEtagV4Api(vmUuid);
            if (ObjectUtils.isEmpty(vmUuid) && ObjectUtils.isEmpty(etag)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/vmm/v4.0", String.format("/ahv/config/vms/%s/$actions/shutdown", vmUuid)));
            log.info("Guest Shutdown VM {} with VM Uuid {}", dTemplateVmName, vmUuid);
            Request request = apeRequests.postRequests(apiUrl, new String(), etag);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                    vmTask = pollAndValidateTask("", vmTask, taskUuid);
                    return vmTask;
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                log.warn("ACPI guest shutdown failed for VM {}. Falling back to power off. Reason: {}", dTemplateVmName, errorMessage);
                // Only a failure of the v4 shutdown request or its task falls back to power off. A
                // failure while looking up the UUID or ETag goes to the outer catch and does not.
                // powerOffVm repeats the VM lookup itself, and its task is returned instead of
                // this one.
                return powerOffVm(vmTemplateNutanix, vmName);
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    @Override
    public VmTask resetVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.RESET_VM).taskIterationCounter(1).name(dTemplateVmName).build();
        String etag = "";
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            etag = getVirtualMachineEtagV4Api(vmUuid);
            if (ObjectUtils.isEmpty(vmUuid) && ObjectUtils.isEmpty(etag)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/vmm/v4.0", String.format("/ahv/config/vms/%s/$actions/reset", vmUuid)));
            log.info("Reset VM {} with VM Uuid {}", dTemplateVmName, vmUuid);
            Request request = apeRequests.postRequests(apiUrl, new String(), etag);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                    vmTask = pollAndValidateTask("", vmTask, taskUuid);
                    return vmTask;
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
            return vmTask;
        }
    }


    /**
     * The wait loop runs only when the task UUID is present in the task manager's map, and it has
     * no upper bound: it polls every 5000 ms until the poll reports true. The final poll after the
     * loop decides the result, and it is also the only poll for an unknown task.
     */
    public Boolean taskPoller(String taskUuid) throws ApeException {
        if (ObjectUtils.isNotEmpty(taskManager.getTaskMap().get(taskUuid))) {
            while (!taskManager.pollTaskStatus(taskUuid)) {
                sleepUninterruptibly(5000L, "task poll");
            }
        }
        return taskManager.pollTaskStatus(taskUuid);
    }

    /**
     * An empty list counts as done and returns true at once. A task that is still pending adds a
     * 5000 ms wait before the next UUID is polled.
     */
    public Boolean taskPoller(List<String> taskUuidList) throws ApeException {
        if (taskUuidList.size() == 0) {
            return true;
        }
        int completedTaskCount = 0;
        while (completedTaskCount != taskUuidList.size()) {
            for (String taskUuid : taskUuidList) {
                if (taskUuidList.size() == completedTaskCount) {
                    return true;
                }
                if (taskManager.pollTaskStatus(taskUuid)) {

                    completedTaskCount += 1;
                } else {
                    sleepUninterruptibly(5000L, "task poll");
                }

            }

        }
        return false;
    }

    public Subnets getAllSubnets() {
        log.info("Fetching Subnets from Prism Central");
        List<Subnet> subnetList = getAllSubnetsRecursive(0, new ArrayList<>());
        log.info("Successfully fetched all Subnets from Prism Central with size: {}", subnetList.size());
        Subnets subnets = new Subnets();
        subnets.setEntities(subnetList);
        return subnets;
    }

    private List<Subnet> getAllSubnetsRecursive(int offset, List<Subnet> accumulatedEntities) {
        String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", "/subnets/list"));
        log.info("Fetching Subnets from Prism Central with offset {}", offset);
        // Subnets are fetched 100 per request, starting from the given offset. Each page is added
        // to the accumulator before the next request.
        Request request = apeRequests.postRequests(apiUrl, offset, 100, "subnet");
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                // Subnet JSON needs SubnetDeserializer, so it is registered on the shared mapper
                // before every page is parsed. Any other user of that mapper instance sees the
                // registration too.
                objectMapper.registerModule(new SimpleModule().addDeserializer(Subnets.class, new SubnetDeserializer()));
                Subnets subnets = objectMapper.readValue(response.body().string(), Subnets.class);
                log.info("Successfully fetched Subnets from Prism Central for offset {}", offset);
                int totalMatches = subnets.getMetadata().getTotal_matches();
                int nextOffset = offset + subnets.getMetadata().getLength();
                int length = subnets.getMetadata().getLength();
                // A zero-length page would leave the offset unchanged and request the same page
                // forever, so whatever it holds is kept and paging stops here.
                if (length == 0) {
                    log.warn("No more subnets returned from Prism Central, stopping recursion to prevent infinite loop.");
                    accumulatedEntities.addAll(subnets.getEntities());
                    return accumulatedEntities;
                }
                // Worked example: with 250 matches and pages of 100, the offsets are 0, 100 and
                // 200. At 200 the length is 50, so nextOffset is 250, which is not below 250, and
                // paging ends.
                if (nextOffset < totalMatches) {
                    log.info("Fetching next set of Subnets from Prism Central with offset {}", nextOffset);
                    accumulatedEntities.addAll(subnets.getEntities());
                    return getAllSubnetsRecursive(nextOffset, accumulatedEntities);
                } else {
                    log.info("All Subnets fetched from Prism Central");
                    accumulatedEntities.addAll(subnets.getEntities());
                    return accumulatedEntities;
                }
            } else {
                String errorMessage = String.format(
                    "Request to fetch subnets was not successful. Response Code: %s, Response Message: %s",
                    response.code(), response.message());
                log.error(errorMessage);
                throw new ApeException(errorMessage);
            }
        } catch (Exception e) {
            log.error("Failed to fetch subnets from Prism Central. Reason: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }


    /**
     * A single request at offset 0 is made. No further pages are requested, however many clusters
     * exist.
     */
    public Clusters getAllClusters() throws ApeException {
        try {
            // A null connection config fails fast before any URL is built from it.
            if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed");
            }
            log.info("Fetching Clusters from Prism Central");
            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", "/clusters/list"));
            Request request = apeRequests.postRequests(apiUrl, 0, 100, "cluster");
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    Clusters clusters = this.objectMapper.readValue(response.body().string(), Clusters.class);

                    log.info("Successfully fetched Clusters from Prism Central");

                    // A plain local mapper, which shadows the field, is used only to pretty-print
                    // the entities for the trace log. The field's mapper still does the parsing
                    // above.
                    ObjectMapper objectMapper = new ObjectMapper();
                    String subnetsJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(clusters.getEntities());
                    log.trace("Clusters:\n{}", subnetsJson);
                    return clusters;
                } else {
                    String errorMessage = String.format(
                        "Request to fetch clusters was not successful. Response Code: %s, Response Message: %s",
                        response.code(), response.message());
                    log.error(errorMessage);
                    throw new ApeException(errorMessage);
                }
            } catch (ApeException e) {
                // The inner catch keeps the cause. The outer catch then rebuilds the exception
                // from the message alone, so the caller sees only the message.
                throw new ApeException(e.getMessage(), e);
            }
        } catch (Exception e) {
            throw new ApeException(e.getMessage());
        }
    }

    public Categories getAllCategories() throws ApeException {
        try {
            if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed");
            }

            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", "/categories/list"));
            // Categories are fetched with one request at offset 0, and no page size is passed.
            Request request = apeRequests.postRequests(apiUrl, 0, "category");

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    Categories categories = objectMapper.readValue(response.body().string(), Categories.class);
                    return categories;
                } else {
                    String errorMessage = String.format(
                        "Request to fetch categories was not successful. Response Code: %s, Response Message: %s",
                        response.code(), response.message());
                    throw new ApeException(errorMessage);
                }
            } catch (ApeException e) {
                throw new ApeException(e.getMessage(), e);
            }
        } catch (Exception e) {
            throw new ApeException(e.getMessage());
        }
    }

    public List<Template> getAllTemplatesTask() throws ApeException {
        List<Template> templates = new ArrayList<>();
        try {
            // A null connection config yields an empty template list here instead of an exception.
            if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                return templates;
            }
            int currTemplateCount = 0;
            int totalTemplates = 0;
            int pageNumber = 0;
            int pageLimit = 100;
            if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed");
            }

            log.info("Fetching Templates from Prism Central");
            // Paging starts at page 0 with zero counts and a limit of 100 per page.
            templates = getAllTemplates(totalTemplates, currTemplateCount, pageNumber, pageLimit, templates);
            log.info("Successfully fetched all Templates from Prism Central with size: {}", templates.size());
            // Storage details are filled in only after every page has been collected.
            populateTemplateStorageDetails(templates);
            return templates;
        } catch (Exception e) {
            log.error("Error while fetching templates from Prism Central: {}", e.getMessage());
            throw new ApeException(e.getMessage());
        }
    }

}
