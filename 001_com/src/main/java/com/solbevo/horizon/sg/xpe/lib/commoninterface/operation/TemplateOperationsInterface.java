/*
 * Template lifecycle contract for Nutanix: each call starts work on a VmTemplateNutanix (prepare,
 * un-prime, remove only its category, clone, delete or list) and returns a TaskInfo to track it.
 * Clone has three overloads, taking a VmInfo with or without a taskId, or a
 * NutanixVmCustomization.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation;

import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

public interface TemplateOperationsInterface {
    TaskInfo prepare(VmTemplateNutanix vmTemplate);
    TaskInfo unPrime(VmTemplateNutanix vmTemplate);
    TaskInfo deleteTemplateCategoryOnly(VmTemplateNutanix vmTemplate , boolean assignSourceVmToSerialCategory);
    TaskInfo clone(VmTemplateNutanix vmTemplate, VmInfo vmName);
    TaskInfo clone(VmTemplateNutanix vmTemplate, VmInfo vmName, String taskId);
    TaskInfo clone(VmTemplateNutanix vmTemplate, NutanixVmCustomization vmCustomization);
    TaskInfo delete(VmTemplateNutanix vmTemplate);
    TaskInfo list(VmTemplateNutanix vmTemplate);
}
