/*
 * Completes asynchronous Hyper-V operations through per-operation contexts, each owning one
 * OperationHandle whose outcome it completes with a response of the matching type. create chooses
 * the context class from the operation type's response category and gives it a random operation
 * id; callers then invoke returnSuccess, returnError or returnErrorWithErrorCode on it. Every
 * subclass completion method checks isFutureCalled first, so once the outcome is done, further
 * calls are logged and ignored. Static helpers build handles that are already completed, with a
 * failure or with VM info, for callers that have no context. Error code strings are mapped to
 * ProviderErrorType along the way.
 */
package com.solbevo.vdi.provider.hyperv.common;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.ItemOutcome;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.OperationOutcome;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;

import java.util.List;
import java.util.UUID;

/**
 * Operation context for Hyper-V async operations.
 */
public abstract class HVOperationContext {
    /**
     * Shared by the factory, the static handle builders and all four subclasses, so every log line
     * goes through this class's logger; the subclasses add their own simple class name to the
     * text.
     */
    private static final Logger log = Logger.getLogger(HVOperationContext.class);

    /**
     * Creates an operation context for the given VM request and operation type.
     */
    public static HVOperationContext create(String vmRequestId, HVOperationType operationType) {
        // A new random id for every context, so two contexts for the same vmRequestId still carry
        // distinct operation ids; only the static handle builders below pass null instead.
        var operationId = UUID.randomUUID().toString();

        // Dispatch is on the category, not the type: for example DELETE_TEMPLATE maps to
        // PROVIDER_OPS_RESPONSE and yields a ProviderOpsContext, while POWER_ON_BY_ID maps to
        // VM_OPERATION and reaches the final else. A null operationType fails here with a
        // NullPointerException.
        if (operationType.getCategory() == HVOperationType.ResponseCategory.CREATE_RESOURCES_RESPONSE) {
            return new CreateResourcesContext(vmRequestId, operationId);
        } else if (operationType.getCategory() == HVOperationType.ResponseCategory.CREATE_VM_RESOURCE_RESPONSE) {
            return new CreateVmContext(vmRequestId, operationId);
        } else if (operationType.getCategory() == HVOperationType.ResponseCategory.PROVIDER_OPS_RESPONSE) {
            return new ProviderOpsContext(vmRequestId, operationId);
        } else {
            // Any category not matched above, including VM_OPERATION and GET_VM_RESPONSE, lands
            // here, so GET_VMINFO_BY_ID, which getCategory maps to VM_OPERATION, is completed
            // through a VmOpsResponse.
            return new VmOpsContext(vmRequestId, operationId);
        }
    }

    /**
     * Returns the operation handle for this context.
     */
    public abstract OperationHandle<? extends OperationOutcome> getHandle();

    /**
     * Returns the VM request id for this operation; derived from the operation handle.
     */
    public abstract String getRequestId();

    /**
     * Convenience: create internal exception from message and return error to the future.
     */
    public void returnError(String errorMessage) {
        // Builds the exception from the message alone, choosing no error type here, then
        // dispatches to the subclass's returnError, which does nothing if the outcome is already
        // done.
        returnError(new ProviderException(errorMessage));
    }

    /**
     * Converts an error code string to ProviderErrorType.
     */
    public static ProviderErrorType convertErrorCodeToProviderErrorType(String errorCode) {
        // Checked first because a switch on a null string throws NullPointerException; null and
        // empty both give UNKNOWN_ERROR.
        if (errorCode == null || errorCode.isEmpty()) {
            return ProviderErrorType.UNKNOWN_ERROR;
        }

        // Matching is exact and case-sensitive: "RESOURCE_NOT_FOUND" maps to RESOURCE_NOT_FOUND,
        // but "resource_not_found" or any unlisted code falls to the default and becomes
        // UNKNOWN_ERROR.
        var errorType =
                switch (errorCode) {
                    case "RESOURCE_NOT_FOUND" -> ProviderErrorType.RESOURCE_NOT_FOUND;
                    case "RESOURCE_ALREADY_EXISTS" -> ProviderErrorType.RESOURCE_ALREADY_EXISTS;
                    case "INSUFFICIENT_RESOURCES" -> ProviderErrorType.INSUFFICIENT_RESOURCES;
                    case "OPERATION_TIMEOUT" -> ProviderErrorType.OPERATION_TIMEOUT;
                    case "INVALID_STATE" -> ProviderErrorType.INVALID_STATE;
                    case "INVALID_PARAMETER" -> ProviderErrorType.INVALID_PARAMETER;
                    case "CONNECTION_FAILED" -> ProviderErrorType.CONNECTION_FAILED;
                    case "AUTHENTICATION_FAILED" -> ProviderErrorType.AUTHENTICATION_FAILED;
                    default -> ProviderErrorType.UNKNOWN_ERROR;
                };

        return errorType;
    }

