/*
 * Per-VM operations contract for Nutanix: each method acts on the VM given by a VmInfo within a
 * VmTemplateNutanix and returns a TaskInfo rather than a direct result. It covers power control,
 * deletion, cloning, task lookup, snapshots, category assignment, reset, vTPM switching and GPU
 * attach and removal. Most operations come in pairs where the longer overload adds a taskId
 * string, while the snapshot, revert, delete-all-snapshot and reset overloads add a snapshotName
 * instead.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation;

import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfileInfo;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

public interface VMOperationInterface {
    TaskInfo powerOn(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo powerOn(VmTemplateNutanix vmTemplate, VmInfo vmName, String taskId);
    TaskInfo powerOff(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo powerOff(VmTemplateNutanix vmTemplate, VmInfo vmName, String taskId);
    TaskInfo restart(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo restart(VmTemplateNutanix vmTemplate, VmInfo vmName, String taskId);
    TaskInfo shutDown(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo shutDown(VmTemplateNutanix vmTemplate, VmInfo vmName, String taskId);
    TaskInfo delete(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo delete(VmTemplateNutanix vmTemplate, VmInfo vmName, String taskId);
    TaskInfo clone(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo clone(VmTemplateNutanix vmTemplate, VmInfo vmName, String taskId);
    TaskInfo getVmTask(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo getVmTask(VmTemplateNutanix vmTemplate, VmInfo vmName,String taskId);
    /**
     * findVmsByName exists only in this long form, taking both a taskId and an isProtobuf flag.
     */
    TaskInfo findVmsByName(VmTemplateNutanix vmTemplate, VmInfo vmName,String taskId, boolean isProtobuf);
    /**
     * getVmTaskAsync has only the two-argument form, with no taskId overload.
     */
    TaskInfo getVmTaskAsync(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo createSnapshot(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo createSnapshot(VmTemplateNutanix vmTemplate, VmInfo vmName,String snapshotName);
    TaskInfo revertSnapshot(VmTemplateNutanix vmTemplate, VmInfo vmInfo);
    TaskInfo revertSnapshot(VmTemplateNutanix vmTemplate, VmInfo vmInfo, String snapshotName);
    TaskInfo getSnapshot(VmTemplateNutanix vmTemplate, VmInfo vmInfo);
    TaskInfo getSnapshot(VmTemplateNutanix vmTemplate, VmInfo vmInfo, String snapshotName);
    TaskInfo deleteAllSnapshot(VmTemplateNutanix vmTemplate, VmInfo vmInfo);
    TaskInfo deleteAllSnapshot(VmTemplateNutanix vmTemplate, VmInfo vmInfo, String snapshotName);
    /**
     * addVmToCategory likewise has a single form with no taskId or snapshotName.
     */
    TaskInfo addVmToCategory(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo resetVm(VmTemplateNutanix vmTemplate, VmInfo vmInfo);
    TaskInfo resetVm(VmTemplateNutanix vmTemplate, VmInfo vmInfo, String snapshotName);
    /**
     * enabledVtpm is a boxed Boolean, so implementations can receive null as well as true or
     * false.
     */
    TaskInfo updateVtpm(VmTemplateNutanix vmTemplate, VmInfo vmInfo, Boolean enabledVtpm);
    TaskInfo updateVtpm(VmTemplateNutanix vmTemplate, VmInfo vmInfo, Boolean enabledVtpm, String taskId);
    TaskInfo createGpu(VmTemplateNutanix vmTemplate, VmInfo vmInfo, GpuProfileInfo gpuProfileInfo);
    TaskInfo createGpu(VmTemplateNutanix vmTemplate, VmInfo vmInfo, GpuProfileInfo gpuProfileInfo, String taskId);
    TaskInfo deleteGpu(VmTemplateNutanix vmTemplate, VmInfo vmInfo);
    TaskInfo deleteGpu(VmTemplateNutanix vmTemplate, VmInfo vmInfo,String taskId);

}
