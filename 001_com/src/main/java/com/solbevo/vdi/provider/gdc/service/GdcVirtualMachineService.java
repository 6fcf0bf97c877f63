package com.solbevo.vdi.provider.gdc.service;

import com.google.gson.Gson;
import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachine;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineList;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.Pair;
import io.kubernetes.client.util.generic.GenericKubernetesApi;
import io.kubernetes.client.util.generic.options.CreateOptions;
import io.kubernetes.client.util.generic.options.DeleteOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;

/** Provides namespace-scoped virtual machine operations for the GDC Kubernetes API. */
public class GdcVirtualMachineService {

    private static final String PLURAL = "virtualmachines";

    /** Path template for the {@code virtualmachineoperations.gdc.goog/v1 restart} endpoint, called directly. */
    private static final String RESTART_PATH_FORMAT =
            "/apis/%s/%s/namespaces/%%s/virtualmachines/%%s/restart"
                    .formatted("virtualmachineoperations.gdc.goog", "v1");

    /**
     * Gson instances are thread-safe, so one shared instance serializes every patch body.
     */
    private static final Gson GSON = new Gson();

    private final GenericKubernetesApi<GdcVirtualMachine, GdcVirtualMachineList> virtualMachineApi;
    /**
     * Kept beside the generic API because restart lives in a different API group and is called
     * through a raw buildCall.
     */
    private final ApiClient k8sClient;

    /** Creates a new VM service backed by the given Kubernetes client. */
    public GdcVirtualMachineService(ApiClient k8sClient) {
        this.k8sClient = k8sClient;
        this.virtualMachineApi = new GenericKubernetesApi<>(
                GdcVirtualMachine.class, GdcVirtualMachineList.class, "virtualmachine.gdc.goog", "v1", PLURAL, k8sClient);
    }

    /** Lists all virtual machines in the given namespace. */
    public GdcVirtualMachineList listVirtualMachines(String namespace) throws GdcException {
        return GdcKubernetesResponseUtil.unwrap(virtualMachineApi.list(namespace));
    }

    /**
     * Creates a virtual machine, or confirms it already exists if managed by this provider.
     * Returns {@code true} if created, {@code false} if it already existed.
     *
     * @throws GdcException if the VM already exists and is not managed by this provider
     */
    public boolean createVirtualMachineIfAbsent(String namespace, GdcVirtualMachine vm) throws GdcException {
        var name = vm.getMetadata().getName();
        var created = GdcKubernetesResponseUtil.createdOrExisted(virtualMachineApi.create(namespace, vm, new CreateOptions()));
        if (!created) {
            // On conflict, adopt the existing VM only if it carries the managed-by label.
            var existing = getVirtualMachine(namespace, name);
            if (!GdcKubernetesResponseUtil.isManagedBySolbevo(existing.getMetadata())) {
                throw new GdcException("VirtualMachine '" + name + "' already exists and is not managed by this provider", 409);
            }
        }
        return created;
    }

    /** Retrieves a virtual machine by namespace and name. */
    public GdcVirtualMachine getVirtualMachine(String namespace, String name) throws GdcException {
        return GdcKubernetesResponseUtil.unwrap(virtualMachineApi.get(namespace, name));
    }

    /** Restarts the virtual machine with the given name in the given namespace. */
    public void restartVirtualMachine(String namespace, String name) throws GdcException {
        // The doubled %%s in the format survive its first formatting as %s, leaving namespace then
        // name to fill here. For example, ns1 and vm1 give
        // /apis/virtualmachineoperations.gdc.goog/v1/namespaces/ns1/virtualmachines/vm1/restart.
        var path = RESTART_PATH_FORMAT.formatted(namespace, name);
        var queryParams = new ArrayList<Pair>();
        var headerParams = new HashMap<String, String>();
        headerParams.put("Accept", ContentType.WILDCARD.getMimeType());
        headerParams.put("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
        try {
            // PUT with an empty JSON object as body; the one empty list fills both the query and
            // collection-query parameter slots.
            var call = k8sClient.buildCall(path, "PUT", queryParams, queryParams, "{}",
                    headerParams, new HashMap<>(), new HashMap<>(), new String[0], null);
            ApiResponse<Object> response = k8sClient.execute(call);
            // Only 202 Accepted counts as success; any other status, even 200 or 204, becomes a
            // GdcException carrying that code.
            if (response.getStatusCode() != 202) {
                throw new GdcException("Unexpected response restarting VM '" + name + "': HTTP " + response.getStatusCode(), response.getStatusCode());
            }
        } catch (ApiException e) {
            // Prefer the server's response body as the message, and fall back to the exception
            // text when the body is null or empty.
            var message = e.getResponseBody() != null && !e.getResponseBody().isEmpty() ? e.getResponseBody() : e.getMessage();
            throw new GdcException(message, e.getCode());
        }
    }

    /** Deletes the virtual machine with the given name in the given namespace. */
    public void deleteVirtualMachine(String namespace, String name) throws GdcException {
        GdcKubernetesResponseUtil.unwrap(virtualMachineApi.delete(namespace, name, new DeleteOptions()));
    }

    /** Updates {@code spec.shieldConfig.enableVtpm} on the virtual machine (RFC 7386 merge-patch). */
    public void setVtpmEnabled(String namespace, String name, boolean enableVtpm) throws GdcException {
        // Serializes to {"spec":{"shieldConfig":{"enableVtpm":true}}}; as a merge patch only that
        // key changes, and sibling shieldConfig fields stay as they are.
        Map<String, Object> patchBody = Map.of("spec", Map.of("shieldConfig", Map.of("enableVtpm", enableVtpm)));
        patchVirtualMachine(namespace, name, patchBody);
    }

    /** Sets {@code spec.runningState} on the virtual machine. */
    public void setRunningState(String namespace, String name, String runningState) throws GdcException {
        // runningState is sent unchecked; a null value makes Map.of throw NullPointerException
        // before any request is made.
        Map<String, Object> patchBody = Map.of("spec", Map.of("runningState", runningState));
        patchVirtualMachine(namespace, name, patchBody);
    }

    private void patchVirtualMachine(String namespace, String name, Map<String, Object> patchBody) throws GdcException {
        // Under merge-patch, keys present replace server values and absent keys are left
        // untouched.
        var patch = new V1Patch(GSON.toJson(patchBody));
        GdcKubernetesResponseUtil.unwrap(virtualMachineApi.patch(
                namespace, name, V1Patch.PATCH_FORMAT_JSON_MERGE_PATCH, patch));
    }
}
