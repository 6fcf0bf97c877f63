/*
 * Runs template and VM lifecycle operations (prepare, unprime, delete the template category,
 * clone, delete and list) as background tasks. Each method builds a Callable, submits it to the
 * inherited futureManager and returns a TaskInfo holding the future's id at once, before the work
 * finishes. When the work ends, the inherited onComplete is called asynchronously with the result
 * or exception. nutanixApiVersion decides the service: when isV3 is true, apeServiceImplV2 is
 * used, otherwise apeServiceImplV4. For prepare, unprime and delete, each service's
 * isHcsDeployment flag chooses between the internal-parent-VM variant and the plain one.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl;

import com.solbevo.horizon.sg.xpe.lib.commoninterface.FutureManager;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.NutanixBaseOperations;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.TemplateOperationsInterface;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.task.TaskFuture;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV2;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV4;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Extends NutanixBaseOperations, which supplies the futureManager field and the onComplete
 * callback used by every method here.
 */
@Slf4j
@Getter
public class TemplateOperationsImpl extends NutanixBaseOperations<XpeTask> implements TemplateOperationsInterface {

    private final ApeServiceImplV2 apeServiceImplV2;
    private final ApeServiceImplV4 apeServiceImplV4;
    /**
     * Fixed at construction and read on every call, so one instance always talks to the same
     * service for the version it was built with.
     */
    private final NutanixApiVersion nutanixApiVersion;

    public TemplateOperationsImpl(ApeServiceImplV2 apeServiceImplV2,
                                  FutureManager futureManager,
                                  ApeServiceImplV4 apeServiceImplV4,
                                  NutanixApiVersion nutanixApiVersion) {
        super(futureManager);
        this.apeServiceImplV2 = apeServiceImplV2;
        this.apeServiceImplV4 = apeServiceImplV4;
        this.nutanixApiVersion = nutanixApiVersion;
    }
    @Override
    public TaskInfo prepare(VmTemplateNutanix vmTemplateNutanix) {
        // A non-V3 version runs inline against the V4 service; V3 delegates to the two-argument
        // overload, passing the V2 service's HCS flag.
        if (!NutanixApiVersion.isV3(nutanixApiVersion)) {
            // The HCS check runs synchronously on the caller's thread, so the variant is fixed
            // before the task is submitted and is not re-checked when it runs.
            boolean useItvm = apeServiceImplV4.isHcsDeployment();

            Callable<TemplateTask> callable = useItvm ?
                    () -> apeServiceImplV4.prepareDtemplateWithInternalParentVm(vmTemplateNutanix) :
                    () -> apeServiceImplV4.prepareDtemplate(vmTemplateNutanix);

            // The returned TaskInfo carries only the future's id; callers track progress by that
            // id, not by the TemplateTask value.
            TaskFuture<TemplateTask> taskFuture = futureManager.run(callable);
            TaskInfo taskInfo = new TaskInfo(taskFuture.id());
            // whenCompleteAsync fires on both success and failure, so onComplete receives a null
            // ret when ex is set and a null ex on success.
            taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
            return taskInfo;
        } else {
            return prepare(vmTemplateNutanix, apeServiceImplV2.isHcsDeployment());
        }
    }


    /**
     * The flag is taken from the caller, and the work always goes to apeServiceImplV2 whatever
     * nutanixApiVersion holds.
     */
    public TaskInfo prepare(VmTemplateNutanix vmTemplateNutanix, boolean useInternalParentVm) {
        Callable<TemplateTask> templateTaskCallable = useInternalParentVm ?
                () -> apeServiceImplV2.prepareDtemplateWithInternalParentVm(vmTemplateNutanix)
                : () -> apeServiceImplV2.prepareDtemplate(vmTemplateNutanix);
        TaskFuture<TemplateTask> taskFuture = futureManager.run(templateTaskCallable);
        TaskInfo taskInfo = new TaskInfo(taskFuture.id());
        taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
        return taskInfo;
    }

    @Override
    public TaskInfo unPrime(VmTemplateNutanix vmTemplateNutanix) {
        if (!NutanixApiVersion.isV3(nutanixApiVersion)) {
            boolean useItvm = apeServiceImplV4.isHcsDeployment();

            // Without HCS, no service call is made: the callable builds a TemplateTask already
            // marked SUCCEEDED and COMPLETED, with id set to the template's name, so callers still
            // get a trackable task.
            Callable<TemplateTask> callable = useItvm ?
                    () -> apeServiceImplV4.unPrimeDtemplateWithInternalParentVm(vmTemplateNutanix) :
                    () -> TemplateTask.builder()
                            .templateOperation(TemplateTask.TemplateOperation.UNPRIME)
                            .id(vmTemplateNutanix.getName())
                            .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .taskStatus(XpeTask.TaskStatus.COMPLETED)
                            .build();

            TaskFuture<TemplateTask> taskFuture = futureManager.run(callable);
            TaskInfo taskInfo = new TaskInfo(taskFuture.id());
            taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
            return taskInfo;
        } else {
            return unPrime(vmTemplateNutanix, apeServiceImplV2.isHcsDeployment());
        }
    }