    /**
     * Returns an error with the specified error code.
     * Converts String errorCode to ProviderErrorType internally.
     */
    public void returnErrorWithErrorCode(String errorMessage, String errorCode) {
        var errorType = convertErrorCodeToProviderErrorType(errorCode);
        // The third argument is null, so the exception holds only the mapped type and the message;
        // an unlisted code such as "DISK_FULL" still completes the handle, typed UNKNOWN_ERROR.
        var exception = new ProviderException(errorType, errorMessage, null);
        returnError(exception);
    }

    /**
     * Returns a successful result with optional target ID
     */
    public abstract void returnSuccess(String targetId);

    /**
     * Completes with error.
     */
    abstract void returnError(ProviderException ex);

    /**
     * Completes with error and targetId.
     */
    abstract void returnError(ProviderException ex, String targetId);

    /**
     * Guard shared by every completion method of every subclass: when the handle's outcome is
     * already done it logs a warning with the class name and request id and returns true, and the
     * caller then returns without building a response. Thus the first returnSuccess or returnError
     * to complete the outcome wins and later calls change nothing.
     */
    boolean isFutureCalled(OperationHandle<? extends OperationOutcome> handle) {
        if (handle.getOutcome().isDone()) {
            String responseType = getClass().getSimpleName();
            log.warn(responseType + " " + handle.getRequestId() + " Operation already completed - ignoring duplicate call");

            return true;
        }
        return false;
    }

    /**
     * Reads the same done flag that isFutureCalled checks, through the subclass's getHandle, so it
     * turns true once any completion method has completed the outcome.
     */
    public boolean isCompleted() {
        return getHandle().getOutcome().isDone();
    }

    /**
     * The single place where handles are completed; the type parameter ties the outcome to the
     * handle's response type, so a VmOpsResponse cannot be put on a CreateVmResourceResponse
     * handle.
     */
    protected static <T extends OperationOutcome> void completeOutcome(OperationHandle<T> handle, T outcome) {
        handle.getOutcome().complete(outcome);
    }

    /**
     * Creates a failed handle for VM operations with an error message.
     */
    public static OperationHandle<VmOpsResponse> failedVmOpsHandle(String requestId, String message) {
        log.error("HVOperationContext " + requestId + " Returning failed handle: " + message);
        // Null operation id, since no context backs this handle; it is returned already completed,
        // so a caller waiting on it sees the FAILED response at once.
        var handle = new OperationHandle<VmOpsResponse>(requestId, null);
        // The second argument is null here; the overload below instead passes the given exception
        // through unchanged, keeping whatever error type it carries.
        var response = new VmOpsResponse(OperationStatus.FAILED, new ProviderException(message, null));
        completeOutcome(handle, response);
        return handle;
    }

    /**
     * Creates a failed handle for VM operations with a ProviderException.
     */
    public static OperationHandle<VmOpsResponse> failedVmOpsHandle(String requestId, ProviderException ex) {
        log.error("HVOperationContext {} Returning failed handle: {}", new Object[]{requestId, ex.getMessage()});
        var handle = new OperationHandle<VmOpsResponse>(requestId, null);
        var response = new VmOpsResponse(OperationStatus.FAILED, ex);
        completeOutcome(handle, response);
        return handle;
    }

    /**
     * Creates a failed GetVmInfo handle, preserving the error type from the exception.
     */
    public static OperationHandle<GetVmResponse> failedGetVmInfoHandle(String requestId, ProviderException ex) {
        log.error("HVOperationContext {} Returning failed handle: {}", new Object[]{requestId, ex.getMessage()});
        var handle = new OperationHandle<GetVmResponse>(requestId, null);
        // Keeps the caller's exception when it already has an error type; otherwise wraps it as
        // RESOURCE_NOT_FOUND with the same message and the original as cause. For example an
        // untyped exception with message "VM missing" reaches the caller as a RESOURCE_NOT_FOUND
        // exception with that message.
        var providerEx = ex.getErrorType() != null
                ? ex
                : new ProviderException(ProviderErrorType.RESOURCE_NOT_FOUND, ex.getMessage(), ex);
        var response = new GetVmResponse(OperationStatus.FAILED, providerEx);
        completeOutcome(handle, response);
        return handle;
    }

    /**
     * Creates a successful GetVmInfo handle with VM information.
     */
    public static OperationHandle<GetVmResponse> successfulGetVmInfoHandle(String requestId, VmInfo vmInfo) {
        log.info("HVOperationContext " + requestId + " Returning successful GetVmResponse handle");
        var handle = new OperationHandle<GetVmResponse>(requestId, null);
        // The only builder that yields a successful, already completed handle; it uses the
        // single-argument GetVmResponse constructor and sets no status here.
        var response = new GetVmResponse(vmInfo);
        completeOutcome(handle, response);
        return handle;
    }

