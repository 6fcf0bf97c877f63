/*
 * Deletes KubeVirt VM snapshots through the OpenShift API, either one named snapshot or every
 * snapshot of the VM, as a composite of two steps. The constructor fixes the mode from the request
 * and, in single mode, the snapshot name; both inner subtasks read that state along with the
 * namespace and VM name held by the base task. The delete step sends the DELETE calls once with no
 * retry. The check step then looks the snapshots up again and throws on every attempt that still
 * finds one, so its fixed-delay retry policy keeps polling until they are gone.
 */
package com.solbevo.vdi.provider.openshift.operations.tasks;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.SnapshotSpec;
import com.solbevo.vdi.provider.common.task.CompositeResult;
import com.solbevo.vdi.provider.common.task.RetryPolicy;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskStep;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshot;
import com.solbevo.vdi.provider.openshift.service.OpenshiftVmApi;

import java.time.Duration;
import java.util.List;

import retrofit2.Response;

public class OpenshiftDeleteSnapshotTask extends OpenshiftTask {

    private static final Logger log = Logger.getLogger(OpenshiftDeleteSnapshotTask.class.getName());

    private enum Step implements SubtaskName {
        DELETESNAPSHOT,
        CHECKSNAPSHOTDELETED;

        @Override
        public String prefix() {
            return "deletesnapshot";
        }
    }

    /**
     * Stays null when deleteAllSnapshots is true; only the single-snapshot paths read it.
     */
    private String snapshotName = null;
    private final boolean deleteAllSnapshots;
    private final OpenshiftDeleteSnapshotSubtask deleteSnapshotSubtask;
    private final OpenshiftCheckSnapshotDeletedSubtask checkSnapshotDeletedSubtask;


    public OpenshiftDeleteSnapshotTask(DeleteVmSnapshotRequest request, OpenshiftVmApi vmApi) {
        super(request, vmApi, OpenshiftDeleteSnapshotTask.class.getSimpleName());

        deleteAllSnapshots = request.isDeleteAllSnapshots();

        // In single mode a request without snapshot specs is rejected as INVALID_PARAMETER before
        // any API call; only the first VM spec's first snapshot name is used, so extra specs are
        // ignored.
        if (!deleteAllSnapshots) {
            List<SnapshotSpec> snapshotSpecs = request.getVmSpecs().get(0).getSnapshotSpecs();
            if (snapshotSpecs == null || snapshotSpecs.isEmpty()) {
                throw failTask(ProviderErrorType.INVALID_PARAMETER, log, "%s has no snapshot specs", logPrefix);
            }
            snapshotName = snapshotSpecs.get(0).getName();
        }

        deleteSnapshotSubtask = new OpenshiftDeleteSnapshotSubtask();
        checkSnapshotDeletedSubtask = new OpenshiftCheckSnapshotDeletedSubtask();
    }

    private class OpenshiftDeleteSnapshotSubtask implements TaskCallable<VmOpsResponse> {

        @Override
        public VmOpsResponse execute(TaskContext context) throws Exception {
            String taskId = context.getTaskId();

            log.debug("{} task id {} executing delete all snapshots for vm [ns: {}] {}", logPrefix, taskId, namespace, vmName);

            // Delete-all lists the VM's snapshots and deletes them one at a time; the first
            // unsuccessful response throws and ends the loop, so snapshots already deleted stay
            // deleted and later ones are left in place.
            if (deleteAllSnapshots) {
                try {
                    List<String> snapshotNames = getAllSnapshotsForVm(taskId, vmName);

                    // An empty list skips deletion entirely and the step still returns SUCCEEDED.
                    if (!snapshotNames.isEmpty()) {
                        // The loop variable shadows the snapshotName field, which is null in this
                        // mode.
                        for (String snapshotName : snapshotNames) {
                            var deleteSnapshotResponse = vmApi.deleteVirtualMachineSnapshot(namespace, snapshotName).execute();
                            if (deleteSnapshotResponse.isSuccessful()) {
                                log.debug("Task id {} deleting snapshot {} for vm [ns: {}] {}", taskId, snapshotName, namespace, vmName);
                            } else {
                                throw failTask(ProviderErrorType.OPERATION_FAILED, log, "Task id %s failed deleting snapshot %s for vm [ns: %s] %s: %d",
                                        taskId, snapshotName, namespace, vmName, deleteSnapshotResponse.code());
                            }
                        }
                        log.debug("Task id {} deleted all snapshots for vm [ns: {}] {}", taskId, namespace, vmName);
                    }
                } catch (ProviderException pe) {
                    // Rethrown unchanged so the OPERATION_FAILED raised inside the try keeps its
                    // type instead of being rewrapped as INTERNAL_ERROR by the generic catch
                    // below.
                    throw pe;
                } catch (Exception e) {
                    throw failTask(ProviderErrorType.INTERNAL_ERROR, log, "Task id %s failed deleting all snapshots for vm [ns: %s] %s: %s",
                            taskId, namespace, vmName, e.getMessage());
                }
            } else {
                try {
                    // Only the success of the DELETE request is checked here; whether the snapshot
                    // has actually disappeared is left to the check step.
                    var deleteSnapshotResponse = vmApi.deleteVirtualMachineSnapshot(namespace, snapshotName).execute();

                    if (!deleteSnapshotResponse.isSuccessful()) {
                        throw failTask(ProviderErrorType.OPERATION_FAILED, log, "Task id %s could not delete snapshot %s for vm [ns: %s] %s: %s",
                                taskId, snapshotName, namespace, vmName, getCodeOrStatusError(deleteSnapshotResponse.errorBody(), deleteSnapshotResponse.code()));
                    }

                    log.debug("Task id {} snapshot {} for vm [ns: {}] {} successfully deleted", taskId, snapshotName, namespace, vmName);
                } catch (ProviderException pe) {
                    throw pe;
                } catch (Exception e) {
                    throw failTask(ProviderErrorType.INTERNAL_ERROR, log, "Task id %s failed deleting snapshot %s for vm [ns: %s] %s: %s",
                            taskId, snapshotName, namespace, vmName, e.getMessage());
                }
            }

            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        }
    }

