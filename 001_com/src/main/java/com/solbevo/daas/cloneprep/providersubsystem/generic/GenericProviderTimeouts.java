/*
 * Turns the provider's per-operation callback timeouts, which the capabilities object reports in
 * minutes, into milliseconds for each kind of provider call. Every public getter names one
 * OperationType and hands it to one of two private lookups. The two-argument lookup is used only
 * for full clones, which add DiskType.FULL as a sub-type. Both lookups fall back to
 * CallbackTimeoutHandler.DEFAULT_TIMEOUT_MS when the provider reports no value or throws
 * ProviderException, so callers always get a number. Nothing is cached, so each getter call
 * queries the capabilities again.
 */
package com.solbevo.daas.cloneprep.providersubsystem.generic;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.providersubsystem.CallbackTimeoutHandler;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderException;
import com.solbevo.vdi.provider.api.enums.DiskType;
import com.solbevo.vdi.provider.api.enums.OperationType;

import java.util.concurrent.TimeUnit;

/**
 * Utility class to get the timeouts from the provider for each operation
 */
public class GenericProviderTimeouts {
    private final static CPLogger log = new CPLogger(GenericProviderTimeouts.class);

    /**
     * Source of the minute values, fixed at construction and queried on every getter call.
     */
    private final IProviderCapabilities capabilities;

    public GenericProviderTimeouts(IProviderCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public long getCreateVmContainerTimeoutMs() {
        return getTimeoutMs(OperationType.CREATE_CONTAINERS.name());
    }

    public long getDeleteVmContainerTimeoutMs() {
        return getTimeoutMs(OperationType.DELETE_CONTAINERS.name());
    }

    public long getCreateTemplateTimeoutMs() {
        return getTimeoutMs(OperationType.CREATE_TEMPLATES.name());
    }

    public long getDeleteTemplateTimeoutMs() {
        return getTimeoutMs(OperationType.DELETE_TEMPLATES.name());
    }

    /**
     * Full clones read the CLONE_VM entry under the FULL disk sub-type, and any other clone reads
     * the plain CLONE_VM entry, so the two kinds can carry different limits.
     */
    public long getCloneVmTimeoutMs(boolean isFullClone) {
        if(isFullClone) {
            return getTimeoutMs(OperationType.CLONE_VM.name(), DiskType.FULL.name());
        } else {
            return getTimeoutMs(OperationType.CLONE_VM.name());
        }
    }

    public long getDeleteVmTimeoutMs() {
        return getTimeoutMs(OperationType.DELETE_VM.name());
    }

    public long getUpdateVMTimeoutMs() {
        return getTimeoutMs(OperationType.UPDATE_VM.name());
    }

    public long getPowerOnVmTimeoutMs() {
        return getTimeoutMs(OperationType.POWER_ON_VM.name());
    }

    public long getPowerOffVmTimeoutMs() {
        return getTimeoutMs(OperationType.POWER_OFF_VM.name());
    }

    public long getShutdownVmTimeoutMs() {
        return getTimeoutMs(OperationType.SHUTDOWN_VM.name());
    }

    public long getRestartVmTimeoutMs() {
        return getTimeoutMs(OperationType.RESTART_VM.name());
    }

    public long getResetVmTimeoutMs() {
        return getTimeoutMs(OperationType.RESET_VM.name());
    }

    public long getCreateSnapshotTimeoutMs() {
        return getTimeoutMs(OperationType.CREATE_VM_SNAPSHOT.name());
    }

    public long getRevertSnapshotTimeoutMs() {
        return getTimeoutMs(OperationType.REVERT_VM_SNAPSHOT.name());
    }

    public long getDeleteAllSnapshotsTimeoutMs() {
        // Reads the DELETE_VM_SNAPSHOT entry.
        return getTimeoutMs(OperationType.DELETE_VM_SNAPSHOT.name());
    }

    private long getTimeoutMs(String operationType){
        try{
            Integer timeoutMins = capabilities.getCallbackTimeoutMins(operationType);
            // On a null reply, control falls through to the default at the end of the method.
            if (timeoutMins != null) {
                // For example, 30 minutes becomes 1,800,000 ms. No range check is made, so 0
                // minutes yields 0 ms.
                return TimeUnit.MINUTES.toMillis(timeoutMins);
            }
        } catch (ProviderException e) {
            log.warn("Failed to get provider callback timeout for {} operation. Using default value of {} ms.", operationType, CallbackTimeoutHandler.DEFAULT_TIMEOUT_MS);
        }
        return CallbackTimeoutHandler.DEFAULT_TIMEOUT_MS;
    }

    /**
     * Works like the one-argument lookup but is keyed by operation and sub-type, and its warning
     * names both.
     */
    private long getTimeoutMs(String operationType, String operationSubType){
        try{
            Integer timeoutMins = capabilities.getCallbackTimeoutMins(operationType, operationSubType);
            if (timeoutMins != null) {
                return TimeUnit.MINUTES.toMillis(timeoutMins);
            }
        } catch (ProviderException e) {
            log.warn("Failed to get provider callback timeout for {} {} operation. Using default value of {} ms.", operationType, operationSubType, CallbackTimeoutHandler.DEFAULT_TIMEOUT_MS);
        }
        return CallbackTimeoutHandler.DEFAULT_TIMEOUT_MS;
    }
}
