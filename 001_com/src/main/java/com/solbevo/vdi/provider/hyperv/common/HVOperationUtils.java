package com.solbevo.vdi.provider.hyperv.common;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;

/**
 * Utility class for HyperV operation handling.
 * Provides a functional approach to error handling for operation returns,
 * eliminating the need for duplicate try-catch blocks across multiple methods.
 * <p>
 * This class facilitates consistent error handling by:
 * - Wrapping operations in a try-catch block
 * - Converting ProviderException into appropriate failed OperationHandle responses
 * - Re-throwing the ProviderException with context when no requestId can be extracted
 */
public class HVOperationUtils {
    private static final Logger log = Logger.getLogger(HVOperationUtils.class);

    /**
     * Functional interface for VM operations that return OperationHandle<VmOpsResponse>.
     *
     * @throws ProviderException if the operation fails
     */
    @FunctionalInterface
    public interface VmOpsOperation {
        /**
         * A custom interface is used because java.util.function.Supplier cannot throw the checked
         * ProviderException; callers pass a lambda that may throw it.
         */
        OperationHandle<VmOpsResponse> execute() throws ProviderException;
    }

    /**
     * Functional interface for VM resource creation operations that return OperationHandle<CreateVmResourceResponse>.
     *
     * @throws ProviderException if the operation fails
     */
    @FunctionalInterface
    public interface CreateVmResourceOperation {
        OperationHandle<CreateVmResourceResponse> execute() throws ProviderException;
    }

    /**
     * Functional interface for create resources operations that return OperationHandle<CreateResourcesResponse>.
     *
     * @throws ProviderException if the operation fails
     */
    @FunctionalInterface
    public interface CreateResourcesOperation {
        OperationHandle<CreateResourcesResponse> execute() throws ProviderException;
    }

    /**
     * Functional interface for provider ops operations that return OperationHandle<ProviderOpsResponse>.
     *
     * @throws ProviderException if the operation fails
     */
    @FunctionalInterface
    public interface ProviderOpsOperation {
        OperationHandle<ProviderOpsResponse> execute() throws ProviderException;
    }

    /**
     * Handles VM operation and manages errors by converting ProviderException to a failed OperationHandle.
     *
     * @param request the original request containing requestId for error responses
     * @param operation the operation to execute
     * @param errorMsg the error message to include if operation fails
     * @return the operation result or a failed OperationHandle
     */
    public static OperationHandle<VmOpsResponse> handleVmOperation(Object request, VmOpsOperation operation, String errorMsg) {
        try {
            // Only ProviderException is caught. Unchecked exceptions from the operation pass
            // through unchanged and are neither logged here nor turned into a failed handle.
            return operation.execute();
        } catch (ProviderException ex) {
            // Only the message is logged. When a failed handle is returned, the stack trace is not
            // recorded anywhere in this class.
            log.error("{}: {}", errorMsg, ex.getMessage());
            // The request id is read only after a failure, so a request of an unsupported type
            // still returns normally when the operation succeeds.
            String requestId = extractRequestId(request);
            if (requestId != null) {
                // The failed handle carries the exception's own message. errorMsg goes only to the
                // log, or becomes the message of the rethrown exception, with the original kept as
                // its cause.
                return HVOperationContext.failedVmOpsHandle(requestId, ex.getMessage());
            } else {
                // Re-throw if we can't extract requestId
                throw new ProviderException(errorMsg, ex);
            }
        }
    }

    /**
     * Handles VM resource creation operation and manages errors by converting ProviderException to a failed OperationHandle.
     *
     * @param request the original request containing requestId for error responses
     * @param operation the operation to execute
     * @param errorMsg the error message to include if operation fails
     * @return the operation result or a failed OperationHandle
     */
    public static OperationHandle<CreateVmResourceResponse> handleCreateResourceOperation(Object request, CreateVmResourceOperation operation, String errorMsg) {
        try {
            // A null request is logged as "null" here, and any failure for it then leads to a
            // rethrow.
            log.debug("handleCreateResourceOperation: Starting operation with request class: {}", 
                    request != null ? request.getClass().getSimpleName() : "null");
            return operation.execute();
        } catch (ProviderException ex) {
            log.error("{}: {}", errorMsg, ex.getMessage());
            String requestId = extractRequestId(request);
            log.debug("handleCreateResourceOperation: Extracted requestId from request: {}", requestId);
            if (requestId != null) {
                log.debug("handleCreateResourceOperation: Creating failed handle with requestId: {}", requestId);
                return HVOperationContext.failedCreateVmResourceHandle(requestId, ex.getMessage());
            } else {
                log.debug("handleCreateResourceOperation: Request ID is null, re-throwing ProviderException");
                // Re-throw if we can't extract requestId
                throw new ProviderException(errorMsg, ex);
            }
        }
    }

    /**
     * Handles create resources operation and manages errors by converting ProviderException to a failed OperationHandle.
     *
     * @param request the original request containing requestId for error responses
     * @param operation the operation to execute
     * @param errorMsg the error message to include if operation fails
     * @return the operation result or a failed OperationHandle
     */
    public static OperationHandle<CreateResourcesResponse> handleCreateResourcesOperation(Object request, CreateResourcesOperation operation, String errorMsg) {
        try {
            return operation.execute();
        } catch (ProviderException ex) {
            log.error("{}: {}", errorMsg, ex.getMessage());
            String requestId = extractRequestId(request);
            if (requestId != null) {
                return HVOperationContext.failedCreateResourcesHandle(requestId, ex.getMessage());
            } else {
                // Re-throw if we can't extract requestId
                throw new ProviderException(errorMsg, ex);
            }
        }
    }

