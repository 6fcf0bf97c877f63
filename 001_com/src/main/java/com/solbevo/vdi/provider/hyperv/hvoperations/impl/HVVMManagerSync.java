package com.solbevo.vdi.provider.hyperv.hvoperations.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.VmPowerState;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVJsonHelper;
import com.solbevo.vdi.provider.hyperv.common.HVOperationContext;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVPacketDecorator;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVVMManagerSync;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.NonNull;

/**
 * Synchronous VM lookup: runs the mapped script on the caller's executor and turns the JSON
 * payload into a VmInfo. Mapping, script and parse failures all surface as ProviderException and
 * come back as a failed handle instead of propagating.
 */
public class HVVMManagerSync implements IHVVMManagerSync {
    private static final Logger log = Logger.getLogger(HVVMManagerSync.class);
    private final IHVPacketDecorator decorator;

    public HVVMManagerSync(IHVPacketDecorator decorator) {
        this.decorator = decorator;
    }

    @Override
    public OperationHandle<GetVmResponse> fetchVMInfoById(@NonNull GetVmRequest request, @NonNull HVExecutors executor) {
        try {
            HVOperationSpecs specs = getVmInfoOperationSpecs(request);
            log.debug("Executing fetchVMInfoById for machineId: " + specs.getSourceVmId());

            // On success the request id is read from the specs' handle, so the returned handle
            // matches the one the mapper set up.
            String requestId = specs.getHandle().getRequestId();
            JsonObject vmObj = getVmInfoPayload(specs, executor);
            VmInfo vmInfo = parseVmInfo(vmObj);

            return HVOperationContext.successfulGetVmInfoHandle(requestId, vmInfo);
        } catch (ProviderException e) {
            log.error("Failed to get VM info: " + e.getMessage());
            // The request id comes from the request itself, because specs may not exist when
            // mapping was what failed.
            return HVOperationContext.failedGetVmInfoHandle(request.getRequestId(), e);
        }
    }

    /**
     * Maps the request to operation specifications
     *
     * @param request The GetVmRequest containing the VM ID
     * @return HVOperationSpecs object with the mapped values
     * @throws ProviderException if mapping fails
     */
    private HVOperationSpecs getVmInfoOperationSpecs(GetVmRequest request) throws ProviderException {
        HVOperationSpecs specs = decorator.mapGetVmRequestToOperationSpecs(request);
        if (specs == null) {
            throw new ProviderException("Failed to map request to operation specs");
        }
        return specs;
    }

    /**
     * Executes the script and returns the response payload
     *
     * @param specs    The operation specifications
     * @param executor The PowerShell executor instance
     * @return The JSON payload containing VM information
     * @throws ProviderException if script execution or response validation fails
     */
    private JsonObject getVmInfoPayload(HVOperationSpecs specs, HVExecutors executor) throws ProviderException {
        JsonElement result = executor.executeScriptSync(specs.getScript());
        // A null result is treated as a failure so the checks below never dereference it.
        if (result == null) {
            throw new ProviderException("Script execution returned null result");
        }

        if (!HVJsonHelper.isSuccessResponse(result)) {
            String errorMsg = "Failed to fetch VM info: " + HVJsonHelper.getErrorMessage(result.getAsJsonObject());
            throw new ProviderException(errorMsg);
        }

        // Only reached on a success response; a missing or non-object "payload" is still an error,
        // never an empty VmInfo.
        JsonObject vmObj = HVJsonHelper.getValidJsonObjectForKey(result, "payload");
        if (vmObj == null) {
            throw new ProviderException("Response payload is null or invalid");
        }
        return vmObj;
    }

    /**
     * Parses the VM information from the JSON payload
     *
     * @param vmObj The JSON object containing VM information
     * @return Parsed VmInfo object
     * @throws ProviderException if parsing fails
     */
    private VmInfo parseVmInfo(JsonObject vmObj) throws ProviderException {
        try {
            return parseVirtualMachine(vmObj);
        } catch (Exception e) {
            throw new ProviderException("Failed to parse VM info: " + e.getMessage(), e);
        }
    }

    private VmInfo parseVirtualMachine(JsonObject vmJson) {
        VmInfo vmInfo = new VmInfo();
        // Key mapping: "moid" becomes the id, "name" the computer name and "OSName" the VM name.
        // These keys must stay in step with the script output.
        vmInfo.setId(HVJsonHelper.getJsonValue(vmJson, "moid"));
        vmInfo.setComputerName(HVJsonHelper.getJsonValue(vmJson, "name"));
        vmInfo.setName(HVJsonHelper.getJsonValue(vmJson, "OSName"));

        String powerState = HVJsonHelper.getJsonValue(vmJson, "PowerState");
        vmInfo.setPowerState(mapHyperVPowerState(powerState));

        vmInfo.setNetworks(parseNetworkInfo(vmJson));
        vmInfo.setVmContainer(parseVmContainer(vmJson));
        vmInfo.setVmAttributes(parseVmAttributes(vmJson));

        return vmInfo;
    }

