/*
 * Each method returns an integer "shares" value for one kind of VM, template, container or
 * snapshot operation by asking the connection's provider capabilities for that operation's
 * execution timeout in seconds. When the lookup throws the subsystem's ProviderException, the
 * method logs a warning and falls back to a fixed default kept in a local variable. The
 * capabilities object is read once, in the constructor, and every getter then queries it. All
 * getters follow the same query-then-fallback pattern, except that move throws, shutdown adds a
 * caller-given delay, and clone can add a disk type to the lookup.
 */
package com.solbevo.daas.cloneprep.providersubsystem.generic;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderActionShares;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderException;
import com.solbevo.vdi.provider.api.enums.DiskType;
import com.solbevo.vdi.provider.api.enums.OperationType;

/**
 * The values returned here are the provider's timeouts taken as they are, so any change to how
 * capabilities report timeouts changes these shares directly.
 */
public class GenericActionShares implements IProviderActionShares {
    private static final CPLogger log = new CPLogger(GenericActionShares.class);
    /**
     * Set once from the connection and never replaced, so a connection whose capabilities change
     * later is not seen by this instance.
     */
    private final IProviderCapabilities capabilities;

    /**
     * The connection is used only here, to fetch its hypervisor capabilities.
     */
    public GenericActionShares(IProviderConnection connection) {
        this.capabilities = connection.getHypervisorCapabilities();
    }