    private class OpenshiftCheckSnapshotDeletedSubtask implements TaskCallable<VmOpsResponse> {
        /**
         * With the fixed delay below, 15 retries at 2 seconds each add up to roughly 30 seconds of
         * waiting for the deletion to show before the step gives up.
         */
        private static final int MAX_RETRIES = 15;
        private static final Duration RETRY_DELAY = Duration.ofSeconds(2);

        public static RetryPolicy getRetryPolicy() {
            return RetryPolicy.fixedDelay(MAX_RETRIES, RETRY_DELAY);
        }

        @Override
        public VmOpsResponse execute(TaskContext context) throws Exception {
            String taskId = context.getTaskId();

            log.debug("{} task id {} checking if snapshots ({}) for vm [ns: {}] {} deleted", logPrefix, taskId,
                    deleteAllSnapshots ? "all" : snapshotName, namespace, vmName);

            // Passes only when the listing finds nothing left; any remaining snapshot fails the
            // attempt with INVALID_STATE and the count, for example "Remaining snapshots: 2", so
            // the retry policy polls again. Errors from the listing are not caught here.
            if (deleteAllSnapshots) {
                List<String> snapshotNames = getAllSnapshotsForVm(taskId, vmName);
                if (!snapshotNames.isEmpty()) {
                    throw failTask(ProviderErrorType.INVALID_STATE, log, "Task id %s not all snapshots for vm [ns: %s] %s verified deleted. Remaining snapshots: %d",
                            taskId, namespace, vmName, snapshotNames.size());
                }
            } else {
                Response<VirtualMachineSnapshot> vmSnapshotResponse = vmApi.getVirtualMachineSnapshot(namespace, snapshotName).execute();
                // Only a successful GET counts as "still exists". Only a 404 passes the check;
                // other error statuses fail this attempt. I/O errors are not caught here and
                // propagate to the retry policy.
                if (vmSnapshotResponse.isSuccessful()) {
                    throw failTask(ProviderErrorType.INVALID_STATE, log, "Task id %s snapshot %s for vm [ns: %s] %s not deleted yet",
                            taskId, snapshotName, namespace, vmName);
                } else if (vmSnapshotResponse.code() != 404) {
                    throw failTask(ProviderErrorType.OPERATION_FAILED, log, "Task id %s could not verify deletion of snapshot %s for vm [ns: %s] %s: %s",
                            taskId, snapshotName, namespace, vmName, getCodeOrStatusError(vmSnapshotResponse.errorBody(), vmSnapshotResponse.code()));
                }
            }

            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        }
    }

    @Override
    public TaskCallable<CompositeResult> getCallable() {
        // The delete step is built with noRetry, so a failed DELETE is not sent again, while the
        // check step gets the fixed-delay policy so its not-yet-deleted failures are retried.
        return buildCompositeCallable(List.of(
                TaskStep.of(Step.DELETESNAPSHOT.getName(), deleteSnapshotSubtask)
                        .retryPolicy(RetryPolicy.noRetry())
                        .build(),
                TaskStep.of(Step.CHECKSNAPSHOTDELETED.getName(), checkSnapshotDeletedSubtask)
                        .retryPolicy(OpenshiftCheckSnapshotDeletedSubtask.getRetryPolicy())
                        .build()
        ));
    }
}
