/*
 * Turns each RteXpeInterfaceV2 call into an asynchronous job on its own pool and picks the V2 or
 * the V4 service object for it. The constructor reads both service objects and the API version
 * once from the factory's discovery connection, so every later call takes the same branch. run
 * submits the work and wraps the resulting CompletableFuture with a fresh random id. RteServer
 * answers the request when that future completes.
 */
package com.solbevo.horizon.sg.xpe;

import com.solbevo.horizon.sg.common.rte.model.TaskFuture;
import com.solbevo.horizon.sg.common.rte.model.TaskFutureServer;
import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.DiscoveryOperationsImpl;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV2;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV4;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.SimpleExecutor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * RteXpeInterfaceV2 on top of one Prism connection: each call runs on the V2 service (V3 API) or
 * the V4 service, as the connection's API version says, and its task is the returned future.
 * VM calls address the VM by its name (the VM id of the request).
 */
@Slf4j
public class RteXpeServiceV2 implements RteXpeInterfaceV2 {
    private final ApeServiceImplV2 apeServiceImplV2;
    private final ApeServiceImplV4 apeServiceImplV4;
    /**
     * Fixed at construction. Only V3 selects the V2 service; both V4 and V42 go to the V4 service.
     */
    private final NutanixApiVersion nutanixApiVersion;
    /**
     * Created with 8 and the name RteXpe; every job of this instance shares it.
     */
    private final ExecutorService executor = SimpleExecutor.boundedExecutor(8, "RteXpe");

    public RteXpeServiceV2(NutanixInterfaceFactory factory) {
        DiscoveryOperationsImpl connection = factory.getDiscoveryOperationsInterface();
        this.apeServiceImplV2 = connection.getApeServiceImplV2();
        this.apeServiceImplV4 = connection.getApeServiceImplV4();
        this.nutanixApiVersion = connection.getNutanixApiVersion();
    }

    /**
     * Called inside each job's lambda, so the choice is made on the pool thread when the job runs.
     * The result never changes because the version is final.
     */
    private boolean isV3() {
        return NutanixApiVersion.isV3(nutanixApiVersion);
    }

    /**
     * A failure inside work completes the future exceptionally instead of throwing to the caller,
     * so RteServer reports it as the task's error. The id is a new random UUID for each call and
     * is separate from the request's task id.
     */
    private <T> TaskFuture<T> run(Supplier<T> work) {
        return new TaskFutureServer<>(UUID.randomUUID().toString(), CompletableFuture.supplyAsync(work, executor));
    }

    @Override
    public TaskFuture<TemplateTask> prepare(VmTemplateNutanix template) {
        return run(() -> isV3() ? apeServiceImplV2.prepareDtemplate(template) : apeServiceImplV4.prepareDtemplate(template));
    }

    @Override
    public TaskFuture<TemplateTask> unPrime(VmTemplateNutanix template) {
        return run(() -> isV3() ? apeServiceImplV2.unPrimeDtemplateWithInternalParentVm(template)
                : apeServiceImplV4.unPrimeDtemplateWithInternalParentVm(template));
    }

    @Override
    public TaskFuture<VmTask> cloneVM(VmTemplateNutanix template, NutanixVmCustomization params) {
        return run(() -> isV3() ? apeServiceImplV2.cloneVirtualMachineTask(template, params)
                : apeServiceImplV4.cloneVirtualMachineTask(template, params));
    }

    @Override
    public TaskFuture<VmTask> deployVM(VmTemplateNutanix template, NutanixVmCustomization params) {
        return run(() -> isV3() ? apeServiceImplV2.deployVirtualMachineTask(template, params)
                : apeServiceImplV4.deployVirtualMachineTask(template, params));
    }

    @Override
    public TaskFuture<VmTask> deleteVM(VmTemplateNutanix template, String vmId, Map<String, String> params) {
        // params is passed unchanged to whichever service is selected.
        return run(() -> isV3() ? apeServiceImplV2.deleteVm(template, vmId, params) : apeServiceImplV4.deleteVm(template, vmId, params));
    }

    @Override
    public TaskFuture<VmTask> powerOnVM(VmTemplateNutanix template, String vmId) {
        // On this path the two extra power-on arguments are always null.
        return run(() -> isV3() ? apeServiceImplV2.powerOnVm(template, vmId, null, null)
                : apeServiceImplV4.powerOnVm(template, vmId, null, null));
    }

    @Override
    public TaskFuture<VmTask> powerOffVM(VmTemplateNutanix template, String vmId) {
        return run(() -> isV3() ? apeServiceImplV2.powerOffVm(template, vmId) : apeServiceImplV4.powerOffVm(template, vmId));
    }

    @Override
    public TaskFuture<VmTask> rebootVM(VmTemplateNutanix template, String vmId) {
        return run(() -> isV3() ? apeServiceImplV2.rebootVmAcpi(template, vmId) : apeServiceImplV4.rebootVmAcpi(template, vmId));
    }

    @Override
    public TaskFuture<VmTask> guestShutDownVM(VmTemplateNutanix template, String vmId) {
        return run(() -> isV3() ? apeServiceImplV2.shutdownVmAcpi(template, vmId) : apeServiceImplV4.shutdownVmAcpi(template, vmId));
    }

    @Override
    public TaskFuture<VirtualMachine> getVM(VmTemplateNutanix template, String vmId) {
        // The lookup result is unwrapped with getVirtualMachine, so the future carries only the VM
        // and not the lookup's wrapper.
        return run(() -> (isV3() ? apeServiceImplV2.getVirtualMachineByName(template, vmId)
                : apeServiceImplV4.getVirtualMachineByName(template, vmId)).getVirtualMachine());
    }

    @Override
    public TaskFuture<TemplateTask> destroy(VmTemplateNutanix template) {
        return run(() -> isV3() ? apeServiceImplV2.deleteDtemplate(template) : apeServiceImplV4.deleteDtemplate(template));
    }

    @Override
    public TaskFuture<TemplateTask> list(VmTemplateNutanix template) {
        return run(() -> isV3() ? apeServiceImplV2.getAllVirtualMachinesTask(template)
                : apeServiceImplV4.getAllVirtualMachinesTask(template));
    }
}
