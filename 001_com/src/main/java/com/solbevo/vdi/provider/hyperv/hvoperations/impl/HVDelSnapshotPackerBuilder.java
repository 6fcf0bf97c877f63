package com.solbevo.vdi.provider.hyperv.hvoperations.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVJsonHelper;
import com.solbevo.vdi.provider.hyperv.common.HVOperationContext;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVDelSnapshotPackerBuilder;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

import java.util.List;

import lombok.NonNull;

/**
 * Builder class for creating HV Snapshot deletion chains.
 * This class constructs a chain of HVOperationSpecs objects for deleting all
 * snapshots of
 * a virtual machine in a linked list structure.
 */
public class HVDelSnapshotPackerBuilder implements IHVDelSnapshotPackerBuilder {
    /** Logger instance for logging operations. */
    private static final Logger log = Logger.getLogger(HVDelSnapshotPackerBuilder.class);

    private final HVExecutors executors;

    /**
     * Constructor for HVDelSnapshotPackerBuilder.
     * 
     * @param executors HVExecutors instance to execute operations.
     */
    public HVDelSnapshotPackerBuilder(HVExecutors executors) {
        this.executors = executors;
    }

    /**
     * Builds the deletion chain for all snapshots of a given VM.
     * 
     * @param sharedContext   The shared operation context.
     * @param vmName          The name of the VM whose snapshots need to be deleted.
     * @param vmId            The ID of the VM whose snapshots need to be deleted.
     * @return The head of the constructed deletion chain, or null if no snapshots
     *         exist.
     */
    @Override
    public HVOperationSpecs buildDeleteAllSnapshotsChain(@NonNull HVOperationContext sharedContext, @NonNull String vmName, @NonNull String vmId)
            throws ProviderException {

        // Lombok's @NonNull rejects only null, so this check also turns an empty VM ID into a
        // ProviderException before any script runs.
        if (HVCommon.isStringEmpty(vmId)) {
            throw new ProviderException("VM ID is null or empty");
        }

        List<String> snapshotIds = fetchAllSnapshotIds(sharedContext, vmName, vmId);

        // No snapshots yields null, not an empty chain, so callers must treat a null head as
        // "nothing to delete".
        if (HVCommon.isListEmpty(snapshotIds)) {
            log.info("No snapshots found for VM ID: {}. Skipping snapshot deletion chain.", vmId);
            return null;
        }

        return buildDeletionChain(sharedContext, vmName, vmId, snapshotIds);
    }

    /**
     * Fetches the list of snapshot IDs for a given VM.
     */
    private List<String> fetchAllSnapshotIds(@NonNull HVOperationContext context, String vmName, String vmId) throws ProviderException {

        HVOperationSpecs specs = HVOperationSpecs.prepareForGetAllSnapshotsByVmId(context, vmName, vmId);

        JsonElement result = executors.executeScriptSync(specs.getScript());

        if (result == null) {
            throw new ProviderException("Failed to execute script, result is null");
        }

        // A non-success response becomes an exception with the script's error text;
        // getAsJsonObject assumes the result is a JSON object.
        if (!HVJsonHelper.isSuccessResponse(result)) {
            throw new ProviderException(HVJsonHelper.getErrorMessage(result.getAsJsonObject()));
        }

        JsonArray payloadArray = HVJsonHelper.getValidJsonArrayForKey(result, "payload");

        if (payloadArray == null) {
            throw new ProviderException("Response payload is null or invalid");
        }

        // Each payload entry's "id" becomes one snapshot ID, and this list order is the order the
        // chain deletes them in.
        return HVJsonHelper.extractStringListFromArray(payloadArray, "id");
    }

    /**
     * Builds an HVOperationSpecs deletion chain from a list of snapshot IDs.
     */
    private HVOperationSpecs buildDeletionChain(@NonNull HVOperationContext sharedOperationContext, @NonNull String vmName,
            @NonNull String vmId, @NonNull List<String> snapshotIds) throws ProviderException {

        if (HVCommon.isStringEmpty(vmId)) {
            throw new ProviderException("VM ID is null or empty");
        }

        HVOperationSpecs headSpecs = null;
        HVOperationSpecs currentSpecs = null;

        // Specs are linked in list order: the first becomes the head and each later one becomes
        // the next operation of the previous one. For IDs [a, b, c] the chain is a -> b -> c. One
        // empty ID or failed spec aborts the whole build, so a partial chain is never returned.
        for (String snapshotId : snapshotIds) {
            if (HVCommon.isStringEmpty(snapshotId)) {
                throw new ProviderException("Snapshot ID is null or empty in the list");
            }

            HVOperationSpecs deleteSpec = HVOperationSpecs
                    .prepareForDeleteOneSnapshotById(sharedOperationContext, vmName, vmId, snapshotId);

            if (deleteSpec == null) {
                throw new ProviderException("Failed to prepare delete operation spec for snapshot: " + snapshotId);
            }

            if (headSpecs == null) {
                headSpecs = deleteSpec;
            } else {
                // currentSpecs is non-null here because the first pass always sets headSpecs and
                // currentSpecs together.
                currentSpecs.setNextOperation(deleteSpec);
            }

            currentSpecs = deleteSpec;
        }

        return headSpecs;
    }
}
