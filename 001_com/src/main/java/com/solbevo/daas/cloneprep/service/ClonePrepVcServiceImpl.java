/*
 * Tracks the served vCenters in a static map keyed by connection id, guarded together with an
 * initialized flag by one class lock. initialize validates every vCenter spec before taking the
 * lock, so one bad spec means none of the list is added. The shared base state is started only
 * when nothing has started it yet. Teardown leaves the base state running while
 * CommonProvisioningServiceImpl is initialized. The clone operations themselves come from
 * subclasses.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.FaultUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle of the vCenter clone prep service: the vCenters it serves and the shared engine state.
 * The clone operations are those of the concrete service.
 */
public abstract class ClonePrepVcServiceImpl extends BaseClonePrepServiceImpl implements ClonePrepService {
    private static final CPLogger logger = new CPLogger(ClonePrepVcServiceImpl.class);

    /**
     * Volatile so that isInitialized can be read without the lock.
     */
    private static volatile boolean serviceInited;
    private static final Object lock = new Object();
    /**
     * A concurrent map lets shutdownVc and getVcConnectionSpecs work without the lock; adding a
     * spec under an existing key replaces the earlier spec.
     */
    private static final Map<VcConfig.VcConnectionId, VcConfig.VcConnectionSpec> vcConnections =
            new ConcurrentHashMap<>();

    /**
     * Sets up the shared state once and adds the vCenters of the spec; later calls add more
     * vCenters.
     */
    @Override
    public void initialize(ClonePrepServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault {
        if (initSpec == null) {
            throw new ClonePrepInvalidParamFault("initSpec must not be null", "initSpec", null);
        }
        // Every spec is checked before anything changes, so a bad spec in the middle leaves the
        // served vCenters untouched.
        if (initSpec.vcConnectionSpecList != null) {
            for (VcConfig.VcConnectionSpec vcSpec : initSpec.vcConnectionSpecList) {
                validate(vcSpec);
            }
        }
        try {
            synchronized (lock) {
                if (!serviceInited) {
                    // The base may already be running, for example started by the Common
                    // Provisioning Engine. Calling initializeBase again would clear its settings
                    // and call start on the engine again.
                    if (!isBaseInitialized()) {
                        initializeBase(initSpec.clientUUID, initSpec.initMap);
                    }
                    serviceInited = true;
                    logger.info("Clone prep vCenter service initialized");
                }
                if (initSpec.vcConnectionSpecList != null) {
                    for (VcConfig.VcConnectionSpec vcSpec : initSpec.vcConnectionSpecList) {
                        vcConnections.put(vcSpec.vcConnId, vcSpec);
                        logger.debug("Serving vCenter {}", vcSpec.vcConnId.urlEndPoint);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions raised inside the lock, such as from starting the engine, are
            // reported as InitializationFault.
            throw FaultUtil.toInitializationFault("Failed to initialize the clone prep vCenter service", e);
        }
    }

    private static void validate(VcConfig.VcConnectionSpec vcSpec) throws ClonePrepInvalidParamFault {
        if (vcSpec == null || vcSpec.vcConnId == null || vcSpec.vcConnId.urlEndPoint == null
                || vcSpec.vcConnId.urlEndPoint.isBlank()) {
            throw new ClonePrepInvalidParamFault("vcConnSpec must name a vCenter endpoint", "vcConnSpec", null);
        }
    }

    @Override
    public void shutdownVc(VcConfig.VcConnectionSpec vcSpec) throws ClonePrepInvalidParamFault {
        validate(vcSpec);
        // Removing a vCenter that is not served only logs a warning; no fault is thrown.
        if (vcConnections.remove(vcSpec.vcConnId) == null) {
            logger.warn("vCenter {} is not served; nothing to shut down", vcSpec.vcConnId.urlEndPoint);
        } else {
            logger.info("Stopped serving vCenter {}", vcSpec.vcConnId.urlEndPoint);
        }
    }

    /**
     * Forgets the vCenters. The shared state is torn down only when the Common Provisioning
     * Engine does not use it.
     */
    @Override
    public void teardown() {
        synchronized (lock) {
            // Calling teardown before initialize, or a second time, does nothing.
            if (!serviceInited) {
                return;
            }
            vcConnections.clear();
            // The base teardown, which stops the engine and clears all requests, runs only when
            // the Common Provisioning Engine is not initialized.
            if (!CommonProvisioningServiceImpl.isInitialized()) {
                super.teardown();
            }
            serviceInited = false;
            logger.info("Clone prep vCenter service torn down");
        }
    }

    /** The vCenters served. */
    protected static List<VcConfig.VcConnectionSpec> getVcConnectionSpecs() {
        // Returns an unmodifiable snapshot; later changes to the served vCenters do not show in
        // it.
        return List.copyOf(vcConnections.values());
    }

    public static boolean isInitialized() {
        return serviceInited;
    }
}
