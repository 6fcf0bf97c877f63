package com.solbevo.vdi.provider.hyperv;

import com.solbevo.vdi.provider.api.ProviderApi;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;
import com.solbevo.vdi.provider.api.operations.VmOperations;

import java.util.Objects;

/**
 * Implementation of {@link ProviderApi} for Microsoft Hyper-V based environments.
 *
 * <p>This class aggregates the provider-specific implementations of:</p>
 * <ul>
 *   <li>{@link DiscoveryOperations} for discovery</li>
 *   <li>{@link VmOperations} for virtual machine lifecycle management</li>
 *   <li>{@link ProviderOperations} for provider operations</li>
 * </ul>
 */
final class HypervProviderApi implements ProviderApi {

    /**
     * The three parts are fixed at construction. Each accessor returns the same shared instance on
     * every call.
     */
    private final DiscoveryOperations discoveryOperations;
    private final VmOperations vmOperations;
    private final ProviderOperations providerOperations;

    /**
     * Creates a new Hyper-V ProviderApi instance.
     *
     * @param discoveryOperations  implementation for discovery operations
     * @param vmOperations implementation for VM lifecycle operations
     * @param providerOperations implementation for provider operations
     */
    HypervProviderApi(
            final DiscoveryOperations discoveryOperations,
            final VmOperations vmOperations,
            final ProviderOperations providerOperations) {

        // Failing fast here guarantees that none of the accessors can return null.
        this.discoveryOperations = Objects.requireNonNull(
                discoveryOperations,
                "discoveryOperations cannot be null");

        this.vmOperations = Objects.requireNonNull(
                vmOperations,
                "vmOperations cannot be null");

        this.providerOperations = Objects.requireNonNull(
            providerOperations,
            "providerOperations cannot be null");
    }

    /**
     * Returns discovery operations portion of the Hyper-V provider API.
     */
    @Override
    public DiscoveryOperations discovery() {
        return discoveryOperations;
    }

    /**
     * Returns VM operations portion of the Hyper-V provider API.
     */
    @Override
    public VmOperations vmOperations() {
        return vmOperations;
    }

    /**
     * Returns the provider operations portion of the Hyper-V provider API, never null given the
     * constructor check.
     */
    @Override
    public ProviderOperations providerOperations() {
        return providerOperations;
    }
}
