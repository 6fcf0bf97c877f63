/*
 * Declares a connector whose boolean connect result comes before running scripts that return
 * parsed JSON.
 */
package com.solbevo.vdi.provider.hyperv.powershell.api;

import com.google.gson.JsonElement;
import com.solbevo.vdi.provider.api.exception.ProviderException;

public interface IHVConnector {

	boolean connectToHyperV();

	JsonElement executeScript(String script) throws ProviderException;

	/**
	 * Overload that takes a timeout in milliseconds.
	 */
	JsonElement executeScript(String script, long timeoutMillis) throws ProviderException;

	boolean isConnected();

	void close();
}
