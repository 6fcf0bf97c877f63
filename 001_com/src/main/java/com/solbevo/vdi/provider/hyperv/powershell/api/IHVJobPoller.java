/*
 * Declares a poller that registers HVOperationSpecs under a returned String job id, which is later
 * used to look them up or cancel them.
 */
package com.solbevo.vdi.provider.hyperv.powershell.api;

import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

public interface IHVJobPoller {
    public String registerCallback(HVOperationSpecs operationSpecs);
    public HVOperationSpecs getOperationSpecs(String jobId);
    public boolean cancelRegistration(String jobId);
    public void close();
}
