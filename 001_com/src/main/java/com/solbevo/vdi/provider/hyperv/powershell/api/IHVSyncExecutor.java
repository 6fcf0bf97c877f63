/*
 * Declares a synchronous executor that returns a script's JSON result; unlike the async executor,
 * its connection check declares ProviderException.
 */
package com.solbevo.vdi.provider.hyperv.powershell.api;

import com.google.gson.JsonElement;
import com.solbevo.vdi.provider.api.exception.ProviderException;

public interface IHVSyncExecutor{
    public JsonElement executeScript(String script) throws ProviderException;
    public boolean isConnected() throws ProviderException;
    public void close();
}