    /**
     * Mirrors the V4 unprime above but uses apeServiceImplV2 for the internal-parent case; the
     * non-HCS case again does no remote work.
     */
    public TaskInfo unPrime(VmTemplateNutanix vmTemplateNutanix, boolean useInternalParentVm) {
        Callable<TemplateTask> templateTaskCallable = useInternalParentVm ?
                () -> apeServiceImplV2.unPrimeDtemplateWithInternalParentVm(vmTemplateNutanix) :
                () -> TemplateTask.builder()
                        .templateOperation(TemplateTask.TemplateOperation.UNPRIME)
                        .id(vmTemplateNutanix.getName())
                        .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .taskStatus(XpeTask.TaskStatus.COMPLETED)
                        .build();
        TaskFuture<TemplateTask> taskFuture = futureManager.run(templateTaskCallable);
        TaskInfo taskInfo = new TaskInfo(taskFuture.id());
        taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
        return taskInfo;
    }

    @Override
    public TaskInfo deleteTemplateCategoryOnly(VmTemplateNutanix vmTemplateNutanix, boolean force) {
        // Only the API version chooses the service here; force is passed through unchanged and
        // there is no HCS variant.
        Callable<TemplateTask> templateTaskCallable = NutanixApiVersion.isV3(nutanixApiVersion)
                ? () -> apeServiceImplV2.deleteTemplateCategoryOnly(vmTemplateNutanix, force)
                : () -> apeServiceImplV4.deleteTemplateCategoryOnly(vmTemplateNutanix, force);
        TaskFuture<TemplateTask> taskFuture = futureManager.run(templateTaskCallable);
        TaskInfo taskInfo = new TaskInfo(taskFuture.id());
        taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
        return taskInfo;
    }

    @Override
    public TaskInfo clone(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo) {
        // Delegates with a null requestId, so the customization's request id is left null.
        return clone(vmTemplateNutanix, vmInfo, null);
    }

    @Override
    public TaskInfo clone(VmTemplateNutanix vmTemplateNutanix, VmInfo vmInfo, String requestId) {
        // The customization carries only two values: vmId comes from the VM info's computer name,
        // and requestId is set as given, possibly null.
        NutanixVmCustomization nutanixVmCustomization = new NutanixVmCustomization();
        nutanixVmCustomization.setVmId(vmInfo.getComputerName());
        nutanixVmCustomization.setRequestId(requestId);
        Callable<VmTask> vmTaskCallable;
        // Both branches call deployVirtualMachineTaskH8 with the same arguments; only the service
        // differs.
        if (NutanixApiVersion.isV3(nutanixApiVersion)) {
            vmTaskCallable = () -> apeServiceImplV2.deployVirtualMachineTaskH8(vmTemplateNutanix, nutanixVmCustomization);
        } else {
            vmTaskCallable = () -> apeServiceImplV4.deployVirtualMachineTaskH8(vmTemplateNutanix, nutanixVmCustomization);
        }
        TaskFuture<VmTask> taskFuture = futureManager.run(vmTaskCallable);
        TaskInfo taskInfo = new TaskInfo(taskFuture.id());
        taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
        return taskInfo;
    }

