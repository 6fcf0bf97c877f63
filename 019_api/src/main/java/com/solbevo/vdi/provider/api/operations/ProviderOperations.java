/*
 * Declares create and delete calls for containers and templates, each taking its own request type.
 * Each call returns an OperationHandle rather than the response itself. The handle is typed to
 * CreateResourcesResponse for both creates and to ProviderOpsResponse for both deletes.
 */
package com.solbevo.vdi.provider.api.operations;

import com.solbevo.vdi.provider.api.model.request.CreateContainerRequest;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteContainerRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;

public interface ProviderOperations {

  OperationHandle<CreateResourcesResponse> createContainers(CreateContainerRequest request);

  OperationHandle<ProviderOpsResponse> deleteContainers(DeleteContainerRequest request);

  OperationHandle<CreateResourcesResponse> createTemplates(CreateTemplateRequest request);

  OperationHandle<ProviderOpsResponse> deleteTemplates(DeleteTemplateRequest request);

}
