/*
 * Adapts the generic provider operations to Hyper-V. Container calls are rejected outright, and
 * template calls are handed to shared wrappers in HVOperationUtils. Each wrapper receives the
 * request, a supplier and a failure message. The supplier first has the packet decorator turn the
 * request into HVOperationSpecs and then passes those specs to the VM manager, which runs the
 * template action. Both collaborators come from the service container when the object is built and
 * never change afterwards.
 */
package com.solbevo.vdi.provider.hyperv.operations;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CreateContainerRequest;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteContainerRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.common.HVOperationUtils;
import com.solbevo.vdi.provider.hyperv.common.HVServiceContainer;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVPacketDecorator;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVVMManager;

public class HVProviderOperations implements ProviderOperations {
    private static final Logger log = Logger.getLogger(HVProviderOperations.class);
    private final IHVVMManager hvManager;
    private final IHVPacketDecorator decorator;

    /**
     * Both collaborators are taken from the container once, so later changes to the container do
     * not reach this instance.
     */
    public HVProviderOperations(HVServiceContainer serviceContainer) {
        this.decorator = serviceContainer.getPacketDecorator();
        this.hvManager = serviceContainer.getVmManager();
    }

    @Override
    public OperationHandle<CreateResourcesResponse> createContainers(CreateContainerRequest request) {
        log.warn("createContainers operation is not supported in Hyper-V provider.");
        // Throws instead of returning a failed handle, so callers must catch the exception; no
        // cause is attached.
        throw new ProviderException(ProviderErrorType.OPERATION_NOT_SUPPORTED, "createContainers is not supported.", null);
    }

    @Override
    public OperationHandle<ProviderOpsResponse> deleteContainers(DeleteContainerRequest request) {
        log.warn("deleteContainers operation is not supported in Hyper-V provider.");
        // Rejected the same way as createContainers, with an OPERATION_NOT_SUPPORTED error and a
        // null cause.
        throw new ProviderException(ProviderErrorType.OPERATION_NOT_SUPPORTED, "deleteContainers is not supported.", null);
    }

    @Override
    public OperationHandle<CreateResourcesResponse> createTemplates(CreateTemplateRequest request) {
        return HVOperationUtils.handleCreateResourcesOperation(
                request,
                () -> {
                    // Mapping runs inside the supplier, so a mapping exception is raised within
                    // the wrapper's call together with any manager error, not before the wrapper
                    // starts.
                    HVOperationSpecs specs = decorator.mapCreateTemplateRequestToOperationSpecs(request);
                    return hvManager.convertVMToTemplate(specs);
                },
                "Failed to create template");
    }


    @Override
    public OperationHandle<ProviderOpsResponse> deleteTemplates(DeleteTemplateRequest request) {
        return HVOperationUtils.handleProviderOpsOperation(
                request,
                () -> {
                    HVOperationSpecs specs = decorator.mapDeleteTemplateRequestToOperationSpecs(request);
                    // Same shape as createTemplates, but uses the provider-ops wrapper because
                    // deletion returns a ProviderOpsResponse rather than created resources.
                    return hvManager.deleteTemplate(specs);
                },
                "Failed to delete template");
    }

}
