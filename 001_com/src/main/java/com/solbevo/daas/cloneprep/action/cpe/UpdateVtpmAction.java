/*
 * Enables or disables the virtual TPM of one VM through the provider connection. An optional
 * ExecuteParam supplies the VM MOID, which execute writes into the vmInfoSpec entry at vmIndex
 * before it calls updateVtpm. The result arrives asynchronously through providerCallback.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class UpdateVtpmAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(UpdateVtpmAction.class);

    public static class ExecuteParam implements ActionInParam {
        private final String vmMOID;

        public ExecuteParam(String vmMOID) {
            this.vmMOID = vmMOID;
        }

        public String getVmMOID() {
            return vmMOID;
        }
    };

    final VmInfoSpec vmInfoSpec;
    final int vmIndex;
    final boolean enableVtpm;

    public UpdateVtpmAction(Task parentTask, IProviderConnection providerConnection,
            VmInfoSpec vmInfoSpec, int vmIndex, boolean enableVtpm) {
        super(parentTask, providerConnection);
        this.vmInfoSpec = vmInfoSpec;
        this.vmIndex = vmIndex;
        this.enableVtpm = enableVtpm;
        logger.debug("Creating a new UpdateVtpmAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getUpdateVtpmShares();
    }

    /**
     * Null params leave the spec untouched; a non-null ExecuteParam must carry a non-null MOID,
     * and any other type fails the assertion.
     */
    private void extractActionParams(ActionInParam actionParams) {
        if (actionParams == null) {
            return;
        }

        if (actionParams instanceof ExecuteParam param) {
            String vmMOID = param.getVmMOID();
            if (vmMOID != null) {
                // This writes into the VmInfoSpec object given to the constructor, so the MOID set
                // here remains in place for later executions.
                vmInfoSpec.singleVmInfoSpecs[vmIndex].vmMOID = vmMOID;
            } else {
                Assert.fail("Failed to retrieve VM MOID from action params");
            }
        } else {
            Assert.fail("Invalid ActionInParam for UpdateVtpmAction: " + actionParams);
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");
        logger.debug("Executing action {}", this);

        extractActionParams(actionParams);
        // The provider reports completion through providerCallback, not through this method's
        // return.
        providerConnection.updateVtpm(vmInfoSpec, vmIndex, enableVtpm, providerCallback);
    }
}
