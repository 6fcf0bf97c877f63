/*
 * Connects the provider framework to a Nutanix endpoint. From a validated connection config it
 * initializes the XPE provider layer, fetches the interface factory for the endpoint URL and wraps
 * that factory in a NutanixApi. operations() hands out that API, getCapability returns the shared
 * static capability, and update rebuilds everything from new settings in place.
 */
package com.solbevo.vdi.provider.nutanix;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.ProviderInitializer;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.ProviderInitializerImpl;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderApi;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.nutanix.common.NutanixException;
import com.solbevo.vdi.provider.nutanix.common.NutanixParamBuilder;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;

import java.util.Objects;

public class NutanixClient implements ProviderClient {
    private static final Logger logger = Logger.getLogger(NutanixClient.class);
    /**
     * update replaces both references; volatile makes each new reference visible to threads that
     * later call operations() or close().
     */
    private volatile NutanixApi nutanixApi;
    private volatile NutanixConnectionConfig connectionConfig;

    public NutanixClient(NutanixConnectionConfig connectionConfig) {
         initializeNutanixClient(connectionConfig);
    }

    private void initializeNutanixClient(NutanixConnectionConfig config) {
        ProviderAccessNutanix providerAccessNutanix = NutanixParamBuilder.buildProviderAccessNutanix(config);
        ProviderInitializer<ProviderAccessNutanix> providerInitializer = new ProviderInitializerImpl();
        // When the builder yields no version for the configured string, init is called without one
        // and the XPE default applies.
        NutanixApiVersion apiVersion = NutanixParamBuilder.getNutanixApiVersion(config.getApiVersion());
        if(apiVersion != null) {
            logger.debug("Specified API version: {}", apiVersion);
            providerInitializer.init(providerAccessNutanix, config.getTrustManager(), apiVersion);
        } else {
            logger.debug("Using XPE default API version");
            providerInitializer.init(providerAccessNutanix, config.getTrustManager());
        }
        // The factory is looked up by the access URL, and only after init has run for the same
        // access object.
        NutanixInterfaceFactory nutanixInterfaceFactory = NutanixInterfaceFactory.getInstance(providerAccessNutanix.getUrl());
        // The fields are assigned only after initialization succeeds, so an exception from init
        // leaves the previous API and config in place.
        this.nutanixApi = new NutanixApi(nutanixInterfaceFactory);
        this.connectionConfig = config;
        logger.info("Nutanix provider client initialized for provider: {}", config.getHostname());
    }

    @Override
    public ProviderApi operations() {
        return nutanixApi;
    }

    @Override
    public ProviderCapability getCapability() {
        return NutanixCapability.getCapability();
    }

    @Override
    public void update(ProviderSettings settings) {
        if(settings == null) {
            throw NutanixException.invalidParameter("ProviderSettings cannot be null");
        }
        // The old config must be read before re-initialization overwrites connectionConfig;
        // otherwise the hostname comparison below would compare the new hostname with itself.
        NutanixConnectionConfig oldConfig = connectionConfig;
        // Invalid settings throw here, before any field is touched, so the client keeps its
        // current connection.
        NutanixConnectionConfig config = new NutanixConnectionConfig(settings);
        initializeNutanixClient(config);
        if(!Objects.equals(oldConfig.getHostname(), config.getHostname())) {
            logger.debug("Updated Nutanix provider client from {} to {}", oldConfig.getHostname(), config.getHostname());
        } else {
            logger.debug("Updated Nutanix provider client settings for provider {}", config.getHostname());
        }
    }

    @Override
    public void close() {
        // nothing is held by this client, so there is nothing to release
       logger.debug("Nutanix provider client closed for provider: {}", connectionConfig.getHostname());
    }
}
