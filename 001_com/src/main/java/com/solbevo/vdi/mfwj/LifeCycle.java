package com.solbevo.vdi.mfwj;

import com.solbevo.vdi.logger.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports the state of a service to the process that hosts it.
 */
public final class LifeCycle {

    private static final Logger log = Logger.getLogger(LifeCycle.class);
    private static final Set<String> readyServices = ConcurrentHashMap.newKeySet();

    private LifeCycle() {
    }

    /**
     * Reports that the named service has started and takes requests.
     */
    public static void serviceReady(String serviceName) {
        if (readyServices.add(serviceName.toLowerCase())) {
            log.info("Service {} is ready", serviceName);
        }
    }
}
