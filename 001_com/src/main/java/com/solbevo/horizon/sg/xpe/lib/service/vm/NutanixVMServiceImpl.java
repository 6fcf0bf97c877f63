/*
 * Sends VM operations to the Nutanix V4 vmm v4.0 endpoints. Deploy, power and delete each build a
 * VmTask, build the URL with the task-aware buildApiUrl and return the task from the base class's
 * sendRequest. Lookups instead pass a lambda that turns the response's "data" node into model
 * objects. Power and delete first GET the VM to read its etag header, then send that etag with the
 * changing request, so each of them makes two calls.
 */
package com.solbevo.horizon.sg.xpe.lib.service.vm;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4VirtualMachine;
import com.solbevo.horizon.sg.xpe.lib.model.VmPowerActionType;
import com.solbevo.horizon.sg.xpe.lib.service.NutanixServiceBase;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;

import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Implementation of the VM service to interact with Nutanix via V4 API.
 * Deploy, power and delete operations return a VmTask so caller can poll for completion.
 */
@Slf4j
public class NutanixVMServiceImpl extends NutanixServiceBase<VmTask> implements NutanixVMService {

    public NutanixVMServiceImpl(final ConnectionManager connectionManager, final TaskManager taskManager, final ApeRequests apeRequests, final OkHttpClient okHttpClient) {

        super(connectionManager, taskManager, apeRequests, okHttpClient);

    }

    @Override
    @SneakyThrows
    public VmTask deploy(final V4VirtualMachine virtualMachine) {
        // Unlike delete and the power actions, no taskStatus is set here, so the status is
        // whatever the builder leaves by default.
        final VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DEPLOY_VM)
                .name(virtualMachine.getName())
                .build();
        log.info("Task {} - Deploying VM with name {}", vmTask.getTaskId(), virtualMachine.getName());
        // The whole V4VirtualMachine becomes the POST body; @SneakyThrows lets Jackson's checked
        // JsonProcessingException escape undeclared.
        final String virtualMachineString = objectMapper.writeValueAsString(virtualMachine);
        log.debug("Task {} - Virtual Machine String: {}", vmTask.getTaskId(), virtualMachineString);
        final String apiUrl = buildApiUrl(vmTask, "/api/vmm/v4.0", "/ahv/config/vms");
        final Request request = apeRequests.postRequests(apiUrl, virtualMachineString);
        // The returned value is the VmTask handled by the base class, not a parsed response body.
        return sendRequest(vmTask, request, true);
    }

    @Override
    public VmTask powerOn(final String vmExtId, final String vmName) {
        return performPowerOperation(vmExtId, vmName, VmPowerActionType.POWER_ON);
    }

    @Override
    public VmTask powerOff(final String vmExtId, final String vmName) {
        return performPowerOperation(vmExtId, vmName, VmPowerActionType.POWER_OFF);
    }

    @Override
    public List<V4VirtualMachine> findByNames(final List<String> vmNames) throws ApeException {
        // single quotes inside a name are doubled so the filter literal stays intact
        final String namesList = vmNames.stream()
                .map(name -> "'" + name.replace("'", "''") + "'")
                .collect(Collectors.joining(","));
        // Quoted names are comma-joined into the filter; for example ["a", "o'b"] gives name in
        // ('a','o''b').
        final String apiUrl = buildApiUrl("/api/vmm/v4.0", "/ahv/config/vms?$filter=name in (%s)", namesList);
        final Request request = apeRequests.getRequests(apiUrl);
        // Returns an empty list, not null, when the response has no "data" node.
        return sendRequest(request, response -> {
            final JsonNode jsonNode = objectMapper.readTree(response.body().string());
            final JsonNode data = jsonNode.get("data");
            if (data == null) {
                return List.of();
            }
            return objectMapper.readValue(data.toString(),
                    new TypeReference<List<V4VirtualMachine>>() {
                    });
        });
    }

    @Override
    public V4VirtualMachine findById(final String vmUuid) throws ApeException {
        final String apiUrl = buildApiUrl("/api/vmm/v4.0", "/ahv/config/vms/%s", vmUuid);
        final Request request = apeRequests.getRequests(apiUrl);
        return sendRequest(request, response -> {
            final JsonNode jsonNode = objectMapper.readTree(response.body().string());
            final JsonNode data = jsonNode.get("data");
            // A response without "data" yields null, so callers of findById must check for null.
            if (data == null) {
                return null;
            }
            return objectMapper.readValue(data.toString(), V4VirtualMachine.class);
        });
    }

    @Override
    public VmTask delete(final String vmExtId, final String vmName) {
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .taskStatus(XpeTask.TaskStatus.RUNNING)
                .name(vmName)
                .build();
        log.info("Task {} - Deleting VM {} with name {}", vmTask.getTaskId(), vmExtId, vmName);
        // The etag is fetched by a separate GET on the same VM path before the DELETE, and is
        // passed to deleteRequests so the delete carries the version just read.
        final String eTag = getVirtualMachineEtagV4Api(vmTask, vmExtId);

        final String apiUrl = buildApiUrl(vmTask, "/api/vmm/v4.0", "/ahv/config/vms/%s", vmExtId);
        final Request request = apeRequests.deleteRequests(apiUrl, eTag);
        log.info("Task {} - VM {} with name {} being deleted", vmTask.getTaskId(), vmExtId, vmName);

        return sendRequest(vmTask, request, true);
    }

    /**
     * actionType supplies both the task's operation and the action route, so POWER_ON posts to
     * /ahv/config/vms/{extId}/$actions/{route} for that type.
     */
    private VmTask performPowerOperation(final String vmExtId, final String vmName, final VmPowerActionType actionType) {
        final VmTask vmTask = VmTask.builder()
                .vmOperation(actionType.operation)
                .taskStatus(XpeTask.TaskStatus.RUNNING)
                .name(vmName)
                .build();
        log.info("Task {} - Getting eTag for vm {}", vmTask.getTaskId(), vmExtId);
        final String eTag = getVirtualMachineEtagV4Api(vmTask, vmExtId);
        log.debug("Task {} - eTag for vm {}: {}", vmTask.getTaskId(), vmExtId, eTag);

        final String apiUrl = buildApiUrl(vmTask, "/api/vmm/v4.0", "/ahv/config/vms/%s/$actions/%s", vmExtId, actionType.route);
        // The action is posted with an empty body; only the URL and the etag select what happens.
        final Request request = apeRequests.postRequests(apiUrl, "", eTag);
        log.info("Task {} - VM {} with name {} updating power state to {}", vmTask.getTaskId(), vmExtId, vmName, actionType.operation);

        return sendRequest(vmTask, request, true);
    }

    private String getVirtualMachineEtagV4Api(final VmTask vmTask, final String vmUuid) {
        final String apiUrl = buildApiUrl(vmTask, "/api/vmm/v4.0", "/ahv/config/vms/%s", vmUuid);
        final Request request = apeRequests.getRequests(apiUrl);
        // OkHttp's header lookup ignores case, and it returns null when no etag header is present;
        // that null is passed on unchanged to the caller's request.
        return sendRequest(request, response -> response.headers().get("etag"));
    }
}
