/*
 * Asks the provider connection to create a template from a source VM described in a
 * TemplateVmSpec, and keeps the template id the provider returns. When the spec has no source yet,
 * execute builds one from the VmInfo carried by this class's own ExecuteParam. It stores that
 * source in the spec before calling createTemplate. handleProviderResult takes a non-empty String
 * as the id on success and asks for a retry only on retryable errors; getTemplateId returns null
 * until then.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.service.SourceTemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class CreateTemplateAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(CreateTemplateAction.class);
    private final TemplateVmSpec templateVmSpec;
    /**
     * Set only when the source is built from the params; left null if the spec already had a
     * source.
     */
    private VmInfo sourceVmInfo;
    private String templateId;

    public CreateTemplateAction(Task parentTask, IProviderConnection providerConnection, TemplateVmSpec templateVmSpec) {
        super(parentTask, providerConnection);
        this.templateVmSpec = templateVmSpec;
        logger.debug("Creating a new CreateTemplateAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getCreateTemplateShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        // Because the built source is written into the shared spec, a later execute reuses it and
        // no longer needs params.
        if (templateVmSpec.source == null) {
            buildSourceVmInfo(actionParams);
        }
        providerConnection.createTemplate(templateVmSpec, providerCallback);
    }

    private void buildSourceVmInfo(ActionInParam actionParams) throws CPException {
        // Only this class's nested ExecuteParam matches; null or the snapshot action's
        // ExecuteParam raises a CPException.
        if (actionParams instanceof ExecuteParam executeParam) {
            sourceVmInfo = executeParam.getVmInfo();
        } else {
            throw new CPException("Invalid action parameters passed to CreateTemplateAction");
        }
        if (sourceVmInfo == null) {
            throw new CPException("Source VM info is required to create template");
        }
        SourceTemplateSpec sourceTemplateSpec = new SourceTemplateSpec();
        // Only the name and moid are copied; a null moid is passed on unchanged.
        sourceTemplateSpec.vmName = sourceVmInfo.name;
        sourceTemplateSpec.vmMoId = sourceVmInfo.moid;
        templateVmSpec.source = sourceTemplateSpec;
    }

    @Override
    protected ProviderTaskStatus handleProviderResult(
            ProviderTaskStatus status,
            Object data,
            CPException cpException,
            RetryOperation retryOperation
    ) throws CPException {
        retryOperation.retry = false;

        if (status == ProviderTaskStatus.Success) {
            logger.debug("CreateTemplateAction succeeded with data: {}", data);
            try {
                if (data instanceof String templateIdStr) {
                    this.templateId = templateIdStr;
                    Assert.notNullOrEmpty(templateId, "Empty template id");
                    // source is non-null here because execute either found it set or built it
                    // before calling the provider.
                    logger.debug("Template created for VM {}. templateId: {} ", templateVmSpec.source.vmName, templateId);
                } else {
                    throw new CPException("TemplateId is not a string");
                }
            } catch (CPException e) {
                // CPException passes through unwrapped
                throw e;
            } catch (Exception e) {
                throw new CPException(e.getMessage(), e);
            }
        }

        // Retry only for errors whose fault type is retryable; every other case keeps the value
        // false set above.
        if (status == ProviderTaskStatus.Error && cpException != null && cpException.getFaultType().isRetryable()) {
            retryOperation.retry = true;
        }

        return status;
    }

    public String getTemplateId() {
        return templateId;
    }

    public static class ExecuteParam implements ActionInParam {
        private final VmInfo sourceVmInfo;

        public ExecuteParam(VmInfo sourceVmInfo) {
            this.sourceVmInfo = sourceVmInfo;
        }

        public VmInfo getVmInfo() {
            return sourceVmInfo;
        }
    }
}
