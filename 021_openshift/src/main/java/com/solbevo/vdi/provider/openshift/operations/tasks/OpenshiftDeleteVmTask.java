/*
 * Deletes one KubeVirt virtual machine through the OpenShift API and then confirms it is gone, as
 * two composite steps that share the namespace and VM name held by the base task. The delete step
 * sends a single DELETE and fails when the VM is already missing or the code is not OK, Created or
 * Accepted. The check step fetches the VM and succeeds only when that lookup reports not-found,
 * otherwise failing the attempt so its retry policy tries again.
 */
package com.solbevo.vdi.provider.openshift.operations.tasks;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.common.task.CompositeResult;
import com.solbevo.vdi.provider.common.task.RetryPolicy;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskStep;
import com.solbevo.vdi.provider.openshift.service.OpenshiftVmApi;

import java.time.Duration;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class OpenshiftDeleteVmTask extends OpenshiftTask {

    private static final Logger log = Logger.getLogger(OpenshiftDeleteVmTask.class);

    private final OpenshiftDeleteVmDeleteSubtask deleteSubtask;
    private final OpenshiftDeleteVmCheckSubtask checkSubtask;

    private enum Step implements SubtaskName {
        DELETE,
        CHECKVMDELETED;

        @Override
        public String prefix() {
            return "deletevm";
        }
    }

    public OpenshiftDeleteVmTask(DeleteVmRequest request, OpenshiftVmApi vmApi) {
        super(request, vmApi, OpenshiftDeleteVmTask.class.getSimpleName());

        deleteSubtask = new OpenshiftDeleteVmDeleteSubtask();
        checkSubtask = new OpenshiftDeleteVmCheckSubtask();
    }

    private class OpenshiftDeleteVmDeleteSubtask implements TaskCallable<VmOpsResponse> {

        @Override
        public VmOpsResponse execute(TaskContext context) throws Exception {
            String taskId = context.getTaskId();

            log.debug("{} task id {} initialized for vm [ns: {}] {}", logPrefix, taskId, namespace, vmName);

            try {
                Response<ResponseBody> deleteVm = vmApi.deleteVirtualMachine(namespace, vmName).execute();

                int code = deleteVm.code();
                // An already missing VM is reported as RESOURCE_NOT_FOUND rather than success, so
                // a repeated delete request fails in this step.
                if (checkOperationResourceNotFound(code)) {
                    throw failTask(ProviderErrorType.RESOURCE_NOT_FOUND, log, "Task id %s vm [ns: %s] %s already does not exist",
                            taskId, namespace, vmName);
                } else if (!checkOperationOkCreatedAccepted(code)) {
                    throw failTask(ProviderErrorType.OPERATION_FAILED, log, "Task id %s could not delete vm [ns: %s] %s: %s",
                            taskId, namespace, vmName, getCodeOrStatusError(deleteVm.errorBody(), code));
                }

                log.debug("Task id {} deleted vm [ns: {}] {}", taskId, namespace, vmName);

                return new VmOpsResponse(OperationStatus.SUCCEEDED);
            } catch (ProviderException pe) {
                // Rethrown unchanged so the RESOURCE_NOT_FOUND and OPERATION_FAILED raised above
                // are not rewrapped as INTERNAL_ERROR by the generic catch.
                throw pe;
            } catch (Exception e) {
                throw failTask(ProviderErrorType.INTERNAL_ERROR, log, "Task id %s failed deleting vm [ns: %s] %s: %s",
                        taskId, namespace, vmName, e.getMessage());
            }
        }
    }

    private class OpenshiftDeleteVmCheckSubtask implements TaskCallable<VmOpsResponse> {
        /**
         * 10 retries at 3 seconds each allow roughly 30 seconds for the VM to disappear before the
         * check gives up.
         */
        private static final int MAX_RETRIES = 10;
        private static final Duration RETRY_DELAY = Duration.ofSeconds(3);

        public static RetryPolicy getRetryPolicy() {
            return RetryPolicy.fixedDelay(MAX_RETRIES, RETRY_DELAY);
        }

        @Override
        public VmOpsResponse execute(TaskContext context) throws Exception {
            String taskId = context.getTaskId();

            log.debug("{} task id {} initialized for vm [ns: {}] {}", logPrefix, taskId, namespace, vmName);
            try {
                var vm = vmApi.getVirtualMachine(namespace, vmName).execute();

                // Any response other than not-found, including a successful GET, counts as the VM
                // still existing; the OPERATION_FAILED thrown makes the retry policy poll again.
                if (checkOperationResourceNotFound(vm.code())) {
                    log.debug("Task id {} cannot find vm [ns: {}] {}, delete successful", taskId, namespace, vmName);
                } else {
                    throw failTask(ProviderErrorType.OPERATION_FAILED, log, "Task id %s vm [ns: %s] %s vm still exists",
                            taskId, namespace, vmName);
                }

                return new VmOpsResponse(OperationStatus.SUCCEEDED);
            } catch (ProviderException pe) {
                throw pe;
            } catch (Exception e) {
                // Unlike the snapshot check, I/O and other unexpected errors here are caught and
                // turned into INTERNAL_ERROR for the retry policy to handle.
                throw failTask(ProviderErrorType.INTERNAL_ERROR, log, "Task id %s failed checking for deleted vm [ns: %s] %s: %s",
                        taskId, namespace, vmName, e.getMessage());
            }
        }
    }

    @Override
    public TaskCallable<CompositeResult> getCallable() {
        // The DELETE is sent once with noRetry; only the existence check is retried on its fixed
        // delay.
        return buildCompositeCallable(List.of(
                TaskStep.of(Step.DELETE.getName(), deleteSubtask)
                        .retryPolicy(RetryPolicy.noRetry())
                        .build(),
                TaskStep.of(Step.CHECKVMDELETED.getName(), checkSubtask)
                        .retryPolicy(OpenshiftDeleteVmCheckSubtask.getRetryPolicy())
                        .build()
        ));
    }
}
