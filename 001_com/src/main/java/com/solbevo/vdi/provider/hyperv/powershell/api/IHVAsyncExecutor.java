/*
 * Declares an executor that takes HVOperationSpecs, returns a String result, and exposes connected
 * and closed checks plus close.
 */
package com.solbevo.vdi.provider.hyperv.powershell.api;

import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

public interface IHVAsyncExecutor {

	public String executeScript(HVOperationSpecs operationSpecs) throws ProviderException;

	public boolean isConnected();
	
	public boolean isClosed();
	
    public void close();
}
