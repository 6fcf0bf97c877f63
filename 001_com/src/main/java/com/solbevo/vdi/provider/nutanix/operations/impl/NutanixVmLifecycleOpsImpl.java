/*
 * Runs VM clone, get, update and delete against Nutanix, building a VmTemplateNutanix and a VmInfo
 * from each request's specs and calling the library's VM or template operations interface. Clone,
 * vTPM update and delete schedule a task, then wait: a fresh NutanixCallbackHandler's callback
 * goes to the factory, the operation returns a TaskInfo, and await on that handler yields the
 * final status. Get instead reads the VM directly with a no-op callback and parses the returned
 * data with NutanixVmInfoParser. A null task or task id, or a failed awaited result, is returned
 * as a response carrying a status and a provider exception.
 */
package com.solbevo.vdi.provider.nutanix.operations.impl;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.TemplateOperationsInterface;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.VMOperationInterface;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ImageType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.request.UpdateVmRequest;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.CloneSpec;
import com.solbevo.vdi.provider.api.model.spec.VmContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.nutanix.common.NutanixException;
import com.solbevo.vdi.provider.nutanix.common.NutanixParamBuilder;
import com.solbevo.vdi.provider.nutanix.common.NutanixRequestValidator;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

public class NutanixVmLifecycleOpsImpl {

    private static final Logger log = Logger.getLogger(NutanixVmLifecycleOpsImpl.class);
    /**
     * The factory is the only state kept; each operation asks it for a new interface bound to that
     * call's callback.
     */
    private final NutanixInterfaceFactory nutanixInterfaceFactory;

    public NutanixVmLifecycleOpsImpl(NutanixInterfaceFactory nutanixInterfaceFactory) {
        this.nutanixInterfaceFactory = nutanixInterfaceFactory;
    }

    /**
     * Clones from a template source, with the interface bound to the caller's handler so that its
     * await sees this task.
     */
    private TaskInfo cloneFromTemplate(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo,
            NutanixCallbackHandler callbackHandler) {
        TemplateOperationsInterface templateOperations = nutanixInterfaceFactory.getTemplateOperationsInterface(callbackHandler::callback);
        return templateOperations.clone(vmTemplateNutanix, vmInfo);
    }

