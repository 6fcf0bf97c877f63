/*
 * Creates a KubeVirt VirtualMachineSnapshot for one VM and records its name, as a composite task
 * of three ordered steps. The constructor reads and lowercases the snapshot name from the request.
 * All three inner subtasks share that name with the namespace, VM name and API client inherited
 * from OpenshiftTask. The first step posts the snapshot object once, the second checks its status
 * until a Ready condition is True, and the third writes the name into the shared map keyed by VM
 * name. Each step signals failure by throwing the exception built by failTask.
 */
package com.solbevo.vdi.provider.openshift.operations.tasks;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.common.task.CompositeResult;
import com.solbevo.vdi.provider.common.task.RetryPolicy;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskStep;
import com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1.TypedLocalObjectReference;
import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.ObjectMeta;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshot;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshotSpec;
import com.solbevo.vdi.provider.openshift.service.OpenshiftVmApi;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OpenshiftCreateSnapshotTask extends OpenshiftTask {
    private static final Logger log = Logger.getLogger(OpenshiftCreateSnapshotTask.class);

    /**
     * Lowercased name from the first snapshot spec, because Kubernetes object names must be
     * lowercase: a spec name "Gold-Snap" becomes "gold-snap". It is used both as the snapshot
     * object's name and as the value stored in the map.
     */
    private final String snapshotName;
    private final OpenshiftCreateSnapshotObjectSubtask createSnapshotSubtask;
    private final OpenshiftCheckSnapshotCreatedSubtask checkSnapshotCreatedSubtask;
    private final OpenshiftStoreItVmSnapshotNameSubtask storeItVmSnapshotNameSubtask;
    /**
     * Map shared with the caller, from VM name to snapshot name; this task only updates entries
     * that already exist.
     */
    private final ConcurrentHashMap<String, String> itVmSnapshotNameMap;

    /**
     * Step names for the composite; execution order comes from the list in getCallable, not from
     * this enum.
     */
    private enum Step implements SubtaskName {
        CREATESNAPSHOT,
        CHECKSNAPSHOTCREATED,
        STOREITVMSNAPSHOTNAME;

        @Override
        public String prefix() {
            return "createsnapshot";
        }
    }

    /**
     * Validation happens here, so a request without snapshot specs fails at construction with
     * INVALID_PARAMETER before any API call; only the first VM spec of the request is read.
     */
    public OpenshiftCreateSnapshotTask(
            CreateVmSnapshotRequest request,
            OpenshiftVmApi openshiftVmApi,
            ConcurrentHashMap<String, String> itVmSnapshotNameMap
    ) {
        super(request, openshiftVmApi, OpenshiftCreateSnapshotTask.class.getSimpleName());
        this.itVmSnapshotNameMap = itVmSnapshotNameMap;

        var snapshotSpecs = request.getVmSpecs().get(0).getSnapshotSpecs();
        if (snapshotSpecs == null || snapshotSpecs.isEmpty()) {
            // failTask returns the exception rather than throwing it, so it must be thrown here to
            // stop construction.
            throw failTask(ProviderErrorType.INVALID_PARAMETER, log, "%s has no snapshot specs", logPrefix);
        }
        // Only the first snapshot spec is used
        this.snapshotName = snapshotSpecs.get(0).getName().toLowerCase();

        this.createSnapshotSubtask = new OpenshiftCreateSnapshotObjectSubtask();
        this.checkSnapshotCreatedSubtask = new OpenshiftCheckSnapshotCreatedSubtask();
        this.storeItVmSnapshotNameSubtask = new OpenshiftStoreItVmSnapshotNameSubtask();
    }

    /**
     * First step: submits the snapshot object and reports SUCCEEDED once the API accepts it,
     * without waiting for the snapshot to become usable.
     */
    private class OpenshiftCreateSnapshotObjectSubtask implements TaskCallable<VmOpsResponse> {
        @Override
        public VmOpsResponse execute(TaskContext context) throws Exception {
            var taskId = context.getTaskId();
            log.debug("{} task id {} executing create snapshot {} for vm [ns: {}] {}",
                    logPrefix, taskId, snapshotName, namespace, vmName);
            try {
                var snapshotObj = buildSnapshotObj(snapshotName, namespace, vmName);
                // The call runs synchronously; the status code alone decides success, and the
                // error body is read only to build a failure message.
                var response = vmApi.createVirtualMachineSnapshot(namespace, snapshotObj).execute();
                var code = response.code();
                // Codes that checkOperationOkCreatedAccepted rejects end the task with
                // OPERATION_FAILED, carrying error text derived from the response body or the
                // code.
                if (!checkOperationOkCreatedAccepted(code)) {
                    throw failTask(
                            ProviderErrorType.OPERATION_FAILED, log,
                            "Task id %s could not create snapshot %s for vm [ns: %s] %s: %s",
                            taskId, snapshotName, namespace, vmName, getCodeOrStatusError(response.errorBody(), code)
                    );
                }
                log.debug("Task id {} created snapshot {} for vm [ns: {}] {}",
                        taskId, snapshotName, namespace, vmName);
            } catch (ProviderException pe) {
                throw pe;
            } catch (Exception e) {
                throw failTask(
                        ProviderErrorType.INTERNAL_ERROR, log,
                        "Task id %s failed creating snapshot %s for vm [ns: %s] %s: %s",
                        taskId, snapshotName, namespace, vmName, e.getMessage()
                );
            }
            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        }

        /**
         * Builds the minimal snapshot resource: name and namespace in the metadata, and a spec
         * whose source points at the VM.
         */
        private VirtualMachineSnapshot buildSnapshotObj(String snapshotName, String nsName, String vmName) {
            var snapshotObj = new VirtualMachineSnapshot();
            snapshotObj.setApiVersion("snapshot.kubevirt.io/v1beta1");
            snapshotObj.setKind("VirtualMachineSnapshot");

            var metadata = new ObjectMeta();
            metadata.setName(snapshotName);
            metadata.setNamespace(nsName);
            snapshotObj.setMetadata(metadata);

            var typedLocalObjRef = new TypedLocalObjectReference();
            typedLocalObjRef.setName(vmName);
            typedLocalObjRef.setKind("VirtualMachine");
            // A TypedLocalObjectReference carries no namespace, so the source VM is looked up in
            // the snapshot's own namespace.
            typedLocalObjRef.setApiGroup("kubevirt.io");

            var spec = new VirtualMachineSnapshotSpec();
            spec.setSource(typedLocalObjRef);
            snapshotObj.setSpec(spec);
            return snapshotObj;
        }
    }

    /**
     * Second step: one status check per call; the snapshot counts as created only when one of its
     * conditions has type Ready and status True.
     */
    private class OpenshiftCheckSnapshotCreatedSubtask implements TaskCallable<CreateVmResourceResponse> {

        private static final int MAX_RETRIES = 15;
        private static final Duration RETRY_DELAY = Duration.ofSeconds(2);

        /**
         * With MAX_RETRIES 15 and RETRY_DELAY 2 seconds, the delays add up to about 30 seconds if
         * every retry is used.
         */
        public static RetryPolicy getRetryPolicy() {
            return RetryPolicy.fixedDelay(
                    MAX_RETRIES,
                    RETRY_DELAY
            );
        }

        @Override
        public CreateVmResourceResponse execute(TaskContext context) throws Exception {
            var taskId = context.getTaskId();
            log.debug("{} task id {} checking if snapshot {} created for vm [ns: {}] {}",
                    logPrefix, taskId, snapshotName, namespace, vmName);
            try {
                var response = vmApi.getVirtualMachineSnapshot(namespace, snapshotName).execute();
                // An unsuccessful response, such as a 404, is not an error here; it falls through
                // to the not-ready failure below.
                if (response.isSuccessful()) {
                    var snapshotObj = response.body();
                    if (snapshotObj != null && snapshotObj.getStatus() != null) {
                        var conditions = snapshotObj.getStatus().getConditions();
                        if (conditions != null) {
                            for (var condition : conditions) {
                                // A condition with a null type or status throws here and is caught
                                // below as INTERNAL_ERROR, not treated as not ready.
                                if (condition.getType().equals("Ready")
                                        && condition.getStatus().equals("True")) {
                                    log.debug("Task id {} snapshot {} for vm [ns: {}] {} successfully created",
                                            taskId, snapshotName, namespace, vmName);
                                    return new CreateVmResourceResponse(snapshotName);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw failTask(
                        ProviderErrorType.INTERNAL_ERROR, log,
                        "Task id %s failed checking if snapshot %s created for vm [ns: %s] %s: %s",
                        taskId, snapshotName, namespace, vmName, e.getMessage()
                );
            }
            // Reached when the response failed or had no body, status, conditions or Ready=True
            // condition. It lies outside the try, so it is not rewrapped as INTERNAL_ERROR, and
            // the step's retry policy can run the check again.
            throw failTask(
                    ProviderErrorType.OPERATION_TIMEOUT, log,
                    "Task id %s snapshot %s for vm [ns: %s] %s not ready yet",
                    taskId, snapshotName, namespace, vmName
            );
        }

    }

    /**
     * Last step: records the snapshot name for the VM in the shared map, after the readiness check
     * has passed.
     */
    private class OpenshiftStoreItVmSnapshotNameSubtask implements TaskCallable<CreateVmResourceResponse> {
        @Override
        public CreateVmResourceResponse execute(TaskContext context) throws Exception {
            var taskId = context.getTaskId();
            log.debug("{} task id {} storing snapshot name {} for vm [ns: {}] {}",
                    logPrefix, taskId, snapshotName, namespace, vmName);
            try {
                // replace only changes a key that is already present, so a VM missing from the map
                // gets no entry; a null vmName makes ConcurrentHashMap throw NullPointerException.
                itVmSnapshotNameMap.replace(vmName, snapshotName);
            } catch (NullPointerException npe) {
                // A null key only logs a warning, and the step still returns the snapshot name as
                // a success.
                log.warn("Task id {} could not store snapshot name {} for vm [ns: {}] {}: key is null",
                        taskId, snapshotName, namespace, vmName);
            }
            return new CreateVmResourceResponse(snapshotName);
        }
    }

    /**
     * Assembles the three steps in the order they must run: create, wait for Ready, then store the
     * name.
     */
    @Override
    public TaskCallable<CompositeResult> getCallable() {
        // Creating and storing run once each, because repeating the create would target an object
        // that already exists under this name; only the readiness check is retried.
        List<TaskStep<?>> steps = List.of(
                TaskStep.of(Step.CREATESNAPSHOT.getName(), createSnapshotSubtask)
                        .retryPolicy(RetryPolicy.noRetry()).build(),
                TaskStep.of(Step.CHECKSNAPSHOTCREATED.getName(), checkSnapshotCreatedSubtask)
                        .retryPolicy(OpenshiftCheckSnapshotCreatedSubtask.getRetryPolicy()).build(),
                TaskStep.of(Step.STOREITVMSNAPSHOTNAME.getName(), storeItVmSnapshotNameSubtask)
                        .retryPolicy(RetryPolicy.noRetry()).build()
        );
        return buildCompositeCallable(steps);
    }
}
