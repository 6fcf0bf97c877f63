/*
 * Creates a single clone VM through the provider connection and keeps the id the provider returns.
 * The constructor sets the action's shares from the clone kind, execute sends the asynchronous
 * cloneVM request with the inherited callback, and handleProviderResult stores the clone id once
 * the callback reports success. getCloneId is meaningful only after the action has completed
 * successfully.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.model.cpe.ImageType;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.service.CloneDiskType;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Create a clone action
 */
public class CreateCloneAction extends LargeSharesCpeAction {
    private static final CPLogger logger = new CPLogger(CreateCloneAction.class);

    private final CloneProvisioningSpec provSpec;
    private final SingleCloneCreationSpec singleCloneCreationSpec;
    /**
     * Null when the four-argument constructor is used, and null counts as not cloning from a
     * template.
     */
    private final ImageType imageType;

    /**
     * Set only by a successful handleProviderResult; until then it is null.
     */
    private String cloneId;

    public CreateCloneAction(Task parentTask, IProviderConnection providerConnection,
                             CloneProvisioningSpec provSpec,
                             SingleCloneCreationSpec singleCloneCreationSpec) {
        this(parentTask, providerConnection, provSpec, singleCloneCreationSpec, null);
    }

    public CreateCloneAction(Task parentTask, IProviderConnection providerConnection,
                             CloneProvisioningSpec provSpec,
                             SingleCloneCreationSpec singleCloneCreationSpec,
                             ImageType imageType) {
        super(parentTask, providerConnection);
        logger.debug("Creating a new CreateCloneAction for Task {}", parentTask);
        this.provSpec = provSpec;
        this.singleCloneCreationSpec = singleCloneCreationSpec;
        this.imageType = imageType;
        // Only TEMPLATE_VM and TEMPLATE_VM_WITH_SNAPSHOT count as template sources; a null
        // imageType gives false.
        boolean isCloneFromTemplate = imageType == ImageType.TEMPLATE_VM ||
                imageType == ImageType.TEMPLATE_VM_WITH_SNAPSHOT;
        // equals is called on the constant, so a null cloneDiskType is simply not a full clone.
        boolean isFullClone = CloneDiskType.FULL_DISK.equals(provSpec.cloneDiskType);
        // For example, a linked clone from a TEMPLATE_VM image gets 60 shares with the default
        // CpeActionShares.
        this.mSharesNum = cpeActionShares.getCloneVmShares(isCloneFromTemplate, isFullClone);
    }

    @Override
    public void execute(ActionInParam actionParam) throws CPException {
        logger.debug("Executing action to create a clone VM {} from master VM (name:{}, moid: {})",
                     singleCloneCreationSpec.cloneName, provSpec.masterVmSpec.vmName, provSpec.masterVmSpec.vmMoId);
        // Records the start time before the request is sent, so the timing includes the provider's
        // work.
        markExecutionStartTime();

        // Returns right away; the outcome reaches handleProviderResult through providerCallback.
        providerConnection.cloneVM(provSpec, singleCloneCreationSpec, imageType, providerCallback);
    }

    @Override
    protected ProviderTaskStatus handleProviderResult(ProviderTaskStatus taskStatus, Object data, CPException cpException, CpeAction.RetryOperation retryAction) throws CPException {
        if (taskStatus == ProviderTaskStatus.Success) {
            try {
                logger.debug("CreateCloneAction succeeded with data: {}", data);
                // Success data must be a String; null or any other type fails the action instead
                // of leaving cloneId unset.
                if (data instanceof String cloneIdStr) {
                    cloneId = cloneIdStr;
                } else {
                    throw new CPException("CloneId is not a string");
                }
                // An empty string is rejected as well, so a successful action always has a
                // non-empty clone id.
                Assert.notNullOrEmpty(cloneId, "Empty clone id");

                logger.debug("Clone created for VM {}. CloneId: {} ", singleCloneCreationSpec.cloneName, cloneId);
            } catch (CPException e) {
                // A CPException is rethrown as it is; any other exception is wrapped so that
                // invoke's CPException handler turns it into an Error result.
                throw e;
            } catch (Exception e) {
                throw new CPException(e.getMessage(), e);
            }
        }
        else {
            // A failure is retried only when its fault type is retryable, as in the default logic;
            // retry keeps its default false otherwise and on success.
            if (cpException != null && cpException.getFaultType().isRetryable()) {
                retryAction.retry = true;
            }
        }
        return taskStatus;
    }

    public String getCloneId(){
        return cloneId;
    }

}