    /**
     * Same as cloneFromTemplate, but goes through the VM operations interface for sources that are
     * not templates.
     */
    private TaskInfo cloneFromVM(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo,
            NutanixCallbackHandler callbackHandler) {
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);
        return vmOperations.clone(vmTemplateNutanix, vmInfo);
    }

    /**
     * On success the response carries the new VM's name from the first VM spec, which is the only
     * spec cloned.
     */
    public CreateVmResourceResponse cloneImpl(CloneVmRequest cloneReq)
            throws ProviderException {

        NutanixRequestValidator.validate(cloneReq);

        CloneSpec cloneSpec = cloneReq.getCloneSpec();
        VmSpec vmSpec = cloneReq.getVmSpecs().get(0);
        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(cloneSpec, vmSpec,
                cloneReq.isUseGoldenImageNetwork());
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(vmSpec);

        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();

        ImageType imageType = cloneSpec.getGoldenImageSpec().getImageType();
        // TEMPLATE_VM and TEMPLATE_VM_WITH_SNAPSHOT clone through template operations; every other
        // image type, including null, clones from a VM. sourceType only shapes the log and error
        // text, for example "Failed to clone template".
        boolean isTemplate = (imageType == ImageType.TEMPLATE_VM || imageType == ImageType.TEMPLATE_VM_WITH_SNAPSHOT);
        String sourceType = isTemplate ? "template" : "vm";

        TaskInfo taskInfo;
        if (isTemplate) {
            taskInfo = cloneFromTemplate(vmTemplateNutanix, vmInfo, callbackHandler);
        } else {
            taskInfo = cloneFromVM(vmTemplateNutanix, vmInfo, callbackHandler);
        }

        // A null task or task id means nothing was scheduled, so the call returns FAILED before
        // awaiting.
        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new CreateVmResourceResponse(OperationStatus.FAILED,
                    NutanixException.operationFailed("Failed to clone " + sourceType));
        }
        log.debug("Clone {} scheduled. Task Info: {}", sourceType, taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        // A status other than SUCCEEDED is returned unchanged, with the handler's error type
        // turned into the provider exception.
        if (result.getStatus() != OperationStatus.SUCCEEDED) {
            String errMsg = "Failed to clone VM. " + result.getErrorMessage();
            log.error(errMsg);
            return new CreateVmResourceResponse(result.getStatus(),
                    NutanixException.providerException(result.getErrorType(), errMsg));
        }

        // Success
        return new CreateVmResourceResponse(vmSpec.getName());
    }

    /**
     * On success, returns the parsed VM info. A VM that cannot be found is reported as
     * resource-not-found, and other failures as operation-failed.
     */
    public GetVmResponse getImpl(GetVmRequest getVmRequest) throws ProviderException {

        NutanixRequestValidator.validate(getVmRequest);

        VmContainerSpec containerSpec = getVmRequest.getVmContainerSpec();
        VmSpec vmSpec = getVmRequest.getVmSpecs().get(0);
        // The callback does nothing because the result is read from the returned TaskInfo instead
        // of being awaited.
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(r -> {
        });

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(containerSpec);
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(vmSpec);
        String vmName = vmSpec.getName();
        TaskInfo taskInfo;
        String vmNotFoundErrMsg = "Could not find VM on Prism Central";
        try {
            taskInfo = vmOperations.getVmTask(vmTemplateNutanix, vmInfo);
        } catch (Exception e) {
            // A missing VM is recognised by the library's error message text.
            String exMsg = "";
            // Only the cause's message is examined, not the exception's own message. A non-null
            // cause message is appended after a colon, and if it contains the not-found text the
            // response is resource-not-found.
            if (e.getCause() != null) {
                exMsg = e.getCause().getMessage();
            }
            String errStr = "Failed to get VM info for " + vmName
                    + (exMsg != null ? ": " + exMsg : "");
            log.error("Exception during getVmTask - {}", errStr);
            if (exMsg != null && exMsg.contains(vmNotFoundErrMsg)) {
                return new GetVmResponse(OperationStatus.FAILED,
                        NutanixException.resourceNotFound(errStr));
            }
            return new GetVmResponse(OperationStatus.FAILED,
                    NutanixException.operationFailed(errStr));
        }

        // A null task or an ERROR status counts as failure. If the task's own message contains the
        // not-found text, resource-not-found is chosen over operation-failed.
        if (taskInfo == null || taskInfo.status == TaskInfo.Status.ERROR) {
            String errMsg = NutanixOpsUtil.buildErrorMessage(taskInfo,
                    String.format("Failed to get VM info for %s.", vmName));
            log.error(errMsg);
            if (taskInfo != null && taskInfo.message != null && taskInfo.message.contains(vmNotFoundErrMsg)) {
                return new GetVmResponse(OperationStatus.FAILED,
                        NutanixException.resourceNotFound(errMsg));
            }
            return new GetVmResponse(OperationStatus.FAILED,
                    NutanixException.operationFailed(errMsg));
        }

        // A task that returns no data is treated as a missing VM rather than a general failure.
        if (taskInfo.getData() == null) {
            String errMsg = NutanixOpsUtil.buildErrorMessage(taskInfo,
                    String.format("VM %s may not exist. VM data not found.", vmName));
            return new GetVmResponse(OperationStatus.FAILED,
                    NutanixException.resourceNotFound(errMsg));
        }

        // Success
        com.solbevo.vdi.provider.api.model.response.VmInfo responseVmInfo = NutanixVmInfoParser.getVmInfo(taskInfo,
                getVmRequest.getVmInfoType());
        // The parsed info is returned as is; the parser gives null if the data is not a
        // VirtualMachine.
        return new GetVmResponse(responseVmInfo);
    }

    /**
     * Targets the first VM spec within the container spec and requests the vTPM state given by the
     * attributes spec. The handler passed in receives the task's completion through the bound
     * callback.
     */
    private TaskInfo updateVtpm(UpdateVmRequest updateReq, NutanixCallbackHandler callbackHandler)
            throws ProviderException {

        VmSpec vmSpec = updateReq.getVmSpecs().get(0);
        VmContainerSpec containerSpec = updateReq.getVmContainerSpec();
        boolean enableVtpm = updateReq.getVmAttributesSpec().isVTpmEnabled();

        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(containerSpec);
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(vmSpec);

        return vmOperations.updateVtpm(vmTemplateNutanix, vmInfo, enableVtpm);

    }

    /**
     * Applies each requested update type in order and stops at the first failure, so updates
     * already applied stay in place. An empty list returns SUCCEEDED without any call. A list of
     * VTPM followed by an unsupported type applies the vTPM change and then returns FAILED.
     */
    public VmOpsResponse updateImpl(UpdateVmRequest updateReq)
            throws ProviderException {

        NutanixRequestValidator.validate(updateReq);

        for (UpdateVmRequest.UpdateType updateType : updateReq.getVmUpdateTypes()) {
            switch (updateType) {
                case VTPM: {
                    // A new handler for each update keeps every await tied to its own task.
                    NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
                    TaskInfo taskInfo = updateVtpm(updateReq, callbackHandler);
                    // A null task or task id returns FAILED before awaiting, skipping any
                    // remaining update types.
                    if (taskInfo == null || taskInfo.id == null) {
                        log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
                        return new VmOpsResponse(OperationStatus.FAILED,
                                NutanixException.operationFailed("Failed to update VTPM"));
                    }
                    log.debug("UpdateVtpm scheduled. Task Info: {}", taskInfo.toString());

                    NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
                    if (result.getStatus() != OperationStatus.SUCCEEDED) {
                        String errMsg = "Failed to update VTPM. " + result.getErrorMessage();
                        log.error(errMsg);
                        return new VmOpsResponse(result.getStatus(),
                                NutanixException.providerException(result.getErrorType(), errMsg));
                    }
                    break;
                }

                // Any type other than VTPM ends the whole update as not supported.
                default:
                    return new VmOpsResponse(OperationStatus.FAILED,
                            NutanixException.operationNotSupported("Update types not supported."));
            }
        }

        // Success
        return new VmOpsResponse(OperationStatus.SUCCEEDED);
    }

    /**
     * Deletes the VM named by the first spec within the request's container; success depends only
     * on the awaited status.
     */
    public VmOpsResponse deleteImpl(DeleteVmRequest deleteReq) throws ProviderException {

        NutanixRequestValidator.validate(deleteReq);

        VmSpec vmSpec = deleteReq.getVmSpecs().get(0);
        VmContainerSpec containerSpec = deleteReq.getVmContainerSpec();
        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(containerSpec);
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(vmSpec);

        TaskInfo taskInfo = vmOperations.delete(vmTemplateNutanix, vmInfo);
        // A null task or task id means nothing was scheduled, so the call returns FAILED without
        // awaiting.
        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new VmOpsResponse(OperationStatus.FAILED,
                    NutanixException.operationFailed("Failed to delete VM"));
        }
        log.debug("DeleteVM scheduled. Task Info: {}", taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        // A status other than SUCCEEDED is returned unchanged, with the handler's error type
        // turned into the provider exception.
        if (result.getStatus() != OperationStatus.SUCCEEDED) {
            String errMsg = "Failed to delete VM " + result.getErrorMessage();
            log.error(errMsg);
            return new VmOpsResponse(result.getStatus(),
                    NutanixException.providerException(result.getErrorType(), errMsg));
        }

        // Success
        return new VmOpsResponse(OperationStatus.SUCCEEDED);
    }
}