    /**
     * Creates a failed CreateVmResource handle with an error message.
     */
    public static OperationHandle<CreateVmResourceResponse> failedCreateVmResourceHandle(
            String requestId, String message) {
        log.error("HVOperationContext " + requestId + " Returning failed handle: " + message);
        // Same pattern as the other failed builders: null operation id, outcome completed before
        // the handle is returned.
        var handle = new OperationHandle<CreateVmResourceResponse>(requestId, null);
        var exception = new ProviderException(message, null);
        var response = new CreateVmResourceResponse(OperationStatus.FAILED, exception);
        completeOutcome(handle, response);
        return handle;
    }

    /**
     * Creates a failed CreateResources handle with an error message.
     */
    public static OperationHandle<CreateResourcesResponse> failedCreateResourcesHandle(
            String requestId, String message) {
        log.error("HVOperationContext " + requestId + " Returning failed handle: " + message);
        var handle = new OperationHandle<CreateResourcesResponse>(requestId, null);
        var exception = new ProviderException(message, null);
        var response = new CreateResourcesResponse(OperationStatus.FAILED, exception);
        completeOutcome(handle, response);
        return handle;
    }

    /**
     * Creates a failed ProviderOps handle with an error message.
     */
    public static OperationHandle<ProviderOpsResponse> failedProviderOpsHandle(String requestId, String message) {
        log.error("HVOperationContext " + requestId + " Returning failed handle: " + message);
        var handle = new OperationHandle<ProviderOpsResponse>(requestId, null);
        var exception = new ProviderException(message, null);
        var response = new ProviderOpsResponse(OperationStatus.FAILED, exception);
        completeOutcome(handle, response);
        return handle;
    }

    // ========== Context Implementations ==========

    /**
     * Context for VM operations (POWER_ON_BY_ID, FORCE_SHUTDOWN_BY_ID, etc.).
     */
    static final class VmOpsContext extends HVOperationContext {
        /**
         * The only handle of this context; it is created in the constructor and returned by
         * getHandle, so the caller awaits the same object that returnSuccess and returnError
         * complete.
         */
        private final OperationHandle<VmOpsResponse> handle;

        private VmOpsContext(String requestId, String operationId) {
            this.handle = new OperationHandle<>(requestId, operationId);
        }

        @Override
        public void returnSuccess(String targetId) {
            // targetId is not used: a VM operation's success is reported only as SUCCEEDED, with
            // no resource id.
            if (isFutureCalled(handle)) {
                return;
            }

            var response = new VmOpsResponse(OperationStatus.SUCCEEDED);
            log.info(getClass().getSimpleName() + " " + handle.getRequestId() + " Operation succeeded (VM_OPS)");
            completeOutcome(handle, response);
        }

        @Override
        public void returnError(ProviderException ex) {
            if (isFutureCalled(handle)) {
                return;
            }

            var response = new VmOpsResponse(OperationStatus.FAILED, ex);
            log.error(getClass().getSimpleName() + " " + handle.getRequestId()
                    + " Operation failed (VM_OPS), error=" + ex.getMessage());
            completeOutcome(handle, response);
        }

        @Override
        public void returnError(ProviderException ex, String targetId) {
            // The target id is dropped and the call behaves exactly like returnError(ex).
            returnError(ex);
        }

        @Override
        public OperationHandle<VmOpsResponse> getHandle() {
            return handle;
        }

        @Override
        public String getRequestId() {
            return handle.getRequestId();
        }
    }

    /**
     * Context for CreateVmResource operations (CLONE_TEMPLATE_TO_VM, CREATE_SNAPSHOT_BY_ID, etc.).
     */
    static final class CreateVmContext extends HVOperationContext {
        private final OperationHandle<CreateVmResourceResponse> handle;

        private CreateVmContext(String requestId, String operationId) {
            this.handle = new OperationHandle<>(requestId, operationId);
        }

        @Override
        public void returnSuccess(String targetId) {
            // isFutureCalled has already logged a warning; this second warning adds the targetId
            // that the ignored success call carried.
            if (isFutureCalled(handle)) {
                log.warn(getClass().getSimpleName() + " " + handle.getRequestId()
                        + " Operation already completed — ignoring duplicate success call, newVmId=" + targetId);
                return;
            }

            // The new resource id goes into the response as given, with no check for null or empty
            // here.
            var response = new CreateVmResourceResponse(targetId);
            log.info(getClass().getSimpleName() + " " + handle.getRequestId()
                    + " Operation succeeded (CREATE_VM), newVmId=" + targetId);
            completeOutcome(handle, response);
        }

