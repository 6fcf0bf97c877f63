/*
 * Process-wide singleton that creates each service on first request and returns the same instance
 * on later calls. The getters are synchronized, so two threads asking at once still get a single
 * instance. The vCenter clone service is loaded by class name through reflection, so this class
 * never references its type directly. A missing or broken implementation class surfaces as
 * CPAssertException.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.common.CPAssertException;
import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.lib.ProviderDiscovery;

/**
 * Hands out the clone prep services. Each service is created once, on first use.
 */
public final class ServiceFactory {

    /** The vCenter clone service in use. */
    public static final String CLONE_SERVICE_IMPL = "com.solbevo.daas.cloneprep.service.FullClonePrepServiceImpl";

    /**
     * Created eagerly when the class loads, so getInstance returns it without locking.
     */
    private static final ServiceFactory INSTANCE = new ServiceFactory();

    private volatile CommonProvisioningService commonProvisioningService;
    private volatile ClonePrepService cloneService;
    private volatile AdService adService;
    private volatile ProviderDiscovery providerDiscovery;

    private ServiceFactory() {
    }

    public static ServiceFactory getInstance() {
        return INSTANCE;
    }

    public synchronized CommonProvisioningService getCommonProvisioningService() {
        if (commonProvisioningService == null) {
            commonProvisioningService = new CommonProvisioningServiceImpl();
        }
        return commonProvisioningService;
    }

    public synchronized ClonePrepService getCloneService() {
        if (cloneService == null) {
            try {
                // The class needs an accessible no-argument constructor. If the class is not a
                // ClonePrepService, the cast throws ClassCastException, which is not caught here
                // and propagates unchanged.
                cloneService = (ClonePrepService) Class.forName(CLONE_SERVICE_IMPL).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                // After a failure cloneService stays null, so the next call tries to load the
                // class again.
                throw new CPAssertException("The clone prep vCenter service is not available", e);
            }
        }
        return cloneService;
    }

    public synchronized AdService getAdService() {
        if (adService == null) {
            adService = new AdServiceImpl();
        }
        return adService;
    }

    public synchronized ProviderDiscovery getProviderDiscovery() {
        if (providerDiscovery == null) {
            providerDiscovery = new ProviderDiscoveryImpl();
        }
        return providerDiscovery;
    }
}
