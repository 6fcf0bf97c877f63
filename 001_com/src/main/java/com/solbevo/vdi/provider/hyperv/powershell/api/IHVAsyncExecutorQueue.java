/*
 * Declares a queue that accepts HVOperationSpecs through a void submit, plus close.
 */
package com.solbevo.vdi.provider.hyperv.powershell.api;

import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

public interface IHVAsyncExecutorQueue {

	public void submit(HVOperationSpecs operationSpecs);

    public void close();
}
