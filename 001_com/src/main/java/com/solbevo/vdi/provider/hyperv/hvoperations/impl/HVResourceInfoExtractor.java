/*
 * Runs a PowerShell info script for a template or a VM synchronously, checks the JSON reply and
 * turns its "payload" object into an HVOperationSpecs holding CPU count, memory, cluster and
 * storage IDs and a network list. Both public methods follow one path: build the script from the
 * incoming specs, fetch the payload with getResourceInfoPayload, then parse it through
 * parseResourceInfo, parseResource and parseNetworks. A ProviderException raised while fetching or
 * parsing is logged and turned into a null return, so callers check for null instead of catching.
 * The extractor keeps no state; the executors are passed in on each call.
 */
package com.solbevo.vdi.provider.hyperv.hvoperations.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVJsonHelper;
import com.solbevo.vdi.provider.hyperv.common.HVNetworkInfo;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVResourceInfoExtractor;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;
import com.solbevo.vdi.provider.hyperv.scripts.HVVmInfoScripts;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * HVResourceInfoExtractor is responsible for fetching and parsing
 * template or VM information such as CPU count, memory size, cluster ID, storage ID,
 * and network list (ID, name and MAC address) from the HV PowerShell response.
 */
public class HVResourceInfoExtractor implements IHVResourceInfoExtractor {
    private static final Logger log = Logger.getLogger(HVResourceInfoExtractor.class);

    /**
     * Returns what parseResource builds from the template payload, not the specs passed in, or
     * null on any fetch or parse failure.
     */
    @Override
    public HVOperationSpecs getTemplateInfoForTesting(@NonNull HVOperationSpecs specs, @NonNull HVExecutors executors) {
        try {
            JsonObject templateObj = getResourceInfoPayload(HVVmInfoScripts.getTemplateInfoForTestingByIdScript(specs),
                    executors);

            HVOperationSpecs templateInfo = parseResourceInfo(templateObj);
            return templateInfo;
        } catch (ProviderException e) {
            log.error("Failed to get template info: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same flow as getTemplateInfoForTesting; only the script differs, built here for a VM instead
     * of a template.
     */
    @Override
    public HVOperationSpecs getVmInfoForTesting(@NonNull HVOperationSpecs specs, @NonNull HVExecutors executors) {
        try {
            JsonObject reourceObj = getResourceInfoPayload(HVVmInfoScripts.getVminfoForTestingByIdScript(specs),
                    executors);

            HVOperationSpecs templateInfo = parseResourceInfo(reourceObj);
            return templateInfo;
        } catch (ProviderException e) {
            log.error("Failed to get template info: " + e.getMessage());
            return null;
        }
    }

    /**
     * Rejects three failure cases in order: no result at all, a reply not marked successful (its
     * error message is read from the top-level object), and a payload the helper cannot return as
     * an object. The null check must come first because both later checks read from result.
     */
    private JsonObject getResourceInfoPayload(String script, HVExecutors executor)
            throws ProviderException {

        JsonElement result = executor.executeScriptSync(script);

        if (result == null) {
            throw new ProviderException("Script execution returned null result");
        }

        if (!HVJsonHelper.isSuccessResponse(result)) {
            String errorMsg = "Failed to fetch template info: " + HVJsonHelper.getErrorMessage(result.getAsJsonObject());
            throw new ProviderException(errorMsg);
        }

        JsonObject templateObj = HVJsonHelper.getValidJsonObjectForKey(result, "payload");

        if (templateObj == null) {
            throw new ProviderException("Response payload is null or invalid");
        }

        return templateObj;
    }

    /**
     * Parses the payload JsonObject into HVOperationSpecs.
     *
     * @param resourceJson The payload JsonObject.
     * @return Populated HVOperationSpecs object.
     */
    private HVOperationSpecs parseResourceInfo(JsonObject resourceJson) throws ProviderException {
        // Catches every exception from parseResource, including unchecked ones caused by malformed
        // JSON, and rewraps it as a ProviderException that keeps the cause, so the single catch in
        // each public method also covers parse errors.
        try {
            return parseResource(resourceJson);
        } catch (Exception e) {
            throw new ProviderException("Failed to parse template info: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the payload JsonObject into HVOperationSpecs.
     *
     * @param resourceJson The payload JsonObject.
     * @return Populated HVOperationSpecs object.
     */
    private HVOperationSpecs parseResource(JsonObject resourceJson) {
        // Only network entries get item-by-item checks; the scalar fields are used as read, with
        // no range check on cpu or memoryMb.
        int cpu = HVJsonHelper.getJsonInt(resourceJson, "cpuCount", 0);
        int memoryMb = HVJsonHelper.getJsonInt(resourceJson, "memoryMB", 0);
        String clusterId = HVJsonHelper.getJsonValue(resourceJson, "clusterId");
        String storageId = HVJsonHelper.getJsonValue(resourceJson, "storageId");

        List<HVNetworkInfo> networks = parseNetworks(resourceJson);

        return HVOperationSpecs.getVmInfoResponseForTesting(cpu, memoryMb, clusterId, storageId, networks);
    }

    /**
     * Parses network information from the payload JsonObject.
     *
     * @param resourceJson The payload JsonObject.
     * @return List of HVNetworkInfo objects.
     */
    private List<HVNetworkInfo> parseNetworks(JsonObject resourceJson) {
        // Starting from an empty list means a missing or non-array "networks" key gives an empty
        // list, never null, and the specs is still built.
        List<HVNetworkInfo> networks = new ArrayList<>();
        JsonElement networksElement = HVJsonHelper.getJsonArrayFromKey(resourceJson, "networks");

        if (networksElement == null || !networksElement.isJsonArray()) {
            log.warn("Networks element not present in resourceJson.");
            return networks;
        }

        JsonArray networkArray = networksElement.getAsJsonArray();
        for (JsonElement element : networkArray) {
            // A non-object entry is skipped instead of failing the parse; for an array like ["x",
            // {...}] only the object entry is kept.
            if (!element.isJsonObject()) {
                log.warn("Skipping network element that is not a JSON object");
                continue;
            }

            JsonObject networkObj = element.getAsJsonObject();
            String networkId = HVJsonHelper.getJsonValue(networkObj, "networkId");
            String networkName = HVJsonHelper.getJsonValue(networkObj, "networkName");
            String macRaw = HVJsonHelper.getJsonValue(networkObj, "macAddress");
            String macAddress = HVCommon.normalizeMacAddress(macRaw);

            // Only an empty networkId drops an entry; empty names or MAC addresses are kept. For
            // example {networkId:"", networkName:"LAN"} is skipped, while {networkId:"n1"} alone
            // is added.
            if (HVCommon.isStringEmpty(networkId)) {
                log.warn("Skipping network with empty ID for json: " + networkObj.toString());
                continue;
            }

            // The constructor takes the name first, then the ID, then the MAC.
            networks.add(new HVNetworkInfo(networkName, networkId, macAddress));
        }

        log.debug("Parsed {} networks from template", networks.size());
        return networks;
    }

}
