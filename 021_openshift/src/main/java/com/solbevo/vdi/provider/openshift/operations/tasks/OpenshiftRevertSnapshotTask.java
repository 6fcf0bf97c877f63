/*
 * Reverts one VM to a named KubeVirt snapshot by creating a VirtualMachineRestore object and then
 * polling that object until it reports Ready. The constructor takes the VM, namespace and snapshot
 * name from the request and fixes a unique restore object name, which both subtasks share.
 * getCallable chains the two subtasks, create first and check second, into a sequential composite.
 * The create step runs once. The check step runs under a fixed-delay retry policy and throws on
 * every poll that does not yet see a Ready=True condition.
 */
package com.solbevo.vdi.provider.openshift.operations.tasks;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.SnapshotSpec;
import com.solbevo.vdi.provider.common.task.CompositeResult;
import com.solbevo.vdi.provider.common.task.RetryPolicy;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskStep;
import com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1.TypedLocalObjectReference;
import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.ObjectMeta;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.Condition;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineRestore;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineRestoreSpec;
import com.solbevo.vdi.provider.openshift.service.OpenshiftVmApi;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

/**
 * OpenShift task for reverting a VM to a previously created OpenShift snapshot.
 * Reverting is implemented through a {@code VirtualMachineRestore} custom resource that restores
 * the VM from the requested {@code VirtualMachineSnapshot}.
 */
public class OpenshiftRevertSnapshotTask extends OpenshiftTask {
    private static final Logger log = Logger.getLogger(OpenshiftRevertSnapshotTask.class.getName());

    /**
     * Name of the first snapshot spec in the request; any further specs are ignored.
     */
    private final String snapshotName;
    /**
     * For example, snapshot "snap1" on VM "vm1" gives "snap1-restore-vm1-" followed by a random
     * UUID, so each task instance creates and polls its own restore object.
     */
    private final String vmRestoreObjectName;

    /**
     * Both subtasks are inner classes, so they read this task's namespace, vmName, snapshotName
     * and vmRestoreObjectName directly.
     */
    private final OpenshiftCreateRestoreObjectSubtask createRestoreObjectSubtask;
    private final OpenshiftCheckRestoreObjectCreatedSubtask checkRestoreObjectCreatedSubtask;

    /**
     * Through SubtaskName.getName, CREATERESTOREOBJECT becomes the step name
     * "revertsnapshot-createrestoreobject-subtask".
     */
    private enum Step implements SubtaskName {
        CREATERESTOREOBJECT,
        CHECKRESTOREOBJECTCREATED;

        @Override
        public String prefix() {
            return "revertsnapshot";
        }
    }

    /**
     * Builds a revert task from the incoming request spec.
     *
     * @param vmRevertRequest request containing the requested snapshot name
     * @param vmApiClient OpenShift/OpenVirtualization virtual machine API client
     */
    public OpenshiftRevertSnapshotTask(RevertVmSnapshotRequest vmRevertRequest, OpenshiftVmApi vmApiClient) {
        // The superclass constructor already rejects a null or empty VM spec list, so the get(0)
        // below has an element to read.
        super(vmRevertRequest, vmApiClient, OpenshiftRevertSnapshotTask.class.getSimpleName());

        final List<SnapshotSpec> snapshotSpecs = vmRevertRequest.getVmSpecs().get(0).getSnapshotSpecs();
        // Rejects a null or empty snapshot list up front, before any API call is made, with
        // INVALID_PARAMETER.
        if (snapshotSpecs == null || snapshotSpecs.isEmpty()) {
            throw failTask(ProviderErrorType.INVALID_PARAMETER, log, "%s has no snapshot specs", logPrefix);
        }
        snapshotName = snapshotSpecs.get(0).getName();
        vmRestoreObjectName = snapshotName + "-restore-" + vmName + "-" + UUID.randomUUID();

        this.createRestoreObjectSubtask = new OpenshiftCreateRestoreObjectSubtask();
        this.checkRestoreObjectCreatedSubtask = new OpenshiftCheckRestoreObjectCreatedSubtask();
    }

    private class OpenshiftCreateRestoreObjectSubtask implements TaskCallable<VmOpsResponse> {
        @Override
        public VmOpsResponse execute(final TaskContext ctx) throws Exception {
            String taskId = ctx.getTaskId();
            log.debug("{} task id {} restoring vm [ns: {}] {} to snapshot {} with restore object {}", logPrefix, taskId,
                    namespace, vmName, snapshotName, vmRestoreObjectName);

            try {
                // The payload is built from fields fixed in the constructor, so the check step can
                // later look it up by the same name.
                VirtualMachineRestore virtualMachineRestore = buildVirtualMachineRestoreFromSnapshotName();
                Response<VirtualMachineRestore> vmRestoreResponse = vmApi
                        .createVirtualMachineRestore(namespace, virtualMachineRestore).execute();
                int code = vmRestoreResponse.code();
                // Only 200, 201 or 202 count as success; any other code fails the step with
                // OPERATION_FAILED, using the parsed error body or "code: N" as the reason.
                if (!checkOperationOkCreatedAccepted(code)) {
                    throw failTask(ProviderErrorType.OPERATION_FAILED, log,
                            "Task id %s could not create vm restore object %s for vm [ns: %s] %s: %s",
                            taskId, vmRestoreObjectName, namespace, vmName,
                            getCodeOrStatusError(vmRestoreResponse.errorBody(), code));
                } else {
                    log.debug("Task id {} created revert object {} for vm [ns: {}] {}", taskId,
                            vmRestoreObjectName, namespace, vmName);
                }
            } catch (ProviderException e) {
                // Rethrown unchanged so that the OPERATION_FAILED raised above is not rewrapped as
                // INTERNAL_ERROR by the next catch.
                throw e;
            } catch (Exception e) {
                // Transport or serialization failures from the API call end up here and are
                // reported as INTERNAL_ERROR with the exception message.
                throw failTask(ProviderErrorType.INTERNAL_ERROR, log,
                        "Task id %s failed creating vm restore object %s for vm [ns: %s] %s: %s", taskId,
                        vmRestoreObjectName, namespace, vmName, e.getMessage());
            }
            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        }

