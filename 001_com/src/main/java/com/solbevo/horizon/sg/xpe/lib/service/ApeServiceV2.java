/*
 * Declares a service contract over VM templates, virtual machines, snapshots, recovery points,
 * storage containers and cluster hosts. Most operations take a VmTemplateNutanix plus VM names or
 * ids and return a VmTask or TemplateTask. getTaskStatus looks up a TaskStatus by task id.
 */
package com.solbevo.horizon.sg.xpe.lib.service;

import com.solbevo.horizon.sg.xpe.model.CustomResponse.ClustersResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.StorageConfig;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.TaskStatus;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public interface ApeServiceV2 {
    TemplateTask getAllVirtualMachinesTask(VmTemplateNutanix vmTemplateNutanix);
    TemplateTask prepareDtemplate(VmTemplateNutanix vmTemplateNutanix);
    TemplateTask prepareDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix);
    VirtualMachine getVirtualMachineById(String id);
    VmTask cloneVirtualMachineTask(VmTemplateNutanix source, NutanixVmCustomization cacheNutanixVm);
    /**
     * Adds an includeResources flag to the two-argument overload above.
     */
    VmTask cloneVirtualMachineTask(VmTemplateNutanix source, NutanixVmCustomization cacheNutanixVm , boolean includeResources);
    VmTask deployVirtualMachineTask(VmTemplateNutanix source, NutanixVmCustomization nutanixVmCustomization);
    /**
     * powerOnCallable is a raw Callable, so the contract places no bound on what it returns. Both
     * a name and a uuid identify the VM.
     */
    VmTask powerOnVm(VmTemplateNutanix vmTemplateNutanix, String name, String uuid, Callable powerOnCallable);
    VmTask powerOffVm(VmTemplateNutanix vmTemplateNutanix, String name);
    TaskStatus getTaskStatus(String taskId);
    /**
     * deleteChildren is a string-to-string map whose keys and values this contract does not
     * define.
     */
    VmTask deleteVm(VmTemplateNutanix vmTemplateNutanix, String vmUuid, Map<String,String> deleteChildren);
    VmTask rebootVm(VmTemplateNutanix vmTemplateNutanix, String vmUuid);
    VmTask guestShutDownVm(VmTemplateNutanix vmTemplateNutanix, String vmUuid);
    /**
     * enable is a boxed Boolean, so callers can pass null as well as true or false.
     */
    VmTask updateVtpm(VmTemplateNutanix vmTemplateNutanix, String vmUuid, Boolean enable);
    VmTask createSnapshot(VmTemplateNutanix vmTemplateNutanix, String vmUuid, String snapshotName);
    VmTask resetVm(VmTemplateNutanix vmTemplateNutanix, String id);
    StorageConfig getAllStorageContainers();
    /**
     * Returns only the nested ClusterHost entries for one cluster id, not a whole
     * ClustersResponse.
     */
    List<ClustersResponse.ClusterHost> getAllHostByClusterId(String clusterId);
    VmTask getAllSnapshotsForVMTask(VmTemplateNutanix vmTemplateNutanix, String vmUuid);
    VmTask revertSnapshotTask(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName);
    /**
     * Unlike most operations, this and deleteRecoveryPoint take no VmTemplateNutanix. The VM is
     * named through the uuid and name strings.
     */
    VmTask deleteRevertRecoveryPoint(String vmUuid, String vmName, String revertRecoveryPointId, String dtemplateVMName);
    /**
     * Receives an existing VmTask alongside the snapshot id and VM identifiers, and returns a
     * VmTask.
     */
    VmTask deleteRecoveryPoint(String snapshotId, VmTask vmTask, String vmName, String vmUuid);
    VmTask revertRecoveryPoint(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName);
    VmTask deleteSnapshotTask(VmTemplateNutanix vmTemplateNutanix, String vmName);
    TemplateTask deleteDtemplate(VmTemplateNutanix vmTemplateNutanix);
    TemplateTask deleteDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix);
    TemplateTask unPrimeDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix);
    /**
     * deleteExportVm is a primitive flag, so a caller must always choose true or false.
     */
    TemplateTask deleteTemplateCategoryOnly(VmTemplateNutanix vmTemplateNutanix , boolean deleteExportVm);
}
