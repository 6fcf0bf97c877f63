/*
 * Handles a VM update request in which only the vTPM setting can be changed. execute first fetches
 * the VM and reads whether its domain declares a TPM device. It then compares that with the
 * requested state and sends a patch only when the two differ. Enabling adds an empty tpm object
 * with a merge patch, while disabling removes the tpm path with a JSON Patch. Any other kind of
 * update returns SUCCEEDED without changing the VM.
 */
package com.solbevo.vdi.provider.openshift.operations.tasks;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.UpdateVmRequest;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.VmAttributesSpec;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.openshift.model.custom.Patch;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.DomainSpec;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachine;
import com.solbevo.vdi.provider.openshift.service.OpenshiftVmApi;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * Implements the {@code updatevm} operation for the OpenShift/OpenVirtualization provider.
 * <p>
 * Note: only vTPM reconfiguration ({@code UpdateVmRequest.UpdateType.VTPM}) is supported;
 * other update types are treated as successful no-ops.
 */
public class OpenshiftUpdateVmTask extends OpenshiftTask implements TaskCallable<VmOpsResponse> {
    private static final Logger log = Logger.getLogger(OpenshiftUpdateVmTask.class);

    /**
     * Null or lacking VTPM means no supported change was requested.
     */
    private final List<UpdateVmRequest.UpdateType> updateTypes;
    /**
     * Needed only when a VTPM update is requested; it is null-checked at that point.
     */
    private final VmAttributesSpec vmAttributesSpec;

    /**
     * Creates the task for a vm update request.
     *
     * @param updateVmRequest update request containing VM name and vTPM attributes
     * @param vmApiClient OpenShift/OpenVirtualization virtual machine API client
     */
    public OpenshiftUpdateVmTask(UpdateVmRequest updateVmRequest, OpenshiftVmApi vmApiClient) {
        // The superclass fills in namespace and vmName and rejects requests that have no VM spec
        // or no workload container spec.
        super(updateVmRequest, vmApiClient, OpenshiftUpdateVmTask.class.getSimpleName());
        this.updateTypes = updateVmRequest.getVmUpdateTypes();
        this.vmAttributesSpec = updateVmRequest.getVmAttributesSpec();
    }

    /**
     * Executes vTPM updates for {@code VtpmEnabled=true} / {@code false}, otherwise no-op.
     *
     * @param ctx task context carrying the task id for log correlation
     * @return {@link OperationStatus#SUCCEEDED} once the VM is in the requested state; failures are raised
     *         as a {@link ProviderException}
     */
    @Override
    public VmOpsResponse execute(final TaskContext ctx) throws Exception {
        String taskId = ctx.getTaskId();
        log.debug("{} task id {} updating vm [ns: {}] {}", logPrefix, taskId, namespace, vmName);

        try {
            // The VM is fetched before the update types are checked, so a missing or unreachable
            // VM fails the task even when the update would be a no-op.
            VirtualMachine vm = fetchVirtualMachineOrThrow(taskId);
            if (!isVtpmUpdateRequested()) {
                // No supported updates were requested; treat as successful no-op.
                return new VmOpsResponse(OperationStatus.SUCCEEDED);
            }
            // A VTPM request with no attributes spec fails as MISSING_REQUIRED_PARAMETER instead
            // of picking a default state.
            if (vmAttributesSpec == null) {
                throw failTask(ProviderErrorType.MISSING_REQUIRED_PARAMETER, log,
                        "Task id %s missing vm attributes spec for vm [ns: %s] %s update", taskId, namespace, vmName);
            }

            boolean desiredVtpmState = vmAttributesSpec.isVTpmEnabled();
            boolean currentVtpmState = resolveCurrentVtpmState(vm);
            // If the VM is already in the requested state, no patch is sent. This also means
            // disableVtpm runs only when a tpm device exists, so its remove path is present.
            if (desiredVtpmState == currentVtpmState) {
                return new VmOpsResponse(OperationStatus.SUCCEEDED);
            }

            // Failures inside applyVtpmChange are ProviderExceptions, so they pass through the
            // first catch with the OPERATION_FAILED type intact.
            applyVtpmChange(taskId, desiredVtpmState);
            log.debug("Task id {} vTPM {}able request for vm [ns: {}] {} successful",
                    taskId, desiredVtpmState ? "en" : "dis", namespace, vmName);
        } catch (ProviderException pe) {
            throw pe;
        } catch (Exception e) {
            throw failTask(ProviderErrorType.INTERNAL_ERROR, log,
                    "Task id %s failed updating vm [ns: %s] %s: %s", taskId, namespace, vmName, e.getMessage());
        }
        return new VmOpsResponse(OperationStatus.SUCCEEDED);
    }

