/*
 * Registers the OpenShift provider: every createClient call builds a new OpenshiftClient, while
 * the descriptor and auth scheme provider are shared singletons.
 */
package com.solbevo.vdi.provider.openshift;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.ProviderRegistration;
import com.solbevo.vdi.provider.api.auth.AuthSchemeProvider;
import com.solbevo.vdi.provider.api.config.ProviderSettings;

/**
 * This class is responsible for Providing Provider registration instances.
 */
public class OpenshiftRegistration implements ProviderRegistration {

    private static final Logger log = Logger.getLogger(OpenshiftRegistration.class);

    public OpenshiftRegistration() {
    }

    /**
     * Synchronized, so client creation, which includes the network bootstrap in the
     * OpenshiftClient constructor, runs one caller at a time on this instance.
     */
    @Override
    public synchronized ProviderClient createClient(final ProviderSettings providerSettings) {
        // The UUID is read before construction, so null settings fail here rather than inside
        // OpenshiftClient.
        final String repositoryUuid = providerSettings.getProviderUuid();
        log.debug("Requested new openshift client for repository uuid: {}", repositoryUuid);
        OpenshiftClient openshiftClient = new OpenshiftClient(providerSettings);
        log.debug("Created new openshift client for repository uuid: {}", repositoryUuid);
        return openshiftClient;
    }

    @Override
    public ProviderDescriptor getDescriptor() {
        return OpenshiftDescriptor.getOpenshiftDescriptor();
    }

    @Override
    public AuthSchemeProvider getAuthSchemeProvider() {
        return OpenshiftAuthSchemeProvider.getOpenshiftAuthSchemeProvider();
    }

}