    /**
     * Handles provider ops operation and manages errors by converting ProviderException to a failed OperationHandle.
     *
     * @param request the original request containing requestId for error responses
     * @param operation the operation to execute
     * @param errorMsg the error message to include if operation fails
     * @return the operation result or a failed OperationHandle
     */
    public static OperationHandle<ProviderOpsResponse> handleProviderOpsOperation(Object request, ProviderOpsOperation operation, String errorMsg) {
        try {
            return operation.execute();
        } catch (ProviderException ex) {
            log.error("{}: {}", errorMsg, ex.getMessage());
            String requestId = extractRequestId(request);
            if (requestId != null) {
                return HVOperationContext.failedProviderOpsHandle(requestId, ex.getMessage());
            } else {
                // Re-throw if we can't extract requestId
                throw new ProviderException(errorMsg, ex);
            }
        }
    }

    /**
     * Extracts requestId from various request types.
     * Supports power, snapshot, delete, clone and template request types.
     *
     * @param request the request object
     * @return the requestId or null if not found or empty
     */
    public static String extractRequestId(Object request) {
        // A null request has no id, so a failure for it is rethrown by the caller.
        if (request == null) {
            log.debug("extractRequestId: Request is null");
            return null;
        }

        if (request instanceof VmPowerRequest) {
            VmPowerRequest req = (VmPowerRequest) request;
            String requestId = req.getRequestId();
            log.debug("extractRequestId: VmPowerRequest, raw requestId: '{}', isEmpty: {}", 
                    requestId, HVCommon.isStringEmpty(requestId));
            // An id that HVCommon.isStringEmpty reports as empty is returned as null, so a failed
            // handle is never built with an empty id. Every branch below follows the same rule.
            return !HVCommon.isStringEmpty(requestId) ? requestId : null;
        }
        if (request instanceof CreateVmSnapshotRequest) {
            CreateVmSnapshotRequest req = (CreateVmSnapshotRequest) request;
            String requestId = req.getRequestId();
            log.debug("extractRequestId: CreateVmSnapshotRequest, raw requestId: '{}', isEmpty: {}", 
                    requestId, HVCommon.isStringEmpty(requestId));
            return !HVCommon.isStringEmpty(requestId) ? requestId : null;
        }
        if (request instanceof RevertVmSnapshotRequest) {
            RevertVmSnapshotRequest req = (RevertVmSnapshotRequest) request;
            String requestId = req.getRequestId();
            log.debug("extractRequestId: RevertVmSnapshotRequest, raw requestId: '{}', isEmpty: {}", 
                    requestId, HVCommon.isStringEmpty(requestId));
            return !HVCommon.isStringEmpty(requestId) ? requestId : null;
        }
        if (request instanceof DeleteVmSnapshotRequest) {
            DeleteVmSnapshotRequest req = (DeleteVmSnapshotRequest) request;
            String requestId = req.getRequestId();
            log.debug("extractRequestId: DeleteVmSnapshotRequest, raw requestId: '{}', isEmpty: {}", 
                    requestId, HVCommon.isStringEmpty(requestId));
            return !HVCommon.isStringEmpty(requestId) ? requestId : null;
        }
        if (request instanceof DeleteVmRequest) {
            DeleteVmRequest req = (DeleteVmRequest) request;
            String requestId = req.getRequestId();
            log.debug("extractRequestId: DeleteVmRequest, raw requestId: '{}', isEmpty: {}", 
                    requestId, HVCommon.isStringEmpty(requestId));
            return !HVCommon.isStringEmpty(requestId) ? requestId : null;
        }
        if (request instanceof CloneVmRequest) {
            CloneVmRequest req = (CloneVmRequest) request;
            String requestId = req.getRequestId();
            log.debug("extractRequestId: CloneVmRequest, raw requestId: '{}', isEmpty: {}", 
                    requestId, HVCommon.isStringEmpty(requestId));
            return !HVCommon.isStringEmpty(requestId) ? requestId : null;
        }
        if (request instanceof CreateTemplateRequest) {
            CreateTemplateRequest req = (CreateTemplateRequest) request;
            String requestId = req.getRequestId();
            log.debug("extractRequestId: CreateTemplateRequest, raw requestId: '{}', isEmpty: {}", 
                    requestId, HVCommon.isStringEmpty(requestId));
            return !HVCommon.isStringEmpty(requestId) ? requestId : null;
        }
        if (request instanceof DeleteTemplateRequest) {
            DeleteTemplateRequest req = (DeleteTemplateRequest) request;
            String requestId = req.getRequestId();
            log.debug("extractRequestId: DeleteTemplateRequest, raw requestId: '{}', isEmpty: {}", 
                    requestId, HVCommon.isStringEmpty(requestId));
            return !HVCommon.isStringEmpty(requestId) ? requestId : null;
        }
        // Any other type, including a request class not listed above, yields null, so the handle
        // methods rethrow instead of returning a failed handle. A new request type needs its own
        // branch here before its failures can become failed handles.
        log.debug("extractRequestId: Unknown request type: {}", request.getClass().getSimpleName());
        return null;
    }
}