    /**
     * Returns the parsed VM body, which may be null; resolveCurrentVtpmState treats a null VM as
     * having vTPM disabled.
     */
    private VirtualMachine fetchVirtualMachineOrThrow(String taskId) throws Exception {
        Response<VirtualMachine> vmResponse = vmApi.getVirtualMachine(namespace, vmName).execute();
        if (!vmResponse.isSuccessful()) {
            // Only 404 is reported as RESOURCE_NOT_FOUND; other non-2xx codes are RESOURCE_UNAVAILABLE.
            throw failTask(vmResponse.code() == 404 ? ProviderErrorType.RESOURCE_NOT_FOUND
                    : ProviderErrorType.RESOURCE_UNAVAILABLE, log,
                    "Task id %s could not get vm [ns: %s] %s: %d", taskId, namespace, vmName, vmResponse.code());
        }
        return vmResponse.body();
    }

    private boolean isVtpmUpdateRequested() {
        return updateTypes != null
                && updateTypes.contains(UpdateVmRequest.UpdateType.VTPM);
    }

    /**
     * Walks spec, template, spec and domain, returning false at the first missing level. For
     * example, a VM with no domain counts as vTPM disabled and will be patched if enable is
     * requested.
     */
    private boolean resolveCurrentVtpmState(VirtualMachine vm) {
        // vTPM counts as enabled when the VM domain declares a TPM device.
        if (vm == null || vm.getSpec() == null || vm.getSpec().getTemplate() == null
                || vm.getSpec().getTemplate().getSpec() == null
                || vm.getSpec().getTemplate().getSpec().getDomain() == null) {
            return false;
        }
        DomainSpec domainSpec = vm.getSpec().getTemplate().getSpec().getDomain();
        return domainSpec.getDevices() != null
                && domainSpec.getDevices().getTpm() != null;
    }

    private void applyVtpmChange(String taskId, boolean enableVtpm) throws Exception {
        // A non-2xx code from either patch fails with OPERATION_FAILED and includes the HTTP code
        // in the message.
        Response<VirtualMachine> response = enableVtpm ? enableVtpm() : disableVtpm();
        if (!response.isSuccessful()) {
            throw failTask(ProviderErrorType.OPERATION_FAILED, log,
                    "Task id %s vTPM %sable request for vm [ns: %s] %s failed: code %d",
                    taskId, enableVtpm ? "en" : "dis", namespace, vmName, response.code());
        }
    }

    private Response<VirtualMachine> enableVtpm() throws Exception {
        // Sent as application/merge-patch+json, so only the tpm key is added or overwritten and
        // the other fields of the VM are left unchanged.
        String bodyJson = "{\"spec\":{\"template\":{\"spec\":{\"domain\":{\"devices\":{\"tpm\":{}}}}}}}";
        RequestBody requestBody = RequestBody.create(bodyJson, MediaType.parse("application/merge-patch+json"));
        return vmApi.mergeVirtualMachine(namespace, vmName, requestBody).execute();
    }

    private Response<VirtualMachine> disableVtpm() throws Exception {
        // A single JSON Patch remove operation on the tpm path deletes the device from the VM
        // template.
        List<Patch> patches = new ArrayList<>();
        Patch patch = new Patch();
        patch.setOp(Patch.PatchType.remove);
        patch.setPath("/spec/template/spec/domain/devices/tpm");
        patches.add(patch);
        return vmApi.patchVirtualMachine(namespace, vmName, patches).execute();
    }

    /**
     * The task itself is the callable, so no composite is built and no last subtask name is
     * recorded.
     */
    @Override
    public TaskCallable<VmOpsResponse> getCallable() {
        return this;
    }

}
