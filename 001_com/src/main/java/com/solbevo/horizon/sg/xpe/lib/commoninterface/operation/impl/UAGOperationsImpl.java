/*
 * Deploys and deletes UAG VMs as asynchronous tasks. Each method wraps one NutanixUAGService call
 * in a lambda and passes it to the inherited runAsyncTask, returning the TaskInfo that
 * runAsyncTask returns.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl;

import com.solbevo.horizon.sg.xpe.lib.commoninterface.FutureManager;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.NutanixBaseOperations;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.UAGOperations;
import com.solbevo.horizon.sg.xpe.lib.service.uag.NutanixUAGService;
import com.solbevo.horizon.sg.xpe.model.UAGTask;
import com.solbevo.horizon.sg.xpe.model.uag.UagVmNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class UAGOperationsImpl extends NutanixBaseOperations<UAGTask> implements UAGOperations {

    private final NutanixUAGService uagService;

    public UAGOperationsImpl(NutanixUAGService uagService, FutureManager futureManager) {
        super(futureManager);
        this.uagService = uagService;
    }

    @Override
    public TaskInfo deploy(UagVmNutanix uagVmNutanix) {
        // The UagVmNutanix is captured by the lambda and passed to the service unchanged.
        return runAsyncTask(() -> uagService.deploy(uagVmNutanix));
    }

    @Override
    public TaskInfo delete(String vmExtId, String categoryName) {
        // Both identifiers go to the service as given, with no checks here.
        return runAsyncTask(() -> uagService.delete(vmExtId, categoryName));
    }
}
