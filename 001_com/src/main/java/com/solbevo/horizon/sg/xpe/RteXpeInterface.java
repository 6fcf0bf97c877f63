package com.solbevo.horizon.sg.xpe;

import com.solbevo.horizon.sg.common.rte.model.TaskFuture;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone.CloneRequestParams;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.XpeTask;

/**
 * Every operation returns a TaskFuture. VM calls address a VM by ID and return XpeTask, except
 * getVM, which yields a VirtualMachine. Template calls take a snapshot ID, whereas deployVM takes
 * a template ID. list yields a TemplateTask. Only deployVM takes a folder ID; cloneVM and deployVM
 * share CloneRequestParams.
 */
public interface RteXpeInterface {
    /**
     * Clone VM.
     *
     * @param sourceVmId source VM ID
     * @param vmName     New VM name
     * @param params     Additional params
     * @return Task
     */
    TaskFuture<XpeTask> cloneVM(String sourceVmId, String vmName, CloneRequestParams params);

    /**
     * Deploy VM from template.
     *
     * @param templateId Template ID
     * @param vmName     VM name
     * @param folderId   Folder ID
     * @param params     Additional params
     * @return Task
     */
    TaskFuture<XpeTask> deployVM(String templateId, String vmName, String folderId, CloneRequestParams params);

    /**
     * Delete VM.
     *
     * @param vmId VM ID
     * @return Task
     */
    TaskFuture<XpeTask> deleteVM(String vmId);

    /**
     * Power ON VM.
     *
     * @param vmId VM ID
     * @return Task
     */
    TaskFuture<XpeTask> powerOnVM(String vmId);

    /**
     * Power Off VM.
     *
     * @param vmId VM ID
     * @return Task
     */
    TaskFuture<XpeTask> powerOffVM(String vmId);

    /**
     * Reboot VM.
     *
     * @param vmId VM ID
     * @return Task
     */
    TaskFuture<XpeTask> rebootVM(String vmId);

    /**
     * Shutdown VM via guest tools.
     *
     * @param vmId VM ID
     * @return Task
     */
    TaskFuture<XpeTask> guestShutDownVM(String vmId);

    /**
     * Get VM.
     *
     * @param vmId VM ID
     * @return virtual machine
     */
    TaskFuture<VirtualMachine> getVM(String vmId);


    /**
     * Prepare Template.
     *
     * @param snapshotId Snapshot ID
     * @return Task
     */
    TaskFuture<XpeTask> prepare(String snapshotId);

    /**
     * Destroy Template.
     *
     * @param snapshotId Snapshot ID
     * @return Task
     */
    TaskFuture<XpeTask> destroy(String snapshotId);

    /**
     * Get Template.
     *
     * @param snapshotId Snapshot ID
     * @return Task
     */
    TaskFuture<TemplateTask> list(String snapshotId);
}