    @Override
    public TaskInfo clone(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) {
        Callable<VmTask> vmTaskCallable;

        // Checks run in a fixed order: an internal-parent clone source wins first, and only when
        // it is absent is the image id looked up as a VM.
        if (!NutanixApiVersion.isV3(nutanixApiVersion)) {
            // 1) If an internal-parent clone source exists, use the internal-parent clone path.
            VmTemplateNutanix cloneSourceTemplate =
                    apeServiceImplV4.getCloneSourceTemplateForInternalParent(vmTemplateNutanix);

            // With ObjectUtils.isNotEmpty, any non-null template counts as present. The found
            // template itself is not passed on: the clone call gets the original template plus
            // true.
            if (ObjectUtils.isNotEmpty(cloneSourceTemplate)) {
                vmTaskCallable = () -> apeServiceImplV4.cloneVirtualMachineTask(vmTemplateNutanix, nutanixVmCustomization, true);
            } else {
                // 2) Otherwise, decide between clone vs deployTemplate by what image.id actually is:
                // - If image.id is a VM UUID -> clone path.
                // - If image.id is not found as VM (or not a VM UUID) -> deployTemplate.
                String imageId = vmTemplateNutanix.getImage().getId();
                // The lookup runs synchronously before submission. The code expects an object back
                // even when no VM matches, and reads "not found" from empty metadata; a null
                // return would throw at the next line.
                VirtualMachine parentVm = apeServiceImplV4.getVirtualMachineById(imageId);
                // Example: an image id that resolves to a VM with metadata takes the clone path
                // and logs its UUID; an id with no such VM falls through to
                // deployVirtualMachineTask.
                if (ObjectUtils.isNotEmpty(parentVm.getMetadata())) {
                    log.info("V4 cloneVM: image.id={} resolved to parent VM {}; using clone path", imageId, parentVm.getMetadata().getUuid());
                    vmTaskCallable = () -> apeServiceImplV4.cloneVirtualMachineTask(vmTemplateNutanix, nutanixVmCustomization);
                } else {
                    log.info("V4 cloneVM: image.id={} is not a VM UUID (or VM not found); using DeployTemplate path", imageId);
                    vmTaskCallable = () -> apeServiceImplV4.deployVirtualMachineTask(vmTemplateNutanix, nutanixVmCustomization);
                }
            }
        } else {
            // The V3 branch makes the same three-way choice against apeServiceImplV2, without
            // logging.
            VmTemplateNutanix internalParentCloneSourceTemplate =
                    apeServiceImplV2.getCloneSourceTemplateForInternalParent(vmTemplateNutanix);
            if (ObjectUtils.isNotEmpty(internalParentCloneSourceTemplate)) {
                vmTaskCallable = () -> apeServiceImplV2.cloneVirtualMachineTask(vmTemplateNutanix, nutanixVmCustomization, true);
            }  else {
                VirtualMachine parentVirtualMachine = apeServiceImplV2.getVirtualMachineById(vmTemplateNutanix.getImage().getId());
                if (ObjectUtils.isNotEmpty(parentVirtualMachine.getMetadata())) {
                    vmTaskCallable = () -> apeServiceImplV2.cloneVirtualMachineTask(vmTemplateNutanix, nutanixVmCustomization);
                } else {
                    vmTaskCallable = () -> apeServiceImplV2.deployVirtualMachineTask(vmTemplateNutanix, nutanixVmCustomization);
                }
            }
        }
        // Whichever callable was chosen, submission and the completion hook are the same as in the
        // other operations.
        TaskFuture<VmTask> taskFuture = futureManager.run(vmTaskCallable);
        TaskInfo taskInfo = new TaskInfo(taskFuture.id());
        taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
        return taskInfo;
    }

    @Override
    public TaskInfo delete(VmTemplateNutanix vmTemplateNutanix) {
        // Same structure as prepare: V4 decides the internal-parent variant from its own HCS flag,
        // and V3 delegates to the overload below.
        if (!NutanixApiVersion.isV3(nutanixApiVersion)) {
            boolean useItvm = apeServiceImplV4.isHcsDeployment();

            Callable<TemplateTask> callable = useItvm ?
                    () -> apeServiceImplV4.deleteDtemplateWithInternalParentVm(vmTemplateNutanix) :
                    () -> apeServiceImplV4.deleteDtemplate(vmTemplateNutanix);

            TaskFuture<TemplateTask> taskFuture = futureManager.run(callable);
            TaskInfo taskInfo = new TaskInfo(taskFuture.id());
            taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
            return taskInfo;
        } else {
            return delete(vmTemplateNutanix, apeServiceImplV2.isHcsDeployment());
        }
    }

    /**
     * The flag comes from the caller, and the work always uses apeServiceImplV2.
     */
    public TaskInfo delete(VmTemplateNutanix vmTemplateNutanix, boolean useInternalParentVm) {
        Callable<TemplateTask> templateTaskCallable = useInternalParentVm ?
                () -> apeServiceImplV2.deleteDtemplateWithInternalParentVm(vmTemplateNutanix) :
                () -> apeServiceImplV2.deleteDtemplate(vmTemplateNutanix);
        TaskFuture<TemplateTask> taskFuture = futureManager.run(templateTaskCallable);
        TaskInfo taskInfo = new TaskInfo(taskFuture.id());
        taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
        return taskInfo;
    }

    @Override
    public TaskInfo list(VmTemplateNutanix vmTemplateNutanix) {
        // Listing is chosen only by API version and wraps the result in a TemplateTask like the
        // other template operations.
        Callable<TemplateTask> templateTaskCallable = NutanixApiVersion.isV3(nutanixApiVersion)
                ? () -> apeServiceImplV2.getAllVirtualMachinesTask(vmTemplateNutanix)
                : () -> apeServiceImplV4.getAllVirtualMachinesTask(vmTemplateNutanix);
        TaskFuture<TemplateTask> taskFuture = futureManager.run(templateTaskCallable);
        TaskInfo taskInfo = new TaskInfo(taskFuture.id());
        taskFuture.future().whenCompleteAsync((ret, ex) -> onComplete(ret, taskInfo, ex));
        return taskInfo;
    }
}
