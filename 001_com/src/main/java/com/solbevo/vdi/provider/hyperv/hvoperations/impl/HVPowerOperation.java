package com.solbevo.vdi.provider.hyperv.hvoperations.impl;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.OperationOutcome;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVPowerOperation;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

/**
 * Class responsible for performing Hyper-V VM power operations.
 * This class provides methods to power on, shut down, and reboot VMs
 * described by the given operation specifications.
 */
public class HVPowerOperation implements IHVPowerOperation {
    /**
     * Logger instance for logging power operations.
     */
    private static final Logger log = Logger.getLogger(HVPowerOperation.class);
    private final HVExecutors executors;

    public HVPowerOperation(HVExecutors executors) {
        this.executors = executors;
    }

    /**
     * Template method for executing async operations on VMs.
     * @param <T>           The specific operation outcome type
     * @param specs         The operation specifications containing resource ID and context
     * @return              The operation handle for the requested operation
     */
    private <T extends OperationOutcome> OperationHandle<T> executeOperation(HVOperationSpecs specs) {
        // A null specs is logged and rejected with IllegalArgumentException, not
        // ProviderException, so callers catching only ProviderException will not see it.
        if (specs == null) {
            log.error("HVOperationSpecs is null");
            throw new IllegalArgumentException("HVOperationSpecs cannot be null");
        } else {
            // The handle returned is the one held by specs, so the caller tracks the result
            // through the same object the executor was given.
            executors.executeScriptAsync(specs);
            return specs.getHandle();
        }
    }

    /**
     * Powers on a VM.
     * 
     * @param specs The operation specifications containing resource ID and context.
     * @return OperationHandle with VmOpsResponse for start operation.
     */
    @Override
    public OperationHandle<VmOpsResponse> powerOnVmById(HVOperationSpecs specs) {
        // All five power methods share this path. The action that runs is decided by the script
        // already prepared in specs, not by which method is called. T is inferred from the
        // caller's declared return type.
        return executeOperation(specs);
    }

    /**
     * Soft shuts down a VM.
     * 
     * @param specs The operation specifications containing resource ID and context.
     * @return OperationHandle with VmOpsResponse for stop operation.
     */
    @Override
    public OperationHandle<VmOpsResponse> softShutDownVmById(HVOperationSpecs specs) {
        return executeOperation(specs);
    }

    /**
     * Forcefully shuts down a VM.
     * 
     * @param specs The operation specifications containing resource ID and context.
     * @return OperationHandle with VmOpsResponse for stop operation.
     */
    @Override
    public OperationHandle<VmOpsResponse> forceShutDownVmById(HVOperationSpecs specs) {
        return executeOperation(specs);
    }

    /**
     * Soft reboots a VM.
     * 
     * @param specs The operation specifications containing resource ID and context.
     * @return OperationHandle with VmOpsResponse for reboot operation.
     */
    @Override
    public OperationHandle<VmOpsResponse> softRebootVmById(HVOperationSpecs specs) {
        return executeOperation(specs);
    }

    /**
     * Hard reboots a VM.
     * 
     * @param specs The operation specifications containing resource ID and context.
     * @return OperationHandle with VmOpsResponse for reboot operation.
     */
    @Override
    public OperationHandle<VmOpsResponse> hardRebootVmById(HVOperationSpecs specs) {
        return executeOperation(specs);
    }

}
