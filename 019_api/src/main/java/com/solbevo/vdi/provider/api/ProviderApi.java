package com.solbevo.vdi.provider.api;

import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;
import com.solbevo.vdi.provider.api.operations.VmOperations;

/**
 * Interface defining the operational APIs for a provider (e.g., VMware, AWS). This interface
 * aggregates various operational APIs that a provider can perform.
 */
public interface ProviderApi {
	/**
	 * Returns the DiscoveryOperations instance for performing discovery operations.
	 *
	 * @return the DiscoveryOperations instance
	 */
	DiscoveryOperations discovery();

	/**
	 * Returns the VmOperations instance for performing virtual machine operations.
	 *
	 * @return the VmOperations instance
	 */
	VmOperations vmOperations();

	/**
	 * Returns the ProviderOperations instance for performing provider-specific operations.
	 *
	 * @return the ProviderOperations instance
	 */
	ProviderOperations providerOperations();
}