        /**
         * Builds a {@code VirtualMachineRestore} payload targeting the requested
         * snapshot.
         *
         * @return populated {@code VirtualMachineRestore}
         */
        private VirtualMachineRestore buildVirtualMachineRestoreFromSnapshotName() {
            VirtualMachineRestore restore = new VirtualMachineRestore();
            // The apiVersion and kind must match the snapshot.kubevirt.io v1beta1
            // VirtualMachineRestore resource that the API call posts to.
            restore.setApiVersion("snapshot.kubevirt.io/v1beta1");
            restore.setKind("VirtualMachineRestore");

            ObjectMeta metadata = new ObjectMeta();
            metadata.setName(vmRestoreObjectName);
            metadata.setNamespace(namespace);
            restore.setMetadata(metadata);

            VirtualMachineRestoreSpec spec = new VirtualMachineRestoreSpec();
            // The restore names its source snapshot only by name, so the snapshot must exist in
            // the same namespace as the restore object.
            spec.setVirtualMachineSnapshotName(snapshotName);

            // The target reference points at the VM from the request, as a kubevirt.io
            // VirtualMachine.
            TypedLocalObjectReference target = new TypedLocalObjectReference();
            target.setName(vmName);
            target.setKind("VirtualMachine");
            target.setApiGroup("kubevirt.io");
            spec.setTarget(target);
            restore.setSpec(spec);

            return restore;
        }
    }

    /**
     * Polls the restore object once per call. It returns SUCCEEDED only when a condition of type
     * Ready has status True; otherwise it throws so that the retry policy can schedule another
     * attempt.
     */
    private class OpenshiftCheckRestoreObjectCreatedSubtask implements TaskCallable<VmOpsResponse> {
        private static final int MAX_RETRIES = 20;
        private static final Duration RETRY_DELAY = Duration.ofSeconds(15);

        /**
         * Builds a fixed-delay policy from the two constants. For example, 20 waits of 15 seconds
         * add up to 300 seconds of waiting in total.
         */
        public static RetryPolicy getRetryPolicy() {
            return RetryPolicy.fixedDelay(MAX_RETRIES, RETRY_DELAY);
        }

        @Override
        public VmOpsResponse execute(final TaskContext ctx) throws Exception {
            String taskId = ctx.getTaskId();
            log.debug("{} task id {} checking if vm restore object {} ready", logPrefix, taskId, vmRestoreObjectName);

            try {
                Response<VirtualMachineRestore> restoreResponse = vmApi.getVirtualMachineRestore(namespace, vmRestoreObjectName).execute();
                // A non-2xx response, such as the object not being visible yet, is not an error
                // here; it falls through to the not-ready exception below.
                if (restoreResponse.isSuccessful()) {
                    VirtualMachineRestore vmRestore = restoreResponse.body();
                    if (vmRestore != null && vmRestore.getStatus() != null) {
                        List<Condition> conditions = vmRestore.getStatus().getConditions();
                        if (conditions != null) {
                            for (Condition condition : conditions) {
                                // The condition type and status are compared as exact strings. A
                                // condition with a null type or status raises an exception that is
                                // reported as INTERNAL_ERROR.
                                if (condition.getType().equals("Ready") && condition.getStatus().equals("True")) {
                                    log.debug("Task id {} restore object {} for vm [ns: {}] {} successfully created", taskId,
                                            vmRestoreObjectName, namespace, vmName);
                                    return new VmOpsResponse(OperationStatus.SUCCEEDED);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Covers failures of the GET call itself and of reading the conditions; both are
                // reported as INTERNAL_ERROR.
                throw failTask(ProviderErrorType.INTERNAL_ERROR, log,
                        "Task id %s failed checking if restore object %s created for vm [ns: %s] %s: %s", taskId,
                        vmRestoreObjectName, namespace, vmName, e.getMessage());
            }

            // Sits outside the try block so that the not-ready case keeps its OPERATION_TIMEOUT
            // type instead of being caught and turned into INTERNAL_ERROR.
            throw failTask(ProviderErrorType.OPERATION_TIMEOUT, log,
                    "Task id %s restore object %s for vm [ns: %s] %s not ready yet", taskId, vmRestoreObjectName,
                    namespace, vmName);
        }
    }

    @Override
    public TaskCallable<CompositeResult> getCallable() {
        // The list order is the execution order: the restore object must exist before it can be
        // polled.
        final List<TaskStep<?>> steps = List.of(
                TaskStep.of(Step.CREATERESTOREOBJECT.getName(), createRestoreObjectSubtask)
                        .retryPolicy(RetryPolicy.noRetry())
                        .build(),
                TaskStep.of(Step.CHECKRESTOREOBJECTCREATED.getName(), checkRestoreObjectCreatedSubtask)
                        .retryPolicy(OpenshiftCheckRestoreObjectCreatedSubtask.getRetryPolicy())
                        .build());

        // This also records the check step as the last task name, so getLastTaskName works only
        // after this method has run.
        return buildCompositeCallable(steps);
    }
}
