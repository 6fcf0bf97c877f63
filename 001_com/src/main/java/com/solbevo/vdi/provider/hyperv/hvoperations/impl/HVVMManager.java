/*
 * Exposes VM and template operations on Hyper-V: one lookup that is delegated to the synchronous
 * manager, and four jobs (delete VM, clone template to VM, convert VM to template, delete
 * template) that each start the script in the given specs asynchronously and return that specs'
 * handle. The same executors serve both paths and are passed to the sync manager on each lookup.
 * The asynchronous methods add no handle check or exception handling of their own, so anything
 * executeScriptAsync throws reaches the caller.
 */
package com.solbevo.vdi.provider.hyperv.hvoperations.impl;

import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVVMManager;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVVMManagerSync;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

import lombok.NonNull;

/**
 * Class responsible for managing Hyper-V VM and template operations.
 * This class provides methods to fetch, clone, convert and delete VMs and templates.
 */
public class HVVMManager implements IHVVMManager {
    private final HVExecutors executors;
    private final IHVVMManagerSync hvVMManagerSync;

    public HVVMManager(HVExecutors executors, IHVVMManagerSync hvVMManagerSync) {
        this.executors = executors;
        this.hvVMManagerSync = hvVMManagerSync;
    }

    /**
     * Retrieves information about a vm instance.
     * 
     * @param request Get vm request containing the instance ID.
     * @return OperationHandle with GetVmResponse containing instance details.
     */
    @Override
    public OperationHandle<GetVmResponse> getVMInfoById(@NonNull GetVmRequest request) {
        // Only this method goes through hvVMManagerSync; the executors field is passed along so
        // the lookup runs on the same executors as the asynchronous jobs.
        return hvVMManagerSync.fetchVMInfoById(request, executors);
    }

    @Override
    public OperationHandle<VmOpsResponse> deleteVM(@NonNull HVOperationSpecs specs) {
        // The handle is read from specs after the job has been started, so the caller gets the
        // handle belonging to this specs.
        executors.executeScriptAsync(specs);
        return specs.getHandle();
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> cloneTemplateToVM(@NonNull HVOperationSpecs specs) {
        executors.executeScriptAsync(specs);
        return specs.getHandle();
    }

    @Override
    public OperationHandle<CreateResourcesResponse> convertVMToTemplate(@NonNull HVOperationSpecs specs) {
        executors.executeScriptAsync(specs);
        return specs.getHandle();
    }

    @Override
    public OperationHandle<ProviderOpsResponse> deleteTemplate(@NonNull HVOperationSpecs specs) {
        executors.executeScriptAsync(specs);
        return specs.getHandle();
    }
}
