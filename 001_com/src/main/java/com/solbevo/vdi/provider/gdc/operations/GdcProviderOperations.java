package com.solbevo.vdi.provider.gdc.operations;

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
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.util.OperationOutcomeBuilder;
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;

/**
 * GDC implementation of {@link com.solbevo.vdi.provider.api.operations.ProviderOperations}.
 *
 * <p>Provider-scoped (container) operations are not supported by GDC; only template operations
 * are wired to real implementations. Delegates all template work to {@link
 * GdcTemplateOperationsHandler}.
 */
public final class GdcProviderOperations implements ProviderOperations {

  private final GdcConnectionConfig connectionConfig;
  private final GdcTemplateOperationsHandler templateHandler;

  public GdcProviderOperations(
      GdcConnectionConfig connectionConfig, GdcTemplateOperationsHandler templateHandler) {
    // Neither argument is null-checked; a null templateHandler fails only when a template call is
    // made.
    this.connectionConfig = connectionConfig;
    this.templateHandler = templateHandler;
  }

  /** Container creation is not supported by GDC. */
  @Override
  public OperationHandle<CreateResourcesResponse> createContainers(
      CreateContainerRequest request) {
    // Unsupported operations throw at once instead of returning a failed handle, so callers must
    // catch ProviderException here, not read it from an OperationHandle.
    throw new ProviderException(
        ProviderErrorType.OPERATION_NOT_SUPPORTED,
        ProviderType.GDC,
        connectionConfig.getProviderUuid(),
        "createContainers operation is not supported by GDC provider");
  }

  /** Container deletion is not supported by GDC. */
  @Override
  public OperationHandle<ProviderOpsResponse> deleteContainers(
      DeleteContainerRequest request) {
    throw new ProviderException(
        ProviderErrorType.OPERATION_NOT_SUPPORTED,
        ProviderType.GDC,
        connectionConfig.getProviderUuid(),
        "deleteContainers operation is not supported by GDC provider");
  }

  /** Delegates template creation to the template handler and wraps its task handle. */
  @Override
  public OperationHandle<CreateResourcesResponse> createTemplates(
      CreateTemplateRequest request) {
    TaskHandle<CreateResourcesResponse> taskHandle = templateHandler.createTemplates(request);
    // The class token tells OperationOutcomeBuilder the response type of the wrapped task handle.
    // The template work itself runs as the handler's submitted task.
    return OperationOutcomeBuilder.buildOperationHandle(taskHandle, CreateResourcesResponse.class);
  }

  /** Delegates template deletion to the template handler and wraps its task handle. */
  @Override
  public OperationHandle<ProviderOpsResponse> deleteTemplates(
      DeleteTemplateRequest request) {
    TaskHandle<ProviderOpsResponse> taskHandle =
        templateHandler.deleteTemplates(request);
    return OperationOutcomeBuilder.buildOperationHandle(taskHandle, ProviderOpsResponse.class);
  }
}