    private VmInfo.VmAttributes parseVmAttributes(JsonObject vmJson) {
        VmInfo.VmAttributes attrs = new VmInfo.VmAttributes();
        // vTPM is always reported as enabled
        attrs.setVTpmEnabled(true);
        // Tags arrive as one whitespace-separated string, e.g. "gold  pool-a" becomes ["gold",
        // "pool-a"]. Null or empty input leaves tags unset. The input is trimmed before splitting,
        // so " a b" yields ["a", "b"].
        String tags = HVJsonHelper.getJsonValue(vmJson, "tags");
        if (!HVCommon.isStringEmpty(tags)) {
            attrs.setTags(Arrays.asList(tags.trim().split("\\s+")));
        }
        return attrs;
    }

    /**
     * Parses network information from the VM JSON
     *
     * @param vmJson The JSON object containing VM information
     * @return List of Network objects, empty list if no valid networks found
     */
    private List<VmInfo.Network> parseNetworkInfo(JsonObject vmJson) {
        List<VmInfo.Network> networks = new ArrayList<>();
        // A missing "networks" array gives an empty list, never null.
        JsonArray networksArray = HVJsonHelper.getJsonArrayFromKey(vmJson, "networks");

        if (networksArray == null) {
            log.warn("No networks array found in VM JSON");
            return networks;
        }

        // Entries that are not objects or have no "networkId" are skipped, so the list can be
        // shorter than the array.
        for (JsonElement element : networksArray) {
            if (!element.isJsonObject()) {
                log.warn("Skipping network element that is not a JSON object: " + element.toString());
                continue;
            }

            JsonObject networkObj = element.getAsJsonObject();
            String pid = HVJsonHelper.getJsonValue(networkObj, "networkId");
            if (HVCommon.isStringEmpty(pid)) {
                log.warn("Skipping network with empty PID: " + networkObj.toString());
                continue;
            }

            VmInfo.Network network = new VmInfo.Network();
            network.setId(pid);
            network.setName(HVJsonHelper.getJsonValue(networkObj, "networkName"));

            String macRaw = HVJsonHelper.getJsonValue(networkObj, "macAddress");
            String macAddress = HVCommon.normalizeMacAddress(macRaw);
            network.setMac(macAddress);
            log.info("Parsed network: ID={}, Name={}, MAC={}", network.getId(), network.getName(), network.getMac());
            networks.add(network);
        }

        return networks;
    }

    /**
     * Parses VM container information from the VM JSON
     *
     * @param vmJson The JSON object containing VM information
     * @return VmInfo.VmContainer object with the parsed information
     */
    private VmInfo.VmContainer parseVmContainer(JsonObject vmJson) {
        String path = HVJsonHelper.getJsonValue(vmJson, "path");
        // The container id comes from the VM-level "pid" key. It is separate from the per-network
        // "networkId". The container name is always the fixed "NA".
        String storageId = HVJsonHelper.getJsonValue(vmJson, "pid");
        VmInfo.VmContainer container = new VmInfo.VmContainer();
        container.setPath(path);
        container.setId(storageId);
        container.setName("NA");
        return container;
    }

    /**
     * Maps Hyper-V power state string to VmPowerState enum
     *
     * @param powerState The Hyper-V power state string
     * @return Corresponding VmPowerState enum value
     */
    private VmPowerState mapHyperVPowerState(String powerState) {
        // A null or blank state maps to UNKNOWN and never throws.
        if (powerState == null || powerState.trim().isEmpty()) {
            log.warn("Power state is null or empty");
            return VmPowerState.UNKNOWN;
        }

        log.debug("Mapping Hyper-V power state: " + powerState);
        // Matching is trimmed and case-insensitive, e.g. " Running " maps to RUNNING. Any unlisted
        // value falls through to UNKNOWN.
        String state = powerState.trim().toLowerCase();

        switch (state) {
            case "running":
                return VmPowerState.RUNNING;
            case "starting":
                return VmPowerState.STARTING;
            case "poweroff":
            // Both spellings map to STOPPED.
            case "stopped":
                return VmPowerState.STOPPED;
            case "stopping":
            case "stopping...":
                return VmPowerState.STOPPING;
            // A paused Hyper-V VM is reported as SUSPENDED.
            case "paused":
                return VmPowerState.SUSPENDED;
            default:
                log.warn("Unknown Hyper-V power state: " + powerState);
                return VmPowerState.UNKNOWN;
        }
    }
}
