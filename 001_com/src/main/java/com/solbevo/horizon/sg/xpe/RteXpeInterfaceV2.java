package com.solbevo.horizon.sg.xpe;

import com.solbevo.horizon.sg.common.rte.model.TaskFuture;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;

import java.util.Map;

/**
 * Unlike RteXpeInterface, every call, including power and delete operations on a single VM, takes
 * a VmTemplateNutanix. VM operations return VmTask instead of XpeTask, and prepare returns
 * TemplateTask. Clone and deploy take no VM name, source VM or folder ID arguments, only the
 * template and a NutanixVmCustomization. deleteVM accepts a free-form string map. unPrime exists
 * only here.
 */
public interface RteXpeInterfaceV2 {

    /**
     * Prepare Template.
     *
     * @param template VmTemplateNutanix
     * @return Task
     */
    TaskFuture<TemplateTask> prepare(VmTemplateNutanix template);

    /**
     * UnPrime Template.
     *
     * @param template VmTemplateNutanix
     * @return Task
     */
    TaskFuture<TemplateTask> unPrime(VmTemplateNutanix template);

    /**
     * Clone VM.
     *
     * @param template VmTemplateNutanix
     * @param params NutanixVmCustomization
     * @return Clone Task
     */
    TaskFuture<VmTask> cloneVM(VmTemplateNutanix template,
                                     NutanixVmCustomization params);

    /**
     * Deploy VM from template.
     *
     * @param template VmTemplateNutanix
     * @param params NutanixVmCustomization
     * @return deploy Task
     */
    TaskFuture<VmTask> deployVM(VmTemplateNutanix template,
                                      NutanixVmCustomization params);



    /**
     * Delete VM.
     *
     * @param template VmTemplateNutanix
     * @param vmId VM ID
     * @param params DeleteRequestParams
     * @return deleteVM
     */
    TaskFuture<VmTask> deleteVM(VmTemplateNutanix template, String vmId,
                                      Map<String, String> params);

    /**
     * Power ON VM.
     *
     * @param template VmTemplateNutanix
     * @param vmId VM ID
     * @return Task
     */
    TaskFuture<VmTask> powerOnVM(VmTemplateNutanix template, String vmId);

    /**
     * Power Off VM.
     *
     * @param template VmTemplateNutanix
     * @param vmId VM ID
     * @return Task
     */
    TaskFuture<VmTask> powerOffVM(VmTemplateNutanix template, String vmId);

    /**
     * Reboot VM.
     *
     * @param template VmTemplateNutanix
     * @param vmId VM ID
     * @return Task
     */
    TaskFuture<VmTask> rebootVM(VmTemplateNutanix template, String vmId);

    /**
     * Shutdown VM via guest tools.
     *
     * @param template VmTemplateNutanix
     * @param vmId VM ID
     * @return Task
     */
    TaskFuture<VmTask> guestShutDownVM(VmTemplateNutanix template, String vmId);

    /**
     * Get VM.
     *
     * @param template VmTemplateNutanix
     * @param vmId VM ID
     * @return virtual machine
     */
    TaskFuture<VirtualMachine> getVM(VmTemplateNutanix template, String vmId);

    /**
     * Destroy Template.
     *
     * @param template vmTemplateNutanix
     * @return Task
     */
    TaskFuture<TemplateTask> destroy(VmTemplateNutanix template);

    /**
     * Get Template.
     *
     * @param template vmTemplateNutanix
     * @return Task
     */
    TaskFuture<TemplateTask> list(VmTemplateNutanix template);
}
