package com.solbevo.vdi.provider.api;

import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;

/**
 * Interface representing the capabilities of a provider. This interface aggregates information
 * about the supported features, field configurations, and operational capabilities of a provider.
 */
public interface ProviderCapabilities {

	/**
	 * Returns the capability of the provider. This includes information about the supported features,
	 * field configurations, and operational capabilities.
	 *
	 * @return the capability of the provider
	 */
	ProviderCapability getCapability();
}
