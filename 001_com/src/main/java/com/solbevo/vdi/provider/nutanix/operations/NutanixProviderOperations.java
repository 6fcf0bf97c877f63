/*
 * Runs container create and delete as tasks. Each request becomes a TaskCallable that calls
 * NutanixProviderOpsImpl and is submitted to the TaskManager under the request's id. The resulting
 * TaskHandle is then wrapped in an OperationHandle typed with the response class. Template create
 * and delete throw straight away, and no task is submitted.
 */
package com.solbevo.vdi.provider.nutanix.operations;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.vdi.provider.api.model.request.CreateContainerRequest;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteContainerRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.common.util.OperationOutcomeBuilder;
import com.solbevo.vdi.provider.nutanix.common.NutanixException;
import com.solbevo.vdi.provider.nutanix.operations.impl.NutanixProviderOpsImpl;

public class NutanixProviderOperations implements ProviderOperations {

    /**
     * Obtained from TaskManager.getInstance() at construction rather than passed in.
     */
    TaskManager taskManager;
    /**
     * Built from the factory in the constructor; only the two container methods use it.
     */
    NutanixProviderOpsImpl nutanixProviderOpsImpl;

    public NutanixProviderOperations(NutanixInterfaceFactory nutanixInterfaceFactory) {
        this.taskManager = TaskManager.getInstance();
        this.nutanixProviderOpsImpl = new NutanixProviderOpsImpl(nutanixInterfaceFactory);
    }

    @Override
    public OperationHandle<CreateResourcesResponse> createContainers(final CreateContainerRequest request) {

        // Creating the lambda only captures the request. The impl call runs when TaskManager
        // invokes the callable, not in this method, and the ctx argument goes unused.
        TaskCallable<CreateResourcesResponse> createContainer = ctx -> nutanixProviderOpsImpl.createContainerImpl(request);
        // The request id is the key the task is submitted under, so it must be set on the request
        // before this call.
        final TaskHandle<CreateResourcesResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), createContainer);
        // The Class argument tells the builder which result type the handle carries.
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, CreateResourcesResponse.class);
    }

    @Override
    public OperationHandle<ProviderOpsResponse> deleteContainers(final DeleteContainerRequest request) {

        // Same shape as create: the delete runs inside the callable, with ctx ignored.
        TaskCallable<ProviderOpsResponse> deleteContainer = ctx -> nutanixProviderOpsImpl.deleteContainerImpl(request);
        final TaskHandle<ProviderOpsResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), deleteContainer);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, ProviderOpsResponse.class);
    }

    @Override
    public OperationHandle<CreateResourcesResponse> createTemplates(CreateTemplateRequest request) {
        // Thrown to the caller in its own thread, so no TaskHandle is created and nothing reaches
        // TaskManager.
        throw NutanixException.operationNotSupported("Create template is not supported.");
    }

    @Override
    public OperationHandle<ProviderOpsResponse> deleteTemplates(DeleteTemplateRequest request) {
        throw NutanixException.operationNotSupported("Delete template is not supported.");
    }

}
