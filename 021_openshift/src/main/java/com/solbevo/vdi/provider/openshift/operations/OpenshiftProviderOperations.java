/*
 * Implements the provider-level operations for OpenShift by refusing all of them. Each of the four
 * methods throws a ProviderException built by one helper, so a caller gets an exception at the
 * moment of the call and never receives an OperationHandle or a submitted task.
 */
package com.solbevo.vdi.provider.openshift.operations;

import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CreateContainerRequest;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteContainerRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;

public class OpenshiftProviderOperations implements ProviderOperations {

    private final OpenshiftOpsContext opsContext;

    public OpenshiftProviderOperations(OpenshiftOpsContext opsContext) {
        this.opsContext = opsContext;
    }

    /**
     * Creates an exception for unsupported provider operations in OpenShift.
     */
    private ProviderException providerOpsUnsupportedException() {
        // A fresh exception is built on each call, so every caller gets its own stack trace;
        // changing this text changes the message for all four methods at once.
        return new ProviderException("Provider operations are not supported by the OpenShift provider");
    }

    /**
     * Not supported for OpenShift provider.
     */
    @Override
    public OperationHandle<CreateResourcesResponse> createContainers(CreateContainerRequest request) {
        // Throws before the request is read, so a null or malformed request gets the same
        // exception as a valid one.
        throw providerOpsUnsupportedException();
    }

    /**
     * Not supported for OpenShift provider.
     */
    @Override
    public OperationHandle<ProviderOpsResponse> deleteContainers(DeleteContainerRequest request) {
        // Same refusal as createContainers, with nothing submitted to any task manager.
        throw providerOpsUnsupportedException();
    }

    /**
     * Not supported for OpenShift provider.
     */
    @Override
    public OperationHandle<CreateResourcesResponse> createTemplates(CreateTemplateRequest request) {
        // Template creation is refused the same way, through the shared helper.
        throw providerOpsUnsupportedException();
    }

    /**
     * Not supported for OpenShift provider.
     */
    @Override
    public OperationHandle<ProviderOpsResponse> deleteTemplates(DeleteTemplateRequest request) {
        // Template deletion is refused the same way, so no template request reaches the cluster.
        throw providerOpsUnsupportedException();
    }
}
