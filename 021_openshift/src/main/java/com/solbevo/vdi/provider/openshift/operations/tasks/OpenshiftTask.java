package com.solbevo.vdi.provider.openshift.operations.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.VmRequest;
import com.solbevo.vdi.provider.common.task.CompositeResult;
import com.solbevo.vdi.provider.common.task.CompositeTask;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.common.task.TaskStep;
import com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1.TypedLocalObjectReference;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshot;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshotList;
import com.solbevo.vdi.provider.openshift.service.OpenshiftVmApi;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Base for OpenShift VM tasks. The constructor validates the request and fixes the namespace, the
 * VM name and the log prefix that all subtasks use.
 */
public abstract class OpenshiftTask {
    private static final Logger log = Logger.getLogger(OpenshiftTask.class);

    protected OpenshiftVmApi vmApi = null;

    protected String namespace = null;
    protected String vmName = null;
    protected String requestId = "";
    protected String logPrefix = "";

    private String lastTaskName;

    /**
     * Initializes shared task context from the request.
     *
     * @param request VM request containing tracking ID, namespace and VM spec
     * @param vmApi OpenShift/OpenVirtualization virtual machine API client
     * @param className concrete task class name for logging/errors
     */
    protected OpenshiftTask(VmRequest request, OpenshiftVmApi vmApi, String className) {
        requestId = request.getRequestId();
        // The lookahead split keeps each capital letter, so "OpenshiftRevertSnapshotTask" becomes
        // "Openshift Revert Snapshot Task".
        String splitClassName = String.join(" ", className.split("(?=[A-Z])"));
        // The prefix is built before validation so that the failures below can already use it.
        logPrefix = splitClassName + " request id " + requestId;

        // Subclasses index getVmSpecs().get(0) and rely on this check.
        if (request.getVmSpecs() == null || request.getVmSpecs().isEmpty()) {
            throw failTask(log, "%s has no vm specs", logPrefix);
        }

        if (request.getWorkloadContainerSpec() == null) {
            throw failTask(log, "%s has no workload container spec", logPrefix);
        }

        namespace = request.getWorkloadContainerSpec().getName();
        // Only the first VM spec names the target VM.
        vmName = request.getVmSpecs().get(0).getName();
        this.vmApi = vmApi;
    }

    /**
     * Checks whether a response code indicates a successful OpenShift operation.
     *
     * @param code HTTP response code
     * @return {@code true} for 200/201/202 responses
     */
    protected boolean checkOperationOkCreatedAccepted(int code) {
        // Any other code is not accepted, including other 2xx codes such as 204.
        return code == 200 || code == 201 || code == 202;
    }

    /**
     * Checks whether a response code represents a missing resource.
     *
     * @param code HTTP response code
     * @return {@code true} when the status is 404
     */
    protected boolean checkOperationResourceNotFound(int code) {
        return code == 404;
    }

