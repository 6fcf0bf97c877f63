/*
 * Creates and deletes a VM container on Nutanix through the template operations interface, using a
 * VmTemplateNutanix built from the request's first container spec. Each call makes a fresh
 * NutanixCallbackHandler and passes its callback to the factory when it obtains the operations
 * interface. It then schedules the task and waits on that same handler's await for the outcome. A
 * null task or task id fails at once without waiting; otherwise the awaited result decides the
 * response. Calls share no state beyond the injected factory.
 */
package com.solbevo.vdi.provider.nutanix.operations.impl;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.TemplateOperationsInterface;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CreateContainerRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteContainerRequest;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.VmContainerSpec;
import com.solbevo.vdi.provider.nutanix.common.NutanixException;
import com.solbevo.vdi.provider.nutanix.common.NutanixParamBuilder;
import com.solbevo.vdi.provider.nutanix.common.NutanixRequestValidator;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

public class NutanixProviderOpsImpl {

    private static final Logger log = Logger.getLogger(NutanixProviderOpsImpl.class);
    /**
     * Gives each call a new operations interface, bound to that call's callback handler.
     */
    private final NutanixInterfaceFactory nutanixInterfaceFactory;
    
    public NutanixProviderOpsImpl(NutanixInterfaceFactory nutanixInterfaceFactory) {
        this.nutanixInterfaceFactory = nutanixInterfaceFactory;
    }

    /**
     * On success, returns the container path built as parent, slash, name: for parent "pool" and
     * name "c1" that is "pool/c1". Scheduling and task failures come back as a response with a
     * status and exception, not as a thrown exception.
     */
    public CreateResourcesResponse createContainerImpl(
            CreateContainerRequest createContainerRequest) throws ProviderException {

        NutanixRequestValidator.validate(createContainerRequest);

        // Only the first container spec in the request is used; any later entries are ignored.
        VmContainerSpec containerSpec = createContainerRequest.getVmContainerSpecs().get(0);
        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        // The handler's callback is wired in here, so the await below collects the result of the
        // task scheduled through this interface.
        TemplateOperationsInterface templateOperations = nutanixInterfaceFactory.getTemplateOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(containerSpec);
        TaskInfo taskInfo = templateOperations.prepare(vmTemplateNutanix);

        // Without a task id there is nothing to wait for, so the call returns FAILED before
        // reaching await.
        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new CreateResourcesResponse(OperationStatus.FAILED,
                    NutanixException.operationFailed("Failed to create container"));
        }
        log.debug("Prepare scheduled. Task Info: {}", taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        // Any status other than SUCCEEDED goes into the response unchanged, and the handler's
        // error type is turned into the provider exception.
        if (result.getStatus() != OperationStatus.SUCCEEDED) {
            String errMsg = "Failed to create container. " + result.getErrorMessage();
            log.error(errMsg);
            return new CreateResourcesResponse(result.getStatus(),
                    NutanixException.providerException(result.getErrorType(), errMsg));
        }

        // Success
        return new CreateResourcesResponse(containerSpec.getParent() + "/" + containerSpec.getName());
    }

    public ProviderOpsResponse deleteContainerImpl(DeleteContainerRequest deleteContainerRequest)
            throws ProviderException {

        NutanixRequestValidator.validate(deleteContainerRequest);

        VmContainerSpec containerSpec = deleteContainerRequest.getVmContainerSpecs().get(0);
        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        TemplateOperationsInterface templateOperations = nutanixInterfaceFactory.getTemplateOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(containerSpec);
        TaskInfo taskInfo = templateOperations.deleteTemplateCategoryOnly(vmTemplateNutanix, false);

        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new ProviderOpsResponse(OperationStatus.FAILED,
                    NutanixException.operationFailed("Failed to delete container"));
        }
        log.debug("deleteTemplateCategoryOnly scheduled. Task Info: {}", taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        // Unlike create, success here depends on whether the awaited result carries task info, not
        // on its status. A result without task info returns its own status together with the
        // error.
        if (result.getTaskInfo() == null) {
            String errMsg = "Failed to delete container. " + result.getErrorMessage();
            log.error(errMsg);
            return new ProviderOpsResponse(result.getStatus(),
                    NutanixException.providerException(result.getErrorType(), errMsg));
        }

        // Success
        return new ProviderOpsResponse(OperationStatus.SUCCEEDED);
    }
}
