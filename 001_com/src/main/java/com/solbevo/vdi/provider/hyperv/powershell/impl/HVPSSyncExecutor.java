package com.solbevo.vdi.provider.hyperv.powershell.impl;

import com.google.gson.JsonElement;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVConnector;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVSyncExecutor;

/**
 * Implementation of the synchronous executor for Hyper-V PowerShell operations.
 */
public class HVPSSyncExecutor implements IHVSyncExecutor, AutoCloseable {
	private static final Logger log = Logger.getLogger(HVPSSyncExecutor.class);

	private final IHVConnector connector;

	/**
	 * Constructor taking the connector from the given executors.
	 *
	 * @param context
	 *            HV executors.
	 */
	public HVPSSyncExecutor(HVExecutors context) {
		this.connector = context.getConnector();
		log.info("HVPSSyncExecutor initialized with injected connector from HVExecutors");
	}

	/**
	 * Executes a PowerShell script and returns the JSON response.
	 *
	 * @param script
	 *            the PowerShell script to execute
	 * @return the JSON response from the PowerShell script
	 */
	@Override
	public synchronized JsonElement executeScript(String script) throws ProviderException {
		ensureConnected();
		return connector.executeScript(script);
	}

	@Override
	public boolean isConnected() throws ProviderException {
		// A null connector counts as disconnected rather than throwing.
		return connector != null && connector.isConnected();
	}

	private void ensureConnected() throws ProviderException {
		if (!isConnected()) {
			log.error("Not connected to Hyper-V server.");
			throw new ProviderException("Not connected to Hyper-V server.", null);
		}
	}

	/**
	 * Gracefully shuts down the synchronous executor and releases all resources.
	 */
	@Override
	public void close() {
		if (connector != null) {
			try {
				connector.close();
				log.info("HVPSSyncExecutor shutdown completed.");
			} catch (Exception e) {
				log.error("Error during HVPSSyncExecutor shutdown: " + e.getMessage());
			}
		}
	}
}
