/*
 * Deploys a UAG VM from a Nutanix template or deletes one by client id and secret, returning a
 * TaskInfo.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation;

import com.solbevo.horizon.sg.xpe.model.uag.UagVmNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

public interface UAGOperations {
    TaskInfo deploy(UagVmNutanix template);
    TaskInfo delete(String uagClientId, String uagClientSecret);
}
