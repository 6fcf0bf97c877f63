/*
 * Runs power operations (on, off, restart, shut down, reset) on a single Nutanix VM and turns each
 * asynchronous outcome into a blocking VmOpsResponse. All five public methods follow the same
 * sequence. Each validates the request, creates a fresh NutanixCallbackHandler and obtains a
 * VMOperationInterface from the factory, wired to that handler's callback. It then builds the
 * template and VM parameters and starts the operation. It either fails at once on an unusable
 * TaskInfo or blocks in await() until the callback delivers the result. The only state the methods
 * share is the factory, which is set once in the constructor.
 */
package com.solbevo.vdi.provider.nutanix.operations.impl;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.VMOperationInterface;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.nutanix.common.NutanixException;
import com.solbevo.vdi.provider.nutanix.common.NutanixParamBuilder;
import com.solbevo.vdi.provider.nutanix.common.NutanixRequestValidator;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

/**
 * VM power operations for Nutanix provider using CloudDriver framework.
 * 
 * Supported operations (via VMOperationInterface):
 * - powerOn
 * - powerOff
 * - restart
 * - shutDown
 * - resetVm
 */
public class NutanixVmPowerOpsImpl {
    private static final Logger log = Logger.getLogger(NutanixVmPowerOpsImpl.class);
    /**
     * Held for the object's lifetime. Each method binds its own handler to the interface it gets
     * from this factory, so results of separate calls are not passed through this field.
     */
    private final NutanixInterfaceFactory nutanixInterfaceFactory;

    public NutanixVmPowerOpsImpl(NutanixInterfaceFactory nutanixInterfaceFactory) {
        this.nutanixInterfaceFactory = nutanixInterfaceFactory;
    }

    /**
     * Power on a VM.
     */
    public VmOpsResponse powerOnImpl(VmPowerRequest powerRequest) throws ProviderException {
        // Checks the request before any parameter is built or any operation is started.
        NutanixRequestValidator.validate(powerRequest);

        // A new handler per call. The method reference on the next line is bound to this instance,
        // so await() below waits only for this operation's result.
        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(powerRequest.getVmContainerSpec());
        // Only the first VmSpec is used, so the request must carry at least one or get(0) throws.
        // Any further specs are ignored.
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(powerRequest.getVmSpecs().get(0));

        // Starts the operation and returns a TaskInfo for the scheduled task. The final outcome
        // arrives later through the handler's callback.
        TaskInfo taskInfo = vmOperations.powerOn(vmTemplateNutanix, vmInfo);

        // A missing TaskInfo or task id means no usable task was scheduled. The method therefore
        // returns FAILED straight away instead of blocking in await() for a callback.
        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new VmOpsResponse(OperationStatus.FAILED, NutanixException.operationFailed("Failed to power on VM"));
        }

        // Logged only once the task has a valid id.
        log.debug("PowerOnVm scheduled. Task Info: {}", taskInfo.toString());

        // Blocks the calling thread until the handler has received the callback result.
        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        // Only this exact status counts as success. The success response carries no error.
        if (result.getStatus() == OperationStatus.SUCCEEDED) {
            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        } else {
            String errorMsg = "Failed to power on VM. " + result.getErrorMessage();
            log.error(errorMsg);
            // Any other status is passed through unchanged, and the error type selects the kind of
            // ProviderException built. With an error message "timeout" the text becomes "Failed to
            // power on VM. timeout"; a null message yields "Failed to power on VM. null" through
            // string concatenation.
            return new VmOpsResponse(result.getStatus(), NutanixException.providerException(result.getErrorType(), errorMsg));
        }
    }

    /**
     * Power off a VM.
     */
    public VmOpsResponse powerOffImpl(VmPowerRequest powerRequest) throws ProviderException {
        NutanixRequestValidator.validate(powerRequest);

        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(powerRequest.getVmContainerSpec());
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(powerRequest.getVmSpecs().get(0));

        // Same flow as powerOnImpl. Only this interface call and the message texts differ.
        TaskInfo taskInfo = vmOperations.powerOff(vmTemplateNutanix, vmInfo);

        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new VmOpsResponse(OperationStatus.FAILED, NutanixException.operationFailed("Failed to power off VM"));
        }

        log.debug("PowerOffVm scheduled. Task Info: {}", taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        if (result.getStatus() == OperationStatus.SUCCEEDED) {
            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        } else {
            String errorMsg = "Failed to power off VM. " + result.getErrorMessage();
            log.error(errorMsg);
            return new VmOpsResponse(result.getStatus(), NutanixException.providerException(result.getErrorType(), errorMsg));
        }
    }

    /**
     * Restart a VM.
     */
    public VmOpsResponse restartImpl(VmPowerRequest powerRequest) throws ProviderException {
        NutanixRequestValidator.validate(powerRequest);

        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(powerRequest.getVmContainerSpec());
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(powerRequest.getVmSpecs().get(0));

        // Same flow as powerOnImpl, using the restart call of the operations interface.
        TaskInfo taskInfo = vmOperations.restart(vmTemplateNutanix, vmInfo);

        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new VmOpsResponse(OperationStatus.FAILED, NutanixException.operationFailed("Failed to restart VM"));
        }

        log.debug("RestartVM scheduled. Task Info: {}", taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        if (result.getStatus() == OperationStatus.SUCCEEDED) {
            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        } else {
            String errorMsg = "Failed to restart VM. " + result.getErrorMessage();
            log.error(errorMsg);
            return new VmOpsResponse(result.getStatus(), NutanixException.providerException(result.getErrorType(), errorMsg));
        }
    }

    /**
     * Shut down a VM.
     */
    public VmOpsResponse shutDownImpl(VmPowerRequest powerRequest) throws ProviderException {
        NutanixRequestValidator.validate(powerRequest);

        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(powerRequest.getVmContainerSpec());
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(powerRequest.getVmSpecs().get(0));

        // Same flow as powerOnImpl, using the shutDown call, which is separate from powerOff
        // above.
        TaskInfo taskInfo = vmOperations.shutDown(vmTemplateNutanix, vmInfo);

        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new VmOpsResponse(OperationStatus.FAILED, NutanixException.operationFailed("Failed to shutdown VM"));
        }

        log.debug("ShutdownVM scheduled. Task Info: {}", taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        if (result.getStatus() == OperationStatus.SUCCEEDED) {
            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        } else {
            String errorMsg = "Failed to shutdown VM. " + result.getErrorMessage();
            log.error(errorMsg);
            return new VmOpsResponse(result.getStatus(), NutanixException.providerException(result.getErrorType(), errorMsg));
        }
    }

    /**
     * Reset a VM.
     */
    public VmOpsResponse resetImpl(VmPowerRequest powerRequest) throws ProviderException {
        NutanixRequestValidator.validate(powerRequest);

        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(powerRequest.getVmContainerSpec());
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(powerRequest.getVmSpecs().get(0));

        // Same flow as powerOnImpl, using the resetVm call; a non-success result again keeps its
        // own status and error type.
        TaskInfo taskInfo = vmOperations.resetVm(vmTemplateNutanix, vmInfo);

        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new VmOpsResponse(OperationStatus.FAILED, NutanixException.operationFailed("Failed to reset VM"));
        }

        log.debug("ResetVM scheduled. Task Info: {}", taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        if (result.getStatus() == OperationStatus.SUCCEEDED) {
            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        } else {
            String errorMsg = "Failed to reset VM. " + result.getErrorMessage();
            log.error(errorMsg);
            return new VmOpsResponse(result.getStatus(), NutanixException.providerException(result.getErrorType(), errorMsg));
        }
    }
}