        @Override
        public void returnError(ProviderException ex) {
            if (isFutureCalled(handle)) {
                return;
            }

            var response = new CreateVmResourceResponse(OperationStatus.FAILED, ex);
            log.error(getClass().getSimpleName() + " " + handle.getRequestId()
                    + " Operation failed (CREATE_VM), error=" + ex.getMessage());
            completeOutcome(handle, response);
        }

        @Override
        public void returnError(ProviderException ex, String targetId) {
            if (isFutureCalled(handle)) {
                return;
            }

            // Unlike the other contexts, a failure here can still carry an id: when targetId is
            // not empty the FAILED response holds it in a single-item list next to the exception,
            // so the caller receives that id together with the error.
            if (!HVCommon.isStringEmpty(targetId)) {
                var response =
                        new CreateVmResourceResponse(OperationStatus.FAILED, List.of(new ItemOutcome(targetId)), ex);
                log.error(getClass().getSimpleName() + " " + handle.getRequestId()
                        + " Operation failed (CREATE_VM) with targetId=" + targetId + ", error=" + ex.getMessage());
                completeOutcome(handle, response);
            } else {
                // An empty targetId falls back to the plain failure; returnError(ex) repeats the
                // done check, which still passes because nothing was completed in between.
                returnError(ex);
            }
        }

        @Override
        public OperationHandle<CreateVmResourceResponse> getHandle() {
            return handle;
        }

        @Override
        public String getRequestId() {
            return handle.getRequestId();
        }
    }

    /**
     * Context for CreateResources operations (CONVERT_VM_TO_TEMPLATE).
     */
    static final class CreateResourcesContext extends HVOperationContext {
        /**
         * Same single-handle ownership as VmOpsContext, but completed with
         * CreateResourcesResponse, which on success is built from the resource id.
         */
        private final OperationHandle<CreateResourcesResponse> handle;

        private CreateResourcesContext(String requestId, String operationId) {
            this.handle = new OperationHandle<>(requestId, operationId);
        }

        @Override
        public void returnSuccess(String targetId) {
            if (isFutureCalled(handle)) {
                log.warn(getClass().getSimpleName() + " " + handle.getRequestId()
                        + " Operation already completed — ignoring duplicate success call, resourceId=" + targetId);
                return;
            }

            var response = new CreateResourcesResponse(targetId);
            log.info(getClass().getSimpleName() + " " + handle.getRequestId()
                    + " Operation succeeded (CREATE_RESOURCES), resourceId=" + targetId);
            completeOutcome(handle, response);
        }

        @Override
        public void returnError(ProviderException ex) {
            if (isFutureCalled(handle)) {
                return;
            }

            var response = new CreateResourcesResponse(OperationStatus.FAILED, ex);
            log.error(getClass().getSimpleName() + " " + handle.getRequestId()
                    + " Operation failed (CREATE_RESOURCES), error=" + ex.getMessage());
            completeOutcome(handle, response);
        }

        @Override
        public void returnError(ProviderException ex, String targetId) {
            // The target id is not passed on, so failures of this context never include a resource
            // id.
            returnError(ex);
        }

        @Override
        public OperationHandle<CreateResourcesResponse> getHandle() {
            return handle;
        }

        @Override
        public String getRequestId() {
            return handle.getRequestId();
        }
    }

    /**
     * Context for ProviderOps operations (DELETE_TEMPLATE).
     */
    static final class ProviderOpsContext extends HVOperationContext {
        /**
         * Same single-handle ownership as the other contexts, completed with ProviderOpsResponse.
         */
        private final OperationHandle<ProviderOpsResponse> handle;

        private ProviderOpsContext(String requestId, String operationId) {
            this.handle = new OperationHandle<>(requestId, operationId);
        }

        @Override
        public void returnSuccess(String targetId) {
            // As in VmOpsContext, success carries only SUCCEEDED, so the targetId argument is
            // unused.
            if (isFutureCalled(handle)) {
                return;
            }

            var response = new ProviderOpsResponse(OperationStatus.SUCCEEDED);
            log.info(getClass().getSimpleName() + " " + handle.getRequestId() + " Operation succeeded (PROVIDER_OPS)");
            completeOutcome(handle, response);
        }

        @Override
        public void returnError(ProviderException ex) {
            if (isFutureCalled(handle)) {
                return;
            }

            var response = new ProviderOpsResponse(OperationStatus.FAILED, ex);
            log.error(getClass().getSimpleName() + " " + handle.getRequestId()
                    + " Operation failed (PROVIDER_OPS), error=" + ex.getMessage());
            completeOutcome(handle, response);
        }

        @Override
        public void returnError(ProviderException ex, String targetId) {
            // Drops targetId, as VmOpsContext does.
            returnError(ex);
        }

        @Override
        public OperationHandle<ProviderOpsResponse> getHandle() {
            return handle;
        }

        @Override
        public String getRequestId() {
            return handle.getRequestId();
        }
    }
}
