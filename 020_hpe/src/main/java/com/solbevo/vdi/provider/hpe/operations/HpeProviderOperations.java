/*
 * Implements the HPE provider's container and template lifecycle operations by rejecting each one.
 * Every method throws an OPERATION_NOT_SUPPORTED ProviderException tagged with this provider's
 * UUID and never returns an OperationHandle. The config holder is needed only to supply that UUID,
 * so the constructor rejects null up front.
 */
package com.solbevo.vdi.provider.hpe.operations;

import com.solbevo.vdi.provider.api.enums.ProviderType;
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
import com.solbevo.vdi.provider.hpe.config.HpeConfigHolder;

public final class HpeProviderOperations implements ProviderOperations {
    private final HpeConfigHolder configHolder;

    public HpeProviderOperations(HpeConfigHolder configHolder) {
        // Checking here makes a null holder fail at construction with a clear message, instead of
        // with a NullPointerException later inside an unsupported operation call.
        if (configHolder == null) {
            throw new IllegalArgumentException("ConfigHolder cannot be null");
        }
        this.configHolder = configHolder;
    }

    @Override
    public OperationHandle<CreateResourcesResponse> createContainers(CreateContainerRequest request) {
        // The request argument is ignored; nothing is validated before the rejection.
        throw new ProviderException(ProviderErrorType.OPERATION_NOT_SUPPORTED, ProviderType.HPE_VME, configHolder.getProviderUuid(),
                "Create Containers operation is not supported by HPE provider");
    }

    @Override
    public OperationHandle<ProviderOpsResponse> deleteContainers(DeleteContainerRequest request) {
        throw new ProviderException(ProviderErrorType.OPERATION_NOT_SUPPORTED, ProviderType.HPE_VME, configHolder.getProviderUuid(),
                "Delete Containers operation is not supported by HPE provider");
    }

    @Override
    public OperationHandle<CreateResourcesResponse> createTemplates(CreateTemplateRequest request) {
        throw new ProviderException(ProviderErrorType.OPERATION_NOT_SUPPORTED, ProviderType.HPE_VME, configHolder.getProviderUuid(),
                "Create Templates operation is not supported by HPE provider");
    }

    @Override
    public OperationHandle<ProviderOpsResponse> deleteTemplates(DeleteTemplateRequest request) {
        throw new ProviderException(ProviderErrorType.OPERATION_NOT_SUPPORTED, ProviderType.HPE_VME, configHolder.getProviderUuid(),
                "Delete Templates operation is not supported by HPE provider");
    }
}