    @Override
    public int getCreateVmContainerShares() {
        // Used only when the capability lookup fails; a successful lookup returns the provider
        // value even if it is smaller or zero.
        int defaultCreateContainerShares = 5;
        // Only the subsystem's ProviderException is caught, so any other exception from the lookup
        // reaches the caller instead of producing the default.
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.CREATE_CONTAINERS.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for CREATE_CONTAINERS operation. Using default value of {}.", defaultCreateContainerShares);
            return defaultCreateContainerShares;
        }
    }

    @Override
    public int getDeleteVmContainerShares() {
        int defaultDeleteContainerShares = 5;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.DELETE_CONTAINERS.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for DELETE_CONTAINERS operation. Using default value of {}.", defaultDeleteContainerShares);
            return defaultDeleteContainerShares;
        }
    }

    @Override
    public int getMoveVmContainerShares() {
        // Callers get an unchecked exception rather than a number, so they must not ask for move
        // shares from this implementation.
        throw new UnsupportedOperationException("Move VM Container Not supported yet.");
    }

    @Override
    public int getCreateTemplateShares() {
        // Template creation falls back to 100, the highest default here after full clones.
        int defaultCreateTemplateShares = 100;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.CREATE_TEMPLATES.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for CREATE_TEMPLATES operation. Using default value of {}.", defaultCreateTemplateShares);
            return defaultCreateTemplateShares;
        }
    }

    @Override
    public int getDeleteTemplateShares() {
        int defaultDeleteTemplateShares = 50;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.DELETE_TEMPLATES.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for DELETE_TEMPLATES operation. Using default value of {}.", defaultDeleteTemplateShares);
            return defaultDeleteTemplateShares;
        }
    }

    @Override
    public int getCloneVmShares(boolean cloneFromTemplate, boolean createFullClone) {
        // The two defaults match the two lookup paths: 240 for a full clone and 30 for any other
        // clone.
        int defaultCloneVmFullShares = 240;
        int defaultCloneVmLinkedShares = 30;

        // Only createFullClone decides which path runs: true adds the FULL disk type to the
        // CLONE_VM lookup, false asks for the plain CLONE_VM timeout.
        if (createFullClone) {
            try {
                // This uses the two-argument lookup, so a provider can report a different timeout
                // for full-disk clones than for plain CLONE_VM.
                return capabilities.getExecutionTimeoutSec(OperationType.CLONE_VM.name(), DiskType.FULL.name());
            } catch (ProviderException e) {
                log.warn("Failed to get provider execution timeout for FULL CLONE_VM operation. Using default value of {}.", defaultCloneVmFullShares);
                return defaultCloneVmFullShares;
            }
        } else {
            try {
                // A clone that is not full uses the operation name alone, the same single-argument
                // lookup the other getters use.
                return capabilities.getExecutionTimeoutSec(OperationType.CLONE_VM.name());
            } catch (ProviderException e) {
                log.warn("Failed to get provider execution timeout for CLONE_VM operation. Using default value of {}.", defaultCloneVmLinkedShares);
                return defaultCloneVmLinkedShares;
            }
        }
    }

    @Override
    public int getVmInfoShares() {
        int defaultGetvmShares = 35;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.GET_VM.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for GET_VM operation. Using default value of {}.", defaultGetvmShares);
            return defaultGetvmShares;
        }
    }

    @Override
    public int getUpdateVtpmShares() {
        // vTPM updates have no operation type of their own and are sized by the UPDATE_VM timeout,
        // so changing that provider timeout also changes these shares.
        int defaultUpdateVtpmShares = 5;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.UPDATE_VM.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for UPDATE_VM operation. Using default value of {}.", defaultUpdateVtpmShares);
            return defaultUpdateVtpmShares;
        }
    }

    @Override
    public int getDeleteVmShares() {
        int defaultDeleteVmShares = 10;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.DELETE_VM.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for DELETE_VM operation. Using default value of {}.", defaultDeleteVmShares);
            return defaultDeleteVmShares;
        }
    }

    @Override
    public int getPowerOnVmShares() {
        int defaultPowerOnShares = 12;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.POWER_ON_VM.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for POWER_ON_VM operation. Using default value of {}.", defaultPowerOnShares);
            return defaultPowerOnShares;
        }
    }

    @Override
    public int getPowerOffVmShares() {
        int defaultPowerOffShares = 12;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.POWER_OFF_VM.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for POWER_OFF_VM operation. Using default value of {}.", defaultPowerOffShares);
            return defaultPowerOffShares;
        }
    }

    @Override
    public int getShutdownVmShares(int initialDelay) {
        int defaultShutdownShares = 20;
        try {
            // The caller's initialDelay is added on top of the provider timeout; for example, a
            // timeout of 30 and an initialDelay of 15 give 45.
            return (capabilities.getExecutionTimeoutSec(OperationType.SHUTDOWN_VM.name()) + initialDelay);
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for SHUTDOWN_VM operation. " +
                    "Using default value of {}.", defaultShutdownShares);
            // The delay is added on the fallback path as well, so with initialDelay 15 the failed
            // lookup gives 20 + 15 = 35 rather than the bare default.
            return defaultShutdownShares + initialDelay;
        }
    }

    @Override
    public int getRestartVmShares() {
        int defaultRestartShares = 10;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.RESTART_VM.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for RESTART_VM operation. Using default value of {}.", defaultRestartShares);
            return defaultRestartShares;
        }
    }

    @Override
    public int getResetVmShares() {
        int defaultResetShares = 10;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.RESET_VM.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for RESET_VM operation. Using default value of {}.", defaultResetShares);
            return defaultResetShares;
        }
    }

    @Override
    public int getCreateSnapshotShares() {
        int defaultCreateSnapshotShares = 40;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.CREATE_VM_SNAPSHOT.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for CREATE_VM_SNAPSHOT operation. Using default value of {}.", defaultCreateSnapshotShares);
            return defaultCreateSnapshotShares;
        }
    }

    @Override
    public int getSnapshotRevertVmShares() {
        // Reverting a snapshot uses the same default of 40 as creating one, but the two are looked
        // up under separate operation types.
        int defaultRevertSnapshotShares = 40;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.REVERT_VM_SNAPSHOT.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for REVERT_VM_SNAPSHOT operation. Using default value of {}.", defaultRevertSnapshotShares);
            return defaultRevertSnapshotShares;
        }
    }

    @Override
    public int getDeleteAllSnapshotsShares() {
        int defaultDeleteSnapshotShares = 20;
        try {
            // Deleting all snapshots is sized by the DELETE_VM_SNAPSHOT timeout, with nothing
            // added for the number of snapshots.
            return capabilities.getExecutionTimeoutSec(OperationType.DELETE_VM_SNAPSHOT.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for DELETE_VM_SNAPSHOT operation. Using default value of {}.", defaultDeleteSnapshotShares);
            return defaultDeleteSnapshotShares;
        }
    }

    @Override
    public int getListVmShares() {
        // Listing VMs falls back to 60, higher than most single-VM operations here.
        int defaultListVmShares = 60;
        try {
            return capabilities.getExecutionTimeoutSec(OperationType.LIST_VM.name());
        } catch (ProviderException e) {
            log.warn("Failed to get provider execution timeout for LIST_VM operation. Using default value of {}.", defaultListVmShares);
            return defaultListVmShares;
        }
    }
}
