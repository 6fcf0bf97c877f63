package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPEntityNotFoundException;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderException;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Fetches VM info with a blocking getVMInfo call and reports the outcome through providerCallback
 * itself, instead of handing the callback to the provider.
 */
public class GetVmInfoAction extends CpeAction {
    /**
     * Carries a VM MOID that replaces the one in the spec before the lookup.
     */
    public static class ExecuteParam implements ActionInParam {
        private final String vmMOID;

        public ExecuteParam(String vmMOID) {
            this.vmMOID = vmMOID;
        }

        public String getVmMOID() {
            return vmMOID;
        }
    }

    private final static CPLogger logger = new CPLogger(GetVmInfoAction.class);
    final VmInfoSpec vmInfoSpec;
    final int vmIndex;
    VmInfo vmInfo;
    /**
     * When set, info with an UNKNOWN OS type counts as a failure, and retries wait
     * RETRY_DELAY_FOR_OS_INFO_IN_SEC.
     */
    boolean isOSTypeRequired;
    /**
     * Set when the provider reports ENTITY_NOT_FOUND. It stays true even when successIfNotFound
     * turned that into success.
     */
    boolean vmNotFound;
    final boolean successIfNotFound;
    /**
     * Seconds to wait between retries while the OS type is still unknown.
     */
    public static final int RETRY_DELAY_FOR_OS_INFO_IN_SEC = 15;

    /**
     * Constructs a GetVmInfoAction with the given parent task, provider connection, and VM information spec.
     *
     * @param parentTask The parent task to which this action belongs.
     * @param providerConnection The connection to the VM provider.
     * @param vmInfoSpec The specification for VM information.
     * @param vmIndex The index of the VM in the VmInfoSpec.
     */
    public GetVmInfoAction(
            Task parentTask,
            IProviderConnection providerConnection,
            VmInfoSpec vmInfoSpec,
            int vmIndex
    ) {
        this(parentTask, providerConnection, vmInfoSpec, vmIndex, false);
    }

    /**
     * Constructs a GetVmInfoAction with the given parameters, including whether OS type is required.
     *
     * @param parentTask The parent task to which this action belongs.
     * @param providerConnection The connection to the VM provider.
     * @param vmInfoSpec The specification for VM information.
     * @param vmIndex The index of the VM in the VmInfoSpec.
     * @param isOSTypeRequired Indicates if the OS type is required.
     */
    public GetVmInfoAction(
            Task parentTask,
            IProviderConnection providerConnection,
            VmInfoSpec vmInfoSpec,
            int vmIndex,
            boolean isOSTypeRequired
    ) {
        this(parentTask, providerConnection, vmInfoSpec, vmIndex, isOSTypeRequired, false);
    }

    /**
     * Constructs a GetVmInfoAction with the given parameters, including whether to succeed if VM is not found.
     *
     * @param parentTask The parent task to which this action belongs.
     * @param providerConnection The connection to the VM provider.
     * @param vmInfoSpec The specification for VM information.
     * @param vmIndex The index of the VM in the VmInfoSpec.
     * @param isOSTypeRequired Indicates if the OS type is required.
     * @param successIfNotFound Indicates if the action should succeed even if the VM is not found.
     */
    public GetVmInfoAction(
            Task parentTask,
            IProviderConnection providerConnection,
            VmInfoSpec vmInfoSpec,
            int vmIndex,
            boolean isOSTypeRequired,
            boolean successIfNotFound
    ) {
        super(parentTask, providerConnection);
        this.vmInfoSpec = vmInfoSpec;
        this.vmIndex = vmIndex;
        this.isOSTypeRequired = isOSTypeRequired;
        this.successIfNotFound = successIfNotFound;
        this.vmNotFound = false;
        logger.debug("Creating a new GetVmInfoAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getVmInfoShares();
    }

    /**
     * A MOID in the params always overwrites the one in the spec. Null params keep the spec's
     * MOID. A null MOID or another param type fails the assertion.
     */
    private void extractActionParams(ActionInParam actionParams) {
        if (actionParams == null) {
            return;
        }
        if (actionParams instanceof ExecuteParam param) {
            String vmMOID = param.getVmMOID();
            if (vmMOID != null) {
                vmInfoSpec.singleVmInfoSpecs[vmIndex].vmMOID = vmMOID;
            } else {
                Assert.fail("Failed to retrieve VM MOID from action params");
            }
        } else {
            Assert.fail("Invalid ActionInParam for GetVmInfoAction: " + actionParams);
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // Checked before the params can change the shared spec.
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        logger.debug("Executing action {}", this);

        extractActionParams(actionParams);

        try {
            // The result is kept even on the failure paths below, so getVmInfo can return info
            // whose OS type is UNKNOWN.
            vmInfo = providerConnection.getVMInfo(vmInfoSpec, vmIndex);
            if (vmInfo == null) {
                // A null result is a plain error. It is not treated as not-found, so it is
                // retried.
                providerCallback.onFailure(ProviderTaskStatus.Error, new CPException("getVMInfo failed."));
            } else if (isOSTypeRequired && vmInfo.osType == VmInfo.OSType.UNKNOWN) {
                providerCallback.onFailure(ProviderTaskStatus.Error, new CPException("Failed to fetch OS type from VmInfo."));
            } else {
                providerCallback.onSuccess();
            }
        } catch (ProviderException e) {
            if (e.getFaultType().equals(Fault.FaultType.ENTITY_NOT_FOUND)) {
                vmNotFound = true;
                // With successIfNotFound, a missing VM reports success while vmInfo stays null.
                // The caller must check isVMNotFound.
                if (successIfNotFound) {
                    providerCallback.onSuccess();
                } else {
                    // Wrapped as CPEntityNotFoundException so that handleProviderResult can
                    // recognize it and skip the retry.
                    CPEntityNotFoundException cpEx = new CPEntityNotFoundException(e.getMessage(), e);
                    providerCallback.onFailure(ProviderTaskStatus.Error, cpEx);
                }
            } else {
                providerCallback.onFailure(ProviderTaskStatus.Error, e);
            }
        }
    }

    /**
     * @return VM specific information. If successIfNotFound is true and VM is
     * not found, Caller should check for vmNotFound flag and handle accordingly.
     */
    public VmInfo getVmInfo() {
        return vmInfo;
    }

    /**
     * Returns whether the VM was not found.
     *
     * @return True if the VM was not found, false otherwise.
     */
    public boolean isVMNotFound() {
        return vmNotFound;
    }

    @Override
    protected ProviderTaskStatus handleProviderResult(
            ProviderTaskStatus status,
            Object data,
            CPException cpException,
            RetryOperation retryOperation
    ) {
        // Success and every other non-error status pass through, and the retry flag is left as it
        // was.
        if (status != ProviderTaskStatus.Error) {
            return status;
        }

        if (cpException != null) {
            if (cpException instanceof CPEntityNotFoundException) {
                // If entity not found retries won't be of help.
                retryOperation.retry = false;
                return status;
            }
            if (cpException.getFaultType() == Fault.FaultType.GENERIC_PARAM_VALIDATION_FAULT) {
                // Invalid parameters won't be fixed by a retry. Reflect the failure to the caller.
                retryOperation.retry = false;
                return status;
            }
        }

        // Every other error is retried, including a null result, an unknown OS type and an Error
        // without an exception. When the OS type is required, each retry waits 15 seconds.
        if (isOSTypeRequired) {
            retryOperation.delayInSeconds = RETRY_DELAY_FOR_OS_INFO_IN_SEC;
        }

        retryOperation.retry = true;

        return status;
    }
}