    /**
     * Builds a readable error label from response body or status code.
     *
     * @param errorBody optional OpenShift/OpenVirtualization error body
     * @param code HTTP response code
     * @return readable error text
     */
    protected String getCodeOrStatusError(ResponseBody errorBody, int code) {
        // This bare code is the fallback whenever the body is absent, empty, unparseable or maps
        // to null.
        String codeStr = String.format("code: %d", code);
        try {
            if (errorBody == null) {
                return codeStr;
            }
            // ResponseBody.string() consumes the body, so it can be read only once.
            String errorBodyStr = errorBody.string();
            if (errorBodyStr == null || errorBodyStr.isEmpty()) {
                return codeStr;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            ExtendedStatus status = objectMapper.readValue(errorBodyStr, ExtendedStatus.class);
            if (status == null) {
                return codeStr;
            }
            return status.getErrorMessageWithCode();
        } catch (Exception e) {
            return codeStr;
        }
    }

    /**
     * Creates a provider exception after logging a formatted error message.
     *
     * @param log logger used for the error
     * @param format message format
     * @param args message arguments
     * @return provider exception
     */
    protected ProviderException failTask(Logger log, String format, Object... args) {
        // The same formatted text is both logged and used as the exception message.
        String msg = String.format(format, args);
        log.error(msg);
        return new ProviderException(msg);
    }

    /**
     * Creates a typed provider exception after logging a formatted error message.
     *
     * @param errorType provider error type
     * @param log logger used for the error
     * @param format message format
     * @param args message arguments
     * @return provider exception with error type set
     */
    protected ProviderException failTask(ProviderErrorType errorType, Logger log, String format, Object... args) {
        ProviderException pe = failTask(log, format, args);
        pe.setErrorType(errorType);
        return pe;
    }

    /**
     * Assembles retry-aware subtask steps into a sequential composite callable.
     *
     * @param subtasks ordered task steps
     * @return composite task callable
     */
    protected TaskCallable<CompositeResult> buildCompositeCallable(List<TaskStep<?>> subtasks) {
        if (subtasks == null || subtasks.isEmpty()) {
            // An empty step list is rejected, because the last step's name must exist.
            throw new IllegalArgumentException("%s requires at least one task step".formatted(getClass().getSimpleName()));
        }

        // Set as a side effect; getLastTaskName() works only after getCallable() has run through
        // this method.
        lastTaskName = subtasks.get(subtasks.size() - 1).name();

        return CompositeTask.sequential(subtasks).toCallable(TaskManager.getInstance());
    }

    /**
     * Returns the caller-facing task entry point for this operation.
     *
     * @return task callable for the operation
     * @param <T> task result type
     */
    public abstract <T> TaskCallable<T> getCallable();

    /**
     * Reports the last composite subtask name.
     *
     * @return generated name of the final composite subtask
     */
    public String getLastTaskName() {
        if (lastTaskName == null) {
            throw new UnsupportedOperationException(
                    "%s: getCallable() must be called before getLastTaskName()".formatted(getClass().getSimpleName()));
        }
        return lastTaskName;
    }

    /**
     * Retrieves all existing snapshots of a VM.
     *
     * @param taskId task id used for logging
     * @param vmName VM name
     * @return list of existing snapshot names
     * @throws Exception on OpenShift/OpenVirtualization communication failure (e.g. snapshot listing)
     */
    protected List<String> getAllSnapshotsForVm(String taskId, String vmName) throws Exception {
        final List<String> allSnapshots = new ArrayList<>();
        // The list covers the whole namespace and is filtered locally by each snapshot's source
        // name.
        Response<VirtualMachineSnapshotList> snapshotListResponse = vmApi.getVirtualMachineSnapshots(namespace).execute();
        if (snapshotListResponse.isSuccessful()) {
            VirtualMachineSnapshotList snapshotList = snapshotListResponse.body();
            if (snapshotList != null && snapshotList.getItems() != null) {
                log.debug("Task id {} found {} snapshots in namespace [ns: {}]", taskId, snapshotList.getItems().size(), namespace);
                for (VirtualMachineSnapshot snapshot : snapshotList.getItems()) {
                    // Entries without metadata have no name to report and are skipped.
                    if (snapshot == null || snapshot.getMetadata() == null) {
                        continue;
                    }
                    String name = snapshot.getMetadata().getName();
                    log.debug("Task id {} checking snapshot {} for namespace [ns: {}] {}", taskId, name, namespace);
                    if (snapshot.getSpec() != null && snapshot.getSpec().getSource() != null) {
                        TypedLocalObjectReference ref = snapshot.getSpec().getSource();
                        String snapshotVmName = ref.getName();
                        // The vmName parameter shadows the field. A snapshot with a null source
                        // name never matches.
                        if (vmName.equals(snapshotVmName)) {
                            log.debug("Task id {} snapshot {} is for requested vm {}", taskId, name, snapshotVmName);
                            allSnapshots.add(name);
                        }
                    }
                }
            }
        } else {
            // A failed listing is raised as an error, so callers cannot take it for a VM with no
            // snapshots.
            throw failTask(log, "Task id %s getting all snapshots for namespace [ns: %s] failed: %s", taskId, namespace,
                    getCodeOrStatusError(snapshotListResponse.errorBody(), snapshotListResponse.code()));
        }
        log.debug("Task id {} found {} snapshots for vm [ns: {}] {}", taskId, allSnapshots.size(), namespace, vmName);
        return allSnapshots;
    }

}
